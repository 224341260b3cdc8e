/*
 * Holds one player's counters, language and last win time, each read and written only through
 * methods that lock the instance. The plain setters replace a value outright; the record methods
 * raise counters during play, each as a single step under the lock. A save reading the getters one
 * by one can still see one record call's change in some fields and not in others, unless it holds
 * the same lock around its reads.
 */
package com.dorledex.user;

import java.time.Instant;
import java.util.UUID;

/**
 * Statistics and settings of one player. Capture ticks change it on region and entity threads
 * while storage saves it on its own thread, so every access is synchronized.
 */
public final class PlayerData {
    /**
     * Final and set once in the constructor, so its getter needs no lock.
     */
    private final UUID playerId;
    private final String playerName;
    private String language;
    private int wins;
    private int participations;
    private int capturesStarted;
    private int capturesCompleted;
    private long totalCaptureSeconds;
    /**
     * Only recordWin raises it; nothing in this class lowers or resets it except the setter.
     */
    private int consecutiveWins;
    private Instant lastWin;
    /**
     * Changed both by recordCapturePoints during a capture and by recordWin at its end, so a win
     * in points mode is counted once.
     */
    private int points;
    private int deathsDuringEvents;
    private int killsInsideZones;

    /**
     * A null language leaves the choice to the language service.
     */
    public PlayerData(UUID playerId, String playerName, String language) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.language = language;
    }

    public UUID playerId() {
        return playerId;
    }

    public String playerName() {
        return playerName;
    }

    public synchronized String language() {
        return language;
    }

    public synchronized void language(String language) {
        this.language = language;
    }

    public synchronized int wins() {
        return wins;
    }

    public synchronized void wins(int wins) {
        this.wins = wins;
    }

    public synchronized int participations() {
        return participations;
    }

    public synchronized void participations(int participations) {
        this.participations = participations;
    }

    public synchronized int capturesStarted() {
        return capturesStarted;
    }

    public synchronized void capturesStarted(int capturesStarted) {
        this.capturesStarted = capturesStarted;
    }

    public synchronized int capturesCompleted() {
        return capturesCompleted;
    }

    public synchronized void capturesCompleted(int capturesCompleted) {
        this.capturesCompleted = capturesCompleted;
    }

    public synchronized long totalCaptureSeconds() {
        return totalCaptureSeconds;
    }

    public synchronized void totalCaptureSeconds(long totalCaptureSeconds) {
        this.totalCaptureSeconds = totalCaptureSeconds;
    }

    public synchronized int consecutiveWins() {
        return consecutiveWins;
    }

    public synchronized void consecutiveWins(int consecutiveWins) {
        this.consecutiveWins = consecutiveWins;
    }

    /**
     * Null until the first win.
     */
    public synchronized Instant lastWin() {
        return lastWin;
    }

    public synchronized void lastWin(Instant lastWin) {
        this.lastWin = lastWin;
    }

    public synchronized int points() {
        return points;
    }

    public synchronized void points(int points) {
        this.points = points;
    }

    public synchronized int deathsDuringEvents() {
        return deathsDuringEvents;
    }

    public synchronized void deathsDuringEvents(int deathsDuringEvents) {
        this.deathsDuringEvents = deathsDuringEvents;
    }

    public synchronized int killsInsideZones() {
        return killsInsideZones;
    }

    public synchronized void killsInsideZones(int killsInsideZones) {
        this.killsInsideZones = killsInsideZones;
    }

    /**
     * Called once per run, on the player's first entry into the KOTH.
     */
    public synchronized void recordParticipation() {
        // An increment is a read followed by a write; the lock keeps two threads from each reading
        // the same old value and losing one count.
        participations++;
    }

    public synchronized void recordCaptureStarted() {
        capturesStarted++;
    }

    public synchronized void recordCapturePoints(int points) {
        // Adds the amount as given, so a negative value lowers the total; as int arithmetic, a sum
        // past Integer.MAX_VALUE wraps to a negative number.
        this.points += points;
    }

    /**
     * Points mode passes 0 because its points were already recorded while capturing.
     */
    public synchronized void recordWin(int points) {
        // All five changes happen under one lock, so another synchronized call sees all of them or
        // none. With wins 2 and points 40, recordWin(10) leaves wins 3 and points 50.
        wins++;
        capturesCompleted++;
        consecutiveWins++;
        // The current moment from the system clock, independent of the server's time zone.
        lastWin = Instant.now();
        this.points += points;
    }

    public synchronized void recordDeath() {
        deathsDuringEvents++;
    }

    public synchronized void recordKill() {
        killsInsideZones++;
    }
}

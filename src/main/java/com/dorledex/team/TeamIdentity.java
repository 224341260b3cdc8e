package com.dorledex.team;

/**
 * The team a player captures for. Players with the same id share a capture and do not contest
 * each other; a player without a team gets their own id.
 */
public record TeamIdentity(String id, String displayName) {}

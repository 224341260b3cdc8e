/*
 * Drives a KOTH's lifecycle (start, stop, finish, pause, resume, reset) and tells players and a
 * webhook about it. Each public call looks the KOTH up in KothManager. start and the stop paths
 * fire KothStartEvent or KothStopEvent, hand capture work to CaptureService and change the Koth's
 * status. The transitions set is the shared state: a KOTH stays in it while a start, stop or reset
 * is in progress, and a second such call for the same KOTH returns false instead of waiting.
 * captureService and webhookService are set after construction, and each is skipped while null.
 */
package com.dorledex.service;

import com.dorledex.api.event.KothStartEvent;
import com.dorledex.api.event.KothStopEvent;
import com.dorledex.configuration.ConfigManager;
import com.dorledex.koth.KothManager;
import com.dorledex.language.TextService;
import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.webhook.WebhookService;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class KothService {
    private final ConfigManager configManager;
    private final KothManager kothManager;
    private final TextService textService;
    private final PluginScheduler scheduler;
    /**
     * KOTHs with a start, stop or reset in progress; add returning false means another transition
     * owns the KOTH.
     */
    private final Set<Koth> transitions = ConcurrentHashMap.newKeySet();
    private CaptureService captureService;
    private WebhookService webhookService;

    public KothService(ConfigManager configManager, KothManager kothManager, TextService textService, PluginScheduler scheduler) {
        this.configManager = configManager;
        this.kothManager = kothManager;
        this.textService = textService;
        this.scheduler = scheduler;
    }

    public void captureService(CaptureService captureService) { this.captureService = captureService; }
    public void webhookService(WebhookService webhookService) { this.webhookService = webhookService; }

    /**
     * Bad input throws. A KOTH already running or paused, a transition in progress, a cancelled
     * event, or a KOTH replaced in the manager during the event all return false.
     */
    public boolean start(String id) {
        Koth koth = kothManager.find(id).orElseThrow(() -> new IllegalArgumentException("Unknown KOTH: " + id));
        if (!koth.enabled()) throw new IllegalStateException("KOTH is disabled: " + id);
        if (koth.region() == null) throw new IllegalStateException("KOTH has no capture region: " + id);
        Location center = koth.center() == null ? null : koth.center().toLocation();
        // A center that cannot become a Location, for example because its world is not loaded,
        // stops the start before anything changes.
        if (center == null) throw new IllegalStateException("KOTH center world is not loaded: " + id);
        if (!transitions.add(koth)) return false;
        try {
            // The transitions set keeps concurrent lifecycle changes of one KOTH apart.
            if (isRuntime(koth)) return false;
            KothStartEvent event = new KothStartEvent(koth);
            Bukkit.getPluginManager().callEvent(event);
            // Re-reading the manager after the event ensures only the instance it still holds is
            // started.
            if (event.isCancelled() || kothManager.find(koth.id()).orElse(null) != koth) return false;
            koth.start();
            if (captureService != null) {
                try {
                    captureService.start(koth);
                } catch (RuntimeException failure) {
                    // A failed capture start is undone: capture is stopped, the status set to
                    // STOPPED and the exception rethrown, so no webhook or announcement goes out.
                    stopCapture(koth, "start-failed");
                    koth.stop(KothStatus.STOPPED);
                    throw failure;
                }
            }
        } finally {
            transitions.remove(koth);
        }
        // Notifications are sent only once the start has succeeded and the KOTH has left
        // transitions.
        sendWebhook(koth, "start");
        announce(koth, "messages.announcement.started", "start");
        announceGoCommand(koth);
        return true;
    }

    public boolean stop(String id, KothStatus finalStatus) {
        Koth koth = kothManager.find(id).orElseThrow(() -> new IllegalArgumentException("Unknown KOTH: " + id));
        return stopRuntime(koth, finalStatus, null, false, "stopped");
    }

    /**
     * Unlike stop, this skips the running-or-paused check, so an idle KOTH is also moved to
     * finalStatus and announced.
     */
    public boolean forceStop(String id, KothStatus finalStatus) {
        Koth koth = kothManager.find(id).orElseThrow(() -> new IllegalArgumentException("Unknown KOTH: " + id));
        return stopRuntime(koth, finalStatus, null, true, "stopped");
    }

    /**
     * Takes the start instant of the run to end. If stopRuntime fails while that same run is still
     * live and managed, only a transition in progress can explain it. The call then retries one
     * tick later at the KOTH center, and keeps doing so until it succeeds or the run ends.
     */
    void finish(Koth koth, Instant run) {
        if (stopRuntime(koth, KothStatus.FINISHED, run, false, "stopped")) return;
        if (!run.equals(koth.startedAt()) || !isRuntime(koth) || kothManager.find(koth.id()).orElse(null) != koth) {
            return;
        }
        Location center = koth.center() == null ? null : koth.center().toLocation();
        scheduler.runAtLocationLater(center, () -> finish(koth, run), 1L);
    }

    /**
     * Moves every KOTH to INACTIVE through stopRuntime, which skips idle ones and sends no webhook
     * or announcement; a null or blank reason becomes "cancelled".
     */
    public void cancelAll(String reason) {
        for (Koth koth : kothManager.all()) stopRuntime(koth, KothStatus.INACTIVE, null, false,
                reason == null || reason.isBlank() ? "cancelled" : reason);
    }

    private boolean stopRuntime(
            Koth koth, KothStatus finalStatus, Instant expectedRun, boolean force, String reason
    ) {
        // Returns false at once when another transition holds the KOTH; a null finalStatus means
        // FINISHED.
        if (!transitions.add(koth)) return false;
        KothStatus status = finalStatus == null ? KothStatus.FINISHED : finalStatus;
        try {
            // Gives up if the KOTH was replaced in the manager, is idle without force, or
            // expectedRun names a different run than the current one.
            if (kothManager.find(koth.id()).orElse(null) != koth
                    || (!force && !isRuntime(koth))
                    || (expectedRun != null && !expectedRun.equals(koth.startedAt()))) {
                return false;
            }
            stopCapture(koth, reason);
            // INACTIVE clears runtime state instead of recording an end status.
            if (status == KothStatus.INACTIVE) koth.resetRuntime(); else koth.stop(status);
        } finally {
            transitions.remove(koth);
        }
        // The stop event fires for every successful stop, INACTIVE included. Only the other
        // statuses send a webhook and an announcement: the finished message for FINISHED, the
        // stopped message otherwise.
        Bukkit.getPluginManager().callEvent(new KothStopEvent(koth, status));
        if (status != KothStatus.INACTIVE) {
            sendWebhook(koth, "stop");
            announce(
                    koth,
                    status == KothStatus.FINISHED ? "messages.announcement.finished" : "messages.announcement.stopped",
                    status == KothStatus.FINISHED ? "finish" : "stop"
            );
        }
        return true;
    }

    /**
     * Capture errors are logged rather than thrown, so the caller goes on to change the KOTH's
     * status.
     */
    private void stopCapture(Koth koth, String reason) {
        if (captureService == null) return;
        try {
            captureService.stop(koth, reason);
        } catch (RuntimeException failure) {
            configManager.logger().log(Level.SEVERE, "Error stopping capture for KOTH " + koth.id(), failure);
        }
    }

    private void sendWebhook(Koth koth, String event) {
        if (webhookService == null) return;
        try {
            webhookService.send(event, null, PlaceholderContext.of(koth));
        } catch (RuntimeException failure) {
            configManager.logger().log(Level.WARNING, "Error sending " + event + " webhook for KOTH " + koth.id(), failure);
        }
    }

    /**
     * Only a running KOTH can be paused; pausing does not go through transitions.
     */
    public boolean pause(String id) {
        Koth koth = kothManager.find(id).orElseThrow(() -> new IllegalArgumentException("Unknown KOTH: " + id));
        if (!isRunning(koth)) return false;
        koth.paused(true);
        return true;
    }

    /**
     * Returns false for any status other than PAUSED.
     */
    public boolean resume(String id) {
        Koth koth = kothManager.find(id).orElseThrow(() -> new IllegalArgumentException("Unknown KOTH: " + id));
        if (koth.status() != KothStatus.PAUSED) return false;
        koth.paused(false);
        return true;
    }

    /**
     * Unlike stop, this resets whatever the status and fires no event or notification; it returns
     * false only when another transition is in progress.
     */
    public boolean reset(String id) {
        Koth koth = kothManager.find(id).orElseThrow(() -> new IllegalArgumentException("Unknown KOTH: " + id));
        if (!transitions.add(koth)) return false;
        try {
            stopCapture(koth, "reset");
            koth.resetRuntime();
        } finally {
            transitions.remove(koth);
        }
        return true;
    }
    public Optional<Koth> find(String id) { return kothManager.find(id); }
    /**
     * activeKoths leaves out PAUSED KOTHs, while runtimeKoths includes them.
     */
    public List<Koth> activeKoths() { return kothManager.all().stream().filter(this::isRunning).toList(); }
    public List<Koth> runtimeKoths() { return kothManager.all().stream().filter(this::isRuntime).toList(); }
    public boolean isRunning(Koth koth) {
        return koth.status() == KothStatus.ACTIVE || koth.status() == KothStatus.CAPTURING || koth.status() == KothStatus.CONTESTED || koth.status() == KothStatus.DEATHMATCH;
    }
    public boolean isRuntime(Koth koth) { return isRunning(koth) || koth.status() == KothStatus.PAUSED; }
    public boolean captureDebug(Boolean enabled) { return captureService != null && captureService.debug(enabled); }

    private void announceGoCommand(Koth koth) {
        // A blank command skips this second start message. Otherwise <koth_id> is replaced by the
        // id and single quotes are removed, so the default gives "/koth teleport hill" for the id
        // "hill".
        String command = configManager.config().getString("announcements.go-command", "/koth teleport <koth_id>");
        if (command == null || command.isBlank()) return;
        PlaceholderContext context = PlaceholderContext.builder()
                .koth(koth)
                .value("go_command", command.replace("<koth_id>", koth.id()).replace("'", ""))
                .build();
        announce(koth, "messages.announcement.started-go", "start", context);
    }

    private void announce(Koth koth, String key, String toggle) {
        announce(koth, key, toggle, PlaceholderContext.of(koth));
    }

    /**
     * The global switch and the per-event toggle (start, finish or stop) must both be on. A blank
     * permission sends to every online player, each on that player's own scheduler.
     */
    private void announce(Koth koth, String key, String toggle, PlaceholderContext context) {
        if (!configManager.config().getBoolean("announcements.enabled", true)
                || !configManager.config().getBoolean("announcements." + toggle, true)) return;
        String permission = configManager.config().getString("announcements.permission", "dorledex.player.notifications");
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (permission != null && !permission.isBlank() && !player.hasPermission(permission)) continue;
            scheduler.runEntity(player, () -> textService.send(player, "lang:" + key, context));
        }
    }
}

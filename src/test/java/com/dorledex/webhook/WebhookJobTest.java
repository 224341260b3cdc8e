/*
 * Runs a full KOTH against a local HttpServer. Each enabled webhook event posts to its own path,
 * and the handler queues "path body" and replies with the current status. Posts arrive
 * asynchronously, so tests read them from the queue with a timeout and compare them as a set.
 */
package com.dorledex.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 36: a run of the example KOTH posts the webhooks.yml entries (sent asynchronously) to a local receiver. */
class WebhookJobTest {
    @TempDir
    Path folder;
    private HttpServer receiver;
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * volatile because the receiver's handler threads read it while a test sets it.
     */
    private volatile int status = 204;
    private DorleDexServer dex;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the URLs.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends no body with 204. Otherwise 4 matches the four UTF-8 bytes of
            // "nope".
            exchange.sendResponseHeaders(status, status == 204 ? -1 : 4);
            if (status != 204) {
                exchange.getResponseBody().write("nope".getBytes(StandardCharsets.UTF_8));
            }
            exchange.close();
        });
        receiver.start();
        dex = new DorleDexServer(folder);
    }

    @AfterEach
    void stop() {
        dex.close();
        receiver.stop(0);
    }

    /** Turns these entries on, each posting to its own path of the receiver, then reloads. */
    private void enable(String... events) {
        for (String event : events) {
            dex.edit("webhooks.yml", event + ".enabled", true);
            dex.edit("webhooks.yml", event + ".url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/" + event);
        }
        // One required second lets a capture finish well within the ticks the tests run.
        dex.reload("koths/example.yml", "capture.required-seconds", 1);
    }

    /**
     * Stops at the first 10-second timeout, so a missing post shows up as a shorter list rather
     * than a hang.
     */
    private List<String> received(int count) throws InterruptedException {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String post = posts.poll(10, TimeUnit.SECONDS);
            if (post == null) {
                break;
            }
            all.add(post);
        }
        return all;
    }

    @Test
    void job36ARunPostsItsStartCaptureVictoryAndEnd() throws InterruptedException {
        enable("start", "capture-start", "victory", "stop");
        dex.join("Steve", false);
        dex.console("dorledex start example");
        dex.tick(40);
        // The regex reduces each body to its path plus the embed description. For example, "/start
        // {...\"description\":\"El KOTH Example ha comenzado.\"...}" becomes "/start El KOTH
        // Example ha comenzado.".
        assertEquals(Set.of("/start El KOTH Example ha comenzado.", "/capture-start Steve está capturando el KOTH Example.",
                "/victory Steve ha ganado el KOTH Example.", "/stop El KOTH Example ha terminado."),
                received(4).stream().map(post -> post.replaceFirst(" .*\"description\":\"([^\"]*)\".*", " $1"))
                        .collect(Collectors.toSet()));
    }

    // The rules this job rests on.

    @Test
    void aContestIsPostedOnceAndAFailedPostIsLogged() throws InterruptedException {
        // Set before enabling, so every reply to the plugin is a failure.
        status = 500;
        enable("contested");
        dex.join("Steve", false);
        // Two players inside the zone make the capture contested.
        dex.join("Alex", false);
        dex.console("dorledex start example");
        dex.tick(60);
        assertTrue(received(1).get(0).startsWith("/contested "));
        // No second post arrives within a further second, so the contest is posted only once
        // despite 60 ticks of contest.
        assertNull(posts.poll(1, TimeUnit.SECONDS));
        // The failure is logged exactly once, with the status and the response body.
        assertEquals(1, dex.printed("The contested webhook was answered with HTTP 500: nope").size());
    }
}

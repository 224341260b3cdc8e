/*
 * Drives WebhookService directly against a fixture whose webhooks.yml is written inline with the
 * receiver's address. The handler records method, path, Content-Type and body. The entries cover
 * one full post, one disabled entry, one with a blank URL and one holding only an embed colour.
 */
package com.dorledex.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorledex.StandInFixture;
import com.dorledex.placeholder.PlaceholderContext;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebhookServiceTest {
    @TempDir
    Path folder;
    private HttpServer receiver;
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private StandInFixture fixture;
    private WebhookService webhooks;

    @BeforeEach
    void start() throws Exception {
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        String url = "http://127.0.0.1:" + receiver.getAddress().getPort();
        // %1$s puts the same base URL into every entry. The doubled backslash reaches YAML as \n,
        // which its double-quoted string reads as a newline.
        fixture = new StandInFixture(folder, Map.of("webhooks.yml", """
                victory:
                  enabled: true
                  url: '%1$s/victory'
                  content: '<red>Winner: <winner></red> &a"GG"'
                  embed:
                    title: 'KOTH <koth>'
                    description: "line one\\nline two"
                    color: '#FF0000'
                stop:
                  enabled: false
                  url: '%1$s/stop'
                  content: stopped
                start:
                  enabled: true
                  url: ' '
                  content: started
                contested:
                  enabled: true
                  url: '%1$s/contested'
                  embed:
                    color: '#00FF00'
                """.formatted(url)));
        webhooks = new WebhookService(fixture.config, fixture.textService());
    }

    @AfterEach
    void stop() {
        fixture.close();
        receiver.stop(0);
    }

    @Test
    void theEntryIsPostedAsPlainTextJson() throws Exception {
        webhooks.send("victory", null, PlaceholderContext.builder().value("winner", "Alex").value("koth", "Arena").build());
        // The colour tags and &a are dropped and <winner> and <koth> are filled. The quotes are
        // JSON-escaped, and '#FF0000' becomes 16711680, which is 0xFF0000.
        assertEquals("POST /victory application/json {\"content\":\"Winner: Alex \\\"GG\\\"\",\"embeds\":[{\"title\":\"KOTH Arena\","
                + "\"description\":\"line one\\nline two\",\"color\":16711680}]}", posts.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void disabledBlankOrEmptyEntriesSendNothing() throws Exception {
        // Stop is disabled, start has a blank URL and contested has only a colour. Capture-start
        // is not in the file at all.
        for (String event : new String[] {"stop", "start", "contested", "capture-start"}) {
            webhooks.send(event, null, PlaceholderContext.empty());
        }
        // None of the four sends above produces a post, so the first to arrive is this one, even
        // with placeholders left unfilled.
        webhooks.send("victory", null, PlaceholderContext.empty());
        assertEquals("POST /victory", posts.poll(10, TimeUnit.SECONDS).substring(0, 13));
    }
}

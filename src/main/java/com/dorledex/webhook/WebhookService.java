package com.dorledex.webhook;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.language.TextService;
import com.dorledex.placeholder.PlaceholderContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Posts Discord-style messages for KOTH events to the URLs in webhooks.yml. Texts are resolved on
 * the calling thread, where placeholders may read server state; the request itself is sent
 * asynchronously, so no server thread waits on the network.
 */
public final class WebhookService {
    private final ConfigManager configManager;
    private final TextService textService;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public WebhookService(ConfigManager configManager, TextService textService) {
        this.configManager = configManager;
        this.textService = textService;
    }

    /**
     * Sends the entry named after the event (start, stop, contested, capture-start, victory). A
     * missing or disabled entry, a blank URL or an entry with no text sends nothing. The player,
     * when given, resolves player placeholders.
     */
    public void send(String event, Player player, PlaceholderContext context) {
        ConfigurationSection entry = configManager.webhooks().getConfigurationSection(event);
        if (entry == null || !entry.getBoolean("enabled", false)) return;
        String url = entry.getString("url", "");
        if (url.isBlank()) return;

        List<String> fields = new ArrayList<>();
        String content = text(player, entry.getString("content", ""), context);
        if (!content.isBlank()) fields.add("\"content\":" + json(content));
        List<String> embed = new ArrayList<>();
        String title = text(player, entry.getString("embed.title", ""), context);
        if (!title.isBlank()) embed.add("\"title\":" + json(title));
        String description = text(player, entry.getString("embed.description", ""), context);
        if (!description.isBlank()) embed.add("\"description\":" + json(description));
        if (!embed.isEmpty()) {
            Integer color = color(entry.getString("embed.color", ""));
            if (color != null) embed.add("\"color\":" + color);
            fields.add("\"embeds\":[{" + String.join(",", embed) + "}]");
        }
        // Discord rejects a message with neither content nor embed.
        if (fields.isEmpty()) return;

        HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim()))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{" + String.join(",", fields) + "}", StandardCharsets.UTF_8))
                .build();
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, failure) -> {
            if (failure != null) {
                configManager.logger().warning("Could not send " + event + " webhook: " + failure);
            } else if (response.statusCode() / 100 != 2) {
                configManager.logger().warning("The " + event + " webhook was answered with HTTP " + response.statusCode()
                        + ": " + response.body());
            }
        });
    }

    /**
     * Webhooks show plain text, so colour and format tags are resolved and then dropped.
     */
    private String text(Player player, String value, PlaceholderContext context) {
        if (value.isBlank()) return "";
        return PlainTextComponentSerializer.plainText().serialize(textService.component(player, value, context));
    }

    /**
     * "#RRGGBB" or "RRGGBB"; anything else leaves the embed without a colour.
     */
    private Integer color(String value) {
        if (value.isBlank()) return null;
        try {
            return Integer.parseInt(value.trim().replace("#", ""), 16);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String json(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char character : text.toCharArray()) {
            switch (character) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (character < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
                    else out.append(character);
                }
            }
        }
        return out.append('"').toString();
    }
}

/*
 * Turns a key or literal text into chat output. A "lang:" reference is resolved by LanguageService
 * first, then internal placeholders from a PlaceholderContext, then external placeholders for the
 * player, and only then are legacy formatting codes converted to MiniMessage markup and
 * deserialized into an Adventure Component. Because placeholders are substituted before format
 * translation, formatting codes inside substituted values are translated too. send and
 * sendActionBar serialize the component back to section-coded legacy text for the Bukkit and
 * BungeeCord chat calls.
 */
package com.dorledex.language;

import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.placeholder.PlaceholderService;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TextService {
    private final LanguageService languageService;
    private final PlaceholderService placeholderService;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public TextService(LanguageService languageService, PlaceholderService placeholderService) {
        this.languageService = languageService;
        this.placeholderService = placeholderService;
    }

    public Component component(CommandSender sender, String value) {
        return component(sender, value, PlaceholderContext.empty());
    }

    public Component component(CommandSender sender, String value, PlaceholderContext context) {
        // Senders that are not players, such as the console, resolve with a null player and so use
        // the default language.
        return miniMessage.deserialize(markup(sender instanceof Player player ? player : null, value, context));
    }

    public List<Component> components(Player player, List<String> values, PlaceholderContext context) {
        List<String> lines = strings(player, values, context);
        List<Component> components = new ArrayList<>(lines.size());
        // Each line is translated and deserialized on its own, after list references have been
        // expanded into separate lines.
        for (String line : lines) components.add(miniMessage.deserialize(LegacyFormatTranslator.toMiniMessage(line)));
        return components;
    }

    public String string(Player player, String value, PlaceholderContext context) {
        String resolved = languageService.resolveLangReference(player, value);
        // A null context is replaced by an empty one before internal placeholders are applied.
        resolved = placeholderService.resolveInternal(resolved, context == null ? PlaceholderContext.empty() : context);
        resolved = placeholderService.resolveExternal(resolved, player);
        return resolved;
    }

    public String markup(Player player, String value, PlaceholderContext context) {
        return LegacyFormatTranslator.toMiniMessage(string(player, value, context));
    }

    public List<String> strings(Player player, List<String> values, PlaceholderContext context) {
        // A null list is treated as empty; each "lang:" entry may expand into several lines here.
        List<String> resolved = languageService.resolveLangReferenceList(player, values == null ? List.of() : values);
        List<String> output = new ArrayList<>(resolved.size());
        // Each expanded line passes through string again, so a line whose resolved text itself
        // starts with "lang:" is looked up once more.
        for (String value : resolved) output.add(string(player, value, context));
        return output;
    }

    public void send(CommandSender sender, String keyOrText) {
        send(sender, keyOrText, PlaceholderContext.empty());
    }

    public void send(CommandSender sender, String keyOrText, PlaceholderContext context) {
        Player player = sender instanceof Player senderPlayer ? senderPlayer : null;
        String message = markup(player, keyOrText, context);
        // Only keys under "lang:messages." get the prefix, which goes through the same pipeline
        // and is joined as markup before deserializing.
        if (keyOrText != null && keyOrText.startsWith("lang:messages.")) message = markup(player, "lang:prefix", context) + message;
        sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(miniMessage.deserialize(message)));
    }

    public void sendActionBar(Player player, String keyOrText) {
        sendActionBar(player, keyOrText, PlaceholderContext.empty());
    }

    public void sendActionBar(Player player, String keyOrText, PlaceholderContext context) {
        // A missing player or blank text sends nothing.
        if (player == null || keyOrText == null || keyOrText.isBlank()) return;
        // The component is converted to legacy text and back into BungeeCord components for the
        // action bar call.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(LegacyComponentSerializer.legacySection().serialize(component(player, keyOrText, context))));
    }

    public String legacy(CommandSender sender, String value, PlaceholderContext context) {
        return LegacyComponentSerializer.legacySection().serialize(component(sender, value, context));
    }

    public static String legacy(Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component);
    }
}

/*
 * Handles the plugin's single root command and its tab completion by routing the first argument to
 * a subcommand handler looked up in a registration table. Each table entry pairs a permission
 * node, a handler and a tab completer. The execute method checks the permission, runs the handler
 * and turns any exception the handler throws into a chat message; CommandFailure carries a
 * language key and placeholders for that purpose. Handlers mostly validate input through
 * requirePlayer, requireArg and requireKoth, then delegate to the KOTH manager, the runtime
 * service, menus, holograms, locks and region display, and report back through the text service.
 * The lock and region display services arrive through setters after construction and stay null
 * until those setters run.
 */
package com.dorledex.command;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.hologram.HologramService;
import com.dorledex.koth.KothManager;
import com.dorledex.language.LanguageService;
import com.dorledex.language.TextService;
import com.dorledex.listener.DorleDexListener;
import com.dorledex.menu.MenuManager;
import com.dorledex.model.CaptureMode;
import com.dorledex.model.CuboidRegion;
import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.model.LockSettings;
import com.dorledex.model.PositionUpdate;
import com.dorledex.model.WorldPosition;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.service.ActionBarService;
import com.dorledex.service.KothLockService;
import com.dorledex.service.KothService;
import com.dorledex.service.PlayerDataService;
import com.dorledex.service.RegionDisplayService;
import com.dorledex.service.ScoreboardService;
import com.dorledex.storage.StorageManager;
import com.dorledex.storage.StorageProvider;
import com.dorledex.user.PlayerData;
import com.dorledex.util.SmallCaps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.IntStream;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DorleDexCommand implements CommandExecutor, TabCompleter {
    private final ConfigManager configManager;
    private final KothManager kothManager;
    private final KothService kothService;
    private final PlayerDataService playerDataService;
    private final LanguageService languageService;
    private final TextService textService;
    private final MenuManager menuManager;
    private final StorageManager storageManager;
    private final StorageProvider storageProvider;
    private final PluginScheduler scheduler;
    private final DorleDexListener listener;
    private final HologramService hologramService;
    private final ActionBarService actionBarService;
    private final ScoreboardService scoreboardService;
    private final Runnable reloadAction;
    /**
     * Read once in the constructor, so the version subcommand reports this cached value instead of
     * reading the config each time.
     */
    private final String pluginVersion;
    /**
     * Menu ids that need dorledex.admin.menu. The menu handler gates on them, and the menu tab
     * completer offers them only to senders holding that permission.
     */
    private static final List<String> ADMIN_MENUS = List.of("admin-menu", "admin-koth-list", "admin-koth-editor", "rewards-editor", "schedule-editor", "deathmatch-editor", "difficulty-editor");
    /**
     * Keyed by the lowercased subcommand word. The LinkedHashMap keeps registration order, which
     * is the order help and subcommand completion list them. Aliases such as ver, holo and sb are
     * separate keys that map to the same handler, so each alias shows up on its own.
     */
    private final Map<String, CommandSpec> specs = new LinkedHashMap<>();
    /**
     * Stays null until the lockService setter is called. The lock and unlock commands and
     * setCenter check for null before using it.
     */
    private KothLockService lockService;
    /**
     * Stays null until the regionDisplayService setter is called. Most callers skip the visual
     * preview when it is absent.
     */
    private RegionDisplayService regionDisplayService;

    /**
     * Injected after construction rather than through the constructor. Handlers read the field at
     * call time, so the service takes effect as soon as this runs.
     */
    public void lockService(KothLockService service) {
        this.lockService = service;
    }

    /**
     * Injected after construction like lockService. Handlers that show a region outline read this
     * field each time they run.
     */
    public void regionDisplayService(RegionDisplayService service) {
        this.regionDisplayService = service;
    }

    public DorleDexCommand(
            ConfigManager configManager,
            KothManager kothManager,
            KothService kothService,
            PlayerDataService playerDataService,
            LanguageService languageService,
            TextService textService,
            MenuManager menuManager,
            StorageManager storageManager,
            StorageProvider storageProvider,
            PluginScheduler scheduler,
            DorleDexListener listener,
            HologramService hologramService,
            ActionBarService actionBarService,
            ScoreboardService scoreboardService,
            Runnable reloadAction
    ) {
        this.configManager = configManager;
        this.kothManager = kothManager;
        this.kothService = kothService;
        this.playerDataService = playerDataService;
        this.languageService = languageService;
        this.textService = textService;
        this.menuManager = menuManager;
        this.storageManager = storageManager;
        this.storageProvider = storageProvider;
        this.scheduler = scheduler;
        this.listener = listener;
        this.hologramService = hologramService;
        this.actionBarService = actionBarService;
        this.scoreboardService = scoreboardService;
        this.reloadAction = reloadAction;
        // Falls back to "1.0.0" when the config has no __plugin-version entry.
        this.pluginVersion = configManager.config().getString("__plugin-version", "1.0.0");
        // Must run last in the constructor. The handlers and completers registered here capture
        // this instance, and execute and complete find nothing until the table is filled.
        registerSpecs();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] arguments) {
        // Bukkit entry point. It only forwards to execute so the same dispatch can also be called
        // directly.
        return execute(sender, label, arguments);
    }

    public boolean execute(CommandSender sender, String label, String[] arguments) {
        // A null argument array is treated like an empty one, so the lookups below never see null.
        arguments = arguments == null ? new String[0] : arguments;
        // With no arguments the sender gets the help listing. Otherwise the first word is
        // lowercased with Locale.ROOT, so "INFO" and "info" hit the same entry regardless of
        // server locale.
        String subcommand = arguments.length == 0 ? "help" : arguments[0].toLowerCase(Locale.ROOT);
        CommandSpec spec = specs.get(subcommand);
        // An unknown word is answered with a message naming it and still returns true, so Bukkit
        // does not print the plugin.yml usage line.
        if (spec == null) {
            textService.send(sender, "lang:messages.command.unknown-subcommand", PlaceholderContext.builder()
                    .value("subcommand", subcommand)
                    .build());
            return true;
        }
        // The permission check happens before the handler runs. Handlers can add stricter checks
        // of their own, as menu does for admin menus.
        if (!sender.hasPermission(spec.permission())) {
            textService.send(sender, "lang:messages.command.no-permission", PlaceholderContext.empty());
            return true;
        }
        try {
            // Handlers report expected problems by throwing. The catch order matters:
            // CommandFailure extends RuntimeException, so it must be caught first to keep its own
            // key and placeholders.
            spec.executor().run(sender, arguments);
        } catch (CommandFailure exception) {
            // Failure keys are stored without the lang: prefix, which is added here before the
            // lookup.
            textService.send(sender, "lang:" + exception.key(), exception.context());
        } catch (IllegalArgumentException exception) {
            textService.send(sender, "lang:messages.command.error", PlaceholderContext.builder()
                    .value("error", exception.getMessage())
                    .build());
        } catch (RuntimeException exception) {
            // Any other runtime exception from a handler gets the same generic error message
            // instead of reaching Bukkit's command error handling.
            textService.send(sender, "lang:messages.command.error", PlaceholderContext.builder()
                    .value("error", exception.getMessage())
                    .build());
        }
        // Every path that reaches here returns true, so Bukkit never falls back to printing the
        // usage text.
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] arguments) {
        // Bukkit entry point for completion; it forwards to complete.
        return complete(sender, alias, arguments);
    }

    public List<String> complete(CommandSender sender, String alias, String[] arguments) {
        // As in execute, a null argument array becomes empty.
        arguments = arguments == null ? new String[0] : arguments;
        // With nothing typed at all, every subcommand the sender may use is offered.
        if (arguments.length == 0) return permittedSubcommands(sender, "");
        // One token typed: it is either a partial subcommand name or a complete one with no space
        // after it yet.
        if (arguments.length == 1) {
            // Lowercased so it matches the lowercase keys of the table.
            String typed = arguments[0].toLowerCase(Locale.ROOT);
            CommandSpec exact = specs.get(typed);
            if (exact != null && sender.hasPermission(exact.permission())) {
                // An exact subcommand match offers its first-argument hints right away.
                List<String> argumentSuggestions = exact.tabCompleter().apply(sender, new String[]{arguments[0], ""});
                // For example, typing "info" exactly gives the KOTH ids straight away instead of
                // just echoing "info" back.
                if (!argumentSuggestions.isEmpty()) return argumentSuggestions;
                // An exact match whose completer offers nothing, such as "stats", returns no
                // suggestions rather than listing other subcommands that start with the same
                // letters.
                if (!typed.isBlank()) return List.of();
            }
            // Prefix match on the partial word. For example, "se" yields setpos1, setpos2,
            // setregion and setcenter, plus any other permitted key starting with "se".
            return permittedSubcommands(sender, typed);
        }
        // Two or more tokens: the first picks the spec, and unknown or forbidden subcommands
        // complete to nothing.
        CommandSpec spec = specs.get(arguments[0].toLowerCase(Locale.ROOT));
        if (spec == null || !sender.hasPermission(spec.permission())) return List.of();
        // The last token is the one being typed. Completer results are filtered case-insensitively
        // by its prefix, so "AR" still matches "arena".
        String typed = arguments[arguments.length - 1].toLowerCase(Locale.ROOT);
        return spec.tabCompleter().apply(sender, arguments).stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(typed))
                .toList();
    }

    /**
     * Fills the dispatch table. Where two entries share a permission but use separate completers,
     * the completer must repeat the same node so suggestions match what execute allows.
     */
    private void registerSpecs() {
        specs.put("help", new CommandSpec("dorledex.player", this::help, none()));
        specs.put("menu", new CommandSpec("dorledex.player.menu", this::menu, menus()));
        specs.put("language", new CommandSpec("dorledex.player.language", this::language, languages()));
        specs.put("stats", new CommandSpec("dorledex.player.stats", this::stats, none()));
        specs.put("top", new CommandSpec("dorledex.player.top", this::top, topModes()));
        specs.put("list", new CommandSpec("dorledex.player.list", this::list, none()));
        specs.put("info", new CommandSpec("dorledex.player.info", this::info, kothIds("dorledex.player.info")));
        specs.put("teleport", new CommandSpec("dorledex.player.teleport", this::teleport, kothIds("dorledex.player.teleport")));
        specs.put("create", new CommandSpec("dorledex.admin.create", this::create, newKothIds()));
        specs.put("delete", new CommandSpec("dorledex.admin.delete", this::delete, kothIds("dorledex.admin.delete")));
        // setpos1 and setpos2 share one handler; the boolean selects which corner is written.
        specs.put("setpos1", new CommandSpec("dorledex.admin.edit", (sender, args) -> setPosition(sender, args, true), kothIds("dorledex.admin.edit")));
        specs.put("setpos2", new CommandSpec("dorledex.admin.edit", (sender, args) -> setPosition(sender, args, false), kothIds("dorledex.admin.edit")));
        specs.put("setregion", new CommandSpec("dorledex.admin.edit", this::setRegion, kothIds("dorledex.admin.edit")));
        specs.put("region", new CommandSpec("dorledex.admin.edit", this::regionInfo, kothIds("dorledex.admin.edit")));
        specs.put("show", new CommandSpec("dorledex.admin.edit", this::showRegion, kothIds("dorledex.admin.edit")));
        specs.put("lock", new CommandSpec("dorledex.admin.lock", this::lockCommand, kothIds("dorledex.admin.lock")));
        specs.put("unlock", new CommandSpec("dorledex.admin.lock", this::unlockCommand, kothIds("dorledex.admin.lock")));
        specs.put("setcenter", new CommandSpec("dorledex.admin.edit", this::setCenter, kothIds("dorledex.admin.edit")));
        specs.put("start", new CommandSpec("dorledex.admin.start", this::start, kothIds("dorledex.admin.start")));
        specs.put("stop", new CommandSpec("dorledex.admin.stop", this::stop, kothIds("dorledex.admin.stop")));
        specs.put("pause", new CommandSpec("dorledex.admin.pause", this::pause, kothIds("dorledex.admin.pause")));
        specs.put("resume", new CommandSpec("dorledex.admin.resume", this::resume, kothIds("dorledex.admin.resume")));
        specs.put("reset", new CommandSpec("dorledex.admin.reset", this::reset, kothIds("dorledex.admin.reset")));
        specs.put("edit", new CommandSpec("dorledex.admin.edit", this::edit, kothIds("dorledex.admin.edit")));
        specs.put("reload", new CommandSpec("dorledex.admin.reload", this::reload, none()));
        specs.put("history", new CommandSpec("dorledex.admin.history", this::history, kothIds("dorledex.admin.history")));
        specs.put("rewards", new CommandSpec("dorledex.admin.rewards", this::rewards, none()));
        specs.put("schedule", new CommandSpec("dorledex.admin.schedule", this::schedule, none()));
        specs.put("database", new CommandSpec("dorledex.admin.database", this::database, none()));
        specs.put("debug", new CommandSpec("dorledex.admin.debug", this::debug, none()));
        specs.put("version", new CommandSpec("dorledex.admin.version", this::version, none()));
        // "ver" is a second key for the version handler and appears separately in help.
        specs.put("ver", new CommandSpec("dorledex.admin.version", this::version, none()));
        specs.put("wand", new CommandSpec("dorledex.admin.edit", this::wand, kothIds("dorledex.admin.edit")));
        // The barrier completer works by argument position. Positions one and two give KOTH ids,
        // position three gives the action words, and after "remove" it gives the numbers 1 to 15,
        // matching the barrier cap.
        CommandSpec barrierSpec = new CommandSpec("dorledex.admin.edit", this::barrier, (sender, args) -> args.length <= 2 ? kothManager.ids()
                : args.length == 3 ? List.of("wand", "pos1", "pos2", "add", "list", "remove", "clear", "show")
                : args.length == 4 && args[2].equalsIgnoreCase("remove") ? IntStream.rangeClosed(1, 15).mapToObj(String::valueOf).toList()
                : List.of());
        specs.put("barrier", barrierSpec);
        // "barrera" is a Spanish alias that shares the same spec object, so permission, handler
        // and completion are identical.
        specs.put("barrera", barrierSpec);
        // For survival, position two gives KOTH ids and position three gives on or off.
        CommandSpec survivalSpec = new CommandSpec("dorledex.admin.edit", this::survival, (sender, args) -> args.length <= 2 ? kothManager.ids()
                : args.length == 3 ? List.of("on", "off") : List.of());
        specs.put("survival", survivalSpec);
        specs.put("supervivencia", survivalSpec);
        // The logs word takes its on or off value directly as the second token; it has no KOTH id.
        specs.put("logs", new CommandSpec("dorledex.admin.debug", this::logs,
                (sender, args) -> args.length == 2 ? List.of("on", "off") : List.of()));
        // For mobspawn, past the action word it always suggests the slot numbers 1 and 2, matching
        // the two spawn points a KOTH holds.
        specs.put("mobspawn", new CommandSpec("dorledex.admin.edit", this::mobSpawn, (sender, args) -> args.length <= 2 ? kothManager.ids()
                : args.length == 3 ? List.of("add", "set", "list", "remove", "clear") : List.of("1", "2")));
        specs.put("hologram", new CommandSpec("dorledex.admin.holograms", this::hologram, holograms()));
        specs.put("holo", new CommandSpec("dorledex.admin.holograms", this::hologram, holograms()));
        // scoreboard, toggleboard and sb are three keys for one toggle, all under the basic player
        // permission.
        specs.put("scoreboard", new CommandSpec("dorledex.player", this::toggleScoreboard, none()));
        specs.put("toggleboard", new CommandSpec("dorledex.player", this::toggleScoreboard, none()));
        specs.put("sb", new CommandSpec("dorledex.player", this::toggleScoreboard, none()));
        // actionbar and ab are two keys for the action bar toggle.
        specs.put("actionbar", new CommandSpec("dorledex.player", this::toggleActionBar, none()));
        specs.put("ab", new CommandSpec("dorledex.player", this::toggleActionBar, none()));
    }

    private void toggleScoreboard(CommandSender sender, String[] arguments) {
        // Console senders are rejected before the service check.
        Player player = requirePlayer(sender);
        // Without a scoreboard service the command does nothing and sends no message.
        if (scoreboardService == null) return;
        // The service returns the new state, which picks the reply. These replies are fixed
        // MiniMessage strings, not language keys.
        boolean active = scoreboardService.toggle(player);
        if (active) {
            textService.send(player, "<green>Scoreboard activado.");
        } else {
            textService.send(player, "<red>Scoreboard desactivado.");
        }
    }

    private void toggleActionBar(CommandSender sender, String[] arguments) {
        Player player = requirePlayer(sender);
        // Without an action bar service the command ends silently, as the scoreboard toggle does.
        if (actionBarService == null) return;
        boolean active = actionBarService.toggle(player);
        if (active) {
            textService.send(player, "<green>ActionBar activado.");
        } else {
            textService.send(player, "<red>ActionBar desactivado.");
        }
    }


    private void help(CommandSender sender, String[] arguments) {
        textService.send(sender, "lang:messages.help.header");
        // Iterates in registration order and lists every key the sender may use, aliases included,
        // one line per key.
        for (Map.Entry<String, CommandSpec> entry : specs.entrySet()) {
            if (sender.hasPermission(entry.getValue().permission())) {
                textService.send(sender, "lang:messages.help.entry", PlaceholderContext.builder()
                        .value("subcommand", entry.getKey())
                        .build());
            }
        }
    }

    private void menu(CommandSender sender, String[] arguments) {
        // Only players can open menus.
        Player player = requirePlayer(sender);
        // Defaults to the main menu. The id is lowercased before both the permission check and the
        // open call.
        String identifier = arguments.length > 1 ? arguments[1].toLowerCase(Locale.ROOT) : "main-menu";
        // Any menu id that starts with "admin", or is listed in ADMIN_MENUS, needs
        // dorledex.admin.menu. The id is lowercased first, so "Admin-Menu" is gated too.
        if ((identifier.startsWith("admin") || ADMIN_MENUS.contains(identifier)) && !sender.hasPermission("dorledex.admin.menu")) {
            // Thrown instead of sent, so execute reports it with the no-permission message like
            // any other failure.
            throw new CommandFailure("messages.command.no-permission", PlaceholderContext.empty());
        }
        menuManager.open(player, identifier);
    }

    private void language(CommandSender sender, String[] arguments) {
        Player player = requirePlayer(sender);
        // With no language code the language menu opens instead.
        if (arguments.length < 2) {
            menuManager.open(player, "language-menu");
            return;
        }
        String code = arguments[1];
        // The code is passed on exactly as typed. Whether availability checks ignore case is up to
        // the language service.
        if (!languageService.isAvailable(code)) {
            textService.send(sender, "lang:messages.language.unknown", PlaceholderContext.builder()
                    .player(player)
                    .value("language", code)
                    .build());
            return;
        }
        // Stored only after the code passed the availability check; an unknown code leaves the
        // player's setting unchanged.
        playerDataService.setLanguage(player, code);
        textService.send(sender, "lang:messages.language.changed", PlaceholderContext.builder()
                .player(player)
                .value("language", code)
                .build());
    }

    private void stats(CommandSender sender, String[] arguments) {
        Player player = requirePlayer(sender);
        // The data is expected to be in the player cache already; requireCached is what enforces
        // this.
        PlayerData data = playerDataService.requireCached(player);
        PlaceholderContext context = PlaceholderContext.builder()
                .player(player)
                .value("wins", data.wins())
                .value("participations", data.participations())
                .value("points", data.points())
                .build();
        textService.send(sender, "lang:messages.stats.self", context);
    }

    private void top(CommandSender sender, String[] arguments) {
        textService.send(sender, "lang:messages.top.header");
        // Any of the English or Spanish words for wins selects the wins ranking. Anything else,
        // including no argument, ranks by points.
        boolean wins = arguments.length > 1 && List.of("wins", "victorias", "ganados", "win").contains(arguments[1].toLowerCase(Locale.ROOT));
        // Ranks start at 1 and follow the order the leaderboard returns, capped at 10 entries.
        int rank = 1;
        for (PlayerData data : wins ? playerDataService.leaderboardByWins(10) : playerDataService.leaderboardByPoints(10)) {
            textService.send(sender, "lang:messages.top.entry", PlaceholderContext.builder()
                    .value("rank", rank++)
                    .value("player", data.playerName())
                    .value("points", data.points())
                    .value("wins", data.wins())
                    .build());
        }
    }

    private void list(CommandSender sender, String[] arguments) {
        textService.send(sender, "lang:messages.command.list-header");
        // One line per KOTH in the manager's order. The header is sent even when there are no
        // KOTHs.
        for (Koth koth : kothManager.all()) {
            textService.send(sender, "lang:messages.command.list-entry", PlaceholderContext.of(koth));
        }
    }

    private void info(CommandSender sender, String[] arguments) {
        // requireArg and requireKoth throw CommandFailure, so a missing or unknown id ends the
        // command with its message.
        String identifier = requireArg(arguments, 1, "id");
        Koth koth = requireKoth(identifier);
        textService.send(sender, "lang:messages.command.info", PlaceholderContext.of(koth));
        // Region details are extra output that only editors see, and only when a region exists.
        if (sender.hasPermission("dorledex.admin.edit") && koth.region() != null) {
            sendRegionInfo(sender, koth);
        }
    }

    private void teleport(CommandSender sender, String[] arguments) {
        Player player = requirePlayer(sender);
        String identifier = requireArg(arguments, 1, "id");
        Koth koth = requireKoth(identifier);
        // A KOTH with no center, or one whose center does not resolve to a Location, gets the
        // world-not-loaded message.
        Location target = koth.center() == null ? null : koth.center().toLocation();
        if (target == null) {
            textService.send(sender, "lang:messages.command.world-not-loaded", PlaceholderContext.of(koth));
            return;
        }
        // The teleport runs through the scheduler's entity task for this player. The confirmation
        // below is sent right away, before that task has run.
        scheduler.runEntity(player, () -> player.teleport(target));
        textService.send(sender, "lang:messages.command.teleported", PlaceholderContext.of(koth));
    }

    private void create(CommandSender sender, String[] arguments) {
        Player player = requirePlayer(sender);
        String identifier = requireArg(arguments, 1, "id");
        // Checks the format before the duplicate lookup, so a malformed id is never looked up.
        validateKothId(identifier);
        // Refuses an id that already exists instead of replacing it.
        if (kothManager.find(identifier).isPresent()) {
            throw new CommandFailure("messages.command.already-exists", PlaceholderContext.builder().value("koth_id", identifier).build());
        }
        CuboidRegion region;
        // The listener holds the wand selection. An IllegalArgumentException from it means the
        // selection exists but is unusable, and its message is reported through the
        // selection-invalid key.
        try {
            region = listener.selectedRegion(player);
        } catch (IllegalArgumentException exception) {
            throw new CommandFailure("messages.wand.selection-invalid", PlaceholderContext.builder()
                    .player(player)
                    .value("error", exception.getMessage())
                    .build());
        }
        // A null region means the player has not marked both corners.
        if (region == null) {
            throw new CommandFailure("messages.wand.selection-required", PlaceholderContext.builder().player(player).build());
        }
        // The new KOTH takes its region from the selection. Hologram config is ensured before the
        // selection is cleared and the preview is shown.
        Koth created = kothManager.create(identifier, region);
        hologramService.ensureConfig(created);
        listener.clearSelection(player);
        textService.send(sender, "lang:messages.command.created", PlaceholderContext.of(created));
        // Shows the new region for 20 seconds when the display service is present.
        if (regionDisplayService != null) regionDisplayService.show(player, created, 20);
    }

    private void delete(CommandSender sender, String[] arguments) {
        String identifier = requireArg(arguments, 1, "id");
        // Hologram config is deleted only when the manager actually removed the KOTH. An unknown
        // id is reported and nothing else changes.
        if (kothManager.delete(identifier)) {
            hologramService.deleteConfig(identifier);
            textService.send(sender, "lang:messages.command.deleted", PlaceholderContext.builder().value("koth_id", identifier).build());
        } else {
            textService.send(sender, "lang:messages.command.unknown-koth", PlaceholderContext.builder().value("koth_id", identifier).build());
        }
    }

    private void setPosition(CommandSender sender, String[] arguments, boolean first) {
        Player player = requirePlayer(sender);
        String identifier = requireArg(arguments, 1, "id");
        // Only checks that the KOTH exists; the result is not needed here.
        requireKoth(identifier);
        Location location;
        // Argument counts: two means use the player's position; three or four means partial
        // coordinates, which is rejected; five means x y z. For example, "setpos1 arena ~ 64 ~-8"
        // has five tokens.
        if (arguments.length > 2 && arguments.length < 5) {
            throw new CommandFailure("messages.command.missing-argument", PlaceholderContext.builder().value("argument", "x y z").build());
        } else if (arguments.length == 5) {
            location = parseCoordinates(player, arguments[2], arguments[3], arguments[4]);
        } else if (arguments.length > 5) {
            // Too many tokens becomes a plain IllegalArgumentException, which execute reports as
            // the generic error with this text.
            throw new IllegalArgumentException("Expected exactly three coordinates: x y z.");
        } else {
            location = player.getLocation();
        }
        // The manager records the corner for this player and reports through PositionUpdate
        // whether both corners are set and the region was applied.
        PositionUpdate update = kothManager.setRegionPosition(identifier, player.getUniqueId(), location, first);
        PlaceholderContext context = PlaceholderContext.builder()
                .player(player)
                .koth(update.koth())
                .value("koth_id", identifier)
                .value("world", location.getWorld().getName())
                .value("x", location.getBlockX())
                .value("y", location.getBlockY())
                .value("z", location.getBlockZ())
                .build();
        // The world and block coordinates in the reply come from the location that was used, which
        // may be the parsed one rather than where the player stands.
        textService.send(sender, first ? "lang:messages.command.pos1-set" : "lang:messages.command.pos2-set", context);
        // Only when both corners are set is the region-applied message sent and the outline shown.
        if (update.complete()) {
            textService.send(sender, "lang:messages.command.region-applied", context);
            if (regionDisplayService != null) regionDisplayService.show(player, update.koth(), 20);
        }
    }

    private void setRegion(CommandSender sender, String[] arguments) {
        Player player = requirePlayer(sender);
        String identifier = requireArg(arguments, 1, "id");
        Koth koth = requireKoth(identifier);
        CuboidRegion region;
        try {
            // Same selection handling as create, but it replaces the region of an existing KOTH.
            region = listener.selectedRegion(player);
        } catch (IllegalArgumentException exception) {
            throw new CommandFailure("messages.wand.selection-invalid", PlaceholderContext.builder()
                    .player(player)
                    .value("error", exception.getMessage())
                    .build());
        }
        if (region == null) {
            throw new CommandFailure("messages.wand.selection-required", PlaceholderContext.builder().player(player).build());
        }
        // The region is applied before the selection is cleared, so a failure in applyRegion
        // leaves the selection in place for a retry.
        kothManager.applyRegion(koth, region);
        listener.clearSelection(player);
        textService.send(sender, "lang:messages.command.region-applied", PlaceholderContext.of(koth));
        if (regionDisplayService != null) regionDisplayService.show(player, koth, 20);
    }

    private void regionInfo(CommandSender sender, String[] arguments) {
        String identifier = requireArg(arguments, 1, "id");
        Koth koth = requireKoth(identifier);
        // KOTHs without a region get the no-region message rather than an empty summary.
        if (koth.region() == null) {
            textService.send(sender, "lang:messages.command.no-region", PlaceholderContext.of(koth));
            return;
        }
        sendRegionInfo(sender, koth);
    }

    /**
     * Sends the region summary using the translatable lines of the active language.
     * <p>
     * When those lines are empty, the single {@code messages.command.region-info} message
     * is sent instead.
     */
    private void sendRegionInfo(CommandSender sender, Koth koth) {
        CuboidRegion region = koth.region();
        // Returns quietly without a region; callers check this first as well.
        if (region == null) return;
        WorldPosition center = koth.center();
        LockSettings lock = lockService.resolveSettings(koth);
        // The yes and no labels come from config, defaulting to "sí" and "no", and are used for
        // both the lock-enabled and currently-locked flags.
        String yes = configManager.config().getString("placeholders.labels.yes", "sí");
        String no = configManager.config().getString("placeholders.labels.no", "no");
        // Several placeholders carry the same number under two names, such as size_x and width_x,
        // and blocks and volume. This lets message templates use either name.
        PlaceholderContext context = PlaceholderContext.builder()
                .koth(koth)
                .value("world", region.worldName())
                .value("min_x", region.minX())
                .value("min_y", region.minY())
                .value("min_z", region.minZ())
                .value("max_x", region.maxX())
                .value("max_y", region.maxY())
                .value("max_z", region.maxZ())
                .value("size_x", region.widthX())
                .value("size_y", region.height())
                .value("size_z", region.widthZ())
                .value("width_x", region.widthX())
                .value("height", region.height())
                .value("width_z", region.widthZ())
                .value("blocks", region.volume())
                .value("volume", region.volume())
                .value("center_x", center == null ? "?" : String.format(Locale.ROOT, "%.1f", center.x()))
                .value("center_y", center == null ? "?" : String.format(Locale.ROOT, "%.1f", center.y()))
                .value("center_z", center == null ? "?" : String.format(Locale.ROOT, "%.1f", center.z()))
                .value("lock_enabled", lock.enabled() ? yes : no)
                .value("lock_mode", lock.mode())
                .value("lock_state", lockService.isLocked(koth) ? yes : no)
                .build();
        // The console has no player, so null is passed and the text service resolves the lines
        // without a player.
        Player player = sender instanceof Player viewer ? viewer : null;
        // Resolves the multi-line message for the viewer's language.
        List<String> lines = textService.strings(player, List.of("lang:messages.region.info"), context);
        // When no lines come back, the single-line region-info message is sent instead.
        if (lines.isEmpty()) {
            textService.send(sender, "lang:messages.command.region-info", context);
        } else {
            lines.forEach(line -> textService.send(sender, line));
        }
    }

    private void showRegion(CommandSender sender, String[] arguments) {
        Player player = requirePlayer(sender);
        String identifier = requireArg(arguments, 1, "id");
        Koth koth = requireKoth(identifier);
        if (koth.region() == null) {
            textService.send(sender, "lang:messages.command.no-region", PlaceholderContext.of(koth));
            return;
        }
        // Defaults to 30 seconds.
        int seconds = 30;
        if (arguments.length > 2) {
            try {
                // Clamped to 1 to 600 seconds. For example, "0" becomes 1 and "9999" becomes 600.
                seconds = Math.max(1, Math.min(600, Integer.parseInt(arguments[2])));
            } catch (NumberFormatException exception) {
                // Turns a non-numeric duration into the generic error with a readable text.
                throw new IllegalArgumentException("Expected an integer duration in seconds.");
            }
        }
        // The success message is sent only when the display service exists and show returns true;
        // otherwise the sender hears it failed.
        if (regionDisplayService != null && regionDisplayService.show(player, koth, seconds)) {
            textService.send(player, "lang:messages.region.shown", PlaceholderContext.builder()
                    .koth(koth).value("seconds", seconds).build());
        } else {
            textService.send(player, "lang:messages.command.show-region-failed", PlaceholderContext.of(koth));
        }
    }

    private void lockCommand(CommandSender sender, String[] arguments) {
        String identifier = requireArg(arguments, 1, "id");
        Koth koth = requireKoth(identifier);
        // Without a lock service the command ends with no message.
        if (lockService == null) return;
        // Checks the current state first, so locking twice reports already-locked instead of
        // calling lock again.
        if (lockService.isLocked(koth)) {
            textService.send(sender, "lang:messages.lock.already-locked", PlaceholderContext.of(koth));
            return;
        }
        // Whether the KOTH is currently running is passed to the lock service along with the KOTH.
        boolean success = lockService.lock(koth, kothService.isRuntime(koth));
        if (success) {
            textService.send(sender, "lang:messages.lock.manual-locked", PlaceholderContext.of(koth));
            // Only players get the 15-second outline preview; the console just gets the message.
            if (sender instanceof Player player && regionDisplayService != null && koth.region() != null) {
                regionDisplayService.show(player, koth, 15);
            }
        } else {
            textService.send(sender, "lang:messages.lock.failed", PlaceholderContext.of(koth));
        }
    }

    private void unlockCommand(CommandSender sender, String[] arguments) {
        String identifier = requireArg(arguments, 1, "id");
        Koth koth = requireKoth(identifier);
        if (lockService == null) return;
        // Unlocking a KOTH that is not locked reports not-locked and changes nothing.
        if (!lockService.isLocked(koth)) {
            textService.send(sender, "lang:messages.lock.not-locked", PlaceholderContext.of(koth));
            return;
        }
        boolean success = lockService.unlock(koth);
        if (success) {
            textService.send(sender, "lang:messages.lock.manual-unlocked", PlaceholderContext.of(koth));
        } else {
            textService.send(sender, "lang:messages.lock.failed", PlaceholderContext.of(koth));
        }
    }

    /**
     * Parses absolute and Minecraft-style relative coordinates for region commands.
     * <p>
     * {@code ~} and {@code ~n} are resolved against the sender's current position and
     * preserve the same world. Numeric components remain valid and mix naturally with
     * relative components, for example {@code ~ 64 ~-8}.
     *
     * @return the resolved absolute location
     */
    private Location parseCoordinates(Player player, String rawX, String rawY, String rawZ) {
        Location current = player.getLocation();
        double x = parseRelative(rawX, current.getX());
        double y = parseRelative(rawY, current.getY());
        double z = parseRelative(rawZ, current.getZ());
        // The result keeps the player's world.
        return new Location(current.getWorld(), x, y, z);
    }

    private double parseRelative(String token, double origin) {
        // A bare "~" means the player's own coordinate on that axis.
        if ("~".equals(token)) return origin;
        if (token.startsWith("~")) {
            // The text after "~" is parsed as an offset. For example, origin 100.0 and "~-8" give
            // 92.0. A bad number throws NumberFormatException, which execute reports as the
            // generic error.
            double offset = Double.parseDouble(token.substring(1));
            return origin + offset;
        }
        // Anything without "~" is an absolute coordinate.
        return Double.parseDouble(token);
    }

    private void setCenter(CommandSender sender, String[] arguments) {
        Player player = requirePlayer(sender);
        String identifier = requireArg(arguments, 1, "id");
        Koth koth = requireKoth(identifier);
        // The center is always the player's exact current location; this command takes no
        // coordinate arguments.
        kothManager.setCenter(identifier, player.getLocation());
        if (lockService != null) {
            // The lock is refreshed after the center changes.
            lockService.refresh(koth);
        }
        textService.send(sender, "lang:messages.command.center-set", PlaceholderContext.builder()
                .player(player)
                .value("koth_id", identifier)
                .build());
        // The 15-second preview needs both the display service and a region.
        if (regionDisplayService != null && koth.region() != null) {
            regionDisplayService.show(player, koth, 15);
        }
    }

    private void start(CommandSender sender, String[] arguments) {
        String identifier = requireArg(arguments, 1, "id");
        Koth koth = requireKoth(identifier);
        // Preconditions are checked in order: enabled, then region, then a center whose world is
        // loaded. The first one that fails ends the command.
        if (!koth.enabled()) {
            throw new CommandFailure("messages.command.disabled", PlaceholderContext.of(koth));
        }
        if (koth.region() == null) {
            throw new CommandFailure("messages.command.no-region", PlaceholderContext.of(koth));
        }
        if (koth.center() == null || koth.center().toLocation() == null) {
            throw new CommandFailure("messages.command.world-not-loaded", PlaceholderContext.of(koth));
        }
        // Returns false when the start changed nothing, which selects the no-change message.
        boolean changed = kothService.start(identifier);
        textService.send(sender, changed ? "lang:messages.command.started" : "lang:messages.command.no-change",
                kothService.find(identifier).map(PlaceholderContext::of).orElse(PlaceholderContext.empty()));
    }

    private void stop(CommandSender sender, String[] arguments) {
        String identifier = requireArg(arguments, 1, "id");
        requireKoth(identifier);
        // Stops with the STOPPED status. As with the other runtime commands, a false return means
        // no-change.
        boolean changed = kothService.stop(identifier, KothStatus.STOPPED);
        textService.send(sender, changed ? "lang:messages.command.stopped" : "lang:messages.command.no-change",
                kothService.find(identifier).map(PlaceholderContext::of).orElse(PlaceholderContext.empty()));
    }

    private void pause(CommandSender sender, String[] arguments) {
        String identifier = requireArg(arguments, 1, "id");
        requireKoth(identifier);
        // pause, resume and reset below follow the same pattern: an existence check, a service
        // call that reports whether anything changed, and a reply built from a fresh lookup.
        boolean changed = kothService.pause(identifier);
        textService.send(sender, changed ? "lang:messages.command.paused" : "lang:messages.command.no-change",
                kothService.find(identifier).map(PlaceholderContext::of).orElse(PlaceholderContext.empty()));
    }

    private void resume(CommandSender sender, String[] arguments) {
        String identifier = requireArg(arguments, 1, "id");
        requireKoth(identifier);
        boolean changed = kothService.resume(identifier);
        textService.send(sender, changed ? "lang:messages.command.resumed" : "lang:messages.command.no-change",
                kothService.find(identifier).map(PlaceholderContext::of).orElse(PlaceholderContext.empty()));
    }

    private void reset(CommandSender sender, String[] arguments) {
        String identifier = requireArg(arguments, 1, "id");
        requireKoth(identifier);
        boolean changed = kothService.reset(identifier);
        textService.send(sender, changed ? "lang:messages.command.reset" : "lang:messages.command.no-change",
                kothService.find(identifier).map(PlaceholderContext::of).orElse(PlaceholderContext.empty()));
    }

    private void edit(CommandSender sender, String[] arguments) {
        Player player = requirePlayer(sender);
        String identifier = requireArg(arguments, 1, "id");
        requireKoth(identifier);
        // Opens the KOTH panel for this id, with admin-koth-list passed as the menu id alongside
        // it.
        menuManager.openKoth(player, "koth-panel", "admin-koth-list", identifier);
    }

    private void reload(CommandSender sender, String[] arguments) {
        // The reload runs synchronously before the confirmation is sent.
        reloadAction.run();
        textService.send(sender, "lang:messages.command.reloaded");
    }

    private void history(CommandSender sender, String[] arguments) {
        // The history loads asynchronously. The completion may run off the server thread, so
        // sending is handed to the player's entity scheduler, or to the global scheduler for the
        // console. Only the first 10 entries are shown, in the order storage returns them. A
        // failed load is reported as the command error.
        storageProvider.loadHistory().whenComplete((history, failure) -> {
            // The reply is built as a Runnable so the same code can be run by whichever scheduler
            // fits the sender.
            Runnable send = () -> {
                if (failure != null) {
                    textService.send(sender, "lang:messages.command.error", PlaceholderContext.builder()
                            .value("error", failure.getMessage())
                            .build());
                    return;
                }
                textService.send(sender, "lang:messages.history.header");
                history.stream().limit(10).forEach(entry -> textService.send(sender, "lang:messages.history.entry", PlaceholderContext.builder()
                        .value("koth_id", entry.kothId())
                        .value("koth_name", entry.kothName())
                        .value("winner", entry.winnerName())
                        .value("date", entry.date())
                        .build()));
            };
            // Players get their entity scheduler; the console and other senders use the global
            // scheduler.
            if (sender instanceof Player player) {
                scheduler.runEntity(player, send);
            } else {
                scheduler.runGlobal(send);
            }
        });
    }

    private void rewards(CommandSender sender, String[] arguments) {
        Player player = requirePlayer(sender);
        // Opens the rewards editor with admin-menu passed alongside it as the second menu id. Only
        // players can do this.
        menuManager.open(player, "rewards-editor", "admin-menu");
    }

    private void schedule(CommandSender sender, String[] arguments) {
        Player player = requirePlayer(sender);
        // Same as rewards, but for the schedule editor.
        menuManager.open(player, "schedule-editor", "admin-menu");
    }

    private void database(CommandSender sender, String[] arguments) {
        // Reports only the active storage type.
        textService.send(sender, "lang:messages.database.status", PlaceholderContext.builder()
                .value("storage", storageManager.activeType())
                .build());
    }

    private void debug(CommandSender sender, String[] arguments) {
        // Counts all configured KOTHs and the currently active ones at the moment of the call.
        textService.send(sender, "lang:messages.debug.status", PlaceholderContext.builder()
                .value("storage", storageManager.activeType())
                .value("koths", kothManager.all().size())
                .value("active", kothService.activeKoths().size())
                .build());
    }

    private void version(CommandSender sender, String[] arguments) {
        // Combines the cached plugin version with the same counts that debug shows.
        textService.send(sender, "lang:messages.version.status", PlaceholderContext.builder()
                .value("version", pluginVersion)
                .value("storage", storageManager.activeType())
                .value("koths", kothManager.all().size())
                .value("active", kothService.activeKoths().size())
                .build());
    }

    private void wand(CommandSender sender, String[] arguments) {
        Player player = requirePlayer(sender);
        // A non-blank second argument asks for a wand bound to that KOTH; otherwise a plain
        // selection wand is given.
        if (arguments.length > 1 && !arguments[1].isBlank()) {
            // Gives a wand bound to the given KOTH.
            String identifier = arguments[1].toLowerCase(Locale.ROOT);
            requireKoth(identifier);
            // addItem gives the item to the player's inventory. Its return value, the items that
            // did not fit, is not checked.
            player.getInventory().addItem(listener.createBoundWand(identifier));
            textService.send(sender, "lang:messages.wand.bound-given", PlaceholderContext.builder()
                    .player(player)
                    .value("koth_id", identifier)
                    .build());
            return;
        }
        player.getInventory().addItem(listener.createWand());
        textService.send(sender, "lang:messages.wand.given", PlaceholderContext.builder().player(player).build());
    }

    /**
     * Configures the KOTH's barriers: up to 15 boxes of at most 20000 blocks each, in the
     * same world as the KOTH region.
     * <p>Subcommands: {@code pos1|pos2} (select corners), {@code add} (from the selection),
     * {@code wand} (the barrier wand for this KOTH), {@code list}, {@code remove
     * <n>}, {@code clear}, {@code show}.
     */
    private void barrier(CommandSender sender, String[] arguments) {
        // The action defaults to "list". No case is named "list", so both that word and any
        // unrecognised action reach the default branch, which prints the barriers.
        String identifier = requireArg(arguments, 1, "id");
        Koth koth = requireKoth(identifier);
        String action = arguments.length > 2 ? arguments[2].toLowerCase(Locale.ROOT) : "list";
        switch (action) {
            case "pos1", "pos2" -> {
                // Marks a selection corner at the sender's position.
                Player player = requirePlayer(sender);
                // The last argument chooses the corner: true for pos1, false for pos2.
                listener.selectPosition(player, player.getLocation(), action.equals("pos1"));
            }
            case "wand", "varita" -> {
                // Gives a barrier wand bound to this KOTH.
                Player player = requirePlayer(sender);
                // Barriers belong to a region, so a barrier wand requires the KOTH to have one.
                if (koth.region() == null) {
                    throw new CommandFailure("messages.command.no-region", PlaceholderContext.of(koth));
                }
                player.getInventory().addItem(listener.createBarrierWand(koth.id()));
                // These replies are fixed Spanish text sent through say instead of language keys.
                // The count shown is the current number of barriers against the cap of 15.
                say(sender, "<#00eb44><b>✔</b> <gray>varita de barreras de <white>" + koth.id() + "<gray>: clic izquierdo = esquina 1, clic derecho = esquina 2. con las dos esquinas la barrera se guarda sola (<white>" + koth.barriers().size() + "<gray>/<white>15 <gray>puestas).");
            }
            case "add", "añadir", "agregar" -> {
                Player player = requirePlayer(sender);
                if (koth.region() == null) {
                    throw new CommandFailure("messages.command.no-region", PlaceholderContext.of(koth));
                }
                CuboidRegion selection;
                try {
                    // The selection comes from the same listener state used by create and
                    // setregion.
                    selection = listener.selectedRegion(player);
                } catch (IllegalArgumentException exception) {
                    throw new CommandFailure("messages.wand.selection-invalid", PlaceholderContext.builder()
                            .player(player)
                            .value("error", exception.getMessage())
                            .build());
                }
                if (selection == null) {
                    say(sender, "<#f36b53><b>✖</b> <gray>primero marca las dos esquinas de la barrera: <white>/dorledex wand <gray>(clic izquierdo y derecho) o <white>/dorledex barrier " + koth.id() + " pos1 <gray>y <white>pos2 <gray>donde estés parado.");
                    return;
                }
                // Compares world UUIDs when both regions carry one, and otherwise falls back to a
                // case-insensitive match on world names.
                boolean sameWorld = selection.worldId() != null && koth.region().worldId() != null
                        ? selection.worldId().equals(koth.region().worldId())
                        : selection.worldName().equalsIgnoreCase(koth.region().worldName());
                if (!sameWorld) {
                    say(sender, "<#f36b53><b>✖</b> <gray>la barrera tiene que estar en el mismo mundo que el koth (<white>" + koth.region().worldName() + "<gray>).");
                    return;
                }
                // Oversized selections are refused before addBarrier is called. The limit itself
                // is KothLockService.MAX_BARRIER_VOLUME.
                if (selection.volume() > KothLockService.MAX_BARRIER_VOLUME) {
                    say(sender, "<#f36b53><b>✖</b> <gray>esa selección tiene <white>" + selection.volume() + " <gray>bloques; el máximo por barrera es <white>20000<gray>. haz una pared, no un cubo macizo.");
                    return;
                }
                // A false return from addBarrier is reported with the message about the 15-barrier
                // cap.
                if (!koth.addBarrier(selection)) {
                    say(sender, "<#f36b53><b>✖</b> <gray>el koth <white>" + koth.id() + " <gray>ya tiene las <white>15 <gray>barreras. quita una con <white>/dorledex barrier " + koth.id() + " remove <n><gray>.");
                    return;
                }
                // Saved before the selection is cleared and before the lock refresh, so the
                // refresh sees the stored barrier.
                kothManager.save(koth);
                listener.clearSelection(player);
                say(sender, "<#00eb44><b>✔</b> <gray>barrera <white>" + koth.barriers().size() + "<gray>/<white>15 <gray>de <white>" + koth.id() + " <gray>guardada: <white>" + selection.widthX() + "x" + selection.height() + "x" + selection.widthZ() + " <gray>(<white>" + selection.volume() + " <gray>bloques). se levanta al cerrar el koth.");
                // The lock is refreshed, then the region and barriers are shown for 20 seconds.
                lockService.refresh(koth);
                regionDisplayService.show(player, koth, 20);
            }
            case "remove", "quitar", "borrar" -> {
                int number;
                try {
                    // requireArg runs inside the try, so a missing number reports
                    // missing-argument, and a non-numeric one reports the generic error with the
                    // raw text.
                    number = Integer.parseInt(requireArg(arguments, 3, "numero"));
                } catch (NumberFormatException exception) {
                    throw new CommandFailure("messages.command.error", PlaceholderContext.builder()
                            .value("error", arguments[3])
                            .build());
                }
                // Users count barriers from 1 and the list index starts at 0. For example, "remove
                // 1" removes index 0. A null return means there was no barrier at that position.
                if (koth.removeBarrier(number - 1) == null) {
                    say(sender, "<#f36b53><b>✖</b> <gray>el koth <white>" + koth.id() + " <gray>no tiene la barrera <white>" + number + "<gray>.");
                    return;
                }
                kothManager.save(koth);
                lockService.refresh(koth);
                say(sender, "<#FFC453><b>!</b> <gray>barrera <white>" + number + " <gray>de <white>" + koth.id() + " <gray>eliminada. quedan <white>" + koth.barriers().size() + "<gray>.");
            }
            case "clear", "limpiar" -> {
                // Does not require a player, so the console can clear barriers. The KOTH is saved
                // and its lock refreshed afterwards.
                koth.clearBarriers();
                kothManager.save(koth);
                lockService.refresh(koth);
                say(sender, "<#FFC453><b>!</b> <gray>todas las barreras de <white>" + koth.id() + " <gray>eliminadas.");
            }
            case "show", "ver" -> {
                Player player = requirePlayer(sender);
                // A false return from show is reported with the no-region message.
                if (!regionDisplayService.show(player, koth, 30)) {
                    throw new CommandFailure("messages.command.no-region", PlaceholderContext.of(koth));
                }
                say(sender, "<#00eb44><b>✔</b> <gray>barreras de <white>" + koth.id() + " <gray>en rojo durante <white>30s<gray>.");
            }
            default -> {
                List<CuboidRegion> barriers = koth.barriers();
                say(sender, "<#FFC453><b>barreras de " + koth.id() + "</b> <gray>(<white>" + barriers.size() + "<gray>/<white>15<gray>)");
                // Numbered from 1 so the numbers match what the remove action expects.
                for (int index = 0; index < barriers.size(); index++) {
                    CuboidRegion barrier = barriers.get(index);
                    say(sender, "<gray>" + (index + 1) + ". <white>" + barrier.minX() + ", " + barrier.minY() + ", " + barrier.minZ() + " <gray>a <white>" + barrier.maxX() + ", " + barrier.maxY() + ", " + barrier.maxZ() + " <gray>(<white>" + barrier.volume() + " <gray>bloques)");
                }
                if (barriers.isEmpty()) {
                    say(sender, "<gray>ninguna. marca dos esquinas con <white>/dorledex wand <gray>y usa <white>/dorledex barrier " + koth.id() + " add<gray>.");
                }
            }
        }
    }

    /**
     * Toggles the capture debug log in the console. {@code on}/{@code off} force the
     * state; without a recognised argument it flips it.
     */
    private void logs(CommandSender sender, String[] arguments) {
        // Stays null unless the argument is a recognised on word (on, true, si, sí) or off word
        // (off, false, no).
        Boolean forced = null;
        if (arguments.length > 1) {
            String raw = arguments[1].toLowerCase(Locale.ROOT);
            if (raw.equals("on") || raw.equals("true") || raw.equals("si") || raw.equals("sí")) forced = true;
            else if (raw.equals("off") || raw.equals("false") || raw.equals("no")) forced = false;
        }
        // With no recognised value, the flag is read by passing null, and the result is negated to
        // flip it.
        if (forced == null) forced = !kothService.captureDebug(null);
        // The reply reflects the value the service returns, not the requested one.
        boolean now = kothService.captureDebug(forced);
        say(sender, now
                ? "<#00eb44><b>✔</b> <gray>registro de capturas <white>activado<gray>: la consola dirá por qué avanza o no cada koth. apágalo con <white>/dorledex logs off<gray>."
                : "<#FFC453><b>!</b> <gray>registro de capturas <white>apagado<gray>: la consola ya no muestra el detalle de los koths.");
    }

    /**
     * Toggles survival mode of a KOTH; without an argument it flips the current state.
     * The sender is warned when the KOTH is not in points capture mode.
     */
    private void survival(CommandSender sender, String[] arguments) {
        String identifier = requireArg(arguments, 1, "id");
        Koth koth = requireKoth(identifier);
        boolean next;
        // Only on, true and si (ignoring case) turn the mode on. Any other word, including off,
        // turns it off.
        if (arguments.length > 2) {
            next = arguments[2].equalsIgnoreCase("on") || arguments[2].equalsIgnoreCase("true") || arguments[2].equalsIgnoreCase("si");
        } else {
            // With no argument, the stored state is flipped.
            next = !koth.survivalMode();
        }
        koth.survivalMode(next);
        // Saved before replying, so the change is stored even if a message fails.
        kothManager.save(koth);
        say(sender, next
                ? "<#00eb44><b>✔</b> <gray>modo supervivencia de <white>" + koth.id() + " <gray>activado: dentro no hay pvp y todos los que estén en la zona suman puntos a la vez. gana quien llegue a la meta o más puntos tenga al acabar el tiempo."
                : "<#FFC453><b>!</b> <gray>modo supervivencia de <white>" + koth.id() + " <gray>apagado: vuelve la captura normal con pvp.");
        // The extra warning only appears when enabling it on a KOTH whose capture mode is not
        // POINTS; the mode is still switched on.
        if (next && koth.captureSettings().mode() != CaptureMode.POINTS) {
            say(sender, "<#f36b53><b>✖</b> <gray>este koth está en modo tiempo: el modo supervivencia solo cuenta con el modo de captura por puntos (cámbialo en el menú de captura).");
        }
    }

    /**
     * Manages the spawn points of this koth's wave mobs: {@code add} fills the next slot,
     * {@code set <n>} stores the sender's position in slot n, and {@code remove}, {@code clear}
     * and {@code list} manage them.
     */
    private void mobSpawn(CommandSender sender, String[] arguments) {
        String identifier = requireArg(arguments, 1, "id");
        Koth koth = requireKoth(identifier);
        String action = arguments.length > 2 ? arguments[2].toLowerCase(Locale.ROOT) : "list";
        switch (action) {
            // add and set share one branch. Without a number the next free slot is used: with one
            // spawn stored, "add" targets number 2, which is index 1.
            case "add", "set", "poner" -> {
                Player player = requirePlayer(sender);
                int number = koth.mobSpawns().size() + 1;
                if (arguments.length > 3) {
                    try {
                        // An explicit number replaces the default slot. A non-numeric one becomes
                        // the generic error showing the raw text.
                        number = Integer.parseInt(arguments[3]);
                    } catch (NumberFormatException exception) {
                        throw new CommandFailure("messages.command.error", PlaceholderContext.builder()
                                .value("error", arguments[3]).build());
                    }
                }
                // Stores the player's position in the slot. A false return is reported with the
                // message about the two-point limit.
                if (!koth.setMobSpawn(number - 1, WorldPosition.from(player.getLocation()))) {
                    say(sender, "<#f36b53><b>✖</b> <gray>solo hay <white>2 <gray>puntos de aparición por koth. usa <white>/dorledex mobspawn " + koth.id() + " set 1 <gray>o <white>set 2 <gray>para mover uno.");
                    return;
                }
                kothManager.save(koth);
                say(sender, "<#00eb44><b>✔</b> <gray>punto de aparición <white>" + number + " <gray>de <white>" + koth.id() + " <gray>guardado donde estás. los mobs de las oleadas salen al azar entre los puntos puestos.");
            }
            case "remove", "quitar", "borrar" -> {
                int number;
                try {
                    // The number is 1-based, as in the list output, and converted to an index
                    // below.
                    number = Integer.parseInt(requireArg(arguments, 3, "numero"));
                } catch (NumberFormatException exception) {
                    throw new CommandFailure("messages.command.error", PlaceholderContext.builder().value("error", arguments[3]).build());
                }
                // A null return means that slot was empty.
                if (koth.removeMobSpawn(number - 1) == null) {
                    say(sender, "<#f36b53><b>✖</b> <gray>el koth <white>" + koth.id() + " <gray>no tiene el punto <white>" + number + "<gray>.");
                    return;
                }
                kothManager.save(koth);
                say(sender, "<#FFC453><b>!</b> <gray>punto de aparición <white>" + number + " <gray>eliminado.");
            }
            case "clear", "limpiar" -> {
                // Clears every spawn point. The message tells the sender that mobs go back to
                // spawning inside the capture zone.
                koth.clearMobSpawns();
                kothManager.save(koth);
                say(sender, "<#FFC453><b>!</b> <gray>puntos de aparición de <white>" + koth.id() + " <gray>eliminados: los mobs vuelven a salir dentro de la zona de captura.");
            }
            default -> {
                List<WorldPosition> spawns = koth.mobSpawns();
                say(sender, "<#FFC453><b>puntos de aparición de " + koth.id() + "</b> <gray>(<white>" + spawns.size() + "<gray>/<white>2<gray>)");
                for (int index = 0; index < spawns.size(); index++) {
                    WorldPosition point = spawns.get(index);
                    // Coordinates are floored to whole blocks for display. For example, -3.5 shows
                    // as -4.
                    say(sender, "<gray>" + (index + 1) + ". <white>" + point.worldName() + " " + (int) Math.floor(point.x()) + ", " + (int) Math.floor(point.y()) + ", " + (int) Math.floor(point.z()));
                }
                if (spawns.isEmpty()) {
                    say(sender, "<gray>ninguno: los mobs salen solos dentro de la zona. párate donde quieras y usa <white>/dorledex mobspawn " + koth.id() + " add<gray>.");
                }
            }
        }
    }

    /** Sends one prefixed line, converted with {@link SmallCaps}, to a command sender. */
    private void say(CommandSender sender, String text) {
        // Joins the language prefix with the SmallCaps version of the text and sends it as a
        // single legacy-formatted string.
        sender.sendMessage(TextService.legacy(
                textService.component(sender, "lang:prefix").append(textService.component(sender, SmallCaps.of(text)))));
    }

    private void hologram(CommandSender sender, String[] arguments) {
        String identifier = requireArg(arguments, 1, "id");
        Koth koth = requireKoth(identifier);
        // With no operation given it defaults to move, which needs a player.
        String operation = arguments.length > 2 ? arguments[2].toLowerCase(Locale.ROOT) : "move";
        PlaceholderContext context = PlaceholderContext.of(koth);
        switch (operation) {
            case "move" -> {
                Player player = requirePlayer(sender);
                // The hologram moves to the sender's exact current location.
                hologramService.move(koth, player.getLocation());
                textService.send(sender, "lang:messages.hologram.moved", context);
            }
            case "show" -> {
                hologramService.show(koth);
                textService.send(sender, "lang:messages.hologram.shown", context);
            }
            case "hide" -> {
                hologramService.remove(koth);
                textService.send(sender, "lang:messages.hologram.hidden", context);
            }
            case "reload" -> {
                // Reloads the hologram of this KOTH only.
                hologramService.reload(koth);
                textService.send(sender, "lang:messages.hologram.reloaded", context);
            }
            case "create" -> {
                // Hologram config is also ensured when a KOTH is created, so this recreates it for
                // existing KOTHs.
                hologramService.ensureConfig(koth);
                textService.send(sender, "lang:messages.hologram.created", context);
            }
            // Unknown operations are echoed back in the unknown-action message.
            default -> textService.send(sender, "lang:messages.hologram.unknown-action", PlaceholderContext.builder()
                    .koth(koth)
                    .value("action", operation)
                    .build());
        }
    }

    private Player requirePlayer(CommandSender sender) {
        // Uses pattern matching; any non-player sender, such as the console, gets players-only.
        if (sender instanceof Player player) return player;
        throw new CommandFailure("messages.command.players-only", PlaceholderContext.empty());
    }

    private String requireArg(String[] arguments, int index, String name) {
        // A blank token counts as missing, as does an index past the end. For example, ["info"]
        // with index 1 throws missing-argument with the name "id".
        if (arguments.length > index && !arguments[index].isBlank()) {
            return arguments[index];
        }
        throw new CommandFailure("messages.command.missing-argument", PlaceholderContext.builder().value("argument", name).build());
    }

    private Koth requireKoth(String identifier) {
        // Looks the KOTH up through the runtime service. If none is found, the message carries the
        // id as typed.
        return kothService.find(identifier).orElseThrow(() -> new CommandFailure(
                "messages.command.unknown-koth",
                PlaceholderContext.builder().value("koth_id", identifier).build()
        ));
    }

    private void validateKothId(String identifier) {
        // Accepts 1 to 64 letters, digits, underscores or hyphens. For example, "koth_1" passes
        // while "my koth" or an empty string fails.
        if (!identifier.matches("[a-zA-Z0-9_-]{1,64}")) {
            throw new CommandFailure("messages.command.invalid-id", PlaceholderContext.builder().value("koth_id", identifier).build());
        }
    }

    private List<String> permittedSubcommands(CommandSender sender, String prefix) {
        // Filters by permission first, then by prefix. The prefix comparison is case-sensitive, so
        // callers pass it lowercased to match the lowercase keys.
        return specs.entrySet().stream()
                .filter(entry -> sender.hasPermission(entry.getValue().permission()))
                .map(Map.Entry::getKey)
                .filter(value -> value.startsWith(prefix))
                .toList();
    }

    private BiFunction<CommandSender, String[], List<String>> none() {
        // Used by subcommands that take no arguments worth completing.
        return (sender, arguments) -> List.of();
    }

    private BiFunction<CommandSender, String[], List<String>> topModes() {
        // Suggests the two ranking names even though the handler also accepts wins synonyms.
        return (sender, arguments) -> sender.hasPermission("dorledex.player.top") ? List.of("points", "wins") : List.of();
    }

    private BiFunction<CommandSender, String[], List<String>> menus() {
        return (sender, arguments) -> {
            // A fresh mutable list each call, so the admin menus can be appended without touching
            // the shared constant.
            List<String> values = new ArrayList<>(List.of("main-menu", "language-menu", "active-koths", "koth-list", "player-stats", "leaderboard"));
            if (sender.hasPermission("dorledex.admin.menu")) {
                values.addAll(ADMIN_MENUS);
            }
            return values;
        };
    }

    private BiFunction<CommandSender, String[], List<String>> languages() {
        // Copied into a new list on each call.
        return (sender, arguments) -> sender.hasPermission("dorledex.player.language") ? new ArrayList<>(languageService.availableLanguages()) : List.of();
    }

    private BiFunction<CommandSender, String[], List<String>> kothIds(String permission) {
        // The permission is baked in per subcommand, so completion follows the same node that
        // execute checks.
        return (sender, arguments) -> sender.hasPermission(permission) ? kothManager.ids() : List.of();
    }

    private BiFunction<CommandSender, String[], List<String>> newKothIds() {
        // Offers fixed example names, since a new id cannot be completed from existing ones.
        return (sender, arguments) -> sender.hasPermission("dorledex.admin.create") ? List.of("spawn", "arena", "koth_1", "evento") : List.of();
    }

    private BiFunction<CommandSender, String[], List<String>> holograms() {
        return (sender, arguments) -> {
            if (!sender.hasPermission("dorledex.admin.holograms")) return List.of();
            // Positions one and two give KOTH ids, position three gives the operations the
            // hologram handler knows, and later positions give nothing.
            if (arguments.length <= 2) return kothManager.ids();
            if (arguments.length == 3) return List.of("move", "show", "hide", "reload", "create");
            return List.of();
        };
    }

    @FunctionalInterface
    private interface SubCommandExecutor {
        /**
         * Receives the full argument array with the subcommand word still at index 0, so handlers
         * read their own arguments from index 1.
         */
        void run(CommandSender sender, String[] arguments);
    }

    /**
     * One table entry: the permission checked by execute, complete and help, the handler, and a
     * completer that also receives the full argument array.
     */
    private record CommandSpec(
            String permission,
            SubCommandExecutor executor,
            BiFunction<CommandSender, String[], List<String>> tabCompleter
    ) {
    }

    /**
     * Thrown by handlers to end a command with a localized message; execute catches it and sends
     * the key with its context.
     */
    private static final class CommandFailure extends RuntimeException {
        /**
         * A message key without the lang: prefix, which execute adds.
         */
        private final String key;
        /**
         * The placeholder values for that message.
         */
        private final PlaceholderContext context;

        private CommandFailure(String key, PlaceholderContext context) {
            this.key = key;
            this.context = context;
        }

        private String key() {
            return key;
        }

        private PlaceholderContext context() {
            return context;
        }
    }
}

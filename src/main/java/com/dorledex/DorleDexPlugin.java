/*
 * Starts and stops a king-of-the-hill plugin by building its services in a fixed order, where each
 * constructor takes only objects made earlier. When two services need each other, or one is
 * created later, the link is added afterwards through setters. onEnable then registers the
 * listeners, the command and a public API. onDisable tears everything down with a null check on
 * each service, because a failed enable can leave any field unset. reloadAll is handed to the
 * command as a callback so configuration-driven state can be rebuilt without a restart.
 */
package com.dorledex;

import com.dorledex.api.DorleDexAPI;
import com.dorledex.api.DorleDexProvider;
import com.dorledex.api.DefaultDorleDexAPI;
import com.dorledex.command.DorleDexCommand;
import com.dorledex.configuration.ConfigManager;
import com.dorledex.hologram.HologramService;
import com.dorledex.hook.HookManager;
import com.dorledex.koth.KothManager;
import com.dorledex.language.LanguageService;
import com.dorledex.language.TextService;
import com.dorledex.listener.DorleDexListener;
import com.dorledex.menu.ChatPrompt;
import com.dorledex.menu.KothEditorMenus;
import com.dorledex.menu.MenuActionExecutor;
import com.dorledex.menu.MenuListener;
import com.dorledex.menu.MenuManager;
import com.dorledex.placeholder.PlaceholderService;
import com.dorledex.reward.RewardService;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.ReflectivePluginScheduler;
import com.dorledex.service.ActionBarService;
import com.dorledex.service.CaptureService;
import com.dorledex.service.DeathmatchService;
import com.dorledex.service.KothGlowService;
import com.dorledex.service.KothLockService;
import com.dorledex.service.KothService;
import com.dorledex.service.MobWaveService;
import com.dorledex.service.PlayerDataService;
import com.dorledex.service.RegionDisplayService;
import com.dorledex.service.ScheduleService;
import com.dorledex.service.ScoreboardService;
import com.dorledex.storage.StorageManager;
import com.dorledex.storage.StorageProvider;
import com.dorledex.team.JustTeamsTeamProvider;
import com.dorledex.team.TeamRegistry;
import com.dorledex.webhook.WebhookService;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class DorleDexPlugin extends JavaPlugin {
    /**
     * Each element is printed as one console line by logStartupBanner; the doubled backslashes are
     * Java escapes for single backslashes.
     */
    private static final String[] STARTUP_BANNER = {
        "    _____                  ____  __.      __  .__     ",
        "   /  _  \\ ___  _______   |    |/ _|_____/  |_|  |__  ",
        "  /  /_\\  \\\\  \\/  /  _ \\  |      < /  _ \\   __\\  |  \\ ",
        " /    |    \\>    <  <_> ) |    |  (  <_> )  | |   Y  \\",
        " \\____|__  /__/\\_ \\____/  |____|__ \\____/|__| |___|  /",
        "         \\/      \\/               \\/               \\/ "
    };

    /**
     * Every service field is assigned only in onEnable and stays null if enabling throws before
     * reaching it; onDisable depends on that to decide what to shut down.
     */
    private ConfigManager configManager;
    private PluginScheduler scheduler;
    private LanguageService languageService;
    private PlaceholderService placeholderService;
    private TextService textService;
    private StorageManager storageManager;
    private StorageProvider storageProvider;
    private KothManager kothManager;
    private TeamRegistry teamRegistry;
    private KothService kothService;
    private PlayerDataService playerDataService;
    private RewardService rewardService;
    private CaptureService captureService;
    private DeathmatchService deathmatchService;
    private MobWaveService mobWaveService;
    private WebhookService webhookService;
    private ScheduleService scheduleService;
    private ActionBarService actionBarService;
    private ScoreboardService scoreboardService;
    private MenuManager menuManager;
    private HookManager hookManager;
    private HologramService hologramService;
    private KothLockService lockService;
    private KothGlowService glowService;
    private RegionDisplayService regionDisplayService;
    /**
     * Assigned near the end of onEnable and cleared at the end of onDisable; onDisable removes it
     * from the services manager only when it is set.
     */
    private DorleDexAPI api;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        // Initialization has to come first, because almost every later constructor and lookup
        // reads from configManager.
        configManager.initialize();
        // Stores the declared plugin version in the loaded config object under "__plugin-version",
        // so it can be read through the same config lookups as any other setting.
        configManager.config().set("__plugin-version", getDescription().getVersion());
        // This single scheduler instance is passed to every service that schedules work, and
        // onDisable shuts it down only after those services are stopped.
        scheduler = new ReflectivePluginScheduler(this);
        languageService = new LanguageService(configManager);
        // Language and placeholder data are reloaded before TextService is built on top of both.
        languageService.reload();
        placeholderService = new PlaceholderService(configManager);
        placeholderService.reload();
        textService = new TextService(languageService, placeholderService);
        storageManager = new StorageManager(this, configManager);
        // The storage manager must be initialized before provider() is read. The provider is kept
        // in a field because PlayerDataService and CaptureService share it and onDisable closes
        // it.
        storageManager.initialize();
        storageProvider = storageManager.provider();
        kothManager = new KothManager(configManager);
        kothManager.reload();
        teamRegistry = new TeamRegistry();
        teamRegistry.register(new JustTeamsTeamProvider(configManager));
        // Selects the active team provider by name, falling back to "individual" when
        // "teams.provider" is absent; reloadAll repeats this same lookup.
        teamRegistry.activeProvider(configManager.config().getString("teams.provider", "individual"));
        kothService = new KothService(configManager, kothManager, textService, scheduler);
        // KothManager and KothService refer to each other, so the service is given back to the
        // manager after it is constructed.
        kothManager.kothService(kothService);
        playerDataService = new PlayerDataService(storageProvider, languageService, scheduler);
        // Only the in-memory player-data cache is consulted: a player with no cached entry yields
        // null instead of a stored language.
        languageService.manualLanguageResolver(player -> playerDataService.cached(player.getUniqueId())
            .map(data -> data.language())
            .orElse(null));
        // The placeholder service existed before these services, so they are supplied later;
        // capture, mob-wave and schedule services are attached the same way further down.
        placeholderService.services(kothService, playerDataService);
        rewardService = new RewardService(configManager, textService, scheduler);
        deathmatchService = new DeathmatchService(configManager, textService, scheduler);
        captureService = new CaptureService(
            configManager,
            kothManager,
            teamRegistry,
            scheduler,
            rewardService,
            playerDataService,
            storageProvider,
            textService
        );
        // These setters close the cycles among the capture, KOTH and deathmatch services, none of
        // which can receive the others through its constructor.
        placeholderService.captureService(captureService);
        kothService.captureService(captureService);
        captureService.kothService(kothService);
        captureService.deathmatchService(deathmatchService);
        lockService = new KothLockService(
            this, configManager, kothManager, textService, scheduler, placeholderService
        );
        regionDisplayService = new RegionDisplayService(configManager, scheduler, lockService);
        glowService = new KothGlowService(this, configManager, scheduler);
        captureService.glowService(glowService);
        // Leftover lock state is restored right after the lock service is created and before it is
        // shared with the KOTH manager, capture and deathmatch services.
        lockService.restoreLeftovers();
        kothManager.lockService(lockService);
        captureService.lockService(lockService);
        deathmatchService.lockService(lockService);
        lockService.deathmatchService(deathmatchService);
        // Capture settings load once the lock and glow services are attached, but before the
        // mob-wave, webhook and hologram services are wired in below.
        captureService.reload();
        mobWaveService = new MobWaveService(this, configManager, scheduler, textService, kothManager);
        captureService.mobWaveService(mobWaveService);
        placeholderService.mobWaveService(mobWaveService);
        // MobWaveService is also an event listener; it is registered before initialize() runs.
        getServer().getPluginManager().registerEvents(mobWaveService, this);
        mobWaveService.initialize();
        webhookService = new WebhookService(configManager, textService);
        kothService.webhookService(webhookService);
        captureService.webhookService(webhookService);
        hookManager = new HookManager(this, kothService, playerDataService, placeholderService);
        // Hooks must be initialized here because the action bar, scoreboard and hologram services
        // below take tabHook() and axoHologramHook() from this manager.
        hookManager.initialize();

        actionBarService = new ActionBarService(configManager, kothService, textService, scheduler);
        actionBarService.reload();

        scoreboardService = new ScoreboardService(
            configManager, kothService, textService, scheduler, hookManager.tabHook()
        );
        scoreboardService.reload();

        hologramService = new HologramService(
            this, configManager, textService, scheduler, hookManager.axoHologramHook()
        );
        // Holograms are built for every KOTH currently loaded; reloadAll calls this again after
        // kothManager.reload().
        hologramService.reload(kothManager.all());
        // hologramService did not exist yet when captureService was constructed, so it is
        // wired in afterwards.
        captureService.hologramService(hologramService);
        scheduleService =
                new ScheduleService(configManager, kothManager, kothService, textService, scheduler);
        scheduleService.reload();
        // scheduleService is created after placeholderService, so wire it in here.
        placeholderService.scheduleService(scheduleService);
        hookManager.scheduleService(scheduleService);
        // start() comes after reload() and after the placeholder service and hook manager know
        // about the schedule service.
        scheduleService.start();
        // The listener receives its lock and region-display services through setters, and it is
        // registered with the server only after the menu system is set up.
        DorleDexListener dorleDexListener = new DorleDexListener(this, 
            configManager, kothManager, kothService, captureService, deathmatchService, playerDataService, textService, scheduler
        );
        dorleDexListener.lockService(lockService);
        dorleDexListener.regionDisplayService(regionDisplayService);
        MenuActionExecutor menuActionExecutor = new MenuActionExecutor(
            configManager, textService, languageService, playerDataService, scheduler, kothService, kothManager
        );
        // One ChatPrompt instance is registered as a listener and also shared with the KOTH editor
        // menus.
        ChatPrompt chatPrompt = new ChatPrompt(scheduler);
        getServer().getPluginManager().registerEvents(chatPrompt, this);
        menuActionExecutor.kothEditors(new KothEditorMenus(configManager, textService, kothManager, scheduler, chatPrompt, lockService));
        menuManager = new MenuManager(this, configManager, textService, scheduler, menuActionExecutor);
        menuManager.reload();
        // The menu updater starts only after menus have been loaded by reload().
        menuManager.startUpdater();
        getServer().getPluginManager().registerEvents(dorleDexListener, this);
        getServer().getPluginManager().registerEvents(new MenuListener(menuManager), this);
        // this::reloadAll lets the command trigger a full reload without keeping a reference to
        // the plugin.
        DorleDexCommand command = new DorleDexCommand(
            configManager, kothManager, kothService, playerDataService, languageService, textService,
            menuManager, storageManager, storageProvider, scheduler, dorleDexListener, hologramService,
            actionBarService, scoreboardService, this::reloadAll
        );
        command.lockService(lockService);
        command.regionDisplayService(regionDisplayService);
        registerPlatformCommand(command);

        // Interval in seconds, defaulting to 60 when the key is missing.
        int saveInterval = configManager.config().getInt("performance.database-save-interval-seconds", 60);
        playerDataService.startAutoSave(saveInterval);

        // The leaderboard cache size defaults to 100 entries; reloadAll refreshes it with the same
        // key and default.
        playerDataService.refreshLeaderboards(configManager.config().getInt("placeholders.leaderboard-cache-size", 100));

        api = new DefaultDorleDexAPI(
            kothManager, kothService, playerDataService, teamRegistry, rewardService, placeholderService
        );
        // The API is published twice: through the static DorleDexProvider and through Bukkit's
        // ServicesManager at Normal priority.
        DorleDexProvider.register(api);
        getServer().getServicesManager().register(DorleDexAPI.class, api, this, ServicePriority.Normal);

        // The banner prints only if every step above finished without throwing.
        logStartupBanner();
    }

    @Override
    public void onDisable() {
        // The API is withdrawn first so other plugins stop reaching services that are about to
        // shut down; DorleDexProvider.unregister runs even when api is null.
        if (api != null) {
            getServer().getServicesManager().unregister(DorleDexAPI.class, api);
        }
        DorleDexProvider.unregister();
        if (actionBarService != null) actionBarService.shutdown();
        if (scoreboardService != null) scoreboardService.shutdown();
        if (scheduleService != null) scheduleService.shutdown();
        if (menuManager != null) menuManager.shutdown();
        if (regionDisplayService != null) regionDisplayService.shutdown();
        // An exception from capture shutdown is logged instead of thrown. The finally block still
        // stops all locks, and the remaining shutdowns continue.
        try {
            if (captureService != null) {
                captureService.shutdown();
            }
        } catch (RuntimeException exception) {
            getLogger().log(Level.SEVERE, "Could not shut down KOTH capture tasks", exception);
        } finally {
            if (lockService != null) lockService.stopAll();
        }
        if (glowService != null) glowService.shutdown();
        if (hologramService != null) hologramService.shutdown();
        if (playerDataService != null) playerDataService.shutdown();
        if (hookManager != null) hookManager.shutdown();
        // join() waits for the storage close to complete before the scheduler is shut down.
        if (storageProvider != null) storageProvider.close().join();
        // The scheduler goes last, after every service that was given it has been shut down.
        if (scheduler != null) scheduler.shutdown();
        api = null;
    }

    /**
     * Only DorleDexCommand calls this, and it is built after every field used here is set. Running
     * KOTHs are cancelled with reason "reload" before the config is read again.
     */
    private void reloadAll() {
        // Region displays are shut down and running KOTHs cancelled with reason "reload" before
        // any configuration is reread.
        regionDisplayService.shutdown();
        kothService.cancelAll("reload");
        // The config is reloaded before language, placeholders and KOTH definitions, because all
        // three read from it.
        configManager.reload();
        languageService.reload();
        placeholderService.reload();
        kothManager.reload();
        if (lockService != null) {
            // Lock state is reconciled against the freshly reloaded KOTH definitions.
            lockService.reconcileAfterReload();
        }
        teamRegistry.activeProvider(configManager.config().getString("teams.provider", "individual"));
        captureService.reload();
        if (actionBarService != null) actionBarService.reload();
        if (scoreboardService != null) scoreboardService.reload();
        // Holograms are rebuilt from the KOTH list that kothManager.reload() just produced.
        hologramService.reload(kothManager.all());
        scheduleService.reload();
        menuManager.reload();
        playerDataService.refreshLeaderboards(
            configManager.config().getInt("placeholders.leaderboard-cache-size", 100)
        );
    }

    private void logStartupBanner() {
        // Each line becomes a purple text component, then a section-sign legacy string, which the
        // console sender accepts.
        TextColor purple = TextColor.color(0xA855F7);
        for (String line : STARTUP_BANNER) {
            getServer().getConsoleSender().sendMessage(
                LegacyComponentSerializer.legacySection().serialize(Component.text(line, purple))
            );
        }
        getServer().getConsoleSender().sendMessage(
            LegacyComponentSerializer.legacySection().serialize(
                Component.text("Version: " + getDescription().getVersion(), purple)
            )
        );
    }

    /** Registers the /dorledex command through Paper when available, otherwise through plugin.yml. */
    private void registerPlatformCommand(DorleDexCommand command) {
        try {
            // Loading Paper's BasicCommand type decides the path: a ClassNotFoundException sends
            // control to the plugin.yml branch.
            Class<?> basicCommandType = Class.forName("io.papermc.paper.command.brigadier.BasicCommand");
            Class<?> adapterType = Class.forName("com.dorledex.command.PaperCommandAdapter");
            // The adapter is created reflectively, so its class is only loaded after the Paper
            // type has been found.
            Object adapter = adapterType.getConstructor(DorleDexCommand.class).newInstance(command);
            // Looks up registerCommand by its full signature and invokes it with the name
            // "dorledex", a description, the configured aliases and the adapter.
            getClass()
                    .getMethod("registerCommand", String.class, String.class, Collection.class, basicCommandType)
                    .invoke(this, "dorledex", "Main DorleDex command.", commandAliases(), adapter);
            // After Paper registration, the server's command tree is synced so clients see the new
            // command.
            syncCommandTree();
        } catch (ClassNotFoundException ignored) {
            // Spigot path.
            PluginCommand pluginCommand = getCommand("dorledex");
            // Without a plugin.yml entry the command stays unregistered, and only a severe log
            // line records it.
            if (pluginCommand == null) {
                getLogger().severe("Command 'dorledex' is missing from plugin.yml.");
                return;
            }
            pluginCommand.setExecutor(command);
            pluginCommand.setTabCompleter(command);
        } catch (ReflectiveOperationException exception) {
            getLogger().warning("Paper command registration failed; using plugin.yml command: "
                + exception.getMessage());
            PluginCommand pluginCommand = getCommand("dorledex");
            if (pluginCommand != null) {
                pluginCommand.setExecutor(command);
                pluginCommand.setTabCompleter(command);
            }
        }
    }

    private void syncCommandTree() {
        try {
            // syncCommands is called only when the server class provides it; a missing method is
            // ignored, and other failures are logged at fine level.
            getServer().getClass().getMethod("syncCommands").invoke(getServer());
        } catch (NoSuchMethodException ignored) {
        } catch (ReflectiveOperationException exception) {
            getLogger().fine("Could not synchronize DorleDex commands: " + exception.getMessage());
        }
    }

    private List<String> commandAliases() {
        // Bukkit's getStringList returns an empty list for a missing key, so an absent or empty
        // "command.aliases" gives ["koth", "ak"], while ["kh"] would be used exactly as
        // configured.
        List<String> aliases = configManager.config().getStringList("command.aliases");
        return aliases.isEmpty() ? List.of("koth", "ak") : aliases;
    }
}

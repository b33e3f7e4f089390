package net.fenvilia;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.threetag.palladium.event.RegisterAddonPackLoadersEvent;

/**
 * Test fixture shared by every test class: constructs the mod once per JVM (its DeferredRegisters
 * attach to a bus only once) and fills the registries as the loader does, then hands out fresh
 * servers, players and command trees.
 */
public final class TestGame {
    /**
     * Registries filled first, in this order; all others come after them.
     */
    private static final List<ResourceKey<?>> FIRST = List.of(Registries.ATTRIBUTE, Registries.DATA_COMPONENT_TYPE,
            Registries.SOUND_EVENT, Registries.FLUID, Registries.BLOCK, Registries.ENTITY_TYPE, Registries.MOB_EFFECT, Registries.ITEM);
    private static boolean booted;

    private TestGame() {
    }

    /** Constructs the mod and fills every registry, once per JVM. */
    public static synchronized void boot() {
        // The flag is set before any work, so a boot that throws part-way is never retried: later
        // calls return at once.
        if (booted) return;
        booted = true;
        try {
            // The game's bootstrap, then Palladium's part: its own serializers, before any mod.
            launcher.game.GameHost.gameBootstrap();
            launcher.game.GameHost.palladiumSerializers();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        IEventBus modBus = new IEventBus();
        new Fenvilia(modBus, new ModContainer(Fenvilia.MOD_ID));
        Set<Registry<?>> done = new LinkedHashSet<>();
        // Filling a registry can add new ones, so Registry.all() is read again until every
        // registry has been posted once.
        while (true) {
            List<Registry<?>> pending = new ArrayList<>(Registry.all().stream().filter(r -> !done.contains(r)).toList());
            if (pending.isEmpty()) break;
            // List.sort is stable, so unlisted registries keep the order Registry.all() gives
            // them.
            pending.sort((a, b) -> Integer.compare(rank(a), rank(b)));
            for (Registry<?> registry : pending) {
                // Marked done before posting, so a registry that fails is not tried again.
                done.add(registry);
                try {
                    modBus.post(new RegisterEvent(registry.key()));
                    // Addon items follow the mod's own items in the same registry.
                    if (registry.key().equals(Registries.ITEM)) addonItems();
                    // Palladium's part, by the launcher's own code: the addon-pack attachment types.
                    if (registry.key().equals(net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.key())) launcher.game.GameHost.addonAttachments();
                } catch (java.io.IOException | java.net.URISyntaxException e) {
                    throw new IllegalStateException(e);
                } catch (RuntimeException e) {
                    // Entries that need the launcher's enum extensions (e.g. Fenvilia's float game
                    // rule type) cannot be built outside it; the registry stays partly filled.
                    System.err.println("TestGame: " + registry.key() + " not filled: " + e);
                }
            }
        }
        // The single-player connection carries the payloads the mod registers; a test connects a player to it.
        launcher.game.Payloads.open(modBus.post(new net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent()));
        RegisterAddonPackLoadersEvent addonLoaders = modBus.post(new RegisterAddonPackLoadersEvent());
        // This server exists only for its resource manager while the addon, game and power data
        // load.
        MinecraftServer loading = new MinecraftServer();
        try {
            for (var loader : addonLoaders.getLoaders()) loader.reload(loading.getResourceManager());
            // The game's data, as the launcher loads it when the server starts: damage types and tags.
            launcher.game.GameData.serverData(loading.getResourceManager());
            // Palladium's power data, loaded as the launcher loads it.
            launcher.game.GameHost.powers(loading);
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Palladium's part, as the launcher does it: an item for each addon/NS/items/NAME.json on the class path. */
    private static void addonItems() {
        try {
            launcher.game.AddonItems.registerAll();
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int rank(Registry<?> registry) {
        // ATTRIBUTE ranks 0, ITEM 7, and any unlisted registry 8.
        int i = FIRST.indexOf(registry.key());
        return i < 0 ? FIRST.size() : i;
    }

    /** A fresh server of the booted mod, started as far as the loader's about-to-start and reload events. */
    public static MinecraftServer server() {
        boot();
        MinecraftServer server = new MinecraftServer();
        // Each call posts to the global NeoForge bus, so every server gets the same listeners.
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        AddServerReloadListenersEvent reload = NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent());
        reload.getListeners().values().forEach(listener -> listener.reload(server.getResourceManager()));
        return server;
    }

    /** A player named {@code name} logged into the server's overworld; its messages land in {@code inbox}. */
    public static ServerPlayer player(MinecraftServer server, String name, List<String> inbox) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.connection.setClient(message -> inbox.add(message.getString()));
        server.getPlayerList().placeNewPlayer(player);
        // A logged-in player is in its level, as in the game (the stand-in PlayerList leaves that out).
        server.overworld().addFreshEntity(player);
        return player;
    }

    /** A fresh command tree holding every command the mod registers. */
    public static CommandDispatcher<CommandSourceStack> commands() {
        boot();
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // A new dispatcher per call, so commands never carry over between tests.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        return dispatcher;
    }

    /** The player's command source with the given permissions; output goes to the player. */
    public static CommandSourceStack source(ServerPlayer player, PermissionSet permissions) {
        return new CommandSourceStack(player.level().getServer(), player.level(), player, player.position(), permissions,
                player::sendSystemMessage, false);
    }

    /** Runs a line on the tree; a syntax error's message is returned instead of thrown (null on success). */
    public static String run(CommandDispatcher<CommandSourceStack> dispatcher, String line, CommandSourceStack source) {
        try {
            dispatcher.execute(line, source);
            // Success returns null; only syntax errors return text, and other exceptions
            // propagate.
            return null;
        } catch (CommandSyntaxException e) {
            return e.getMessage();
        }
    }
}

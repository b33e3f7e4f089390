// Part of the stand-in host: the loader's and the game's part of a run, driving the mod through its events.
package launcher.game;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.threetag.palladium.client.event.RegisterDynamicTextureTypesEvent;
import net.threetag.palladium.client.event.RegisterRenderLayerTypesEvent;
import net.threetag.palladium.client.event.RegisterTextureTransformerTypesEvent;
import net.threetag.palladium.client.event.RegisterTrailRendererTypesEvent;
import net.threetag.palladium.client.event.RegisterUiLayoutTypesEvent;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.server.packs.PackType;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.threetag.palladium.event.RegisterAddonPackLoadersEvent;
import net.threetag.palladium.event.RegisterMoLangQueriesEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Constructs the mod's {@code @Mod} classes for the side, fills the registries, runs setup, starts
 * a server with an overworld, logs one player in and ticks the game; each line read from standard
 * input is run as that player's command, and every message the player is sent is printed.
 */
public final class GameHost {
    private static final String MOD_ANNOTATION = Type.getDescriptor(Mod.class);
    /** Registries that others' entries are built from fill first, in this order; the rest follow. */
    private static final List<ResourceKey<?>> FIRST = List.of(Registries.ATTRIBUTE, Registries.DATA_COMPONENT_TYPE,
            Registries.SOUND_EVENT, Registries.FLUID, Registries.BLOCK, Registries.ENTITY_TYPE, Registries.MOB_EFFECT, Registries.ITEM);

    /** The Palladium classes that register its own ability, key-bind, enabling, condition and value serializers and its entity types. */
    private static final List<String> PALLADIUM_SERIALIZERS = Stream.of("power.ability.AbilitySerializers",
            "power.ability.BeamAbility", "power.ability.BlastAbility", "power.ability.DummyAbility", "power.ability.HealingAbility",
            "power.ability.MultiJumpAbility", "power.ability.PlaySoundAbility", "power.ability.ProjectileAbility", "power.ability.SetAttachmentAbility",
            "power.ability.keybind.AbilityKeyBind$Serializer", "power.ability.keybind.MouseClickKeyBind$Serializer",
            "power.ability.enabling.KeyBindEnablingHandler$Serializer", "power.ability.enabling.ConditionalEnablingHandler$Serializer",
            "logic.condition.TrueCondition$Serializer", "logic.condition.NotCondition$Serializer",
            "logic.condition.AttachmentValueCondition$Serializer", "logic.condition.SelectedModeCondition$Serializer", "entity.flight.DefaultFlightType$Serializer",
            "logic.value.AttachmentValue$Serializer",
            "entity.PalladiumEntityTypes").map(n -> "net.threetag.palladium." + n).toList();

    /** The game's classes that fill its built-in registries as they load, as its bootstrap does before any mod. */
    private static final List<String> GAME_BOOTSTRAP = Stream.of("world.level.block.Blocks", "world.item.Items",
            "world.entity.EntityType", "world.effect.MobEffects", "world.item.crafting.RecipeSerializer").map(n -> "net.minecraft." + n).toList();

    private GameHost() {
    }

    /** Runs the game until standard input ends. */
    public static void run(boolean client, Map<String, List<Map<String, String>>> toml, String[] args) throws Exception {
        boolean operator = Arrays.asList(args).contains("--op");
        // Only the first entry under mods is read, and every @Mod class found is built with this
        // one bus and container; the loader instead gives each mod the file declares its own mod
        // bus and container.
        String modId = toml.get("mods").getFirst().get("modId");
        IEventBus modBus = new IEventBus();
        ModContainer container = new ModContainer(modId);
        gameBootstrap();
        palladiumSerializers();
        for (Class<?> modClass : modClasses(client ? Dist.CLIENT : Dist.DEDICATED_SERVER)) {
            construct(modClass, modBus, container);
        }

        Set<Registry<?>> done = new LinkedHashSet<>();
        for (List<Registry<?>> pending; !(pending = pending(done)).isEmpty(); ) {
            for (Registry<?> registry : pending) {
                post(modBus, new RegisterEvent(registry.key()));
                if (registry.key().equals(Registries.ITEM)) addonItems();
                if (registry.key().equals(net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.key())) addonAttachments();
                done.add(registry);
            }
        }
        post(modBus, new EntityAttributeCreationEvent());
        post(modBus, new EntityAttributeModificationEvent());
        post(modBus, new RegisterCapabilitiesEvent());
        post(modBus, new FMLCommonSetupEvent());
        Payloads.open(post(modBus, new RegisterPayloadHandlersEvent()));
        RegisterAddonPackLoadersEvent addonLoaders = post(modBus, new RegisterAddonPackLoadersEvent());
        post(modBus, new AddPackFindersEvent(PackType.SERVER_DATA));
        RegisterMenuScreensEvent screens = null;
        if (client) {
            post(modBus, new AddPackFindersEvent(PackType.CLIENT_RESOURCES));
            post(modBus, new FMLClientSetupEvent());
            screens = post(modBus, new RegisterMenuScreensEvent());
            Minecraft.getInstance().gui.setLayers(post(modBus, new RegisterGuiLayersEvent()).layers());
            EntityRenderersEvent.RegisterRenderers renderers = post(modBus, new EntityRenderersEvent.RegisterRenderers());
            post(modBus, new EntityRenderersEvent.RegisterLayerDefinitions());
            post(modBus, Minecraft.getInstance().getEntityRenderDispatcher().createRenderers(renderers.providers()));
            post(modBus, new RegisterColorHandlersEvent.Block());
            post(modBus, new RegisterColorHandlersEvent.ItemTintSources());
            Minecraft.getInstance().getEntityRenderDispatcher().modifiers = post(modBus, new RegisterRenderStateModifiersEvent());
            post(modBus, new RegisterPictureInPictureRenderersEvent());
            GameData.reload(post(modBus, new AddClientReloadListenersEvent()).listeners(), Minecraft.getInstance().getResourceManager());
            var dynamicTextures = post(modBus, new RegisterDynamicTextureTypesEvent()).serializers();
            net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerManager.INSTANCE.reload(
                    post(modBus, new RegisterRenderLayerTypesEvent()).serializers(), Minecraft.getInstance().getResourceManager());
            post(modBus, new RegisterTextureTransformerTypesEvent());
            net.threetag.palladium.client.texture.DynamicTextureManager.INSTANCE.reload(dynamicTextures, Minecraft.getInstance().getResourceManager());
            post(modBus, new RegisterTrailRendererTypesEvent());
            post(modBus, new RegisterUiLayoutTypesEvent());
            post(NeoForge.EVENT_BUS, new RegisterMoLangQueriesEvent());
        }

        GameData.language();
        MinecraftServer server = new MinecraftServer();
        IEventBus game = NeoForge.EVENT_BUS;
        GameData.serverData(server.getResourceManager());
        post(game, new ServerAboutToStartEvent(server));
        AddServerReloadListenersEvent reload = post(game, new AddServerReloadListenersEvent());
        powers(server);
        Crafting.loadRecipes(server);
        reload.getListeners().values().forEach(listener -> listener.reload(server.getResourceManager()));
        for (var loader : addonLoaders.getLoaders()) loader.reload(server.getResourceManager());
        GameCommands.register(server.getCommands().getDispatcher());
        post(game, new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        post(game, new ServerStartingEvent(server));

        ServerLevel overworld = server.overworld();
        // The id is the name-based UUID of the bare name "Player"; the game's offline players
        // instead get the name-based UUID of "OfflinePlayer:" followed by the name, so the two ids
        // differ.
        ServerPlayer player = new ServerPlayer(server, overworld, new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player"));
        // A new player joins at the world's spawn point: the origin, standing on the surface of a sea level of 63.
        player.setPos(0.5, 64.0, 0.5);
        player.setOnGround(true);
        Consumer<Component> toPlayer = message -> System.out.println(message.getString());
        player.connection.setClient(toPlayer);
        Payloads.connect(player.connection, client);
        server.getPlayerList().placeNewPlayer(player);
        post(game, new PlayerEvent.PlayerLoggedInEvent(player));
        PermissionSet permissions = operator ? PermissionSet.ALL_PERMISSIONS : PermissionSet.NO_PERMISSIONS;
        CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
        if (client) {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.level = new ClientLevel();
            minecraft.player = new LocalPlayer(minecraft.level, player.getGameProfile());
            minecraft.player.setId(player.getId());
            minecraft.gameMode = new net.minecraft.client.multiplayer.MultiPlayerGameMode();
            minecraft.player.setPos(player.getX(), player.getY(), player.getZ());
            minecraft.level.addEntity(minecraft.player);
            ClientSession.start(minecraft);
            // The game's subtitle overlay shows each sound the client plays.
            minecraft.getSoundManager().addListener(sound -> toPlayer.accept(Component.literal("Subtitle: " + sound.getIdentifier())));
            post(game, new RegisterClientCommandsEvent(clientCommands));
        }
        CommandSourceStack clientSource = client ? new CommandSourceStack(null, null, Minecraft.getInstance().player,
                player.position(), PermissionSet.NO_PERMISSIONS, toPlayer, false) : null;
        System.out.println("Started " + modId + " as " + (client ? "single-player" : "a dedicated server") + "; " + player.getGameProfile().name() + " joined the game");

        PlayerInput input = new PlayerInput(server, client, player.getUUID(), permissions, clientCommands, clientSource, toPlayer,
                new Menus(screens), () -> tick(server, client));
        // One tick runs before any input is read, and further ticks come only from the callback
        // handed to PlayerInput. The game's server, by contrast, ticks on its own clock, twenty
        // times a second, whether or not a player types anything.
        tick(server, client);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            input.run(line);
        }

        player = server.getPlayerList().getPlayer(player.getUUID());
        if (client) post(game, new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut());
        server.getPlayerList().remove(player);
        post(game, new ServerStoppingEvent(server));
        server.unloadLevels();
        post(game, new ServerStoppedEvent(server));
    }

    /** The game's bootstrap: its own content fills its built-in registries before any mod or data refers to it. */
    public static void gameBootstrap() throws ClassNotFoundException {
        for (String bootstrap : GAME_BOOTSTRAP) Class.forName(bootstrap, true, GameHost.class.getClassLoader());
        Structures.bootstrap();
    }

    /** Palladium's part: its built-in serializers are registered when Palladium starts, before any mod. */
    public static void palladiumSerializers() throws ClassNotFoundException {
        for (String palladium : PALLADIUM_SERIALIZERS) Class.forName(palladium, true, GameHost.class.getClassLoader());
    }

    /** Runs a command line as the game does, printing a failure as the player would see it. */
    static void command(CommandDispatcher<CommandSourceStack> dispatcher, String line, CommandSourceStack source,
                                Consumer<Component> toPlayer) {
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            toPlayer.accept(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            toPlayer.accept(Component.literal("An unexpected error occurred trying to execute that command"));
            e.printStackTrace();
        }
    }

    /** One game tick: the server, each level with its entities, and the players; payloads arrive before and after it. */
    private static void tick(MinecraftServer server, boolean client) {
        IEventBus game = NeoForge.EVENT_BUS;
        Payloads.deliver();
        if (client) post(game, new ClientTickEvent.Pre());
        if (client) ClientTickInput.events().forEach(event -> post(game, event));
        // The game's part on the client: the local player ticks, between NeoForge's entity tick events.
        var local = client ? Minecraft.getInstance().player : null;
        if (local != null && !post(game, new EntityTickEvent.Pre(local)).isCanceled()) {
            local.tick();
            post(game, new EntityTickEvent.Post(local));
        }
        // Palladium's part on the client: the powers of the client's living entities tick, as their copies hold them.
        if (client) {
            List<Entity> known = new ArrayList<>();
            Minecraft.getInstance().level.entitiesForRendering().forEach(known::add);
            for (Entity entity : known) {
                // The client level's entity tick, as Entity.tick begins it: the copy's tick count moves on (its movement is the
                // server's, sent to it); the local player's own tick above counted it.
                if (entity != local) entity.tickCount++;
                if (entity instanceof net.minecraft.world.entity.LivingEntity living && !living.isRemoved()) net.threetag.palladium.power.PowerUtil.getPowerHandler(living).tick();
            }
        }
        post(game, new ServerTickEvent.Pre(server));
        server.tickServer();
        for (ServerLevel level : server.getAllLevels()) {
            post(game, new LevelTickEvent.Pre(level));
            // The time check passed here always answers true, so a level never cuts its tick
            // short. The game's server passes a check against the time left in the current tick
            // instead.
            level.tick(() -> true);
            List<Entity> entities = new ArrayList<>();
            level.getAllEntities().forEach(entities::add);
            for (Entity entity : entities) {
                if (entity.isRemoved()) continue;
                // NeoForge's part: every entity's tick, players' included, between the entity tick events; a cancelled Pre skips it.
                if (post(game, new EntityTickEvent.Pre(entity)).isCanceled()) continue;
                if (entity instanceof ServerPlayer player) {
                    post(game, new PlayerTickEvent.Pre(player));
                    player.tick();
                    post(game, new PlayerTickEvent.Post(player));
                } else entity.tick();
                post(game, new EntityTickEvent.Post(entity));
                // Palladium's part: each living entity's powers, then its flight, tick after it.
                if (entity instanceof net.minecraft.world.entity.LivingEntity living && !living.isRemoved()) {
                    ProvidedPowers.update(living);
                    net.threetag.palladium.power.PowerUtil.getPowerHandler(living).tick();
                    net.threetag.palladium.entity.flight.EntityFlightHandler.get(living).tick();
                }
            }
            post(game, new LevelTickEvent.Post(level));
        }
        post(game, new ServerTickEvent.Post(server));
        DeathScreen.respawnDead(server, client);
        Payloads.endTick(server);
        if (client) post(game, new ClientTickEvent.Post());
        Payloads.deliver();
    }

    /** Posts the event; a listener that throws is reported as the game's crash report would, and stops the run. */
    private static <T> T post(IEventBus bus, T event) {
        try {
            return bus.post(event);
        } catch (RuntimeException | Error e) {
            System.err.println("---- Minecraft Crash Report ----");
            System.err.println("Description: Exception while posting " + event.getClass().getName());
            e.printStackTrace();
            throw e;
        }
    }

    /** Each JSON file under {@code <top>/<namespace>/<kind>/} on the class path, by id (namespace:path below kind). */
    static Map<net.minecraft.resources.Identifier, com.google.gson.JsonElement> jsonFiles(String top, String kind)
            throws IOException, URISyntaxException {
        Map<net.minecraft.resources.Identifier, com.google.gson.JsonElement> out = new java.util.TreeMap<>();
        // The game's class loader shares its class path with its parent, so each root comes twice.
        for (var url : new LinkedHashSet<>(java.util.Collections.list(GameHost.class.getClassLoader().getResources(top)))) {
            try (var fs = url.getProtocol().equals("jar") ? java.nio.file.FileSystems.newFileSystem(url.toURI(), Map.of()) : null) {
                Path root = fs != null ? fs.getPath("/" + top) : Paths.get(url.toURI());
                List<Path> files;
                try (Stream<Path> walk = Files.walk(root)) {
                    files = walk.filter(p -> p.toString().endsWith(".json") && p.getNameCount() > root.getNameCount() + 2).toList();
                }
                for (Path file : files) {
                    Path below = root.relativize(file);
                    String[] parts = kind.split("/");
                    boolean match = below.getNameCount() > parts.length + 1;
                    for (int i = 0; match && i < parts.length; i++) match = below.getName(i + 1).toString().equals(parts[i]);
                    if (!match) continue;
                    String path = below.subpath(parts.length + 1, below.getNameCount()).toString().replace('\\', '/');
                    var id = net.minecraft.resources.Identifier.fromNamespaceAndPath(below.getName(0).toString(), path.substring(0, path.length() - 5));
                    try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        out.put(id, com.google.gson.JsonParser.parseReader(reader));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Palladium's part: registers an item for each addon-pack item definition on the class path,
     * {@code addon/<namespace>/items/<name>.json} (see {@link AddonItems}).
     */
    private static void addonItems() throws IOException, URISyntaxException {
        AddonItems.registerAll();
    }

    /**
     * Registers an attachment type for each addon-pack attachment definition,
     * {@code addon/<namespace>/attachments/<path>.json}: {@code {"type": "integer", "default": 0}}
     * (types integer, long, float, double, boolean, string), saved with its holder, sent to the clients that see it and
     * kept by a player that respawns.
     */
    public static void addonAttachments() throws IOException, URISyntaxException {
        for (var entry : jsonFiles("addon", "attachments").entrySet()) {
            var json = entry.getValue().getAsJsonObject();
            var fallback = json.get("default");
            net.neoforged.neoforge.attachment.AttachmentType<?> type = switch (json.get("type").getAsString()) {
                case "integer" -> attachment(fallback == null ? 0 : fallback.getAsInt(), com.mojang.serialization.Codec.INT);
                case "long" -> attachment(fallback == null ? 0L : fallback.getAsLong(), com.mojang.serialization.Codec.LONG);
                case "float" -> attachment(fallback == null ? 0.0F : fallback.getAsFloat(), com.mojang.serialization.Codec.FLOAT);
                case "double" -> attachment(fallback == null ? 0.0 : fallback.getAsDouble(), com.mojang.serialization.Codec.DOUBLE);
                case "boolean" -> attachment(fallback != null && fallback.getAsBoolean(), com.mojang.serialization.Codec.BOOL);
                case "string" -> attachment(fallback == null ? "" : fallback.getAsString(), com.mojang.serialization.Codec.STRING);
                default -> throw new IllegalArgumentException("Unknown attachment type in " + entry.getKey() + ": " + json.get("type"));
            };
            net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.register(entry.getKey(), type);
        }
    }

    private static <T> net.neoforged.neoforge.attachment.AttachmentType<T> attachment(T fallback, com.mojang.serialization.Codec<T> codec) {
        return net.neoforged.neoforge.attachment.AttachmentType.builder(() -> fallback).serialize(codec.fieldOf("value")).copyOnDeath()
                .sync(net.minecraft.network.codec.ByteBufCodecs.fromCodec(codec)).build();
    }

    /**
     * Palladium's part: loads its power registry from the data, {@code data/<namespace>/palladium/power/<path>.json},
     * each {@code {"abilities": {"<key>": <ability>, ...}}} (an empty object for none).
     */
    public static void powers(MinecraftServer server) throws IOException, URISyntaxException {
        var registry = Registry.forKey(net.threetag.palladium.registry.PalladiumRegistryKeys.POWER);
        for (var entry : jsonFiles("data", "palladium/power").entrySet()) {
            Map<String, net.threetag.palladium.power.ability.Ability> abilities = new java.util.LinkedHashMap<>();
            var json = entry.getValue().getAsJsonObject();
            if (json.has("abilities")) {
                for (var ability : json.getAsJsonObject("abilities").entrySet()) {
                    abilities.put(ability.getKey(), net.threetag.palladium.power.ability.Ability.CODEC
                            .parse(com.mojang.serialization.JsonOps.INSTANCE, ability.getValue())
                            .getOrThrow(error -> new IllegalArgumentException("Power " + entry.getKey() + ": " + error)));
                }
            }
            if (registry.get(entry.getKey()).isEmpty()) registry.register(entry.getKey(), new net.threetag.palladium.power.Power(abilities));
        }
    }

    private static List<Registry<?>> pending(Set<Registry<?>> done) {
        List<Registry<?>> out = new ArrayList<>(Registry.all().stream().filter(r -> !done.contains(r)).toList());
        out.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        return out;
    }

    private static int rank(Registry<?> registry) {
        int i = FIRST.indexOf(registry.key());
        return i < 0 ? FIRST.size() : i;
    }

    /** Constructs a mod class as the loader does, with the mod bus and container (either may be left out). */
    private static void construct(Class<?> modClass, IEventBus bus, ModContainer container) throws Exception {
        for (var constructor : modClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            Object[] values = new Object[types.length];
            boolean fits = true;
            for (int i = 0; i < types.length; i++) {
                // Only IEventBus and ModContainer parameters are filled here. NeoForge's loader
                // also accepts a Dist parameter, and a constructor that takes one is skipped here
                // as not fitting.
                if (types[i] == IEventBus.class) values[i] = bus;
                else if (types[i] == ModContainer.class) values[i] = container;
                else fits = false;
            }
            if (fits) {
                constructor.newInstance(values);
                return;
            }
        }
        throw new IllegalStateException(modClass + " has no constructor the loader can call");
    }

    /** The {@code @Mod} classes of the mod, on the class-path entry that holds its mods.toml, for the side. */
    private static List<Class<?>> modClasses(Dist side) throws IOException, URISyntaxException, ClassNotFoundException {
        ClassLoader loader = GameHost.class.getClassLoader();
        var url = loader.getResource("META-INF/neoforge.mods.toml");
        List<Class<?>> found = new ArrayList<>();
        try (var fs = url.getProtocol().equals("jar") ? java.nio.file.FileSystems.newFileSystem(url.toURI(), Map.of()) : null) {
            Path root = fs != null ? fs.getPath("/") : Paths.get(url.toURI()).getParent().getParent();
            List<Path> classes;
            try (Stream<Path> walk = Files.walk(root)) {
                classes = walk.filter(p -> p.toString().endsWith(".class")).toList();
            }
            for (Path file : classes) {
                String[] dists = modAnnotation(Files.readAllBytes(file));
                if (dists == null) continue;
                if (dists.length == 0 || Arrays.asList(dists).contains(side.name())) {
                    // The class is taken whatever mod id its @Mod names, since modAnnotation reads
                    // only the dist values. The loader instead matches each @Mod class to a mod
                    // declared in mods.toml by that id.
                    String name = root.relativize(file).toString().replace('/', '.');
                    found.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
                }
            }
        }
        // Common entry points are constructed before side-only ones.
        found.sort((a, b) -> Integer.compare(a.getAnnotation(Mod.class).dist().length == 1 ? 1 : 0, b.getAnnotation(Mod.class).dist().length == 1 ? 1 : 0));
        return found;
    }

    /** The sides named in the class's {@code @Mod} (empty for all), or null when it has none. */
    private static String[] modAnnotation(byte[] bytes) {
        List<String> dists = new ArrayList<>();
        boolean[] annotated = {false};
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!descriptor.equals(MOD_ANNOTATION)) return null;
                annotated[0] = true;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String n, String desc, String value) {
                                dists.add(value);
                            }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        return annotated[0] ? dists.toArray(String[]::new) : null;
    }
}

// Part of the stand-in host: the player's input from standard input: commands, actions of the hands, keys and screens, and chat.
package launcher.game;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import net.threetag.palladium.power.ability.unlocking.BuyableUnlockingHandler;

/**
 * Runs one line of standard input as the player: {@code /command}, {@code > action} or chat. An
 * action does what the game does when the player acts: the client's part (where it aims, what it
 * may reach), then the server's handling of what the client sends, with NeoForge's events on the
 * way. A line that can't be run is answered with a message and the game goes on.
 */
final class PlayerInput {
    /** The actions, as the player types them after {@code >}. */
    static final List<String> ACTIONS = List.of("hold", "swap", "look", "use", "attack", "mine", "key", "release", "buy",
            "screen", "click", "shift", "button", "trade", "close", "craft", "wait", "inventory", "scroll", "sneak", "sprint", "forward", "jump", "press", "type", "widgets", "curio", "uncurio", "tooltip", "hud", "layers");

    private final MinecraftServer server;
    private final boolean client;
    private final UUID id;
    private final PermissionSet permissions;
    private final CommandDispatcher<CommandSourceStack> clientCommands;
    private final CommandSourceStack clientSource;
    private final Consumer<Component> toPlayer;
    private final Menus menus;
    private final Runnable tick;
    /** The jump key pressed on this line, let go after one tick. */
    private boolean jumpPressed;

    PlayerInput(MinecraftServer server, boolean client, UUID id, PermissionSet permissions, CommandDispatcher<CommandSourceStack> clientCommands,
                CommandSourceStack clientSource, Consumer<Component> toPlayer, Menus menus, Runnable tick) {
        this.server = server;
        this.client = client;
        this.id = id;
        this.permissions = permissions;
        this.clientCommands = clientCommands;
        this.clientSource = clientSource;
        this.toPlayer = toPlayer;
        this.menus = menus;
        this.tick = tick;
        player().connection.setScreens(menus);
    }

    /** A line the player can't run: the message says why. */
    static final class Refused extends RuntimeException {
        Refused(String message) {
            super(message, null, false, false);
        }
    }

    /** Runs the line (a command, an action or chat), then the game ticks once. */
    void run(String line) {
        try {
            if (line.startsWith("/")) command(line.substring(1));
            else if (line.startsWith(">")) action(line.substring(1).strip());
            else chat(line);
        } catch (Refused refused) {
            toPlayer.accept(Component.literal(refused.getMessage()));
        } catch (RuntimeException | LinkageError e) {
            toPlayer.accept(Component.literal("An unexpected error occurred trying to do that"));
            e.printStackTrace();
        }
        menus.deliver();
        tick();
    }

    /** One game tick, then the client handles what it was sent, its open screen ticks and it draws a frame. */
    private void tick() {
        tick.run();
        ServerPlayer jumper = server.getPlayerList().getPlayer(id);
        if (jumpPressed && jumper != null) jumpKey(jumper, false);
        jumpPressed = false;
        menus.deliver();
        if (client && Minecraft.getInstance().screen != null) Minecraft.getInstance().screen.tick();
        if (client) ClientSession.frame();
    }

    /**
     * As NeoForge does, a command the client's command tree knows runs on the client (a wrong
     * argument is reported there); any other goes to the server, run by the player.
     */
    private void command(String typed) {
        if (client && clientCommands.knows(typed, clientSource)) {
            GameHost.command(clientCommands, typed, clientSource, toPlayer);
            return;
        }
        ServerPlayer player = player();
        CommandSourceStack source = new CommandSourceStack(server, player.level(), player, player.position(), permissions,
                player::sendSystemMessage, false);
        GameHost.command(server.getCommands().getDispatcher(), typed, source, toPlayer);
    }

    /** A chat line: NeoForge's {@code ServerChatEvent}, then, unless cancelled, every player sees it. */
    private void chat(String text) {
        ServerPlayer player = player();
        if (NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text)).isCanceled()) return;
        // A listener can replace the message with ServerChatEvent's setMessage, but the line is
        // built from the typed text, so that change is not shown. NeoForge's server sends the
        // message the event ends with, and it sends it as player chat rather than as a system
        // message.
        Component message = Component.literal("<" + player.getName().getString() + "> " + text);
        for (ServerPlayer each : server.getPlayerList().getPlayers()) each.sendSystemMessage(message);
    }

    private void action(String text) {
        String[] words = text.isEmpty() ? new String[0] : text.split("\\s+");
        if (words.length == 0) throw new Refused("An action is missing after \">\"; the actions are: " + String.join(", ", ACTIONS));
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        ServerPlayer player = player();
        if (words[0].equals("release") && args.length == 0) {
            // Letting go of the use key: the client's key is up, and it tells the server it stopped using the item.
            if (client) Minecraft.getInstance().options.keyUse.setDown(false);
            player.connection.handlePlayerAction(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM));
            return;
        }
        switch (words[0]) {
            case "hold" -> hold(player, slot(args, 0, 8, "hotbar slot"));
            case "swap" -> player.connection.handlePlayerAction(
                    new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND));
            case "look" -> targetedBlock(player, point(args));
            case "use" -> use(player, args);
            case "attack" -> attack(player, args.length == 0 ? null : nearest(player, type(args)));
            case "mine" -> mine(player, BlockPos.containing(point(args)));
            case "key", "release" -> key(player, ability(player, args), words[0].equals("key"));
            case "buy" -> buy(player, ability(player, args));
            case "screen" -> menus.print(player);
            case "click", "shift" -> menus.click(player, slot(args, 0, Integer.MAX_VALUE, "slot"), words[0].equals("shift"));
            case "button" -> menus.button(player, slot(args, 0, Integer.MAX_VALUE, "button id"));
            case "trade" -> player.connection.handleSelectTrade(new net.minecraft.network.protocol.game.ServerboundSelectTradePacket(
                    slot(args, 0, Integer.MAX_VALUE, "trade number")));
            case "close" -> menus.close(player);
            case "craft" -> Crafting.craft(player, List.of(args));
            case "wait" -> {
                int ticks = slot(args, 0, Integer.MAX_VALUE, "number of ticks");
                for (int i = 0; i < ticks; i++) tick();
            }
            case "curio", "uncurio" -> curio(player, args, words[0].equals("curio"));
            case "tooltip" -> tooltip(player, slot(args, 0, player.getInventory().getContainerSize() - 1, "inventory slot"));
            case "inventory" -> inventory(player);
            case "scroll" -> scroll(player, args);
            case "sneak" -> sneak(player, args);
            case "sprint" -> sprint(player, args);
            case "forward" -> forward(player, args);
            case "jump" -> jump(player);
            case "press" -> toPlayer.accept(Component.literal(ScreenWidgets.press(screen(), String.join(" ", args))));
            case "type" -> toPlayer.accept(Component.literal(ScreenWidgets.type(screen(), text.substring(4).strip())));
            case "widgets" -> ScreenWidgets.list(screen()).forEach(line -> toPlayer.accept(Component.literal(line)));
            case "hud" -> hud();
            case "layers" -> layers();
            default -> throw new Refused("Unknown action \"" + words[0] + "\"; the actions are: " + String.join(", ", ACTIONS));
        }
    }

    /** The player, looked up each time: a respawn replaces the player object. */
    private ServerPlayer player() {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player == null) throw new Refused("The player is not in the game");
        return player;
    }

    /** Selects a hotbar slot on the client, which tells the server. */
    private void hold(ServerPlayer player, int slot) {
        if (client) Minecraft.getInstance().player.getInventory().setSelectedSlot(slot);
        player.connection.handleSetCarriedItem(new ServerboundSetCarriedItemPacket(slot));
    }

    /**
     * Turns the player's eyes to the point. On the client the mouse turns the player as the game
     * does (NeoForge's turn event, then the entity's turn, which a rotation lock may hold), and the
     * client sends the server its new rotation.
     */
    private void look(ServerPlayer player, Vec3 point) {
        Vec3 d = point.subtract(player.getEyePosition());
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        if (client) {
            LocalPlayer local = Minecraft.getInstance().player;
            NeoForge.EVENT_BUS.post(new CalculatePlayerTurnEvent(false));
            local.turn(Mth.wrapDegrees(yaw - local.getYRot()) / 0.15, (pitch - local.getXRot()) / 0.15);
            yaw = local.getYRot();
            pitch = local.getXRot();
        }
        player.connection.handleMovePlayer(new ServerboundMovePlayerPacket.PosRot(player.getX(), player.getY(), player.getZ(),
                yaw, pitch, player.onGround(), false));
        player.setYHeadRot(yaw);
    }

    /** Looks at the point, then names the block there and its state, as the game's debug screen shows the targeted block. */
    private void targetedBlock(ServerPlayer player, Vec3 point) {
        look(player, point);
        BlockPos pos = BlockPos.containing(point);
        var state = player.level().getBlockState(pos);
        StringBuilder text = new StringBuilder("Targeted block at " + pos.toShortString() + ": " + BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        if (!state.getProperties().isEmpty()) {
            text.append(state.getProperties().stream().map(property -> property.getName() + "=" + value(state, property))
                    .sorted().collect(java.util.stream.Collectors.joining(",", "[", "]")));
        }
        player.sendSystemMessage(Component.literal(text.toString()));
    }

    private static <T> String value(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.block.state.properties.Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /**
     * The use key, as the game's client presses it: each hand in turn uses the item on what the
     * player aims at (a block, an entity) and then in the air, until one of them acts. The client's
     * key stays down until {@code > release}.
     */
    private void use(ServerPlayer player, String[] args) {
        if (client) Minecraft.getInstance().options.keyUse.setDown(true);
        Function<InteractionHand, InteractionResult> target = hand -> InteractionResult.PASS;
        if (args.length == 3) {
            BlockPos pos = BlockPos.containing(point(args));
            if (player.level().getBlockState(pos).isAir()) throw new Refused("There is no block at " + pos.toShortString());
            if (!player.isWithinBlockInteractionRange(pos, 0.0)) {
                throw new Refused("The block at " + pos.toShortString() + " is out of reach");
            }
            look(player, Vec3.atCenterOf(pos));
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), facing(player, pos), pos, false);
            aim(player, null, hit);
            // The server's part of the client's use-on-block packet.
            target = hand -> player.isWithinBlockInteractionRange(pos, 1.0) && player.level().mayInteract(player, pos)
                    ? player.gameMode.useItemOn(player, player.level(), player.getItemInHand(hand), hand, hit)
                    : InteractionResult.PASS;
        } else if (args.length == 1) {
            Entity entity = nearest(player, type(args));
            aim(player, entity, null);
            target = hand -> {
                // The server's part of the client's interact packets: at a point of the entity, then with it.
                if (!player.isWithinEntityInteractionRange(entity, 3.0)) return InteractionResult.PASS;
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, hand));
                return player.interactOn(entity, hand, entity.getBoundingBox().getCenter().subtract(entity.position()));
            };
        } else if (args.length != 0) {
            throw new Refused("Use takes nothing (the held item), a block position <x> <y> <z> or an entity type");
        } else aim(player, null, null);
        for (InteractionHand hand : InteractionHand.values()) {
            if (keyCanceled(1, hand)) return;
            if (acted(player, hand, target.apply(hand))) return;
            ItemStack stack = player.getItemInHand(hand);
            if (!stack.isEmpty() && acted(player, hand, player.gameMode.useItem(player, player.level(), stack, hand))) return;
        }
    }

    private static boolean acted(ServerPlayer player, InteractionHand hand, InteractionResult result) {
        if (!result.consumesAction()) return false;
        player.swing(hand, true);
        return true;
    }

    /**
     * The attack key, at an entity or at nothing: the client's key event, then the server's part of
     * the attack packet, then the swing.
     */
    private void attack(ServerPlayer player, Entity target) {
        if (target instanceof ItemEntity) throw new Refused("An item can't be attacked");
        aim(player, target, null);
        if (keyCanceled(0, InteractionHand.MAIN_HAND)) return;
        if (target != null && player.isWithinEntityInteractionRange(target, 3.0)) player.attack(target);
        player.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * The attack key held on a block until it breaks, as the game's client mines: the key event, then
     * the client tells the server it starts destroying the block, adds up the block's destroy progress
     * each tick, and once that makes the whole, tells the server it stops (the server breaks the block
     * at the start for creative players and where one tick does it). A block that mining never breaks
     * is let go of.
     */
    private void mine(ServerPlayer player, BlockPos pos) {
        if (player.level().getBlockState(pos).isAir()) throw new Refused("There is no block at " + pos.toShortString());
        if (!player.isWithinBlockInteractionRange(pos, 0.0)) throw new Refused("The block at " + pos.toShortString() + " is out of reach");
        look(player, Vec3.atCenterOf(pos));
        aim(player, null, new BlockHitResult(Vec3.atCenterOf(pos), facing(player, pos), pos, false));
        if (keyCanceled(0, InteractionHand.MAIN_HAND)) return;
        player.connection.handlePlayerAction(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos));
        player.swing(InteractionHand.MAIN_HAND);
        for (float progress = 0.0F; !player.level().getBlockState(pos).isAir(); tick()) {
            float step = player.level().getBlockState(pos).getDestroyProgress(player, player.level(), pos);
            if (step <= 0.0F) {
                player.connection.handlePlayerAction(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, pos));
                throw new Refused("The block at " + pos.toShortString() + " can't be mined");
            }
            progress += step;
            if (progress >= 1.0F) {
                player.connection.handlePlayerAction(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos));
                return;
            }
        }
    }

    /**
     * In single-player, what the client's crosshair is on, as the game picks it before it handles a
     * key: the client's copy of the entity within reach, the block, else a miss at the end of reach.
     */
    private void aim(ServerPlayer player, Entity entity, BlockHitResult block) {
        if (!client) return;
        Entity seen = entity == null || !player.isWithinEntityInteractionRange(entity, 3.0) ? null : Minecraft.getInstance().level.getEntity(entity.getId());
        Vec3 end = player.getEyePosition().add(player.getLookAngle().scale(3.0));
        Minecraft.getInstance().hitResult = seen != null ? new net.minecraft.world.phys.EntityHitResult(seen)
                : block != null ? block : BlockHitResult.miss(end, Direction.fromYRot(player.getYRot()), BlockPos.containing(end));
    }

    /**
     * In single-player, the client's event for the attack (0) or use (1) key with the hand, as the
     * game posts it when the key is pressed; when a listener cancels it the arm swings if the
     * listener asks, and the server hears nothing.
     */
    private boolean keyCanceled(int button, InteractionHand hand) {
        if (!client) return false;
        var event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, hand));
        if (event.isCanceled() && event.shouldSwingHand()) Minecraft.getInstance().player.swing(hand);
        return event.isCanceled();
    }

    /**
     * The mouse wheel, in single-player: the open screen takes it; otherwise NeoForge's event, and
     * unless a listener cancels it the hotbar selection moves (up to the left).
     */
    private void scroll(ServerPlayer player, String[] args) {
        if (args.length != 1 || !args[0].matches("up|down")) throw new Refused("Scroll takes up or down");
        if (!client) throw new Refused("A dedicated server has no mouse");
        double delta = args[0].equals("up") ? 1.0 : -1.0;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(minecraft.screen.width / 2.0, minecraft.screen.height / 2.0, 0.0, delta);
        } else if (!NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0.0, delta)).isCanceled()) {
            hold(player, Math.floorMod(minecraft.player.getInventory().getSelectedSlot() - (int) delta, 9));
        }
    }

    /**
     * The jump key, pressed for one tick: the client's input and the input the server has from the
     * client; a player on the ground jumps, as the server has it from the client's movement. In the
     * air the game does nothing more, but what reads the input (abilities, flight) sees the press.
     */
    private void jump(ServerPlayer player) {
        jumpKey(player, true);
        jumpPressed = true;
        if (player.onGround()) player.jumpFromGround();
    }

    private void jumpKey(ServerPlayer player, boolean down) {
        if (client) {
            LocalPlayer local = Minecraft.getInstance().player;
            local.input.keyPresses = jump(local.input.keyPresses, down);
        }
        player.setLastClientInput(jump(player.getLastClientInput(), down));
    }

    private static Input jump(Input keys, boolean down) {
        return new Input(keys.forward(), keys.backward(), keys.left(), keys.right(), down, keys.shift(), keys.sprint());
    }

    /**
     * The sneak key held or let go: on the client the key and the player's input; the server takes
     * the input the client sends, and the player crouches or stands.
     */
    private void sneak(ServerPlayer player, String[] args) {
        if (args.length != 1 || !args[0].matches("on|off")) throw new Refused("Sneak takes on or off");
        boolean on = args[0].equals("on");
        if (client) {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.options.keyShift.setDown(on);
            minecraft.player.input.keyPresses = shift(minecraft.player.input.keyPresses, on);
            minecraft.player.setShiftKeyDown(on);
        }
        player.setLastClientInput(shift(player.getLastClientInput(), on));
        player.setShiftKeyDown(on);
    }

    /** The sprint key held or let go: the client's key, and the player sprints or stops, on both sides. */
    private void sprint(ServerPlayer player, String[] args) {
        if (args.length != 1 || !args[0].matches("on|off")) throw new Refused("Sprint takes on or off");
        boolean on = args[0].equals("on");
        if (client) {
            Minecraft.getInstance().options.keySprint.setDown(on);
            Minecraft.getInstance().player.setSprinting(on);
        }
        player.setSprinting(on);
    }

    /** The forward key held or let go: the client's input and the input the server has from the client. */
    private void forward(ServerPlayer player, String[] args) {
        if (args.length != 1 || !args[0].matches("on|off")) throw new Refused("Forward takes on or off");
        boolean on = args[0].equals("on");
        if (client) {
            LocalPlayer local = Minecraft.getInstance().player;
            local.input.keyPresses = forward(local.input.keyPresses, on);
        }
        player.setLastClientInput(forward(player.getLastClientInput(), on));
    }

    private static Input forward(Input keys, boolean on) {
        return new Input(on, keys.backward(), keys.left(), keys.right(), keys.jump(), keys.shift(), keys.sprint());
    }

    private static Input shift(Input keys, boolean on) {
        return new Input(keys.forward(), keys.backward(), keys.left(), keys.right(), keys.jump(), on, keys.sprint());
    }

    /** Prints each HUD layer the client's last frame drew, with the text, textures and boxes it drew; then those that drew nothing, and the field of view. */
    private void hud() {
        if (!client) throw new Refused("A dedicated server has no HUD");
        List<String> blank = new java.util.ArrayList<>();
        Minecraft.getInstance().gui.lastFrame().forEach((layer, shown) -> {
            if (shown.isEmpty()) blank.add(layer.toString());
            else toPlayer.accept(Component.literal("HUD layer " + layer + ": " + String.join(", ", shown)));
        });
        if (!blank.isEmpty()) toPlayer.accept(Component.literal("Drew nothing: " + String.join(", ", blank)));
        // The field of view the frame was drawn with, as NeoForge's compute-fov listeners leave it.
        Minecraft minecraft = Minecraft.getInstance();
        toPlayer.accept(Component.literal(String.format(java.util.Locale.ROOT, "Field of view: %.1f",
                minecraft.gameRenderer.getFov(minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false)))));
    }

    /**
     * Prints what the client draws on its own copy of the player, as a frame extracts it: the curios
     * the copy wears, then each of Palladium's pack render layers with its texture.
     */
    private void layers() {
        if (!client) throw new Refused("A dedicated server draws nothing");
        LocalPlayer local = Minecraft.getInstance().player;
        top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(local).orElseThrow().getCurios().forEach((type, handler) -> {
            for (int i = 0; i < handler.getStacks().getSlots(); i++) {
                ItemStack worn = handler.getStacks().getStackInSlot(i);
                if (!worn.isEmpty()) toPlayer.accept(Component.literal("Client's curio " + type + " " + i + ": " + stack(worn)));
            }
        });
        var state = Minecraft.getInstance().getEntityRenderDispatcher().extractEntity(local, 1.0F);
        state.getRenderDataOrDefault(net.threetag.palladium.client.renderer.entity.state.PalladiumRenderStateKeys.RENDER_LAYERS, java.util.Map.of())
                .forEach((layer, shown) -> toPlayer.accept(Component.literal("Render layer " + layer.getClass().getSimpleName()
                        + (shown instanceof net.threetag.palladium.client.renderer.entity.layer.pack.DefaultPackRenderLayer.LayerState drawn ? ": texture " + drawn.texture : ""))));
    }

    /** The client's open screen. */
    private Screen screen() {
        Screen screen = client ? Minecraft.getInstance().screen : null;
        if (screen == null) throw new Refused("No screen is open");
        return screen;
    }

    /** The face of the block that looks towards the player's eyes. */
    private static Direction facing(ServerPlayer player, BlockPos pos) {
        Vec3 d = player.getEyePosition().subtract(Vec3.atCenterOf(pos));
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ay >= ax && ay >= az) return d.y > 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return d.x > 0 ? Direction.EAST : Direction.WEST;
        return d.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** The entity type a word names ("zombie" is "minecraft:zombie"). */
    private static EntityType<?> type(String[] args) {
        if (args.length != 1) throw new Refused("Name one entity type, such as zombie or fenvilia:human");
        Identifier typeId = Identifier.tryParse(args[0]);
        if (typeId == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(typeId)) throw new Refused("Unknown entity type \"" + args[0] + "\"");
        return BuiltInRegistries.ENTITY_TYPE.getValue(typeId);
    }

    /**
     * The nearest living entity of the type in the player's level, which the player turns to
     * face; it must be within the player's reach, as the client can only aim that far.
     */
    private Entity nearest(ServerPlayer player, EntityType<?> type) {
        String name = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
        Entity found = player.level().getEntities((Entity) null, new AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7)).stream()
                .filter(entity -> entity != player && entity.getType() == type && entity.isAlive())
                .min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        if (found == null) throw new Refused("There is no " + name + " in this level");
        if (!player.isWithinEntityInteractionRange(found, 0.0)) {
            throw new Refused("The nearest " + name + " is out of reach, " + Math.round(player.distanceTo(found)) + " blocks away");
        }
        look(player, found.getBoundingBox().getCenter());
        return found;
    }

    /** The ability {@code <power id>#<ability key>} among the player's powers. */
    private static AbilityInstance<?> ability(ServerPlayer player, String[] args) {
        if (args.length != 1 || args[0].indexOf('#') <= 0) throw new Refused("Name the ability as <power id>#<ability key>");
        AbilityReference reference;
        try {
            reference = AbilityReference.parse(args[0]);
        } catch (RuntimeException e) {
            throw new Refused("Invalid ability \"" + args[0] + "\"");
        }
        if (PowerUtil.getPowerHandler(player).getPowerInstance(reference.powerId()) == null) {
            throw new Refused(player.getName().getString() + " doesn't have the power " + reference.powerId());
        }
        AbilityInstance<?> ability = reference.getInstance(player);
        if (ability == null) throw new Refused("The power " + reference.powerId() + " has no ability " + reference.abilityKey());
        return ability;
    }

    /**
     * Palladium's key of an ability, as its client reports a press or release to the server: only
     * for an unlocked ability whose enabling handler is a key bind that takes input now.
     */
    private static void key(ServerPlayer player, AbilityInstance<?> ability, boolean pressed) {
        if (!(ability.getAbility().getStateManager().getEnablingHandler() instanceof KeyBindEnablingHandler handler)) {
            throw new Refused(ability.getReference() + " is not enabled by a key");
        }
        if (!ability.isUnlocked()) throw new Refused(ability.getReference() + " is locked");
        if (!handler.acceptsInput(player, ability)) throw new Refused(ability.getReference() + " takes no input now");
        if (pressed) handler.onKeyPressed(player, ability);
        else handler.onKeyReleased(player, ability);
    }

    /** Buying an ability in Palladium's power screen: its buyable unlocking handler checks its conditions and takes its costs. */
    private static void buy(ServerPlayer player, AbilityInstance<?> ability) {
        if (!(ability.getAbility().getStateManager().getUnlockingHandler() instanceof BuyableUnlockingHandler handler)) {
            throw new Refused(ability.getReference() + " can't be bought");
        }
        boolean bought = handler.unlock(player, ability);
        player.sendSystemMessage(Component.literal(bought ? "Bought " + ability.getReference()
                : ability.getReference() + " was not bought: it is bought already, or its conditions or costs are not met"));
    }

    /**
     * Curios' screen, where the player drags the held item into the first empty slot of a slot type
     * ({@code curio}): Curios takes it when its validator does; or takes the item of the first filled
     * slot of the type back into the inventory ({@code uncurio}), unless Curios' unequip check (the
     * item, then the can-unequip event) forbids it. Curios posts its change event either way.
     */
    private static void curio(ServerPlayer player, String[] args, boolean equip) {
        if (args.length != 1) throw new Refused("Name one curio slot type, such as back or body");
        var stacks = top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player).flatMap(curios -> curios.getStacksHandler(args[0]))
                .orElseThrow(() -> new Refused(player.getName().getString() + " has no curio slot \"" + args[0] + "\"")).getStacks();
        for (int i = 0; i < stacks.getSlots(); i++) {
            ItemStack worn = stacks.getStackInSlot(i);
            if (worn.isEmpty() != equip) continue;
            var context = new top.theillusivec4.curios.api.SlotContext(args[0], player, i, false, true);
            ItemStack held = player.getMainHandItem();
            if (equip && (held.isEmpty() || !top.theillusivec4.curios.api.CuriosApi.isStackValid(context, held))) {
                throw new Refused((held.isEmpty() ? "Nothing" : stack(held)) + " can't go in the curio slot " + args[0]);
            }
            if (!equip && !top.theillusivec4.curios.api.CuriosApi.canUnequip(context, worn)) throw new Refused(stack(worn) + " can't be taken off");
            stacks.setStackInSlot(i, equip ? held.split(1) : ItemStack.EMPTY);
            if (!equip) player.getInventory().placeItemBackInInventory(worn);
            player.sendSystemMessage(Component.literal("Curio " + args[0] + " " + i + ": " + (equip ? stack(stacks.getStackInSlot(i)) : "empty")));
            return;
        }
        throw new Refused(equip ? "The curio slots " + args[0] + " are full" : "Nothing is worn in the curio slot " + args[0]);
    }

    /** The tooltip of the stack in an inventory slot, as the client builds it (single-player: the client's copy of the stack). */
    private void tooltip(ServerPlayer player, int slot) {
        if (!client) throw new Refused("A dedicated server shows no tooltips");
        ItemStack stack = player.getInventory().getItem(slot).copy();
        if (stack.isEmpty()) throw new Refused("Inventory slot " + slot + " is empty");
        stack.getTooltipLines().forEach(line -> toPlayer.accept(Component.literal("  " + line.getString())));
    }

    /** Prints the player's non-empty slots, health, effects and powers. */
    private static void inventory(ServerPlayer player) {
        Consumer<String> out = line -> player.sendSystemMessage(Component.literal(line));
        var inventory = player.getInventory();
        out.accept("Inventory of " + player.getName().getString() + " (holding slot " + inventory.getSelectedSlot() + "):");
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (!inventory.getItem(slot).isEmpty()) out.accept("  " + slot + ": " + stack(inventory.getItem(slot)));
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot != EquipmentSlot.MAINHAND && !player.getItemBySlot(slot).isEmpty()) {
                out.accept("  " + slot.name().toLowerCase(java.util.Locale.ROOT) + ": " + stack(player.getItemBySlot(slot)));
            }
        }
        out.accept("Health: " + player.getHealth() + " / " + player.getMaxHealth());
        for (MobEffectInstance effect : player.getActiveEffects()) {
            out.accept("Effect: " + effect.getEffect().unwrapKey().map(key -> key.identifier().toString()).orElse("?")
                    + " level " + (effect.getAmplifier() + 1) + ", " + effect.getDuration() + " ticks");
        }
        for (PowerInstance power : PowerUtil.getPowerHandler(player).getPowers()) {
            List<String> enabled = power.getAbilities().entrySet().stream().filter(e -> e.getValue().isEnabled()).map(java.util.Map.Entry::getKey).toList();
            out.accept("Power: " + power.getPowerId() + (enabled.isEmpty() ? "" : " (enabled: " + String.join(", ", enabled) + ")"));
        }
    }

    /** A stack as "<item id> x<count>". */
    static String stack(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount();
    }

    /** A whole number from {@code min} to {@code max}. */
    private static int slot(String[] args, int min, int max, String what) {
        if (args.length != 1) throw new Refused("Give one " + what);
        try {
            int value = Integer.parseInt(args[0]);
            if (value >= min && value <= max) return value;
        } catch (NumberFormatException e) {
            // Answered below.
        }
        throw new Refused("Expected a " + what + " from " + min + (max == Integer.MAX_VALUE ? " up" : " to " + max) + ", got \"" + args[0] + "\"");
    }

    /** Three coordinates. */
    private static Vec3 point(String[] args) {
        if (args.length != 3) throw new Refused("Give three coordinates <x> <y> <z>");
        try {
            return new Vec3(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]));
        } catch (NumberFormatException e) {
            throw new Refused("Expected three numbers, got \"" + String.join(" ", args) + "\"");
        }
    }
}

/*
 * Runs the heavy chest piece's two shoulder launchers on the server: the missile bay (index 0) and
 * the bunker bay (index 1). launch() checks the arming gates. A missile fires at once through
 * release(), while a bunker shot records an Ignition and sets the synced IGNITING flag. tick()
 * then releases the bunker shot 40 ticks later, or cancels it if the chest, availability or
 * launcher contents change. release() takes one round from a copy of the launcher module and
 * spawns a SuitMissile at the bay nose. It writes the module back into the chest only if the
 * launcher is still unchanged after the spawn. tick() also tracks each bay's open state to
 * schedule open and close sounds. register() must receive the mod bus so the attachment type is
 * registered.
 */
package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.entity.FenviliaEntities;
import net.fenvilia.entity.SuitMissile;
import net.fenvilia.power.AbilityLookup;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Owns the optional shoulder-mounted Mark 2 and bunker launchers. */
public final class HeavyShoulderMissiles {
    public static final String MODULE = "fenvilia:heavy_shoulder_missile_launcher";
    public static final String BUNKER = "fenvilia:cluster_bunker_buster_launcher";
    /**
     * Item id given to the projectile on bunker shots.
     */
    public static final String CLUSTER_AMMO = "fenvilia:cluster_bunker_buster_missile";
    /**
     * Boolean attachment, false by default and synced to clients, that is true while a bunker
     * ignition is pending.
     */
    public static final Supplier<AttachmentType<Boolean>> IGNITING;

    /**
     * Snapshot taken at ignition: the chest stack instance, a copy of the bunker launcher, and the
     * game time of release.
     */
    private record Ignition(ItemStack chest, ItemStack module, long releaseAt) {
    }

    /**
     * Plain weak map with no locking; entries are removed on cancel, logout, server stop, or when
     * the player fails the tick guards.
     */
    private static final Map<LivingEntity, Ignition> IGNITIONS = new WeakHashMap<>();

    public static boolean igniting(LivingEntity entity) {
        return entity != null && entity.getData(IGNITING.get());
    }

    private static void cancelIgnition(LivingEntity entity) {
        IGNITIONS.remove(entity);
        // The flag is written only when it is set, so entities without a pending ignition are left
        // untouched.
        if (igniting(entity)) entity.setData(IGNITING.get(), false);
    }

    private static final DeferredRegister<AttachmentType<?>> DATA =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");

    static {
        IGNITING = DATA.register("heavy_cluster_igniting", () -> AttachmentType
                .builder(() -> false).sync(ByteBufCodecs.BOOL).build());
    }

    public static String module(boolean bunker) {
        return bunker ? BUNKER : MODULE;
    }

    public static boolean worn(LivingEntity entity) {
        return entity != null && SuitModels.heavy(entity.getItemBySlot(EquipmentSlot.CHEST));
    }

    /**
     * Every query is false when the suit is not worn. "collar" is true if either launcher is
     * installed. "round_N" compares the missile count with N, so round_3 holds with 3 or more. A
     * non-numeric suffix gives false.
     */
    public static boolean condition(LivingEntity entity, String query) {
        if (!worn(entity)) return false;
        ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        if (query.equals("collar")) {
            return WristMissiles.installed(chest, false) || WristMissiles.installed(chest, true);
        }
        if (query.equals("missile_installed")) return WristMissiles.installed(chest, false);
        if (query.equals("bunker_installed")) return WristMissiles.installed(chest, true);
        if (query.equals("bunker_round")) return WristMissiles.count(chest, true) > 0;
        if (query.startsWith("round_")) {
            try {
                // substring(6) strips the "round_" prefix.
                return WristMissiles.count(chest, false) >= Integer.parseInt(query.substring(6));
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        return false;
    }

    public static int timer(LivingEntity entity, boolean bunker) {
        // Reads the animation timer of the arming "open" ability in the power for part 1. It gives
        // 0 when either the power or the ability is missing.
        PowerInstance power = SuitModels.powerForPart(entity, 1);
        AbilityInstance<?> arming = power == null ? null
                : AbilityLookup.get(power, WristMissiles.prefix(bunker) + "open");
        return arming == null ? 0 : arming.getAnimationTimerValue();
    }

    /** Nose position of the given round, in model pixels (1/16 block) relative to the body. */
    public static Vec3 localNose(int round, boolean bunker) {
        // The bunker nose is fixed whatever the round number.
        if (bunker) return new Vec3(6.65D, 25.22D, -4.77D);
        // Rounds 1 to 6 map to columns 0 to 5, three per row, with out-of-range values clamped to
        // the edges. Round 5 gives column 4, so x is -7.50 and y is 26.41.
        int column = Math.clamp(round - 1, 0, 5);
        return new Vec3(-(6.56D + (column % 3) * 0.94D),
                27.09D - (column / 3) * 0.68D, -4.905D);
    }

    public static Vec3 world(LivingEntity entity, Vec3 local) {
        // Converts model pixels to world space using body yaw. Local x runs along left, y is up,
        // and negative z is forward. At yaw 0, local (16, 0, -16) moves +1 in x and +1 in z.
        double yaw = Math.toRadians(entity.yBodyRot);
        Vec3 left = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        return entity.position().add(left.scale(local.x / 16.0D))
                .add(0.0D, local.y / 16.0D, 0.0D)
                .add(forward.scale(-local.z / 16.0D));
    }

    public static Vec3 origin(LivingEntity entity, boolean bunker) {
        // The current round count picks which tube's nose to use.
        Vec3 nose = world(entity, localNose(
                WristMissiles.count(entity.getItemBySlot(EquipmentSlot.CHEST), bunker), bunker));
        Vec3 nearRoot = world(entity, new Vec3(bunker ? 6.65D : -6.65D, 25.22D, -0.50D));
        // When the nose lies in an unloaded chunk, the near-root point is returned without a
        // raycast.
        if (!entity.level().hasChunkAt(BlockPos.containing(nose))) return nearRoot;
        // Clips block colliders, ignoring fluids, from the root to the nose. On a hit, the spawn
        // point is backed off 0.01 block along the line so it does not start inside the block.
        BlockHitResult hit = entity.level().clip(new ClipContext(nearRoot, nose,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        return hit.getType() == HitResult.Type.MISS ? nose
                : hit.getLocation().subtract(nose.subtract(nearRoot).normalize().scale(0.01D));
    }

    /**
     * Fires a shoulder missile, or for the bunker launcher starts a delayed
     * ignition, once the bay is open and fully armed.
     */
    public static SuitMissile launch(LivingEntity entity, boolean bunker) {
        // Any failed gate returns null: client side, not worn, unavailable, not chambered, wrong
        // mode, bay not requested open, or open timer below 60 (bunker) or 20 (missile).
        if (!(entity.level() instanceof ServerLevel)
                || !worn(entity)
                || !WristMissiles.available(entity, bunker)
                || !WristMissiles.chambered(entity, bunker)
                || !WeaponModes.held(entity, bunker ? "bunker" : "missile")
                || !WristMissiles.openRequested(entity, bunker)
                || timer(entity, bunker) < (bunker ? 60 : 20)) return null;
        if (bunker) {
            // A pending ignition is not restarted, so repeated calls during the 40 ticks do
            // nothing. The bunker projectile comes later from tick().
            if (!IGNITIONS.containsKey(entity)) {
                ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
                IGNITIONS.put(entity, new Ignition(chest,
                        WristMissiles.launcher(chest, true).copy(),
                        entity.level().getGameTime() + 40L));
                entity.setData(IGNITING.get(), true);
                RepulsorAbility.sound(entity, "ignition", 1.0F, 1.0F);
            }
            return null;
        }
        return release(entity, false, false);
    }

    /**
     * pending skips the held-mode check for the delayed bunker release and suppresses the second
     * ignition sound.
     */
    private static SuitMissile release(LivingEntity entity, boolean bunker, boolean pending) {
        if (!(entity.level() instanceof ServerLevel level)
                || !worn(entity)
                || !WristMissiles.available(entity, bunker)
                || !WristMissiles.chambered(entity, bunker)
                || (!pending && !WeaponModes.held(entity, bunker ? "bunker" : "missile"))
                || !WristMissiles.openRequested(entity, bunker)
                || timer(entity, bunker) < (bunker ? 60 : 20)) return null;
        ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        ItemStack original = WristMissiles.launcher(chest, bunker);
        // Changes go into a copy; the original is kept for comparison after the spawn.
        ItemStack module = original.copy();
        // Takes the first non-empty stack and shrinks it by one, e.g. 4 to 3. The rebuilt
        // container holds only that one stack.
        ItemStack missile = module.getOrDefault(DataComponents.CONTAINER,
                        ItemContainerContents.EMPTY).allItemsCopyStream()
                .filter(stack -> !stack.isEmpty()).findFirst().orElse(ItemStack.EMPTY).copy();
        if (missile.isEmpty()) return null;
        missile.shrink(1);
        module.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(missile)));
        // Stamps READY with the game time 5 ticks ahead.
        module.set(MissileSystems.READY.get(), level.getGameTime() + 5L);
        SuitMissile projectile = new SuitMissile(FenviliaEntities.SUIT_MISSILE.get(), level);
        // Launch velocity is the look vector times 3 blocks per tick, with the blast profile
        // chosen per launcher.
        projectile.configure(entity, origin(entity, bunker),
                entity.getLookAngle().scale(3.0D),
                bunker ? MissileBlasts.BUNKER : MissileBlasts.MARK2);
        if (bunker) {
            projectile.setBunker(true);
            projectile.setCluster(true);
            projectile.setItem(new ItemStack(AssemblyDefinitions
                    .item(CLUSTER_AMMO)));
        } else {
            projectile.setSticky(false);
        }
        // If the spawn fails, null is returned before any ammo is taken.
        if (!level.addFreshEntity(projectile)) return null;
        // If the launcher changed after the spawn, the projectile is discarded and nothing is
        // written.
        if (!ItemStack.matches(original, WristMissiles.launcher(chest, bunker))) {
            projectile.discard();
            return null;
        }
        // The first chest entry holding the launcher item is replaced with the updated module.
        ArrayList<ItemStack> contents = new ArrayList<>(chest.get(DataComponents.CONTAINER)
                .allItemsCopyStream().toList());
        for (int i = 0; i < contents.size(); i++) {
            if (contents.get(i).is(AssemblyDefinitions
                    .item(module(bunker)))) {
                contents.set(i, module);
                break;
            }
        }
        chest.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(contents));
        // The player inventory is marked changed and broadcast, so the new ammo count reaches the
        // client.
        if (entity instanceof ServerPlayer player) {
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
        }
        // A delayed release already played its ignition sound at the start.
        if (!pending)
            RepulsorAbility.sound(entity, "ignition", 1.0F, 1.0F);
        RepulsorAbility.sound(entity, "exosuit_missile_launch", 1.5F, 1.3F);
        return projectile;
    }

    /** Per-player bay state for the open and close sound cues. */
    private static final class Motion {
        ItemStack chest;
        boolean[] open = new boolean[2];
        boolean bunkerClosingCue;
        long[] second = {Long.MIN_VALUE, Long.MIN_VALUE};
    }

    private static final Map<ServerPlayer, Motion> MOTIONS = new WeakHashMap<>();

    public static void register(IEventBus mod) {
        // The attachment registry goes on the mod bus and the listeners on the game bus.
        DATA.register(mod);
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) tick(player);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            MOTIONS.remove(event.getEntity());
            cancelIgnition(event.getEntity());
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            MOTIONS.clear();
            IGNITIONS.clear();
        });
    }

    public static void tick(ServerPlayer player) {
        // State is dropped and any pending ignition cancelled for dead, spectating, unsuited or
        // fitting players.
        if (!player.isAlive() || player.isSpectator() || !worn(player)
                || SuitWear.fitting(player)) {
            MOTIONS.remove(player);
            cancelIgnition(player);
            return;
        }
        Ignition ignition = IGNITIONS.get(player);
        if (ignition != null) {
            // The chest check compares instances, not contents.
            if (player.getItemBySlot(EquipmentSlot.CHEST) != ignition.chest()
                    || !WristMissiles.available(player, true)
                    || !ItemStack.matches(ignition.module(),
                    WristMissiles.launcher(ignition.chest(), true))) {
                cancelIgnition(player);
            } else if (player.level().getGameTime() >= ignition.releaseAt()) {
                // The ignition is cleared after this attempt, even if release's gates failed and
                // it returned null.
                release(player, true, true);
                cancelIgnition(player);
            }
        }
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        Motion motion = MOTIONS.get(player);
        // A different chest instance resets bay state. A bay already requested open on the new
        // chest then plays its open cue on this tick.
        if (motion == null || motion.chest != chest) {
            motion = new Motion();
            motion.chest = chest;
            MOTIONS.put(player, motion);
        }
        long now = player.level().getGameTime();
        for (int bay = 0; bay < 2; bay++) {
            boolean bunker = bay == 1;
            if (!WristMissiles.installed(chest, bunker)) {
                motion.open[bay] = false;
                motion.second[bay] = Long.MIN_VALUE;
                continue;
            }
            boolean requested = WristMissiles.openRequested(player, bunker);
            if (requested != motion.open[bay]) {
                motion.open[bay] = requested;
                // Closing the bunker bay defers its cue until the end of its
                // close animation instead of playing one now.
                if (bunker && !requested) {
                    motion.second[bay] = Long.MIN_VALUE;
                    motion.bunkerClosingCue = true;
                } else {
                    if (bunker) motion.bunkerClosingCue = false;
                    // A change plays one cue now and schedules another 10 ticks later, e.g. at 200
                    // and 210.
                    motion.second[bay] = now + 10L;
                    RepulsorAbility.sound(player, "exosuit_helmet_open", 1.0F, 1.0F);
                }
            } else if (motion.second[bay] != Long.MIN_VALUE
                    && now >= motion.second[bay]) {
                motion.second[bay] = Long.MIN_VALUE;
                RepulsorAbility.sound(player, "exosuit_helmet_open", 1.0F, 1.0F);
            }
        }
        // Play the deferred bunker close cue once its timer is down to 10 ticks.
        int closing = timer(player, true);
        // Reopening the bay clears this flag first. A timer already at 0 drops the cue without a
        // sound.
        if (motion.bunkerClosingCue && closing <= 10) {
            motion.bunkerClosingCue = false;
            if (closing > 0) {
                RepulsorAbility.sound(player, "exosuit_helmet_open", 1.0F, 1.0F);
            }
        }
    }

    /**
     * Static-only holder, never instantiated.
     */
    private HeavyShoulderMissiles() {
    }
}

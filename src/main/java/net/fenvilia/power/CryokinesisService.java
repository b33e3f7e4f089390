/*
 * Runs the cryokinesis power on the server: it checks unlocked abilities and immunity, turns
 * terrain into ice, freezes or hurts nearby entities and registers the related commands. The
 * public shapes (surf, piercing, generate) work out block positions and call place or placeWall.
 * Both lead into the placeReplaceable chain, which checks loading, the world border, build height,
 * player restrictions and the destruction game rule, then posts a placement event and reverts if
 * it is cancelled. Temporary ice is handed to FrozenTerrain along with the block it replaced.
 * registerCommands only takes effect if it runs before RegisterCommandsEvent is posted.
 */
package net.fenvilia.power;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.fenvilia.block.FrozenTerrain;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.registry.FenviliaBlocks;
import net.threetag.palladium.power.PowerUtil;

public final class CryokinesisService {
    public static final String POWER = "fenvilia:special_power/cryokinesis";
    public static final String PREFIX = "fenvilia:cryokinesis/";

    private CryokinesisService() {
    }

    /**
     * True only when the entity holds the cryokinesis power and the named ability exists in it and
     * is unlocked; a missing power or ability gives false.
     */
    public static boolean ability(LivingEntity entity, String id) {
        var instance = PowerUtil.getPowerHandler(entity).getPowerInstance(Identifier.parse(POWER));
        var ability = instance == null ? null : AbilityLookup.get(instance, id);
        return ability != null && ability.isUnlocked();
    }

    /**
     * The genetic destabilizer effect cancels every immunity. Otherwise the entity is immune if it
     * has thermokinesis with toggle 0 and either fire or phosphor mode above 0, or if it has
     * unlocked absolute_zero_dummy.
     */
    public static boolean immune(LivingEntity entity) {
        if (entity.hasEffect(SerumEffects.GENETIC_DESTABILIZER)) return false;
        var thermokinesis = PowerUtil.getPowerHandler(entity)
                .getPowerInstance(Identifier.parse("fenvilia:special_power/thermokinesis"));
        var heatProtection = thermokinesis != null
                && PlayerAttachments.<Integer>get(entity, "fenvilia:thermokinesis/toggle") == 0
                && (PlayerAttachments.<Integer>get(entity, "fenvilia:thermokinesis/fire_mode") > 0
                || PlayerAttachments.<Integer>get(entity, "fenvilia:thermokinesis/phosphor_mode") > 0);
        return heatProtection || ability(entity, "absolute_zero_dummy");
    }

    /**
     * Covers only replaceable blocks such as air or plants; solid terrain is never broken on this
     * path.
     */
    public static boolean place(ServerLevel level, LivingEntity source, BlockPos pos, boolean permanent) {
        return placeReplaceable(level, source, pos, permanent);
    }

    /**
     * The state read here becomes the original that temporary ice remembers for restoring.
     */
    private static boolean placeReplaceable(ServerLevel level, LivingEntity source, BlockPos pos, boolean permanent) {
        if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)) return false;
        return placeReplaceable(level, source, pos, permanent, level.getBlockState(pos));
    }

    private static boolean placeReplaceable(ServerLevel level, LivingEntity source, BlockPos pos, boolean permanent, BlockState original) {
        return placeReplaceable(level, source, pos, permanent, original, false);
    }

    /**
     * Core placement used by every path. The override flag lets freezeTerrain cover a solid block
     * after it has run its own checks.
     */
    private static boolean placeReplaceable(ServerLevel level, LivingEntity source, BlockPos pos, boolean permanent, BlockState original, boolean temporarilyOverrideProtection) {
        if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos) || level.isOutsideBuildHeight(pos)) {
            return false;
        }
        // With the destruction rule off, permanent ice is downgraded to decaying ice.
        permanent &= level.getGameRules().get(PowerRules.ABILITY_DESTRUCTION.get());
        // old is the current state, and it can differ from original: after freezeTerrain destroys
        // a block, old is whatever destruction left, while original is the terrain to restore.
        var old = level.getBlockState(pos);
        // Either kind of ice is skipped so that freezing twice neither overwrites it nor remembers
        // ice as the original.
        if (old.is(FenviliaBlocks.ICE_BLOCK.get()) || old.is(Blocks.PACKED_ICE) || !old.canBeReplaced() && !temporarilyOverrideProtection)
            return false;
        if (source instanceof Player player) {
            // A player that is not a ServerPlayer is checked as if in survival mode.
            var mode = player instanceof ServerPlayer server ? server.gameMode.getGameModeForPlayer() : GameType.SURVIVAL;
            if (player.blockActionRestricted(level, pos, mode)) return false;
        }
        // The snapshot is taken before setBlock so the placement event carries the state before
        // placement.
        var snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        // Flag 3 both notifies neighbours and sends the change to clients.
        if (!level.setBlock(pos, (permanent ? Blocks.PACKED_ICE : FenviliaBlocks.ICE_BLOCK.get()).defaultBlockState(), 3)) {
            return false;
        }
        var event = new BlockEvent.EntityPlaceEvent(snapshot, level.getBlockState(pos.below()), source);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            // A cancelled event restores the state read in this call, so nothing is remembered for
            // decay.
            level.setBlock(pos, old, 3);
            return false;
        }
        // temporary ice remembers what it replaced so the block can be restored later
        if (!permanent) FrozenTerrain.remember(level, pos, original);
        return true;
    }

    /**
     * Passes the largest float below 50 as the blastResistance value, so walls can also replace
     * solid terrain.
     */
    public static boolean placeWall(ServerLevel level, LivingEntity source, BlockPos pos, boolean permanent) {
        return freezeTerrain(level, source, pos, permanent, Math.nextDown(50F));
    }

    public static boolean freezeTerrain(ServerLevel level, LivingEntity source, BlockPos pos, boolean permanent, float blastResistance) {
        if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)) return false;
        var original = level.getBlockState(pos);
        // Replaceable blocks skip all breaking logic and go straight to normal placement.
        if (original.canBeReplaced()) return placeReplaceable(level, source, pos, permanent);
        // Blocks with block entities and existing ice are never frozen over.
        if (original.hasBlockEntity() || original.is(FenviliaBlocks.ICE_BLOCK.get()) || original.is(Blocks.PACKED_ICE)) {
            return false;
        }
        var terrain = new DestructionPolicy(false, false, 1, 0F, 0F, true);
        // With destruction on, the block is really destroyed first. If the ice then fails to
        // place, the original is put back so a failed freeze leaves no hole.
        if (level.getGameRules().get(PowerRules.ABILITY_DESTRUCTION.get())) {
            if (!BlockDestruction.destroy(level, source, pos, blastResistance, terrain)) return false;
            if (placeReplaceable(level, source, pos, permanent, original)) return true;
            level.setBlock(pos, original, 3);
            return false;
        }
        // With destruction off nothing is broken, so the border and the terrain policy are checked
        // here directly.
        if (!level.getWorldBorder().isWithinBounds(pos) || !terrain.allows(original, level, pos, blastResistance)) {
            return false;
        }
        if (source instanceof Player player) {
            // Blocks reserved for game masters need that permission before a player can freeze
            // them.
            if (original.getBlock() instanceof GameMasterBlock && !player.canUseGameMasterBlocks()) {
                return false;
            }
            // A break event is posted so protection listeners can veto covering this block.
            var event = new BreakBlockEvent(level, pos, original, player);
            if (NeoForge.EVENT_BUS.post(event).isCanceled()) return false;
        }
        // Always temporary, so the solid block is remembered and comes back when the ice decays.
        return placeReplaceable(level, source, pos, false, original, true);
    }

    public static void freeze(ServerLevel level, LivingEntity user, Vec3 center, double radius, int duration) {
        freeze(level, user, center, radius, duration, 0);
    }

    /**
     * The box query is a cube of side 2×radius, and the squared-distance test trims it to a
     * sphere. The user, armor stands, dead entities and immune entities are skipped. The effect is
     * neither ambient nor showing particles, but its icon is shown.
     */
    public static void freeze(ServerLevel level, LivingEntity user, Vec3 center, double radius, int duration, int amplifier) {
        for (var entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
                candidate -> candidate != user && !(candidate instanceof ArmorStand)
                        && candidate.isAlive() && candidate.distanceToSqr(center) <= radius * radius && !immune(candidate))) {
            entity.addEffect(new MobEffectInstance(SerumEffects.FROZEN, duration, amplifier, false, false, true));
        }
    }

    /**
     * Uses the glowing light blue particle when it is registered as a simple particle type,
     * otherwise snowflakes.
     */
    public static void particles(ServerLevel level, Vec3 center, int count, double spreadX, double spreadY, double spreadZ, double speed) {
        var configured = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("fenvilia:glowing_light_blue"));
        var particle = configured instanceof SimpleParticleType simple ? simple : ParticleTypes.SNOWFLAKE;
        level.sendParticles(particle, center.x, center.y, center.z, count, spreadX, spreadY, spreadZ, speed);
    }

    /**
     * Lays a line of ice one block below the straight path from one point to another, following
     * the horizontal look direction.
     */
    public static void surf(LivingEntity user, Vec3 from, Vec3 to, Vec3 look, boolean permanent) {
        if (!(user.level() instanceof ServerLevel level)) return;
        // side is flat turned a quarter turn about the vertical. If the look is straight up or
        // down, flat normalizes to zero and every cell falls on the path centre.
        var flat = new Vec3(look.x(), 0, look.z()).normalize();
        var side = new Vec3(flat.z(), 0, -flat.x());
        // A jump of more than 32 blocks collapses to the end point, so only the destination gets
        // ice.
        if (from.distanceToSqr(to) > 32 * 32) from = to;
        // Four samples per block: a distance of 2.3 gives ceil(9.2) = 10 steps and 11 sample
        // points.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) * 4));
        // Each cell is {sideways, forward}: the centre, one block to each side, one ahead, one
        // behind and the two back diagonals.
        int[][] footprint = {{0, 0}, {1, 0}, {-1, 0}, {0, -1}, {0, 1}, {1, -1}, {-1, -1}};
        for (int i = 0; i <= steps; i++) {
            var floor = from.lerp(to, i / (double) steps).add(0, -1, 0);
            for (var cell : footprint) {
                var pos = floor.add(side.scale(cell[0])).add(flat.scale(cell[1]));
                place(level, user, BlockPos.containing(pos), permanent);
            }
        }
        particles(level, user.position().add(flat), 5, 1, 2, 1, 0.01);
    }

    /**
     * Builds ice clusters below and around the base, adding more as charge rises, then hits
     * everything in a radius with frost damage.
     */
    public static void piercing(LivingEntity user, Vec3 base, Vec3 look, int charge, boolean permanent) {
        if (!(user.level() instanceof ServerLevel level)) return;
        cluster(level, user, base.add(0, -4, 0), look, permanent);
        // At 25 or more charge, two flanking clusters are added at ±2 on both horizontal axes, 2
        // blocks down.
        if (charge >= 25) {
            for (int side : new int[]{-1, 1}) cluster(level, user, base.add(side * 2, -2, side * 2), look, permanent);
        }
        if (charge >= 60) {
            for (int side : new int[]{-1, 1}) {
                cluster(level, user, base.add(side * 3, 0, side * 3), look, permanent);
                cluster(level, user, base.add(side * 4, 3, side * 4), look, permanent);
            }
        }
        // Charge 25 gives radius 3 even though it already adds flanking clusters; 60 gives 5, and
        // 61 gives 8.
        double radius = charge <= 25 ? 3 : charge <= 60 ? 5 : 8;
        var frost = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:frost"));
        // Throws if the fenvilia:frost damage type is not registered.
        var source = new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(frost), user);
        for (var target : level.getEntitiesOfClass(LivingEntity.class, new AABB(base, base).inflate(radius),
                candidate -> candidate != user && !(candidate instanceof ArmorStand)
                        && candidate.isAlive() && candidate.distanceToSqr(base) <= radius * radius)) {
            // Unlike freeze, immunity is not checked here; each target takes 22 damage.
            target.hurtServer(level, source, 22F);
        }
    }

    /**
     * Builds one ice spike at base: a 3×4×3 block, a column at heights 2 to 6 that overlaps it at
     * 2 and 3, and nine shards placed relative to the look direction.
     */
    private static void cluster(ServerLevel level, LivingEntity user, Vec3 base, Vec3 look, boolean permanent) {
        var origin = BlockPos.containing(base);
        for (var pos : BlockPos.betweenClosed(origin.offset(-1, 0, -1), origin.offset(1, 3, 1))) {
            placeWall(level, user, pos, permanent);
        }
        for (int y = 2; y <= 6; y++) placeWall(level, user, origin.above(y), permanent);
        var flat = new Vec3(look.x(), 0, look.z()).normalize();
        var side = new Vec3(flat.z(), 0, -flat.x());
        // Each point is {sideways, up, forward}.
        int[][] shape = {{2, 0, 3}, {1, 2, 1}, {2, 2, 2}, {-1, 2, 2}, {3, 2, -2}, {2, 4, 0}, {1, 4, -2}, {0, 4, 1}, {1, 4, -1}};
        for (var point : shape) {
            var pos = base.add(side.scale(point[0])).add(0, point[1], 0).add(flat.scale(point[2]));
            placeWall(level, user, BlockPos.containing(pos), permanent);
        }
        particles(level, base.add(0, 1, 0), 10, 1, 0.5, 1, 0.1);
        particles(level, base.add(0, 4, 0), 10, 0.2, 1, 0.2, 0.1);
    }

    /**
     * Dispatches on mode and returns how many blocks got ice. Blast and beam hand off to
     * CryogenicSpread and return 0. Any other unknown mode falls through to a flat single layer
     * placed with place.
     */
    public static int generate(LivingEntity user, Vec3 center, Vec3 look, String mode, int radius, boolean permanent, int freezeTicks) {
        if (!(user.level() instanceof ServerLevel level)) return 0;
        var forward = new Vec3(look.x(), 0, look.z()).normalize();
        // A vertical look gives an almost zero vector, so +Z is used as forward.
        if (forward.lengthSqr() < 0.1) forward = new Vec3(0, 0, 1);
        var side = new Vec3(forward.z(), 0, -forward.x());
        int placed = 0;
        if (mode.equals("blast") || mode.equals("blizzard")) {
            freeze(level, user, center, radius, freezeTicks);
        }
        if (mode.equals("beam")) {
            freeze(level, user, center, 1.5, freezeTicks);
        }
        if (mode.equals("blast")) {
            CryogenicSpread.start(user, BlockPos.containing(center), permanent);
            particles(level, center, 3, 0, 0, 0, 0.1);
            return 0;
        }
        if (mode.equals("beam")) {
            CryogenicSpread.beam(level, user, BlockPos.containing(center), 0, permanent);
            particles(level, center, 3, 0, 0, 0, 0.1);
            return 0;
        }
        if (mode.equals("spikes") || mode.equals("piercing")) {
            var damageType = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse(mode.equals("spikes") ? "fenvilia:piercing" : "fenvilia:frost"));
            var source = new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(damageType), user);
            // Spikes always hit within 4 blocks; piercing uses the given radius.
            double hitRadius = mode.equals("spikes") ? 4 : radius;
            for (var target : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(hitRadius),
                    candidate -> candidate != user && candidate.isAlive() && candidate.distanceToSqr(center) <= hitRadius * hitRadius)) {
                target.hurtServer(level, source, mode.equals("spikes") ? 24F : 22F);
            }
        }
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Wall is radius×2 tall. Piercing drops with |x|: at radius 3, x=0 gives 4 and
                // x=±3 gives 1. Spikes form a pyramid: at radius 3, x=1, z=1 gives 2, and corners
                // are held at 1 by max.
                int height = mode.equals("wall") ? radius * 2 : mode.equals("piercing") ? Math.max(1, radius - Math.abs(x) + 1) : mode.equals("spikes") ? Math.max(1, radius - Math.abs(x) - Math.abs(z) + 1) : 1;
                // Wall keeps only the z=0 row, a line across the look direction; piercing keeps a
                // strip three cells deep.
                if (mode.equals("wall") && z != 0 || mode.equals("piercing") && Math.abs(z) > 1) continue;
                for (int y = 0; y < height; y++) {
                    // Wall and piercing use look-relative axes, while the other modes use world
                    // axes.
                    var pos = mode.equals("wall") || mode.equals("piercing") ? center.add(side.scale(x)).add(forward.scale(z)).add(0, y, 0) : center.add(x, y, z);
                    var block = BlockPos.containing(pos);
                    if (mode.equals("blizzard")) {
                        // drop the ice onto the ground below, at most five blocks
                        for (int depth = 0; depth < 5 && level.isEmptyBlock(block.below()); depth++) block = block.below();
                    }
                    // Only wall can replace solid terrain; the other modes fill replaceable blocks
                    // only.
                    if (mode.equals("wall") ? placeWall(level, user, block, permanent) : place(level, user, block, permanent)) {
                        placed++;
                    }
                }
            }
        }
        var particle = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("fenvilia:glowing_light_blue"));
        // The particle count is capped at 20: radius 4 gives 12, radius 7 gives 20.
        level.sendParticles(particle instanceof SimpleParticleType simple ? simple : ParticleTypes.SNOWFLAKE,
                center.x, center.y, center.z, Math.min(20, radius * 3), 0.4, 0.4, 0.4, 0.07);
        return placed;
    }

    /**
     * Registers the wave and spread helpers, then /cryokinesis ice permanent|decay, which stores
     * the player's ice preference.
     */
    public static void registerCommands() {
        CryogenicWave.register();
        CryogenicSpread.register();
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> {
            var ice = Commands.literal("ice");
            for (var mode : List.of("permanent", "decay")) {
                ice.then(Commands.literal(mode).executes(context -> {
                    var player = context.getSource().getPlayerOrException();
                    // Only players with cryokinesis_dummy unlocked may change the preference.
                    if (!ability(player, "cryokinesis_dummy")) {
                        context.getSource().sendFailure(Component.literal("You do not have Cryokinesis."));
                        return 0;
                    }
                    // The stored value is 1 for permanent and 0 for decay.
                    PlayerAttachments.set(player, "fenvilia:cryokinesis/permanence", mode.equals("permanent") ? 1 : 0);
                    // The player is warned when the destruction rule is off, because
                    // placeReplaceable would turn permanent ice into temporary ice anyway.
                    boolean forcedTemporary = !player.level().getGameRules().get(PowerRules.ABILITY_DESTRUCTION.get());
                    context.getSource().sendSuccess(() -> Component.literal("New ice preference: "
                            + (mode.equals("permanent") ? "permanent" : "decays after 60 seconds")
                            + (forcedTemporary ? ". Destruction is disabled: new ice will be temporary." : "")),
                            false);
                    return 1;
                }));
            }
            event.getDispatcher().register(Commands.literal("cryokinesis").then(ice));
        });
    }
}

/*
 * Changes the world around an impact point by temperature. Extinguish and defrost act at once on
 * blocks in a cube and on living entities in a sphere. Coldflames hands off to the cryogenic
 * spread. Flashfire and flashfreeze deal area damage at once and queue terrain jobs in a shared
 * static list. A server tick listener installed by register works through that list under a
 * per-tick block budget, and the list is cleared when the server stops.
 */
package net.fenvilia.power.action;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.power.CryogenicSpread;
import net.fenvilia.power.CryokinesisService;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.context.DataContextKeys;

// modes: extinguish fire in a radius, defrost ice, start a coldflames spread,
// flashfire (instant burst + terrain destruction), flashfreeze (instant freeze + delayed fire phase with followup).
public final class ThermalWorldAction extends Action
{
    /**
     * The radius is limited to 1..14 and defaults to 3. The default policy matches the one the
     * shorter constructors supply, so decoded and code-built actions behave alike. Mode is a plain
     * string that the constructor checks, not the codec.
     */
    public static final MapCodec<ThermalWorldAction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("mode").forGetter(a -> a.mode),
            Codec.intRange(1, 14).optionalFieldOf("radius", 3).forGetter(a -> a.radius),
            Action.LIST_CODEC.optionalFieldOf("followup_actions", java.util.List.of()).forGetter(a -> a.followup),
            DestructionPolicy.CODEC.optionalFieldOf("policy", new DestructionPolicy(false, false, 1, 0.01F, 0.35F, true)).forGetter(a -> a.policy)
    ).apply(instance, ThermalWorldAction::new));

    private final String mode;
    private final int radius;
    /**
     * Only the flashfreeze fire-phase job receives this list, so no other mode runs it.
     */
    private final java.util.List<Action> followup;
    /**
     * Only the queued terrain jobs use this policy; extinguish and defrost build their own fixed
     * policies instead.
     */
    private final DestructionPolicy policy;

    public ThermalWorldAction(String mode, int radius)
    {
        this(mode, radius, java.util.List.of());
    }

    public ThermalWorldAction(String mode, int radius, java.util.List<Action> followup)
    {
        this(mode, radius, followup, new DestructionPolicy(false, false, 1, 0.01F, 0.35F, true));
    }

    public ThermalWorldAction(String mode, int radius, java.util.List<Action> followup, DestructionPolicy policy)
    {
        // Because the check is here, an unknown mode fails at construction, including when the
        // codec builds the action.
        if (!java.util.List.of("extinguish", "defrost", "coldflames", "flashfreeze", "flashfire").contains(mode)) {
            throw new IllegalArgumentException("Unknown thermal action " + mode);
        }
        this.mode = mode;
        this.radius = radius;
        // List.copyOf gives an unmodifiable list, so later changes to the caller's list cannot
        // reach queued jobs.
        this.followup = java.util.List.copyOf(followup);
        this.policy = policy;
    }

    @Override
    public ActionSerializer<?> getSerializer()
    {
        return FenviliaAbilities.THERMAL_WORLD.get();
    }

    @Override
    public boolean execute(DataContext context)
    {
        // Block changes and damage need a server world; anywhere else the action reports failure.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return false;
        }
        // A caster supplied through PositionActionsAction takes priority over the context entity,
        // so damage and block changes are credited to it.
        LivingEntity caster = PositionActionsAction.source(context) != null
                ? PositionActionsAction.source(context) : context.getLivingEntity();
        if (caster == null) {
            return false;
        }
        // Uses the context's block position when one is given, otherwise the block the caster
        // stands in.
        BlockPos center = context.getBlockPos() != null ? context.getBlockPos() : caster.blockPosition();

        if (this.mode.equals("flashfreeze") || this.mode.equals("flashfire")) {
            boolean freeze = this.mode.equals("flashfreeze");
            Vec3 impact = center.getCenter();
            if (freeze) { CryokinesisService.freeze(level, caster, impact, 15, 400); damage(level, caster, impact, true, false); }
            else damage(level, caster, impact, false, false);
            // This terrain job is due at once: ice walls for flashfreeze, destruction for
            // flashfire.
            enqueue(caster, level, center, freeze, 0, false);
            // The fire phase becomes due 20 game ticks later and is also held until the ice job
            // above is gone. Once 128 jobs are pending, either job can be dropped without notice.
            if (freeze) enqueue(caster, level, center, false, 20, true);
            return true;
        }

        if (this.mode.equals("coldflames")) {
            CryogenicSpread.start(caster, center, false);
            return true;
        }

        // Each side of the cube spans 2*radius+1 blocks, so the default radius of 3 gives 343
        // positions. Positions in unloaded chunks are skipped.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-this.radius, -this.radius, -this.radius),
                center.offset(this.radius, this.radius, this.radius))) {
            if (!level.hasChunkAt(pos)) { continue; }
            BlockState state = level.getBlockState(pos);
            boolean fire = state.is(BlockTags.FIRE);
            // Extinguish uses its own fixed policy here, so the configured policy plays no part.
            if (this.mode.equals("extinguish") && fire) BlockDestruction.destroy(level, caster, pos, 49.99F, new DestructionPolicy(false, false, 1, 0.0F));
            // The mod's own ice block is thawed rather than broken, and only where the caster may
            // act on that position. Vanilla ice and snow are destroyed without that check.
            if (this.mode.equals("defrost") && state.is(net.fenvilia.registry.FenviliaBlocks.ICE_BLOCK.get())) {
                if (permitted(level, caster, pos)) net.fenvilia.block.FrozenTerrain.thaw(level, pos);
            } else if (this.mode.equals("defrost") && (state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE) || state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK))) {
                BlockDestruction.destroy(level, caster, pos, 49.99F, new DestructionPolicy(false, false, 1, 0.15F));
            }
        }
        // The box is narrowed to a sphere. With radius 3, an entity counts if its squared distance
        // to the block centre is at most 9.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(center).inflate(this.radius),
                living -> living.distanceToSqr(center.getCenter()) <= this.radius * this.radius)) {
            // The earlier modes have already returned, so the else branch here serves only
            // extinguish.
            if (this.mode.equals("defrost")) entity.removeEffect(net.fenvilia.power.SerumEffects.FROZEN);
            else entity.clearFire();
        }
        return true;
    }

    /**
     * Non-player casters are always permitted. A player fails if the game mode forbids acting on
     * the block, with non-server players treated as survival. A player also fails if a posted
     * BreakBlockEvent is canceled, which lets protection handlers veto the thaw.
     */
    private static boolean permitted(ServerLevel level, LivingEntity caster, BlockPos pos)
    {
        if (caster instanceof Player player) {
            GameType mode = player instanceof ServerPlayer server ? server.gameMode.getGameModeForPlayer() : GameType.SURVIVAL;
            if (player.blockActionRestricted(level, pos, mode) || NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, level.getBlockState(pos), player)).isCanceled()) return false;
        }
        return true;
    }

    /**
     * The caster is held weakly, so a pending job does not keep a removed entity in memory. Cursor
     * counts the finished positions, and after is the game time when the job becomes due. Records
     * are immutable, so progress is saved by replacing the entry.
     */
    private record Job(WeakReference<LivingEntity> owner, ServerLevel level, BlockPos center, java.util.List<BlockPos> positions, int cursor, boolean ice, boolean firePhase, long after, java.util.List<Action> followup, DestructionPolicy policy, net.fenvilia.destruction.DestructionShape shape, net.fenvilia.destruction.DestructionShape.Frame frame) {}
    /**
     * Shared by every instance. Entries leave only through the tick listener or the server-stop
     * clear.
     */
    private static final java.util.List<Job> JOBS = new java.util.ArrayList<>();

    private static void damage(ServerLevel level, LivingEntity caster, Vec3 center, boolean ice, boolean followup)
    {
        // Searches a box 30 blocks out, then skips anything beyond a true distance of 30. The
        // caster, dead entities and armor stands are never hit.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(30), candidate -> candidate != caster && candidate.isAlive() && !(candidate instanceof ArmorStand))) {
            double distance = Math.sqrt(entity.distanceToSqr(center));
            if (distance > 30) continue;
            // Ice and follow-up hits deal a flat 50. A flashfire burst falls off with distance:
            // 100 at 12 blocks, 70 at 18 and 50 at 25.
            float amount = ice || followup ? 50 : distance < 15 ? 100 : distance <= 20 ? 70 : 50;
            // Ice hits within 20 blocks deal frost. Otherwise, follow-up hits and anything closer
            // than 10 take enhanced fire. So an ice hit at 25 blocks is typed plain fire.
            Identifier type = Identifier.parse(ice && distance <= 20 ? "fenvilia:frost" : followup || distance < 10 ? "fenvilia:fire_enhanced" : "fenvilia:fire");
            entity.hurtServer(level, new DamageSource(level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE).getOrThrow(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, type)), caster), amount);
        }
    }

    private void enqueue(LivingEntity caster, ServerLevel level, BlockPos center, boolean ice, int delay, boolean firePhase)
    {
        if (JOBS.size() >= 128) return;
        // The shape is centred 13 blocks above the impact.
        BlockPos origin = center.above(13);
        var positions = new java.util.ArrayList<BlockPos>();
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-this.radius, -this.radius, -this.radius),
                origin.offset(this.radius, this.radius, this.radius))) {
            // Offsets are scaled so the radius maps to 14 units. Y and z are mirrored but x keeps
            // its sign, so the third box reaches +12 on one side and only -10 on the other. At
            // radius 7, offset (5,0,0) scales to x 10 and passes. The corner (7,7,7) scales to
            // 14,14,14 and fails every box, which trims the corners.
            double x = (pos.getX()-origin.getX()) * 14.0 / this.radius;
            double y = Math.abs(pos.getY()-origin.getY()) * 14.0 / this.radius;
            double z = Math.abs(pos.getZ()-origin.getZ()) * 14.0 / this.radius;
            if (Math.abs(x) <= 11 && y <= 11 && z <= 11 || Math.abs(x) <= 12 && y <= 12 && z <= 10
                    || x >= -10 && x <= 12 && y <= 12 && z <= 12 || Math.abs(x) <= 13 && y <= 13 && z <= 9
                    || Math.abs(x) <= 9 && y <= 13 && z <= 13 || Math.abs(x) <= 14 && y <= 14 && z <= 8
                    || Math.abs(x) <= 8 && y <= 14 && z <= 14) positions.add(pos.immutable());
        }
        // Sorting nearest-first makes the listener work outward, so a job cut short by the budget
        // has already finished its core.
        positions.sort(java.util.Comparator.comparingDouble(pos -> pos.distSqr(origin)));
        var shape = new net.fenvilia.destruction.DestructionShape("sphere", this.radius*2, this.radius*2, this.radius*2);
        // Only the fire-phase job carries the follow-up actions.
        JOBS.add(new Job(new WeakReference<>(caster), level, center, positions, 0, ice, firePhase, level.getGameTime()+delay, firePhase ? this.followup : java.util.List.of(), this.policy, shape, shape.frame(origin.getCenter(), new Vec3(0,0,1))));
    }

    public static void register()
    {
        // Runs after each server tick with one budget of 1024 positions shared by all jobs. The
        // list is walked backwards, so removing an entry by index skips nothing, and the newest
        // jobs are served first.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            int budget = 1024;
            for (int i = JOBS.size()-1; i >= 0 && budget > 0; i--) {
                Job job = JOBS.get(i);
                LivingEntity caster = job.owner.get();
                // A job whose caster was freed, has died or has changed level is dropped
                // unfinished.
                if (caster == null || !caster.isAlive() || caster.level() != job.level) { JOBS.remove(i); continue; }
                if (job.after > job.level.getGameTime()) continue;
                if (job.firePhase) {
                    Job waiting = job;
                    // the fire phase waits until the matching ice job has finished
                    if (JOBS.stream().anyMatch(other -> other.ice && other.owner.get() == caster && other.center.equals(waiting.center))) continue;
                    damage(job.level, caster, job.center.getCenter(), false, true);
                    // Follow-up actions run as the caster with the impact block set as the
                    // position.
                    new PositionActionsAction(0.0, true, "", job.followup).run(DataContext.forEntity(caster).copy().with(DataContextKeys.BLOCK_POS, job.center));
                    // The job is rebuilt without the fire phase and follow-ups, so that damage and
                    // those actions happen once. The loop below then destroys its positions.
                    job = new Job(job.owner, job.level, job.center, job.positions, job.cursor, job.ice, false, job.after, java.util.List.of(), job.policy, job.shape, job.frame);
                }
                int cursor = job.cursor;
                // With 1500 positions and a full budget, one tick handles 0..1023, which leaves
                // nothing for other jobs. The next tick handles 1024..1499.
                int end = Math.min(job.positions.size(), cursor + budget);
                budget -= end - cursor;
                while (cursor < end) {
                    BlockPos pos = job.positions.get(cursor++);
                    // Unloaded positions still use up cursor and budget and are never revisited.
                    if (!job.level.hasChunkAt(pos)) continue;
                    if (job.ice) { var state = job.level.getBlockState(pos); if (!state.isAir() && !state.canBeReplaced()) CryokinesisService.placeWall(job.level, caster, pos, false); }
                    else BlockDestruction.destroy(job.level, caster, pos, job.policy.localStrength(49.99F, pos.getCenter(), job.shape, job.frame), job.policy);
                }
                // The advanced cursor is stored by replacing the record.
                if (cursor == job.positions.size()) JOBS.remove(i);
                else JOBS.set(i, new Job(job.owner, job.level, job.center, job.positions, cursor, job.ice, job.firePhase, job.after, job.followup, job.policy, job.shape, job.frame));
            }
        });
        // Clearing the list stops jobs that hold a stopped server's levels from running later.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.server.ServerStoppedEvent event) -> JOBS.clear());
    }

    /**
     * Exposes the codec to Palladium and describes each setting in its documentation.
     */
    public static final class Serializer extends ActionSerializer<ThermalWorldAction>
    {
        @Override
        public MapCodec<ThermalWorldAction> codec()
        {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Action, ThermalWorldAction> builder, HolderLookup.Provider provider)
        {
            builder.add("mode", SettingType.simple("String"),
                    "Selects the operation or effect mode.");
            builder.addOptional("radius", SettingType.simple("Number"),
                    "Effect radius in blocks.");
            builder.addOptional("followup_actions", SettingType.simple("List"),
                    "Actions executed by the follow-up stage.");
            builder.addOptional("policy", SettingType.simple("JSON object"),
                    "Destruction policy, including hardness limits and protection rules.");
            builder.setName("Thermal World Action (fenvilia:thermal_world)");
            builder.setDescription("Extinguish fire, defrost ice (restoring temporary terrain), spread coldflames, or release legacy flashfire/flashfreeze impacts. radius 1-14. Large terrain effects process bounded batches in loaded chunks, stop before obsidian, and respect protection events/Adventure Mode. Flashfreeze includes its delayed fire phase. Use position_actions for an aimed impact and caster attribution.");
        }
    }
}

/*
 * Lands an elemental hit of wind, water, lava or milk for the caster named by a UUID string.
 * execute resolves the caster and an impact point from the DataContext, then passes them to
 * impact. impact first damages, ignites or extinguishes the living target. When block destruction
 * is enabled for the level, it then changes blocks around the point: it places and spreads lava,
 * removes or douses fire, and turns lava into obsidian or water. replace guards each fire or lava
 * change with hardness, world-border, permission and NeoForge break and place checks, and it
 * undoes a placement that a listener cancels.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.context.DataContext;

public final class FluidImpactAction extends Action {

    /**
     * The codec limits fluid to 0–3. owner stays a string and is parsed only when the action runs.
     */
    public static final MapCodec<FluidImpactAction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("owner").forGetter(a -> a.owner),
            Codec.intRange(0, 3).fieldOf("fluid").forGetter(a -> a.fluid)
    ).apply(instance, FluidImpactAction::new));

    private final String owner;
    // 0 wind, 1 water, 2 lava, 3 milk
    private final int fluid;

    public FluidImpactAction(String owner, int fluid) {
        this.owner = owner;
        this.fluid = fluid;
    }

    @Override
    public ActionSerializer<?> getSerializer() {
        return FenviliaAbilities.FLUID_IMPACT.get();
    }

    @Override
    public boolean execute(DataContext context) {
        // On a client level the action does nothing and reports failure.
        if (!(context.getLevel() instanceof ServerLevel level))
            return false;
        UUID uuid;
        // A malformed UUID makes the action report failure instead of throwing.
        try {
            uuid = UUID.fromString(owner);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        // The caster must be a living entity that this level can currently find.
        if (!(level.getEntity(uuid) instanceof LivingEntity user))
            return false;
        LivingEntity victim = context.getLivingEntity();
        BlockPos targetPos = context.getBlockPos();
        Entity targetEntity = context.getEntity();
        // The impact point is chosen in order: the living target's bounding-box center, then the
        // context block's center, then the context entity's position.
        Vec3 position = victim != null ? victim.getBoundingBox().getCenter()
                : targetPos != null ? targetPos.getCenter()
                : targetEntity != null ? targetEntity.position() : null;
        if (position == null)
            return false;
        impact(level, user, position, victim, fluid);
        return true;
    }

    public static void impact(ServerLevel level, LivingEntity user, Vec3 position,
                              LivingEntity victim, int fluid) {
        // Wind has no effect on the victim. Water and milk put out fire and deal 4 damage of the
        // "water" kind. Lava deals 8 damage of the "fire" kind and sets the victim burning for 5
        // seconds.
        if (victim != null) {
            if (fluid == 1 || fluid == 3) {
                victim.clearFire();
                BreathAbility.damage(level, user, victim, 4f, "water");
            }
            if (fluid == 2) {
                BreathAbility.damage(level, user, victim, 8f, "fire");
                victim.igniteForSeconds(5f);
            }
        }
        // Effects on the victim happen before this check, so they still apply when destruction is
        // turned off.
        if (!BlockDestruction.enabled(level))
            return;
        BlockPos center = BlockPos.containing(position);
        // Wind scans a cube of 7×7×7, which is 343 blocks. The other fluids scan 3×3×3, which is
        // 27 blocks.
        int radius = fluid == 0 ? 3 : 1;
        // Lava at the center goes in only if that spot is loaded and empty, and this happens
        // before the loop tries to ignite anything.
        if (fluid == 2 && level.hasChunkAt(center) && level.isEmptyBlock(center))
            BlockDestruction.place(level, user, center,
                    Blocks.LAVA.defaultBlockState().setValue(LiquidBlock.LEVEL, 1));
        // The bounds are inclusive, and each position is used at once, never stored.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius),
                center.offset(radius, radius, radius))) {
            if (!level.hasChunkAt(pos))
                continue;
            BlockState old = level.getBlockState(pos);
            // Lava tries to ignite every loaded position in the cube. The other fluids act only on
            // fire blocks: wind turns them to air, and water or milk turn them into level-1 water.
            if (fluid == 2) {
                BlockDestruction.ignite(level, user, pos);
            } else if (old.is(BlockTags.FIRE)) {
                replace(level, user, pos, fluid == 0 ? Blocks.AIR.defaultBlockState()
                        : Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 1));
            }
        }
        // Only lava at the exact center is converted. Water makes obsidian, milk makes level-1
        // water, and wind and lava leave it alone.
        if (level.hasChunkAt(center) && level.getFluidState(center).is(FluidTags.LAVA)) {
            if (fluid == 1)
                replace(level, user, center, Blocks.OBSIDIAN.defaultBlockState());
            if (fluid == 3)
                replace(level, user, center,
                        Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 1));
        }
    }

    private static void replace(ServerLevel level, LivingEntity user, BlockPos pos,
                                BlockState state) {
        BlockState old = level.getBlockState(pos);
        // Blocks with a block entity, unbreakable blocks (negative destroy speed) and blocks
        // outside the world border are never replaced.
        if (old.hasBlockEntity() || old.getDestroySpeed(level, pos) < 0f
                || !level.getWorldBorder().isWithinBounds(pos))
            return;
        // Player casters must be allowed to act on the position for their game mode, and
        // BreakBlockEvent must not be cancelled. A player that is not a ServerPlayer is checked as
        // survival.
        if (user instanceof Player player) {
            var mode = player instanceof ServerPlayer serverPlayer
                    ? serverPlayer.gameMode.getGameModeForPlayer() : GameType.SURVIVAL;
            if (player.blockActionRestricted(level, pos, mode)
                    || NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, old, player))
                    .isCanceled())
                return;
        }
        // The snapshot is taken before setBlock so the place event carries the prior state. Flag 3
        // both updates neighbours and syncs clients. Placing air fires no place event. If a
        // listener cancels the place event, the old state is put back.
        var snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        if (level.setBlock(pos, state, 3)
                && !state.isAir() && NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot,
                level.getBlockState(pos.below()), user)).isCanceled())
            level.setBlock(pos, old, 3);
    }

    public static final class Serializer extends ActionSerializer<FluidImpactAction> {
        @Override
        public MapCodec<FluidImpactAction> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Action, FluidImpactAction> builder,
                                     HolderLookup.Provider provider) {
            builder.setName("Fluid Impact (fenvilia:fluid_impact)");
            builder.setDescription("Wind extinguishes nearby fire; water/milk extinguish targets and affect lava; "
                    + "lava ignites targets and nearby air. Terrain changes respect destruction and protection events.");
            builder.add("owner", TYPE_STRING, "Caster UUID.");
            builder.add("fluid", TYPE_INT, "0 wind, 1 water, 2 lava, 3 milk.");
        }
    }
}

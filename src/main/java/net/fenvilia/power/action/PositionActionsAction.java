/*
 * Runs a list of nested actions at a resolved world position while keeping a living caster
 * attached as the source. execute picks the caster, picks a point, may replace that point with a
 * raycast hit from the caster, and then builds a child context holding BLOCK_POS, POSITION and,
 * when known, SOURCE. Each nested action runs against that child, with two exceptions: commands
 * run with ENTITY set to the caster, and Palladium sound actions are broadcast from the point.
 * Server-level contexts with an entity are the only ones that do anything.
 */
package net.fenvilia.power.action;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.ability.combat.Targeting;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.action.PlaySoundAction;
import net.threetag.palladium.logic.action.RunCommandAction;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.context.DataContextKeys;
import net.threetag.palladium.util.PlayerUtil;

public final class PositionActionsAction extends Action {
    /**
     * Returns null when the context source is absent or is not a LivingEntity.
     */
    public static LivingEntity source(DataContext context) {
        return context.getSource() instanceof LivingEntity living ? living : null;
    }

    /**
     * With the default raycast_range of 0 no raycast is done, and with the default empty owner the
     * caster is not overridden. The actions list is required.
     */
    public static final MapCodec<PositionActionsAction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(0d, 128d).optionalFieldOf("raycast_range", 0d).forGetter(a -> a.range),
            Codec.BOOL.optionalFieldOf("require_hit", true).forGetter(a -> a.requireHit),
            Codec.STRING.optionalFieldOf("owner", "").forGetter(a -> a.owner),
            Action.LIST_CODEC.fieldOf("actions").forGetter(a -> a.actions)
    ).apply(i, PositionActionsAction::new));

    private final double range;
    private final boolean requireHit;
    private final String owner;
    private final List<Action> actions;

    public PositionActionsAction(double range, boolean requireHit, String owner, List<Action> actions) {
        this.range = range;
        this.requireHit = requireHit;
        this.owner = owner;
        // List.copyOf stores an unmodifiable list and throws if any element is null.
        this.actions = List.copyOf(actions);
    }

    @Override
    public boolean execute(DataContext ctx) {
        // Client levels and contexts without an entity return false before any work is done.
        if (!(ctx.getLevel() instanceof ServerLevel level) || ctx.getEntity() == null) return false;

        Entity selfEntity = ctx.getEntity();
        LivingEntity sourceLiving = source(ctx);
        // The fallback order is the context source, then a projectile's living owner, then the
        // context's living entity, which may itself be null.
        if (sourceLiving == null) {
            sourceLiving = selfEntity instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity livingOwner
                    ? livingOwner : ctx.getLivingEntity();
        }
        // A non-empty owner replaces whatever caster was found above. A malformed UUID string, or
        // a UUID that does not resolve to a living entity in this level, makes the whole action
        // return false.
        if (!owner.isEmpty()) {
            try {
                sourceLiving = level.getEntity(UUID.fromString(owner)) instanceof LivingEntity living ? living : null;
            } catch (IllegalArgumentException exception) {
                return false;
            }
            if (sourceLiving == null) return false;
        }

        // The point is the centre of the context block position if there is one, else the centre
        // of a living entity's bounding box, else the entity's raw position.
        Vec3 point = ctx.getBlockPos() != null ? ctx.getBlockPos().getCenter()
                : selfEntity instanceof LivingEntity living ? living.getBoundingBox().getCenter()
                : selfEntity.position();
        BlockPos pos = BlockPos.containing(point);
        // For example, with a range of 10 and a miss, the action returns false when requireHit is
        // true. When requireHit is false, point becomes the ray's end location and pos the block
        // containing it. A block hit uses the hit block itself, because the hit location lies on a
        // face and can round into the neighbouring block.
        if (range > 0d) {
            // Raycasting needs a caster, so with no caster a positive range fails even when
            // requireHit is false.
            if (sourceLiving == null) return false;
            var hit = Targeting.hit(sourceLiving, range);
            if (requireHit && hit.getType() == HitResult.Type.MISS) return false;
            point = hit.getLocation();
            pos = hit instanceof BlockHitResult block ? block.getBlockPos() : BlockPos.containing(point);
        }

        DataContext child = ctx.copy()
                .with(DataContextKeys.BLOCK_POS, pos)
                .with(DataContextKeys.POSITION, point);
        // SOURCE is set only when a caster is known; otherwise the child keeps whatever source the
        // copied context had.
        if (sourceLiving != null) {
            child.with(DataContextKeys.SOURCE, sourceLiving);
        }

        // Actions run in list order, their individual results are ignored, and the method returns
        // true once this loop is reached.
        for (Action action : actions) {
            if (action instanceof RunCommandAction command) {
                // ENTITY is overridden on a further copy of child, so later actions in the list
                // still see child unchanged.
                command.run(child.copy().with(DataContextKeys.ENTITY, sourceLiving == null ? selfEntity : sourceLiving));
            } else if (action instanceof PlaySoundAction sound) {
                // The sound action's own execute is bypassed: its sound, volume and pitch are
                // broadcast from the resolved point in the PLAYERS category instead of around the
                // context entity.
                PlayerUtil.playSoundToAll(level, point.x, point.y, point.z, 90d, sound.sound,
                        SoundSource.PLAYERS, sound.volume, sound.pitch);
            } else {
                action.run(child);
            }
        }

        return true;
    }

    @Override
    public ActionSerializer<?> getSerializer() {
        return FenviliaAbilities.POSITION_ACTIONS.get();
    }

    public static final class Serializer extends ActionSerializer<PositionActionsAction> {
        @Override
        public MapCodec<PositionActionsAction> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Action, PositionActionsAction> b, HolderLookup.Provider p) {
            b.setName("Positioned Impact Actions (fenvilia:position_actions)");
            b.setDescription("Run actions at a hit position, retaining caster attribution/protection checks. "
                    + "Native commands and sounds are positioned without teleporting the caster. "
                    + "Server only; no armor stand carrier.");
            b.add("raycast_range", TYPE_FLOAT,
                    "Zero uses the action's context position; positive values raycast and require an actual block/entity hit.");
            b.addOptional("require_hit", TYPE_BOOLEAN,
                    "If false, a missed ray uses its endpoint. Defaults to true; impact-only actions still require a real hit.", true);
            b.add("owner", TYPE_STRING, "Optional caster UUID, injected automatically by impact_projectile for entity-hit contexts.");
            b.add("actions", TYPE_ACTION_LIST, "Positioned visual, sound and area-impact actions.");
        }
    }
}

/*
 * Tests what a living entity is looking at. Targeting.hit casts a ray of the configured range, the
 * hit type can be restricted to entities or blocks, and the hit's centre must lie farther from the
 * entity's centre than the minimum distance.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.core.HolderLookup;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.ability.combat.Targeting;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;

public record EntityOrBlockTargetCondition(double range, double minimumDistance, TargetType targetType) implements Condition {
    /**
     * Serialized names are the lower-case enum names, so data uses any, entity or block.
     */
    public enum TargetType implements StringRepresentable { ANY, ENTITY, BLOCK; public String getSerializedName() { return this.name().toLowerCase(Locale.ROOT); } }
    /**
     * Both distances are limited to 0 through 128, with defaults of range 25 and minimum distance
     * 2.
     */
    public static final MapCodec<EntityOrBlockTargetCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Codec.doubleRange(0, 128).optionalFieldOf("range", 25.0).forGetter(EntityOrBlockTargetCondition::range), Codec.doubleRange(0, 128).optionalFieldOf("minimum_distance", 2.0).forGetter(EntityOrBlockTargetCondition::minimumDistance), StringRepresentable.fromEnum(TargetType::values).optionalFieldOf("target_type", TargetType.ANY).forGetter(EntityOrBlockTargetCondition::targetType)).apply(i, EntityOrBlockTargetCondition::new));
    @Override public boolean test(DataContext ctx) {
        LivingEntity living = ctx.getLivingEntity(); if (living == null) return false;
        HitResult hit = Targeting.hit(living, this.range);
        // With ANY, no type check is made, and every hit goes on to the centre check, which fails
        // when Targeting.center returns null.
        if (this.targetType == TargetType.BLOCK && hit.getType() != HitResult.Type.BLOCK) return false;
        if (this.targetType == TargetType.ENTITY && hit.getType() != HitResult.Type.ENTITY) return false;
        Vec3 center = Targeting.center(hit);
        // Squared distances avoid a square root. With minimum_distance 2, a target at distance 3
        // gives 9 > 4 and passes, while one at exactly 2 gives 4 > 4 and fails, so the bound is
        // exclusive.
        return center != null && center.distanceToSqr(Targeting.center(living)) > this.minimumDistance * this.minimumDistance;
    }
    @Override public ConditionSerializer<?> getSerializer() { return FenviliaAbilities.ENTITY_OR_BLOCK_TARGET.get(); }
    public static final class Serializer extends ConditionSerializer<EntityOrBlockTargetCondition> { @Override public com.mojang.serialization.MapCodec<EntityOrBlockTargetCondition> codec() { return CODEC; } @Override public void addDocumentation(net.threetag.palladium.documentation.CodecDocumentationBuilder<Condition, EntityOrBlockTargetCondition> b, HolderLookup.Provider p) { b.setDescription("Checks the looked-at entity or block and its minimum center distance."); b.add("range", TYPE_DOUBLE, "Maximum target distance."); b.add("minimum_distance", TYPE_DOUBLE, "Minimum target center distance."); b.add("target_type", TYPE_STRING, "any, entity, or block; defaults to any."); } }
}

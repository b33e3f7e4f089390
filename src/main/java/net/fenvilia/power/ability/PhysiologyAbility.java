/*
 * Keeps one bodily condition topped up on the entity, chosen by the configured mode, once on the
 * first tick and again on every tick while enabled. All work happens in restore, which returns
 * early on the client and writes only when the current state differs from the target. It can
 * extinguish fire, clear freezing (thaw also removes the serum frozen effect and reports cold
 * exposure first), refill air, hold a hidden permanent night vision, or feed a player toward 18
 * food. lastTick removes night vision again, but only in vision mode.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.HolderLookup;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.research.GeneticResearchEvents;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class PhysiologyAbility extends Ability {
    /**
     * mode is required and matched by its lowercase name. vision_level is optional, defaults to 3
     * and must be 1 to 3, so the amplifier worked out from it is always 0 to 2.
     */
    public static final MapCodec<PhysiologyAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Mode.CODEC.fieldOf("mode").forGetter(o -> o.mode),
            Codec.intRange(1, 3).optionalFieldOf("vision_level", 3).forGetter(o -> o.visionLevel),
            Ability.propertiesCodec(), Ability.stateCodec(), Ability.energyBarUsagesCodec()
    ).apply(instance, PhysiologyAbility::new));
    private final Mode mode;
    private final int visionLevel;

    public PhysiologyAbility(Mode mode, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        // Without a level, this uses 3, the same as the codec default.
        this(mode, 3, properties, stateManager, energyBarUsages);
    }

    /**
     * The codec range check is the only bound on visionLevel, so direct callers should pass 1 to 3
     * to keep the amplifier from going negative.
     */
    public PhysiologyAbility(Mode mode, int visionLevel, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.mode = mode;
        this.visionLevel = visionLevel;
    }

    /**
     * True only for VISION mode, whatever the level.
     */
    public boolean visionSource() { return this.mode == Mode.VISION; }
    /**
     * Turns the 1-based level into a 0-based effect amplifier, e.g. level 3 gives amplifier 2.
     */
    public int visionAmplifier() { return this.visionLevel - 1; }

    @Override
    public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.PHYSIOLOGY.get(); }

    /**
     * firstTick restores without checking the enabled flag, while tick restores only when enabled
     * and always returns true.
     */
    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> entry) { this.restore(entity); }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> entry, boolean enabled) {
        if (enabled) this.restore(entity);
        return true;
    }

    private void restore(LivingEntity entity) {
        // Client-side calls stop here, so effects, air, food and freeze ticks are only changed on
        // the server.
        if (entity.level().isClientSide()) return;
        switch (this.mode) {
            case FIRE -> { if (entity.isOnFire()) entity.clearFire(); }
            case FROST, THAW -> {
                // Cold exposure is reported before the freeze ticks are cleared, once on each tick
                // that finds the entity frozen.
                if (entity.getTicksFrozen() > 0) { GeneticResearchEvents.coldExposure(entity); entity.setTicksFrozen(0); }
                // In THAW mode, an entity that has both freeze ticks and the FROZEN effect reports
                // cold exposure twice in the same tick.
                if (this.mode == Mode.THAW && entity.hasEffect(SerumEffects.FROZEN)) {
                    GeneticResearchEvents.coldExposure(entity); entity.removeEffect(SerumEffects.FROZEN);
                }
            }
            // Air is written only when below the maximum, and then set straight to the maximum.
            case OXYGEN -> { if (entity.getAirSupply() < entity.getMaxAirSupply()) entity.setAirSupply(entity.getMaxAirSupply()); }
            case VISION -> {
                // The effect is re-added only when missing or weaker than the target. A stronger
                // existing night vision is left alone. Example: level 2 gives target amplifier 1,
                // so an amplifier 0 effect is replaced and an amplifier 2 effect is kept. Duration
                // -1 makes it permanent, and both flags are false, so particles stay hidden.
                if (!entity.hasEffect(MobEffects.NIGHT_VISION) || entity.getEffect(MobEffects.NIGHT_VISION).getAmplifier() < this.visionLevel - 1)
                    entity.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, -1, this.visionLevel - 1, false, false));
            }
            case SATURATION -> {
                // Only players are fed, with at most 2 food per tick and never above 18. Example:
                // food 17 gives need 1, so eat(1, 1f). Food 18 or more writes nothing.
                if (entity instanceof Player player) { FoodData food = player.getFoodData(); int need = 18 - food.getFoodLevel(); if (need > 0) food.eat(Math.min(2, need), 1f); }
            }
        }
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> entry) {
        // Removes night vision of any origin, and only in VISION mode on the server.
        if (!entity.level().isClientSide() && this.mode == Mode.VISION) entity.removeEffect(MobEffects.NIGHT_VISION);
    }

    public enum Mode implements StringRepresentable {
        FIRE, FROST, THAW, OXYGEN, VISION, SATURATION;
        /**
         * Parses the lowercase names from getSerializedName, e.g. "oxygen" or "saturation".
         */
        public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);
        @Override public String getSerializedName() { return this.name().toLowerCase(Locale.ROOT); }
    }

    public static final class Serializer extends FenviliaAbilitySerializer<PhysiologyAbility> {
        @Override public MapCodec<PhysiologyAbility> codec() { return PhysiologyAbility.CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, PhysiologyAbility> builder, HolderLookup.Provider provider) {
            builder.add("mode", SettingType.simple("String"), "Selects the operation or effect mode.");
            builder.addOptional("vision_level", SettingType.simple("Integer"), "Vision level used by the physiology operation.");
            builder.setDescription("Restores fire/frost/air/vision/saturation only while enabled. thaw additionally removes Fenvilia Frozen; fire clears fire ticks. Neither grants damage immunity. Saturation restores at most 18 food points. Writes occur only when needed.");
        }
    }
}

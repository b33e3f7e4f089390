/*
 * A data-driven Palladium ability that gives a player one or two extra hands, each bound to a
 * model bone and a hotbar slot. Its codec reads the hand list and an optional mob attack interval
 * factor from 0.1 to 1, defaulting to 1, alongside the standard ability fields. The lifecycle
 * hooks hand off to ExtraHands: firstTick enables this definition, each tick updates the pose and,
 * on the server while enabled, runs the hand tick, and lastTick disables it.
 */
package net.fenvilia.power.hand;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class ExtraHandsAbility extends Ability {
    /**
     * The codec limits hotbarSlot to 0 through 8; building a Hand directly skips that check.
     */
    public record Hand(String id, boolean left, String bone, int hotbarSlot) {
        public static final Codec<Hand> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Hand::id),
                Codec.BOOL.fieldOf("left").forGetter(Hand::left),
                Codec.STRING.fieldOf("bone").forGetter(Hand::bone),
                Codec.intRange(0, 8).fieldOf("hotbar_slot").forGetter(Hand::hotbarSlot)).apply(i, Hand::new));
    }

    /**
     * Ability properties, state and energy bar usages use the shared Palladium codecs, and the
     * factor defaults to 1.0 when absent.
     */
    public static final MapCodec<ExtraHandsAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Hand.CODEC.listOf().fieldOf("hands").forGetter(a -> a.hands),
            Codec.doubleRange(0.1, 1).optionalFieldOf("mob_attack_interval_factor", 1.0).forGetter(a -> a.mobAttackIntervalFactor),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, ExtraHandsAbility::new));

    public final List<Hand> hands;

    /** Extra-hand attack cadence for mobs: 1 is vanilla, lower attacks sooner. */
    public final double mobAttackIntervalFactor;

    public ExtraHandsAbility(List<Hand> hands, double mobAttackIntervalFactor,
            AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p, s, e);
        // The list must hold one or two hands with distinct ids, hotbar slots and bones, and no
        // blank id or bone; each check compares a distinct count with the list size. For example,
        // two hands both on slot 1 give a count of 1 against a size of 2 and throw.
        if (hands.isEmpty() || hands.size() > 2 || hands.stream().map(Hand::id).distinct().count() != hands.size()
                || hands.stream().map(Hand::hotbarSlot).distinct().count() != hands.size()
                || hands.stream().map(Hand::bone).distinct().count() != hands.size()
                || hands.stream().anyMatch(h -> h.id().isBlank() || h.bone().isBlank()))
            throw new IllegalArgumentException("Expected1..2 uniquely named hands");
        // An immutable copy, so later changes to the decoded list cannot alter the definition.
        this.hands = List.copyOf(hands);
        this.mobAttackIntervalFactor = mobAttackIntervalFactor;
    }

    public void firstTick(LivingEntity e, AbilityInstance<?> i) { ExtraHands.enable(e, this); }
    /**
     * The pose is updated every tick, enabled or not, so the retract animation is tracked after
     * the ability turns off.
     */
    @Override public boolean tick(LivingEntity e, AbilityInstance<?> i, boolean enabled) {
        ExtraHands.pose(e, i);
        if (enabled && e instanceof Player p && !p.level().isClientSide()) ExtraHands.tick(p);
        return super.tick(e, i, enabled);
    }
    /**
     * disable ignores the call unless this definition is still the one active for the entity.
     */
    public void lastTick(LivingEntity e, AbilityInstance<?> i) { ExtraHands.disable(e, this); }
    /**
     * Returns the serializer registered in ExtraHands, which supplies CODEC for loading.
     */
    @Override public AbilitySerializer<?> getSerializer() { return ExtraHands.ABILITY.get(); }

    public static final class Serializer extends AbilitySerializer<ExtraHandsAbility> {
        public MapCodec<ExtraHandsAbility> codec() { return CODEC; }
        /**
         * These descriptions feed Palladium's generated documentation for the ability's JSON
         * fields.
         */
        public void addDocumentation(CodecDocumentationBuilder<Ability, ExtraHandsAbility> b, HolderLookup.Provider p) {
            b.setDescription("Player-only independent equipment hands; native melee, bow release and shield blocking. JSON binds stable hand IDs to model bones.");
            b.addOptional("mob_attack_interval_factor", TYPE_DOUBLE, "Multiplier of native mob melee intervals; players instead use separate hand cooldowns.", 1.0);
            b.add("hands", TYPE_ANY, "One or two uniquely named hands: left, bone and unique zero-based hotbar_slot (0..8).");
        }
    }
}

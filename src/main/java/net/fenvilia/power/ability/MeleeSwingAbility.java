/*
 * Selects which hand a client-side melee swing uses (right, left or alternating) and forwards that
 * choice through the static receiver hook. On the client, tick reports the configured mode and the
 * enabled flag each tick, and lastTick reports false, so the installed receiver sees both the
 * press and the release. On the server, tick does nothing and returns true.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.HolderLookup;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class MeleeSwingAbility extends Ability {
    public enum Mode implements StringRepresentable {
        RIGHT, LEFT, ALTERNATE;
        /**
         * Serialized names are the lower-case constant names, so JSON uses right, left and
         * alternate.
         */
        static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);
        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
        /**
         * Maps a physical arm to an interaction hand. For a left-handed entity, LEFT gives
         * MAIN_HAND and RIGHT gives OFF_HAND. ALTERNATE picks the left arm only when the caller
         * passes alternateLeft as true.
         */
        public InteractionHand hand(HumanoidArm main, boolean alternateLeft) {
            HumanoidArm arm = this == LEFT || (this == ALTERNATE && alternateLeft) ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            return arm == main ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
    }

    @FunctionalInterface
    public interface Receiver { void update(LivingEntity entity, AbilityInstance<?> instance, Mode mode, boolean pressed); }
    /**
     * Does nothing by default; other code assigns its own receiver to give the ability an effect.
     * Because it is static, one receiver serves every instance.
     */
    public static Receiver receiver = (entity, instance, mode, pressed) -> { };

    public static final MapCodec<MeleeSwingAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Mode.CODEC.fieldOf("hand").forGetter(ability -> ability.mode),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(instance, MeleeSwingAbility::new));

    private final Mode mode;
    public MeleeSwingAbility(Mode mode, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> usages) {
        super(properties, state, usages); this.mode = mode;
    }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.MELEE_SWING.get(); }
    @Override public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Passing the enabled flag lets the receiver tell a press from a release on every tick.
        if (entity.level().isClientSide()) receiver.update(entity, instance, mode, enabled);
        return true;
    }
    @Override public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Reports a release when the ability stops ticking, so the receiver is not left holding a
        // pressed state.
        if (entity.level().isClientSide()) receiver.update(entity, instance, mode, false);
    }

    public static final class Serializer extends FenviliaAbilitySerializer<MeleeSwingAbility> {
        @Override public MapCodec<MeleeSwingAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, MeleeSwingAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("Select native melee swing hand: right, left or alternate. "
                    + "Respects dominant hand; requires empty main hand and normal input. No extra damage event, hit, packet format, attack-speed change or per-frame scan. Put installation/activation conditions in JSON.");
            builder.add("hand", TYPE_STRING, "Physical arm: right, left, or alternate.");
        }
    }
}

/*
 * Forwards one mouse or scroll action from this ability to a mechanical-arms controller ability
 * found through a reference. The action is sent as a press on the ability's first tick and as a
 * release on its last tick. Nothing is sent on the client side. The reference is resolved again on
 * every send, and the call goes ahead only when the result is a `MechanicalArmsAbility`. The
 * nested serializer exposes the codec and documents the two extra fields.
 */
package net.fenvilia.power.appendage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class MechanicalArmInputAbility extends Ability {

    /**
     * Decoding builds the ability through the constructor, so the action check below also applies
     * to data read by this codec.
     */
    public static final MapCodec<MechanicalArmInputAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            AbilityReference.CODEC.fieldOf("controller").forGetter(a -> a.controller),
            Codec.STRING.fieldOf("action").forGetter(a -> a.action),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, MechanicalArmInputAbility::new));

    private final AbilityReference controller;
    private final String action;

    public MechanicalArmInputAbility(AbilityReference c, String a, AbilityProperties p, AbilityStateManager s,
                                     List<EnergyBarUsage> e) {
        super(p, s, e);
        // The match is exact and case-sensitive, so "Left" or " left" is rejected and construction
        // fails.
        if (!List.of("left", "right", "scroll").contains(a)) {
            throw new IllegalArgumentException("Unknown mechanical-arm input");
        }
        controller = c;
        action = a;
    }

    /**
     * `first` tells the controller whether this is the press (true) or the release (false) of the
     * same action.
     */
    private void input(LivingEntity entity, AbilityInstance<?> self, boolean first) {
        // The input is acted on only on the logical server, so it is not sent a second time by the
        // client copy of the entity.
        if (entity.level().isClientSide()) {
            return;
        }
        // The lookup runs in the context of this entity and this instance, so a local reference is
        // resolved relative to the holder. A null result or an ability of another type drops the
        // input without any error.
        AbilityInstance<?> target = AbilityLookup.resolve(controller, DataContext.forAbility(entity, self));
        if (target != null && target.getAbility() instanceof MechanicalArmsAbility arms) {
            arms.input(entity, target, action, first);
        }
    }

    /**
     * Start of the ability's active period, sent as a press.
     */
    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> self) {
        input(entity, self, true);
    }

    /**
     * End of the ability's active period, sent as the matching release.
     */
    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> self) {
        input(entity, self, false);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.MECHANICAL_ARM_INPUT.get();
    }

    public static final class Serializer extends FenviliaAbilitySerializer<MechanicalArmInputAbility> {

        @Override
        public MapCodec<MechanicalArmInputAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, MechanicalArmInputAbility> b,
                                     HolderLookup.Provider provider) {
            b.setDescription("Routes native mouse/scroll press and release to one focused mechanical-arm controller.");
            b.add("controller", TYPE_STRING, "Local or full controller ability reference.");
            b.add("action", TYPE_STRING, "left, right or scroll.");
        }
    }
}

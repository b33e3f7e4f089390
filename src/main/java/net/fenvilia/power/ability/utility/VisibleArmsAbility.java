/*
 * Lets the rest of the code ask whether a living entity has a visible VisibleArmsAbility, and
 * whether such an ability sets both_arms or animated_items. The three static queries each return
 * true as soon as any VisibleArmsAbility instance on the entity passes the visibility test and,
 * for the flag queries, has its flag set. Visibility is decided differently per side. On the
 * client it re-evaluates the unlocked state and the enabling handler. On the server it reads the
 * instance's enabled state.
 */
package net.fenvilia.power.ability.utility;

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
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class VisibleArmsAbility extends Ability {
    /**
     * both_arms defaults to true and animated_items to false when absent.
     */
    public static final MapCodec<VisibleArmsAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(), stateCodec(), energyBarUsagesCodec(),
            Codec.BOOL.optionalFieldOf("both_arms", true).forGetter(a -> a.bothArms),
            Codec.BOOL.optionalFieldOf("animated_items", false).forGetter(a -> a.animatedItems)
    ).apply(instance, VisibleArmsAbility::new));
    private final boolean bothArms; private final boolean animatedItems;
    public VisibleArmsAbility(AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e, boolean bothArms, boolean animatedItems) { super(p,s,e); this.bothArms=bothArms; this.animatedItems=animatedItems; }
    /**
     * The client side checks that the instance is unlocked and that the state manager's enabling
     * handler passes for this entity, rather than calling isEnabled; the server side uses
     * isEnabled alone.
     */
    private static boolean visible(AbilityInstance<VisibleArmsAbility> instance, LivingEntity entity) {
        return entity.level().isClientSide()
                ? instance.isUnlocked()
                && instance.getAbility().getStateManager().getEnablingHandler().check(entity, instance, DataContext.forAbility(entity, instance))
                : instance.isEnabled();
    }
    /**
     * True when at least one instance on the entity is visible; false when there are none.
     */
    public static boolean enabled(LivingEntity entity) { return AbilityLookup.anyMatch(entity, VisibleArmsAbility.class, a -> visible(a, entity)); }
    /**
     * The flag must come from a visible instance. With one visible instance where both_arms is
     * false and one hidden instance where it is true, this returns false.
     */
    public static boolean bothArms(LivingEntity entity) { return AbilityLookup.anyMatch(entity, VisibleArmsAbility.class, a -> visible(a, entity)&&a.getAbility().bothArms); }
    /**
     * Same any-match rule as bothArms, applied to animated_items.
     */
    public static boolean animatedItems(LivingEntity entity) { return AbilityLookup.anyMatch(entity, VisibleArmsAbility.class, a -> visible(a, entity)&&a.getAbility().animatedItems); }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.VISIBLE_ARMS.get(); }
    public static final class Serializer extends FenviliaAbilitySerializer<VisibleArmsAbility> {
        @Override public MapCodec<VisibleArmsAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, VisibleArmsAbility> b, HolderLookup.Provider p) {
            b.setDescription("Configure native PAL arm visibility and held-item animation only while enabled. Does not replace animation controllers or own poses.");
            b.addOptional("both_arms", TYPE_BOOLEAN, "Show both arms, including an empty offhand.", true);
            b.addOptional("animated_items", TYPE_BOOLEAN, "Use PAL THIRD_PERSON_MODEL only while Palladium plays an explicit first-person clip.", false);
        }
    }
}

/*
 * Throws a single item from the entity's chosen hand as a ThrownItem projectile. available checks
 * that the hand holds something outside the blacklist tag, and launch checks it again before
 * spawning a configured ThrownItem that carries one copy of the stack. When the referenced preview
 * ability allows it, launch also attaches a ricochet plan. Only after the spawn succeeds does the
 * held item shrink and success_actions run. firstTick throws along the look direction, while other
 * callers can pass an explicit velocity.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.entity.FenviliaEntities;
import net.fenvilia.entity.ThrownItem;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.weapon.RicochetAssist;
import net.fenvilia.weapon.ThrowPhysics;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class ItemThrowAbility extends Ability {

    /**
     * The profile, left_hand and preview_ability fields must be present; blacklist defaults to the
     * fenvilia:unthrowable_items item tag.
     */
    public static final MapCodec<ItemThrowAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ThrowPhysics.Profile.CODEC.fieldOf("profile").forGetter(a -> a.profile),
            Codec.BOOL.fieldOf("left_hand").forGetter(a -> a.leftHand),
            Codec.STRING.fieldOf("preview_ability").forGetter(a -> a.previewAbility),
            Identifier.CODEC.optionalFieldOf("blacklist", Identifier.parse("fenvilia:unthrowable_items")).forGetter(a -> a.blacklist),
            Action.LIST_CODEC.optionalFieldOf("success_actions", List.of()).forGetter(a -> a.actions),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, ItemThrowAbility::new));

    public final ThrowPhysics.Profile profile;
    public final boolean leftHand;
    public final String previewAbility;
    private final Identifier blacklist;
    private final List<Action> actions;

    public ItemThrowAbility(ThrowPhysics.Profile profile, boolean leftHand,
                            String previewAbility, Identifier blacklist,
                            List<Action> actions, AbilityProperties properties,
                            AbilityStateManager state, List<EnergyBarUsage> usages) {
        super(properties, state, usages);
        this.profile = profile;
        this.leftHand = leftHand;
        this.previewAbility = previewAbility;
        this.blacklist = blacklist;
        this.actions = List.copyOf(actions);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.ITEM_THROW.get();
    }

    /**
     * True only when the hand chosen by ThrownItem.hand holds a non-empty stack outside the
     * blacklist tag; the tag key is rebuilt from the identifier on each call.
     */
    public boolean available(LivingEntity entity) {
        ItemStack stack = entity.getItemInHand(ThrownItem.hand(entity, leftHand));

        return !stack.isEmpty() && !stack.is(
                TagKey.create(Registries.ITEM, blacklist));
    }

    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        launch(entity, instance, null);
    }

    /**
     * Returns null on the client, when nothing throwable is held, when the entity cannot be
     * created or when the level rejects it; otherwise returns the spawned projectile.
     */
    public ThrownItem launch(LivingEntity entity, AbilityInstance<?> instance,
                             Vec3 velocity) {
        if (!(entity.level() instanceof ServerLevel level) || !available(entity))
            return null;

        InteractionHand hand = ThrownItem.hand(entity, leftHand);
        ItemStack stack = entity.getItemInHand(hand);

        ThrownItem projectile = FenviliaEntities.THROWN_ITEM.get()
                .create(level, EntitySpawnReason.TRIGGERED);

        if (projectile == null)
            return null;

        // The projectile gets a one-item copy, so the held stack stays unchanged until the spawn
        // succeeds; the origin is computed from the explicit velocity or, without one, from the
        // look vector.
        projectile.configure(entity, stack.copyWithCount(1), profile, leftHand,
                ThrownItem.origin(entity, leftHand, velocity == null ? entity.getLookAngle() : velocity));

        // Only the direction of an explicit velocity is kept: (0, 0, 3) with a profile speed of
        // 1.5 becomes (0, 0, 1.5). Without one, the motion set by configure stands.
        if (velocity != null)
            projectile.setDeltaMovement(velocity.normalize().scale(profile.speed()));

        // The preview reference is parsed again on every throw and may resolve to no instance.
        AbilityInstance<?> reference = AbilityReference.parse(previewAbility).getInstance(entity);

        // Assistance needs ricochet mode, a RicochetAssistAbility preview and an equal profile, so
        // any plan was computed for the same profile; a null plan leaves the throw unassisted.
        if (profile.mode().equals("ricochet") && reference != null
                && reference.getAbility() instanceof RicochetAssistAbility assist
                && profile.equals(assist.profile)) {
            RicochetAssist.Plan plan = assist.selected(entity, reference, leftHand);
            if (plan != null)
                projectile.assist(plan, assist.angle);
        }

        // A rejected spawn returns before the stack shrinks or any action runs, so nothing is
        // consumed.
        if (!level.addFreshEntity(projectile))
            return null;

        stack.shrink(1);

        DataContext context = DataContext.forAbility(entity, instance);
        // success_actions run in the thrower's ability context, not the projectile's, once per
        // successful throw.
        actions.forEach(action -> action.run(context));

        return projectile;
    }

    public static final class Serializer extends FenviliaAbilitySerializer<ItemThrowAbility> {
        public MapCodec<ItemThrowAbility> codec() { return CODEC; }

        public void addDocumentation(CodecDocumentationBuilder<Ability, ItemThrowAbility> b,
                                     HolderLookup.Provider provider) {
            b.setDescription("Throw one item from an anatomical hand, preserving every component. Shared profile controls physics, damage, bounce count and limited return steering; success_actions only execute after a real item launches.");
            b.add("profile", SettingType.simple("object"), "mode, speed, gravity, strength_factor, damage_multiplier, base_damage and arrow_damage_bonus; bounces, lifetime, return_window and return_turn (radians per tick). Damage bonuses default to zero.");
            b.add("left_hand", SettingType.simple("boolean"), "True selects the anatomical left hand; false selects the right, including left-handed players.");
            b.add("preview_ability", SettingType.simple("string"), "Full reference of the held technique that enables its local trajectory preview.");
            b.addOptional("blacklist", SettingType.simple("identifier"), "Item tag excluded from throwing.", "fenvilia:unthrowable_items");
            b.addOptional("success_actions", SettingType.simple("array"), "Native Palladium actions run only after a real item launches.", List.of());
        }
    }
}

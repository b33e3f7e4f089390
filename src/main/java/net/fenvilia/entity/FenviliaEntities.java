/*
 * Declares the mod's entity types in a deferred register under the "fenvilia" namespace and hooks
 * their setup into the mod event bus. Eight are MISC projectiles with small boxes, and three are
 * CREATURE humanoids sized 0.6 by 1.8. register() attaches the register to the bus and adds
 * listeners that supply attribute sets for the three humanoid types. Further listeners give
 * players a flying-speed attribute and make the vanilla slowness effect cut flying speed.
 * register() must run with the mod bus before any holder's get() is used, because the holders
 * resolve only once the register has fired.
 */
package net.fenvilia.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.weapon.SpecialArrow;

public final class FenviliaEntities {
    /**
     * Every entity type below registers under the "fenvilia" namespace. The holders resolve only
     * after TYPES is attached to the mod bus in register().
     */
    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "fenvilia");

    /**
     * The server syncs this arrow's position only every 20 ticks, with a tracking range of 4
     * chunks. Every other projectile here syncs each tick (updateInterval 1), so fast shots stay
     * smooth on clients.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpecialArrow>> SPECIAL_ARROW =
            TYPES.register("special_arrow", () -> EntityType.Builder
                    .<SpecialArrow>of(SpecialArrow::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(4)
                    .updateInterval(20)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.parse("fenvilia:special_arrow"))));

    /**
     * The projectile builders differ only in hitbox size and tracking range. The bolt's 0.1 box is
     * the smallest, which makes it the hardest to hit against terrain and entities.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ElectricalBolt>> ELECTRICAL_BOLT =
            TYPES.register("electrical_bolt", () -> EntityType.Builder
                    .<ElectricalBolt>of(ElectricalBolt::new, MobCategory.MISC)
                    .sized(0.1f, 0.1f)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.parse("fenvilia:electrical_bolt"))));

    public static final DeferredHolder<EntityType<?>, EntityType<RepulsorBolt>> REPULSOR_BOLT =
            TYPES.register("repulsor_bolt", () -> EntityType.Builder
                    .<RepulsorBolt>of(RepulsorBolt::new, MobCategory.MISC)
                    .sized(0.18f, 0.18f)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.parse("fenvilia:repulsor_bolt"))));

    public static final DeferredHolder<EntityType<?>, EntityType<SuitFlare>> SUIT_FLARE =
            TYPES.register("suit_flare", () -> EntityType.Builder
                    .<SuitFlare>of(SuitFlare::new, MobCategory.MISC)
                    .sized(0.16f, 0.16f)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.parse("fenvilia:suit_flare"))));

    public static final DeferredHolder<EntityType<?>, EntityType<LaunchedGrenade>> LAUNCHED_GRENADE =
            TYPES.register("launched_grenade", () -> EntityType.Builder
                    .<LaunchedGrenade>of(LaunchedGrenade::new, MobCategory.MISC)
                    .sized(0.2f, 0.2f)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.parse("fenvilia:launched_grenade"))));

    public static final DeferredHolder<EntityType<?>, EntityType<PropulsionGrenade>> PROPULSION_GRENADE =
            TYPES.register("propulsion_grenade", () -> EntityType.Builder
                    .<PropulsionGrenade>of(PropulsionGrenade::new, MobCategory.MISC)
                    .sized(0.16f, 0.16f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.parse("fenvilia:propulsion_grenade"))));

    public static final DeferredHolder<EntityType<?>, EntityType<SuitMissile>> SUIT_MISSILE =
            TYPES.register("suit_missile", () -> EntityType.Builder
                    .<SuitMissile>of(SuitMissile::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.parse("fenvilia:suit_missile"))));

    public static final DeferredHolder<EntityType<?>, EntityType<ThrownItem>> THROWN_ITEM =
            TYPES.register("thrown_item", () -> EntityType.Builder
                    .<ThrownItem>of(ThrownItem::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.parse("fenvilia:thrown_item"))));

    /**
     * The three humanoid types set no update interval, so the builder's default applies. Their
     * attributes come from the creation-event listeners in register(); without a matching put, the
     * type would have no attribute set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HumanoidCompanion>> COMPANION =
            TYPES.register("humanoid_companion", () -> EntityType.Builder
                    .<HumanoidCompanion>of(HumanoidCompanion::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.parse("fenvilia:humanoid_companion"))));

    public static final DeferredHolder<EntityType<?>, EntityType<Human>> HUMAN =
            TYPES.register("human", () -> EntityType.Builder
                    .<Human>of(Human::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.parse("fenvilia:human"))));

    public static final DeferredHolder<EntityType<?>, EntityType<DuplicationClone>> DUPLICATION_CLONE =
            TYPES.register("duplication_clone", () -> EntityType.Builder
                    .<DuplicationClone>of(DuplicationClone::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.parse("fenvilia:duplication_clone"))));

    /**
     * Call this once, with the mod event bus. The attribute listeners call get() on the holders,
     * which works because attribute creation fires after the entity-type registry has been filled
     * by TYPES.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        // The clone builds on the companion's attribute set, adding health 20, attack damage 1.0,
        // flying speed 0.4 and the Human base movement speed. The Human listener below uses the
        // same values except attack damage 2.0.
        modBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(FenviliaEntities.DUPLICATION_CLONE.get(), HumanoidCompanion.attributes()
                        .add(Attributes.MAX_HEALTH, 20.0D)
                        .add(Attributes.ATTACK_DAMAGE, 1.0D)
                        .add(Attributes.FLYING_SPEED, 0.4D)
                        .add(Attributes.MOVEMENT_SPEED, Human.BASE_MOVEMENT_SPEED)
                        .build()));
        // enqueueWork runs this on the main thread after parallel setup, because it mutates the
        // shared vanilla slowness effect. The modifier adds -1024 to flying speed while slowness
        // is active, driving it far below the 0.4 base used here.
        modBus.addListener((FMLCommonSetupEvent event) ->
                event.enqueueWork(() -> MobEffects.SLOWNESS.value().addAttributeModifier(
                        Attributes.FLYING_SPEED,
                        Identifier.parse("fenvilia:slowness_flight"),
                        -1024.0D, AttributeModifier.Operation.ADD_VALUE)));
        modBus.addListener((EntityAttributeModificationEvent event) -> {
            // The has check keeps any flying-speed attribute players already carry. 0.4 is added
            // only when none is present, so no duplicate entry is made.
            if (!event.has(EntityType.PLAYER, Attributes.FLYING_SPEED)) {
                event.add(EntityType.PLAYER, Attributes.FLYING_SPEED, 0.4D);
            }
        });
        // The companion gets its base attribute set unchanged, with none of the extra values given
        // to the clone and Human.
        modBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(FenviliaEntities.COMPANION.get(), HumanoidCompanion.attributes().build()));
        modBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(FenviliaEntities.HUMAN.get(), HumanoidCompanion.attributes()
                        .add(Attributes.MAX_HEALTH, 20.0D)
                        .add(Attributes.ATTACK_DAMAGE, 2.0D)
                        .add(Attributes.FLYING_SPEED, 0.4D)
                        .add(Attributes.MOVEMENT_SPEED, Human.BASE_MOVEMENT_SPEED)
                        .build()));
    }
}

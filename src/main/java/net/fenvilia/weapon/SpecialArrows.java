/*
 * Registers, under the "fenvilia" namespace, three arrow data components (profile, payload, serum)
 * and the arrow items that carry them. Payload items are built by variant, which gives each one a
 * copy of the basic profile pointing at its own model, plus a fixed payload. register adds the
 * component register to the bus before the item register, then hooks related subsystems and makes
 * every listed item dispensable. Ammo, the shared item class, turns a one-item copy of the ammo
 * stack into a SpecialArrow, whether it is fired by a shooter or by a dispenser.
 */
package net.fenvilia.weapon;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DispenserBlock;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Special arrow items, their data components and dispenser behaviour. */
public final class SpecialArrows {
    /**
     * Used both as the BASIC profile's visual model and as the modular arrow's ITEM_MODEL, so the
     * two agree.
     */
    public static final Identifier MODULAR_MODEL = Identifier.parse("fenvilia:modular_arrow");
    /** Default profile for the modular arrow: no effects, modular model. */
    public static final ArrowProfile BASIC = new ArrowProfile(
            new ArrowProfile.Visual(ArrowProfile.Visual.DEFAULT.texture(), Optional.of(MODULAR_MODEL), 1f),
            List.of(), 0, false, true, 1200);
    /**
     * Items and data components share the "fenvilia" namespace, so every id below resolves under
     * it.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("fenvilia");
    /**
     * The item property lambdas below call PROFILE.get() and PAYLOAD.get(), so they depend on this
     * register having run.
     */
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");
    /**
     * Saved with ArrowProfile.CODEC and synced through the same codec wrapped by
     * ByteBufCodecs.fromCodec, so disk and network use one format.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ArrowProfile>> PROFILE =
            COMPONENTS.registerComponentType("arrow_profile", builder -> builder
                    .persistent(ArrowProfile.CODEC)
                    .networkSynchronized(ByteBufCodecs.fromCodec(ArrowProfile.CODEC)));
    /**
     * Only variant items get a payload at registration; ITEM and MODULAR carry none.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ArrowPayload>> PAYLOAD =
            COMPONENTS.registerComponentType("arrow_payload", builder -> builder
                    .persistent(ArrowPayload.CODEC)
                    .networkSynchronized(ByteBufCodecs.fromCodec(ArrowPayload.CODEC)));
    /** The serum stack loaded into the arrow. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemStackTemplate>> SERUM =
            COMPONENTS.registerComponentType("arrow_serum",
                    builder -> builder.persistent(ItemStackTemplate.CODEC)
                            .networkSynchronized(ItemStackTemplate.STREAM_CODEC));

    /**
     * Has no default profile or payload; stack() builds stacks of it with a given profile. Because
     * it uses the one-argument constructor, ordinary is false, so it is never infinite.
     */
    public static final DeferredItem<Ammo> ITEM =
            ITEMS.registerItem("special_arrow", Ammo::new);

    /** The modular arrow: counts as infinite under Infinity while it carries no effects. */
    public static final DeferredItem<Ammo> MODULAR = ITEMS.registerItem("modular_arrow",
            properties -> new Ammo(properties.component(PROFILE.get(), BASIC)
                    .component(DataComponents.ITEM_MODEL, MODULAR_MODEL), true));

    /**
     * Built with the full constructor rather than payload(), so its first and sixth arguments
     * differ from the helper's fixed 1 and false.
     */
    public static final DeferredItem<Ammo> TITANIRIUM = variant("titanirium_arrow",
            new ArrowPayload(2.5, "none", 0, "blast", 0, true, 1, ShockStyle.DEFAULT));
    /**
     * Uses the short three-argument constructor; this one and IMPACT differ only in mode.
     */
    public static final DeferredItem<Ammo> EXPLOSIVE = variant("explosive_arrow",
            new ArrowPayload(1, "remote", 3));
    public static final DeferredItem<Ammo> IMPACT = variant("impact_arrow",
            new ArrowPayload(1, "impact", 3));
    public static final DeferredItem<Ammo> FIRE = variant("fire_arrow",
            payload("fire", "none", 0, 100));
    public static final DeferredItem<Ammo> EMP = variant("emp_arrow",
            payload("emp", "remote", 7, 300));
    public static final DeferredItem<Ammo> POISON = variant("poison_arrow",
            payload("poison", "none", 0, 300));
    public static final DeferredItem<Ammo> FREEZE = variant("freeze_arrow",
            payload("freeze", "impact", 3, 300));
    public static final DeferredItem<Ammo> SHOCK = variant("shock_arrow",
            payload("shock", "remote", 5, 100));
    /**
     * The seventh argument is 3 here, where payload() always passes 1.
     */
    public static final DeferredItem<Ammo> TRIPLE = variant("triple_arrow",
            new ArrowPayload(1, "none", 0, "blast", 0, false, 3, ShockStyle.DEFAULT));

    public static final DeferredItem<Ammo> INJECTION = variant("injection_arrow",
            payload("injection", "none", 0, 0));
    public static final DeferredItem<Ammo> CONCUSSIVE = variant("concussive_arrow",
            payload("concussive", "impact", 4, 0));
    public static final DeferredItem<Ammo> SONIC = variant("sonic_arrow",
            payload("sonic", "remote", 5, 0));
    public static final DeferredItem<Ammo> GRAPPLE = variant("grapple_arrow",
            payload("grapple", "remote", 1, 0));

    /**
     * Places kind fourth, after mode and radius, and fixes the other arguments. For example,
     * payload("fire", "none", 0, 100) gives new ArrowPayload(1, "none", 0, "fire", 100, false, 1,
     * DEFAULT).
     */
    private static ArrowPayload payload(String kind, String mode, float radius, int duration) {
        return new ArrowPayload(1, mode, radius, kind, duration, false, 1, ShockStyle.DEFAULT);
    }

    /** Registers a payload arrow with its own item model and the basic profile's texture. */
    private static DeferredItem<Ammo> variant(String name, ArrowPayload payload) {
        // The registry name doubles as the item model id, so each variant needs a model at
        // fenvilia:<name>.
        Identifier model = Identifier.parse("fenvilia:" + name);
        // Keeps BASIC's texture but swaps in this item's model, so the profile visual and
        // ITEM_MODEL both name fenvilia:<name>. No ordinary flag is passed, so variants are never
        // infinite.
        return ITEMS.registerItem(name, properties -> new Ammo(properties
                .component(PROFILE.get(), BASIC.withVisual(new ArrowProfile.Visual(
                        BASIC.visual().texture(), Optional.of(model), 1f)))
                .component(PAYLOAD.get(), payload)
                .component(DataComponents.ITEM_MODEL, model)));
    }

    private SpecialArrows() {}

    /**
     * Must be called once with the mod bus. ArrowDetonations.register is the only hook here that
     * takes no bus.
     */
    public static void register(IEventBus bus) {
        COMPONENTS.register(bus);
        ITEMS.register(bus);
        EmbeddedArrows.register(bus);
        ArrowDyeRecipe.register(bus);
        InjectionArrowRecipe.register(bus);
        ShockService.register(bus);
        ArrowDetonations.register();
        // Let dispensers fire every arrow item.
        bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
            // The list is written out by hand, so a new arrow item is not dispensable unless it is
            // added here. The loop runs inside enqueueWork during common setup, after
            // registration, so item.get() resolves.
            for (DeferredItem<Ammo> item: List.of(ITEM, MODULAR, TITANIRIUM, EXPLOSIVE, IMPACT,
                    FIRE, EMP, POISON, FREEZE, SHOCK, TRIPLE,
                    INJECTION, CONCUSSIVE, SONIC, GRAPPLE))
                DispenserBlock.registerProjectileBehavior(item.get());
        }));
    }

    /**
     * Always uses ITEM, never a variant. ITEM_MODEL is set only when the profile's visual names a
     * model; for example, stack(BASIC) gets fenvilia:modular_arrow.
     */
    public static ItemStack stack(ArrowProfile profile) {
        ItemStack stack = new ItemStack(ITEM.get());
        stack.set(PROFILE, profile);
        profile.visual().itemModel().ifPresent(id -> stack.set(
                DataComponents.ITEM_MODEL, id));
        return stack;
    }

    /**
     * One item class for every arrow; only the ordinary flag changes how Infinity treats it.
     */
    public static final class Ammo extends ArrowItem {
        /**
         * True only for MODULAR.
         */
        private final boolean ordinary;

        public Ammo(Item.Properties properties) {
            this(properties, false);
        }

        public Ammo(Item.Properties properties, boolean ordinary) {
            super(properties);
            this.ordinary = ordinary;
        }

        /** Only the plain modular arrow, with no effects and no ignition, is infinite under
         *  Infinity. */
        public boolean isInfinite(ItemStack ammo, ItemStack bow, LivingEntity owner) {
            // A stack without a profile is judged by ArrowProfile.DEFAULT.
            ArrowProfile profile = ammo.getOrDefault(PROFILE, ArrowProfile.DEFAULT);
            // Any effect or a positive ignite time means the arrow is used up even under Infinity.
            // MODULAR with BASIC (no effects, zero ignite ticks) passes on to the enchantment
            // check.
            if (!ordinary || !profile.effects().isEmpty() || profile.igniteTicks() > 0) return false;
            // Throws if the enchantment registry or the Infinity entry cannot be found.
            var infinity = owner.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(Enchantments.INFINITY);
            // Any Infinity level of 1 or more counts.
            return EnchantmentHelper.getItemEnchantmentLevel(infinity, bow) > 0;
        }

        @Override
        public AbstractArrow createArrow(Level level,
                ItemStack ammo, LivingEntity owner, ItemStack weapon) {
            // copyWithCount(1) gives the arrow its own one-item stack that keeps the ammo's
            // components, such as profile, payload and serum.
            return new SpecialArrow(level, owner, ammo.copyWithCount(1), weapon);
        }

        /** Dispensers fire a special arrow carrying the dispensed stack, with pickup allowed. */
        public Projectile asProjectile(
                Level level, Position pos, ItemStack ammo,
                Direction direction) {
            // Dispensed arrows are built with a null weapon and placed at the dispenser position
            // instead of at a shooter.
            SpecialArrow arrow = new SpecialArrow(
                    level, pos.x(), pos.y(), pos.z(), ammo.copyWithCount(1), null);
            // Set explicitly so that a dispensed arrow can be picked up again.
            arrow.pickup = AbstractArrow.Pickup.ALLOWED;
            return arrow;
        }
    }
}

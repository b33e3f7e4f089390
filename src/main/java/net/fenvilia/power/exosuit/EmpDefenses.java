/*
 * Maps five EMP defense module items to tiers 1 to 5, reads the installed tier from a chest rig
 * part, and decides whether an electromagnetic pulse currently disables an entity's devices. A
 * Window component on the chest stack records when the current outage started and when the pulse
 * ends. hit writes that window directly, while blocked creates it lazily from the pulse effect's
 * remaining duration and then compares the game time against a tier-scaled share of it. register
 * must be given the mod event bus so that DATA resolves.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.power.ElectromagneticPulse;
import net.fenvilia.power.SerumEffects;

public final class EmpDefenses {
    private static final List<Identifier> IDS = Stream.of("i", "ii", "iii", "iv", "v").map(t-> Identifier.parse("fenvilia:emp_defense_" + t)).toList();

    /**
     * Tiers 1 to 5 map to list indexes 0 to 4, and any other tier makes List.get throw.
     */
    public static Identifier id(int tier) {
        return IDS.get(tier - 1);
    }

    /**
     * indexOf returns -1 for any unlisted item, so adding 1 gives 0. For example, emp_defense_iii
     * is at index 2, which gives level 3.
     */
    public static int level(ItemStack stack) {
        return stack.isEmpty() ? 0 : IDS.indexOf(BuiltInRegistries.ITEM.getKey(stack.getItem())) + 1;
    }

    public static boolean matches(ItemStack stack) {
        return level(stack) > 0;
    }

    public static boolean supports(ItemStack chest, ItemStack module) {
        return SuitModels.validRigPart(chest, 1) && matches(module);
    }

    public static int tier(ItemStack chest) {
        if (!SuitModels.validRigPart(chest, 1)) return 0;
        return ModuleTiers.single(chest, IDS);
    }

    public record Window(long start, long expires) {

        public static final Codec<Window> CODEC = RecordCodecBuilder.create(i->i.group(Codec.LONG.fieldOf("start").forGetter(Window::start), Codec.LONG.fieldOf("expires").forGetter(Window::expires)).apply(i, Window::new));
    }

    private static final DeferredRegister.DataComponents TYPES = DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Window>> DATA = TYPES.registerComponentType("exosuit_emp", b -> b.persistent(Window.CODEC).networkSynchronized(ByteBufCodecs.fromCodec(Window.CODEC)));

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    /**
     * Tier 5 gives 1, and tiers 0 to 4 give 10, 8, 6, 4 and 2. A negative tier clamps to 0 and
     * gives 10, and tier 6 or above clamps to 4 and gives 2.
     */
    public static int lossPercent(int tier) {
        return tier == 5 ? 1 : 10 - Math.clamp(tier, 0, 4) * 2;
    }

    /**
     * Only chest stacks carrying suit part data get a window. A negative duration is treated as an
     * Integer.MAX_VALUE-tick pulse.
     */
    public static void hit(LivingEntity entity, int duration) {
        ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        if (!chest.has(SuitParts.DATA.get())) return;
        long now = entity.level().getGameTime();
        chest.set(DATA.get(), new Window(now, now + (duration < 0 ? Integer.MAX_VALUE : duration)));
    }

    /**
     * With no defense, devices stay blocked for the whole pulse, and tier 5 never blocks them.
     */
    public static boolean blocked(LivingEntity entity) {
        if (!ElectromagneticPulse.blocksDevices(entity)) return false;
        MobEffectInstance effect = entity.getEffect(SerumEffects.ELECTROMAGNETIC_PULSE);
        ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        int tier = tier(chest);
        if (tier == 0) return true;
        if (tier == 5) return false;
        long now = entity.level().getGameTime();
        Window window = chest.get(DATA.get());
        // The stored window is reused until it expires. The client computes a window but never
        // stores one, so the stored value comes from the server through network sync.
        if (window == null || window.expires < now) {
            window = new Window(now, now + (effect.getDuration() < 0 ? Integer.MAX_VALUE : effect.getDuration()));
            if (!entity.level().isClientSide()) chest.set(DATA.get(), window);
        }
        // Devices stay down for a tier-scaled share of the pulse, rounded up
        long duration = Math.max(0, window.expires - window.start), outage = (duration * (100 - 20 * tier) + 99) / 100;
        // For example, a 200-tick window at tier 2 gives (200 * 60 + 99) / 100 = 120 ticks of
        // outage. At tier 4 it gives (4000 + 99) / 100 = 40 ticks.
        return now < window.start + outage;
    }

    private EmpDefenses() {
    }
}

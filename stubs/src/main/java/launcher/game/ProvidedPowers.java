// Part of the stand-in host: Palladium's power providers, run for each living entity before its powers tick.
package launcher.game;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.entity.PlayerSlot;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.registry.PalladiumRegistries;
import net.threetag.palladium.registry.PalladiumRegistryKeys;

/**
 * Collects the powers an entity is given by the registered power providers, by the addon items in
 * its equipment slots and by the item-powers component of its curios; adds the ones it lacks and
 * takes away the ones it was given before and no longer is. Powers held otherwise (superpowers)
 * are left alone.
 */
public final class ProvidedPowers {
    private static final Map<LivingEntity, Set<Identifier>> PROVIDED = new WeakHashMap<>();

    private ProvidedPowers() {
    }

    /** Brings the entity's provided powers up to date. */
    public static void update(LivingEntity entity) {
        EntityPowerHandler handler = PowerUtil.getPowerHandler(entity);
        Registry<Power> powers = Registry.forKey(PalladiumRegistryKeys.POWER);
        PowerCollector collector = new PowerCollector();
        for (var provider : PalladiumRegistries.POWER_PROVIDER) provider.providePowers(entity, handler, collector);
        Map<Identifier, Holder<Power>> wanted = new LinkedHashMap<>();
        for (PowerCollector.Entry entry : collector.getEntries()) {
            if (entry.power() instanceof Holder.Reference<Power> power && entry.validator().get().stillValid(entity, power)) {
                wanted.putIfAbsent(power.key().identifier(), power);
            }
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            for (Identifier id : AddonItems.powers(entity.getItemBySlot(slot).getItem(), slot)) {
                powers.get(id).ifPresent(power -> wanted.putIfAbsent(id, power));
            }
        }
        top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(entity).ifPresent(curios -> curios.getCurios().forEach((slot, stacks) -> {
            for (int i = 0; i < stacks.getStacks().getSlots(); i++) {
                ItemStack stack = stacks.getStacks().getStackInSlot(i);
                for (Identifier id : AddonItems.curioPowers(stack.getItem(), slot)) powers.get(id).ifPresent(power -> wanted.putIfAbsent(id, power));
                var granted = stack.get(PalladiumDataComponents.Items.POWERS.get());
                if (granted == null) continue;
                for (Identifier id : powers.keySet()) {
                    var power = powers.get(id).orElseThrow();
                    if (granted.contains(PlayerSlot.getCuriosSlot(slot), power)) wanted.putIfAbsent(id, power);
                }
            }
        }));
        for (Identifier id : PROVIDED.getOrDefault(entity, Set.of())) {
            if (!wanted.containsKey(id)) handler.removePowerInstance(id);
        }
        wanted.forEach((id, power) -> {
            if (handler.getPowerInstance(id) == null) handler.addPowerInstance(new PowerInstance(entity, id, power, power.value().getAbilities()));
        });
        PROVIDED.put(entity, Set.copyOf(wanted.keySet()));
    }
}

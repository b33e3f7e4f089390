/*
 * Handles right-click use of DNA items. Specific power DNA goes to SpecificPowerDna, attribute DNA
 * raises a stored attribute, and special power DNA either fills an empty special power slot or
 * rerolls an occupied one. rightClick cancels the interaction for every supported item but runs
 * use only on the server. The attribute and special power paths need the Genetic Destabilizer
 * effect and no Cellular Stress. Each spends points from POINTS, consumes one item and then
 * applies Cellular Stress, which blocks further uses until it ends.
 */
package net.fenvilia.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.fenvilia.genetics.GenomeData;
import net.fenvilia.genetics.PowerDna;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.genetics.UniquePowerData;
import net.fenvilia.power.stockpile.StockpileData;
import net.fenvilia.registry.FenviliaRegistries;

public final class DnaSegments {
    private static final String POINTS = "fenvilia:genetic/points";

    /**
     * step is added on each use and capped at maximum. Flag attributes are booleans set to true,
     * so their maximum of 1 allows a single use.
     */
    private record Attribute(String attachment, int step, int maximum, boolean flag) {
    }

    private static final Map<String, Attribute> ATTRIBUTES = attributes();

    private DnaSegments() {
    }

    /**
     * Nine numeric attributes run from 0 to 100 in steps of 10, recovery drives regeneration in
     * steps of 1 up to 7, and five flag attributes are one-time switches. Map.copyOf makes the
     * table unmodifiable.
     */
    private static Map<String, Attribute> attributes() {
        var entries = new HashMap<String, Attribute>();
        for (String name : new String[]{"strength", "vitality", "speed", "resistance", "toughness", "agility", "jump_boost", "knockback_resistance", "flight"}) {
            entries.put("dna_" + name + "_potent", new Attribute("fenvilia:attribute/" + name, 10, 100, false));
        }
        entries.put("dna_recovery_potent", new Attribute("fenvilia:attribute/regeneration", 1, 7, false));
        for (String name : new String[]{"fire_resistance", "cold_resistance", "enhanced_vision", "saturation", "oxygen_independence"}) {
            entries.put("dna_" + name + "_potent", new Attribute("fenvilia:attribute/" + name, 1, 1, true));
        }
        return Map.copyOf(entries);
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(DnaSegments::rightClick);
    }

    private static void rightClick(PlayerInteractEvent.RightClickItem event) {
        if (!supports(event.getItemStack())) return;
        if (!event.getLevel().isClientSide()) use(event.getEntity(), event.getItemStack());
        // The event is cancelled on both sides so the normal item use does not run. The client
        // reports success without changing anything.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    private static String item(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Items outside the fenvilia namespace give an empty id, which matches no attribute,
        // special power or reroll entry.
        return id.getNamespace().equals("fenvilia") ? id.getPath() : "";
    }

    public static boolean supports(ItemStack stack) {
        if (PowerDna.isDna(stack)) return true;
        String id = item(stack);
        return ATTRIBUTES.containsKey(id) || id.equals("dna_special_power") || rerollSlot(id) != 0;
    }

    private static int rerollSlot(String id) {
        return switch (id) {
            case "dna_modify_special_power1" -> 1;
            case "dna_modify_special_power2" -> 2;
            case "dna_modify_special_power3" -> 3;
            default -> 0;
        };
    }

    static boolean canChangeSpecialPowers(Player player) {
        // Stockpile holders get an overlay message and are refused; every other player passes.
        if (!StockpileData.owns(player)) return true;
        player.sendOverlayMessage(Component.literal("Stockpile holders cannot change special powers using DNA."));
        return false;
    }

    public static boolean use(Player player, ItemStack stack) {
        if (PowerDna.isDna(stack)) return SpecificPowerDna.use(player, stack);
        if (player.level().isClientSide() || stack.isEmpty() || !supports(stack)
                || !player.hasEffect(SerumEffects.GENETIC_DESTABILIZER) || player.hasEffect(SerumEffects.CELLULAR_STRESS)) {
            return false;
        }

        String id = item(stack);
        Attribute definition = ATTRIBUTES.get(id);
        if (definition != null) {
            // Flag attributes are read as booleans and counted as 0 or 1, so the same maximum and
            // cost checks apply to them.
            int current = definition.flag
                    ? (boolean) PlayerAttachments.get(player, definition.attachment) ? 1 : 0
                    : (int) PlayerAttachments.get(player, definition.attachment);
            // The first flight level costs 3 points and later levels cost 1. For example, flight
            // at 0 with 2 points is refused, while flight at 10 with 1 point rises to 20.
            int cost = id.equals("dna_flight_potent") && current == 0 ? 3 : 1;
            if (current >= definition.maximum || (int) PlayerAttachments.get(player, POINTS) < cost) return false;
            if (definition.flag) {
                PlayerAttachments.set(player, definition.attachment, true);
            } else {
                // Math.min keeps the value within the maximum. For example, regeneration at 6 plus
                // a step of 1 reaches 7, the last allowed use.
                PlayerAttachments.set(player, definition.attachment, Math.min(definition.maximum, current + definition.step));
            }
            // Attribute changes bring 12000 ticks of stress, and the genome is captured after the
            // attachment has been updated.
            charge(player, stack, cost, 12000);
            GenomeData.capture(player);
            return true;
        }

        // Special power changes require the fenvilia.superhuman tag and no race tag, and stockpile
        // holders are refused.
        if (!canChangeSpecialPowers(player) || !player.entityTags().contains("fenvilia.superhuman")
                || player.entityTags().contains("race")) {
            return false;
        }
        var owned = new HashSet<Integer>();
        // Collects the ids held in all 13 special power slots so the roll never picks a power
        // already held in any slot.
        for (int slot = 1; slot <= 13; slot++) owned.add((int) PlayerAttachments.get(player, slotKey(slot)));
        int slot = rerollSlot(id);
        // A reroll of a slot that holds power 25 is refused.
        if (slot != 0 && (int) PlayerAttachments.get(player, slotKey(slot)) == 25) {
            return false;
        }
        // Filling a new slot costs 6 points and a reroll costs 2.
        int cost = slot == 0 ? 6 : 2;
        if (slot == 0) {
            // dna_special_power fills slot 2 if it is empty, otherwise slot 3, and fails if slot 3
            // is occupied too. A reroll instead needs its slot to be occupied.
            slot = (int) PlayerAttachments.get(player, slotKey(2)) == 0 ? 2 : 3;
            if ((int) PlayerAttachments.get(player, slotKey(slot)) != 0) {
                return false;
            }
        } else if ((int) PlayerAttachments.get(player, slotKey(slot)) == 0) {
            return false;
        }
        if ((int) PlayerAttachments.get(player, POINTS) < cost) return false;
        // Power 0, powers already owned, and powers refused by the unique or stockpile rules are
        // all dropped.
        var candidates = FenviliaRegistries.randomlyAssignablePowerIds().stream()
                .filter(power -> power != 0 && !owned.contains(power))
                .filter(power -> UniquePowerData.available(player, power))
                .filter(power -> StockpileData.canRandomlyAssign(player, power))
                .toList();
        if (candidates.isEmpty()) return false;
        int power = candidates.get(player.getRandom().nextInt(candidates.size()));
        // Powers 25 and 29 must also be claimed. If the claim fails, nothing is charged and the
        // slot stays as it was.
        if (power == 25 && !StockpileData.claim(player)) return false;
        if (power == 29 && !UniquePowerData.claim(player, power)) return false;
        GeneticPowers.replaceSpecialPower(player, slot, power);
        // Special power changes bring 120000 ticks of stress, ten times the attribute duration.
        charge(player, stack, cost, 120000);
        return true;
    }

    private static String slotKey(int slot) {
        // Slot 1 uses the key with no number: slot 1 is fenvilia:px/special_power and slot 3 is
        // fenvilia:px/special_power3.
        return "fenvilia:px/special_power" + (slot == 1 ? "" : slot);
    }

    private static void charge(Player player, ItemStack stack, int cost, int stressTicks) {
        PlayerAttachments.set(player, POINTS, (int) PlayerAttachments.get(player, POINTS) - cost);
        stack.shrink(1);
        // The effect is applied at amplifier 1, with the ambient and visible flags both false.
        player.addEffect(new MobEffectInstance(SerumEffects.CELLULAR_STRESS, stressTicks, 1, false, false));
    }
}

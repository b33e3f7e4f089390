/*
 * Handles the potent weakness DNA item. A right-click on the server picks a random weakness the
 * player is eligible for, stores it in a free weakness slot and grants that weakness's genetic
 * points. rightClick cancels the event on both sides whatever the outcome. use filters the
 * registry and picks uniformly at random, and acquire repeats every guard before applying, so it
 * can be called directly with a chosen id.
 */
package net.fenvilia.item;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.fenvilia.genetics.WeaknessAssignments;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.registry.PalladiumRegistryKeys;

/** Randomly grants a weakness and its configured genetic points using a free slot. */
public final class WeaknessDnaSegment {
    private static final Identifier ITEM = Identifier.parse("fenvilia:dna_weakness_potent");
    private WeaknessDnaSegment() {}
    public static void register() { NeoForge.EVENT_BUS.addListener(WeaknessDnaSegment::rightClick); }

    private static void rightClick(PlayerInteractEvent.RightClickItem event) {
        // Either hand is accepted, and the event is cancelled with SUCCESS even when use refuses,
        // so the item never falls through to other handling.
        if (!ITEM.equals(BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem()))) return;
        if (!event.getLevel().isClientSide()) use(event.getEntity(), event.getItemStack());
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    public static boolean use(Player player, ItemStack stack) {
        if (player.level().isClientSide() || !ITEM.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                || stack.isEmpty() || !player.hasEffect(SerumEffects.GENETIC_DESTABILIZER)
                || player.hasEffect(SerumEffects.CELLULAR_STRESS)) return false;
        // Eligibility is filtered first, so the random pick is uniform over only the weaknesses
        // this player can take.
        List<Map.Entry<String, RegistryEntries.Weakness>> entries = FenviliaRegistries.WEAKNESSES.entries().entrySet()
                .stream().filter(e -> WeaknessAssignments.eligible(player, e.getValue())).toList();
        // A 0 from emptySlot is treated as no free slot.
        if (WeaknessAssignments.emptySlot(player) == 0 || entries.isEmpty()) return false;
        // Registry keys are parsed as integer ids; with three eligible entries, nextInt(3) picks
        // index 0, 1 or 2.
        int id = Integer.parseInt(entries.get(player.getRandom().nextInt(entries.size())).getKey());
        return acquire(player, stack, id);
    }

    /** Applies one chosen weakness with the same checks and costs as a random acquisition. */
    public static boolean acquire(Player player, ItemStack stack, int id) {
        // Guards are repeated here because acquire is public and can be reached without going
        // through use.
        if (player.level().isClientSide() || stack.isEmpty() || !ITEM.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                || !player.hasEffect(SerumEffects.GENETIC_DESTABILIZER) || player.hasEffect(SerumEffects.CELLULAR_STRESS)) return false;
        int slot = WeaknessAssignments.emptySlot(player);
        Optional<RegistryEntries.Weakness> found = FenviliaRegistries.WEAKNESSES.get(id);
        // The id must still resolve and be eligible; use has already checked eligibility, but a
        // direct call has not.
        if (slot == 0 || found.isEmpty() || !WeaknessAssignments.eligible(player, found.get())) return false;
        RegistryEntries.Weakness entry = found.get();
        ResourceKey<Power> key = ResourceKey.create(PalladiumRegistryKeys.POWER,
                Identifier.parse(entry.power()));
        // Throws if the weakness names a power missing from the registry, before any state is
        // changed.
        player.registryAccess().lookupOrThrow(PalladiumRegistryKeys.POWER).getOrThrow(key);
        PowerInstance attributes = PowerUtil.getPowerHandler(player).getPowerInstance(Identifier.parse("fenvilia:attributes"));
        // The power is granted only if the player has the attributes power instance; the slot and
        // points are recorded either way.
        if (attributes != null) GeneticPowers.setPower(player, entry.power(), true);
        PlayerAttachments.set(player, "fenvilia:weakness" + slot, id);
        // Points are added, not spent: 3 points plus a weakness worth 4 gives 7.
        PlayerAttachments.set(player, "fenvilia:genetic/points", PlayerAttachments.<Integer>get(player,
                "fenvilia:genetic/points") + entry.geneticPoints());
        stack.shrink(1);
        // Amplifier 1 here, against 0 for power DNA; either level blocks further segments and
        // power DNA until it ends.
        player.addEffect(new MobEffectInstance(SerumEffects.CELLULAR_STRESS, 12_000, 1, false, false));
        player.sendSystemMessage(Component.literal(entry.name() + " (Genetic Points +" + entry.geneticPoints() + ")"));
        return true;
    }
}

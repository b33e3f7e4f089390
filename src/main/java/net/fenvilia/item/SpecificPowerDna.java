/*
 * Consumes one DNA sample to write its power into the first special power slot, spending genetic
 * points and putting the player through a harsh integration. use returns false on the client, for
 * empty stacks, without Genetic Destabilizer, during Cellular Stress, for unreadable or
 * research-only samples, when points fall short, or when the power is already held. On success it
 * replaces the power, deducts the cost, consumes the item, then applies stress, blood harvest and
 * damage in that order.
 */
package net.fenvilia.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.genetics.GeneticHarvest;
import net.fenvilia.genetics.PowerDna;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.SerumEffects;

/** Server-side integration of a specific power DNA sample. */
public final class SpecificPowerDna {
    private SpecificPowerDna() {}
    public static boolean use(Player player, ItemStack stack) {
        if (!(player.level() instanceof ServerLevel level) || stack.isEmpty()
                || !player.hasEffect(SerumEffects.GENETIC_DESTABILIZER) || player.hasEffect(SerumEffects.CELLULAR_STRESS)) return false;
        var entry = PowerDna.read(stack).orElse(null);
        if (entry == null || !DnaSegments.canChangeSpecialPowers(player)) return false;
        if (!entry.power().dna().integratable()) {
            player.sendOverlayMessage(Component.literal("This DNA is a research sample and cannot grant its power."));
            return false;
        }
        int points = PlayerAttachments.get(player, "fenvilia:genetic/points");
        // Points equal to the cost are enough: 5 points against a cost of 5 leaves 0.
        if (points < entry.power().dna().integrationCost()) return false;
        // Refuse if the power already occupies any special power slot.
        for (int slot = 1; slot <= 13; slot++) if (player.hasData(PlayerAttachments.type(
                "fenvilia:px/special_power" + (slot == 1 ? "" : slot)))
                && (int) player.getData(PlayerAttachments.type("fenvilia:px/special_power" + (slot == 1 ? "" : slot))) == entry.value()) return false;
        // Slot 1 is overwritten whatever it held before.
        GeneticPowers.replaceSpecialPower(player, 1, entry.value());
        // Players who aren't superhuman yet also receive the base gene bundle.
        if (!player.entityTags().contains("fenvilia.superhuman")) GeneticPowers.give(player);
        PlayerAttachments.set(player, "fenvilia:genetic/points", points - entry.power().dna().integrationCost());
        stack.shrink(1);
        // Cellular Stress for 12,000 ticks makes the guard at the top refuse any further
        // integration until it expires.
        player.addEffect(new MobEffectInstance(SerumEffects.CELLULAR_STRESS, 12_000, 0, false, false));
        GeneticPowers.setPower(player, "fenvilia:effect/generic/dna_integration", true);
        GeneticHarvest.blood(player, 1, 0.1, false);
        Holder.Reference<DamageType> damage = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:cell_destruction")));
        // The 19 damage comes after every change has been applied, so the integration stands even
        // if the hit is fatal.
        player.hurtServer(level, new DamageSource(damage), 19.0F);
        return true;
    }
}

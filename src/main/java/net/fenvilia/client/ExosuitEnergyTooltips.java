/*
 * Appends energy lines to item tooltips through four independent checks: capacity module tier, arc
 * reactor, operating suit part and energy system. Each match adds a highlighted value line and a
 * grey note, in that order. A stack matching several checks gets all of their lines. Capacities
 * use `Locale.ROOT` with "%,d", so 20000 prints as "20,000" on any client locale.
 */
package net.fenvilia.client;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.fenvilia.power.exosuit.ArcReactor;
import net.fenvilia.power.exosuit.CapacityModules;
import net.fenvilia.power.exosuit.EnergySystems;
import net.fenvilia.power.exosuit.SuitEnergy;
import net.fenvilia.power.exosuit.SuitParts;

final class ExosuitEnergyTooltips {
    static void append(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // A tier of 0 or less means no capacity module line.
        int tier = CapacityModules.level(stack);
        if (tier > 0) {
            event.getToolTip().add(Component.translatable(
                    "tooltip.fenvilia.capacity",
                    String.format(Locale.ROOT, "%,d", CapacityModules.capacity(tier))
            ).withStyle(ChatFormatting.AQUA));
            event.getToolTip().add(Component.translatable("tooltip.fenvilia.capacity.swap").withStyle(ChatFormatting.GRAY));
        }
        if (ArcReactor.is(stack)) {
            ArcReactor.Spec spec = ArcReactor.spec(stack);
            event.getToolTip().add(Component.translatable("tooltip.fenvilia.reactor.capacity",
                    String.format(Locale.ROOT, "%,d", spec.capacity())).withStyle(ChatFormatting.AQUA));
            event.getToolTip().add(Component.translatable("tooltip.fenvilia.reactor.production", spec.rate()).withStyle(ChatFormatting.GRAY));
        }
        if (SuitParts.operating(stack, 1)) {
            event.getToolTip().add(Component.translatable("tooltip.fenvilia.capacity",
                    String.format(Locale.ROOT, "%,d", SuitEnergy.capacity(stack))).withStyle(ChatFormatting.AQUA));
            // The 20000 is passed unformatted, unlike the capacity values above.
            event.getToolTip().add(Component.translatable("tooltip.fenvilia.suit.external", 20000)
                    .withStyle(ChatFormatting.GRAY));
        }
        if (EnergySystems.matches(stack)) {
            event.getToolTip().add(Component.translatable("tooltip.fenvilia.energy.transfer", EnergySystems.output(stack))
                    .withStyle(ChatFormatting.AQUA));
            event.getToolTip().add(Component.translatable("tooltip.fenvilia.energy.source").withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Only static members, so no instances are made.
     */
    private ExosuitEnergyTooltips() {
    }
}

/*
 * Adds tooltip lines for implants: a depowerment level for destabilizer implants, and for items
 * registered as cybernetics a description plus one stability line that replaces any existing line
 * of that form.
 */
package net.fenvilia.client;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.fenvilia.item.DestabilizerImplant;
import net.fenvilia.registry.FenviliaRegistries;

public final class CyberneticTooltips {
    private CyberneticTooltips() {
    }

    static Component stabilityCost(int cost) {
        // The sign is inverted for display: cost 15 shows as -15%, cost -5 as +5%, and 0 as 0%
        // with no sign.
        String sign = cost > 0 ? "-" : cost < 0 ? "+" : "";
        return Component.translatable("tooltip.fenvilia.cybernetic.stability",
                        sign + Math.abs(cost) + "%")
                .withStyle(ChatFormatting.GOLD);
    }

    static void append(ItemTooltipEvent event) {
        if (DestabilizerImplant.matches(event.getItemStack())) {
            event.getToolTip().add(Component.literal("Depowerment "
                            + DestabilizerImplant.numeral(
                            DestabilizerImplant.level(event.getItemStack())))
                    .withStyle(ChatFormatting.GRAY));
        }
        FenviliaRegistries.cyberneticByItem(
                BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem()).toString()).ifPresent(part -> {
            // Existing lines such as 15% Stability or +5% Stability are removed first, so the line
            // added at the end is the only one.
            event.getToolTip().removeIf(line -> line.getString().matches("[+-]?\\d+% Stability"));
            String description = part.description();
            // The description is skipped when it is blank or when an identical line is already in
            // the tooltip.
            if (!description.isBlank() && event.getToolTip().stream()
                    .noneMatch(line -> line.getString().equals(description)))
                event.getToolTip().add(Component.literal(description)
                        .withStyle(ChatFormatting.GRAY));
            event.getToolTip().add(stabilityCost(part.stability()));
        });
    }
}

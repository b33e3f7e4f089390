/*
 * A Palladium cost that ties a buyable ability node to the exosuit unlock. hasEnoughCurrency
 * mirrors the checks in ExosuitUnlock.unlock. consumeCurrency calls that unlock and shows its
 * result as an overlay message. createDisplay reports the price as all current genetic points, at
 * least 4. The nested serializer encodes no fields and decodes to the shared INSTANCE.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.icon.TexturedIcon;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.cost.Cost;
import net.threetag.palladium.logic.cost.CostDisplay;
import net.threetag.palladium.logic.cost.CostSerializer;

public final class ExosuitUpgradeCost extends Cost {
    public static final ExosuitUpgradeCost INSTANCE = new ExosuitUpgradeCost();

    @Override
    public boolean hasEnoughCurrency(LivingEntity entity) {
        // Players who have already learned the unlock still pass without points; others need at
        // least 4.
        return ExosuitUnlock.canInteract(entity) && ExosuitUnlock.ownsPower(entity)
                && (ExosuitUnlock.learned(entity) || PlayerAttachments.<Integer>get(entity, "fenvilia:genetic/points") >= 4);
    }

    @Override
    public void consumeCurrency(LivingEntity entity) {
        // Already learned players, non-server entities and players who can no longer afford it are
        // charged nothing. The learned check keeps knowledge from being reset again.
        if (!(entity instanceof ServerPlayer player) || ExosuitUnlock.learned(player) || !hasEnoughCurrency(player)) return;
        // The translation key from unlock is shown even if unlock refused.
        player.sendOverlayMessage(Component.translatable(ExosuitUnlock.unlock(player)));
    }

    @Override
    public CostDisplay createDisplay(DataContext context) {
        LivingEntity entity = context.getLivingEntity();
        // The shown amount is 0 once learned, 4 when there is no entity, and otherwise max(4,
        // points). For example, 9 points shows 9 and 2 points shows 4.
        return new CostDisplay(
                new TexturedIcon(Identifier.parse("fenvilia:textures/icons/special_power/mechanical_intuitiveness/modular_exosuit.png")),
                entity != null && ExosuitUnlock.learned(entity) ? 0
                        : entity == null ? 4 : Math.max(4, PlayerAttachments.<Integer>get(entity, "fenvilia:genetic/points")),
                Component.literal("All Genetic Points (minimum 4)"));
    }

    @Override
    public CostSerializer<?> getSerializer() {
        return FenviliaAbilities.EXOSUIT_UPGRADE_COST.get();
    }

    public static final class Serializer extends CostSerializer<ExosuitUpgradeCost> {
        @Override
        public MapCodec<ExosuitUpgradeCost> codec() {
            // A unit codec reads and writes no fields, so every decoded cost is the single
            // INSTANCE.
            return MapCodec.unit(INSTANCE);
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Cost, ExosuitUpgradeCost> builder, HolderLookup.Provider registries) {
            builder.setDescription("Owned Mechanical Intuitiveness upgrade: consumes all genetic points with minimum four and performs the personal attribute reset atomically. Previously learned knowledge is never charged/reset again. Normal native buyable node and BOUGHT state; no activation button.");
        }
    }
}

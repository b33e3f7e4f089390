/*
 * Cuts a tagged player's maximum stamina and development values each time they respawn, with the
 * size of each cut read from game rules on the server level. The listener added by register calls
 * apply on the server side for ordinary respawns only, skipping the respawn that follows leaving
 * the End through its exit portal. apply first rewrites maximum stamina through StaminaFormula,
 * then scales each development value it finds down by the development percentage.
 */
package net.fenvilia.player;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.gamerules.GameRule;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.fenvilia.power.PowerRules;
import net.fenvilia.power.StaminaFormula;

public final class DeathPenalty {
    private DeathPenalty() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerRespawnEvent.class, event -> {
            if (!event.isEndConquered() && !event.getEntity().level().isClientSide()) apply(event.getEntity());
        });
    }

    public static void apply(LivingEntity player) {
        // Only entities carrying the "fenvilia.superhuman" tag on a server level are penalised;
        // everyone else respawns untouched.
        if (!(player.level() instanceof ServerLevel level) || !player.entityTags().contains("fenvilia.superhuman")) return;
        int maximum = PlayerAttachments.get(player, "fenvilia:stamina/max");
        int path = PlayerAttachments.get(player, "fenvilia:mana_stamina/path");
        float percentage = level.getGameRules().get(PowerRules.STAMINA_DEATH_LOSS.get()).floatValue();
        PlayerAttachments.set(player, "fenvilia:stamina/max", StaminaFormula.remainingAfterDeath(maximum, path, percentage));

        float developmentLoss = level.getGameRules().get(PowerRules.DEVELOPMENT_DEATH_LOSS.get()).floatValue();
        // A zero development rule skips the loop entirely, but the stamina cut above has already
        // been written.
        if (developmentLoss == 0.0F) return;
        for (String group : List.of("offense", "defense", "agility", "speed")) {
            AttachmentType<Float> type = PlayerAttachments.type("fenvilia:" + group + "/development");
            // Groups the player never received are skipped, so the loss never creates a
            // development attachment.
            if (!player.hasData(type)) continue;
            float current = player.getData(type);
            // The percentage is applied multiplicatively and then clamped to 0..1, so a current
            // 0.8 with a rule of 25 becomes 0.8 × 0.75 = 0.6, while a rule above 100 gives a
            // negative product that clamps to 0.
            float remaining = (float) Math.clamp(current * (1.0 - developmentLoss / 100.0), 0.0, 1.0);
            if (current != remaining) player.setData(type, remaining);
        }
    }
}

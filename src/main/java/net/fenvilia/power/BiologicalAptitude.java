/*
 * Lets a holder of the biological aptitude power reset breeding cooldowns around them, at a
 * stamina cost, through the /biologicalAptitude breeder command.
 */
package net.fenvilia.power;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.fenvilia.entity.BreedingCooldowns;
import net.fenvilia.player.PlayerAttachments;
import net.threetag.palladium.power.PowerUtil;

public final class BiologicalAptitude {
    public static final String POWER = "fenvilia:special_power/biological_aptitude";
    private BiologicalAptitude() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> event.getDispatcher().register(Commands.literal("biologicalAptitude").then(Commands.literal("breeder").executes(c -> breed(c.getSource().getPlayerOrException())))));
    }

    public static int breed(ServerPlayer player) {
        var powers = PowerUtil.getPowerHandler(player);
        if (powers == null || powers.getPowerInstance(Identifier.parse(POWER)) == null) return 0;
        // Zero stamina still passes; only a negative value blocks use, and the cost of 100 is
        // spent before any target is checked.
        if ((Integer) PlayerAttachments.get(player, "fenvilia:stamina") < 0) {
            player.sendSystemMessage(Component.literal("Cannot use this ability while stamina is negative."));
            return 0;
        }
        StaminaAccounting.spend(player, 100);
        int changed = 0;
        // The box is inflated by 10 and then filtered to a squared distance of at most 100, so
        // only targets within a 10-block sphere count.
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(10), e -> e.isAlive() && e.distanceToSqr(player) <= 100D)) {
            // Only other players and animals are counted, and only when BreedingCooldowns.reset
            // reports a change; the user's own reset below is not counted.
            if (target != player && (target instanceof Player || target instanceof Animal) && BreedingCooldowns.reset(target)) changed++;
        }
        BreedingCooldowns.reset(player);
        player.sendSystemMessage(Component.literal("Breeding cooldowns restored within 10 blocks (" + changed + " targets)."));
        // Returns 1 even when no target changed; 0 means the power was missing or stamina was
        // negative.
        return 1;
    }
}

/*
 * Lets a player scan themselves by right-clicking the poyhug item in the main hand, and builds the
 * multi-line genetic profile shown as the result. register hooks rightClick onto the NeoForge
 * event bus. rightClick checks the hand and item, then on the server runs research verification
 * and a genetic scan with the player as both scanner and subject, before sending each profile line
 * as a system message. profile reads integer attachments under the fenvilia: namespace and builds
 * its sections in a fixed order; weaknesses, age, implants and injuries appear only when present.
 */
package net.fenvilia.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.fenvilia.cybernetics.CyberneticStability;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.ElectromagneticPulse;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.research.GeneticResearchEvents;
import net.fenvilia.research.ResearchService;
import net.threetag.palladium.entity.data.PalladiumEntityData;
import net.threetag.palladium.entity.data.PalladiumEntityDataTypes;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.registry.PalladiumRegistryKeys;

/** Right-click scanner that prints the holder's genetic profile. */
public final class PoyhugDevice {
    private static final Identifier ITEM = Identifier.parse("fenvilia:poyhug");
    private PoyhugDevice() {}
    public static void register() { NeoForge.EVENT_BUS.addListener(PoyhugDevice::rightClick); }
    /**
     * True only when the main-hand item is the poyhug and an electromagnetic pulse is not blocking
     * devices.
     */
    public static boolean available(Player player) {
        return ITEM.equals(BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()))
                && !ElectromagneticPulse.blocksDevices(player);
    }

    private static void rightClick(PlayerInteractEvent.RightClickItem event) {
        // Off-hand clicks and other items return without touching the event, leaving normal
        // handling in place.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !ITEM.equals(BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem()))) return;
        // When unavailable, for example while blocked by a pulse, the event is not cancelled, so
        // the item's normal use proceeds.
        if (available(event.getEntity())) {
            // The client only sets the SUCCESS result; research side effects and messages run on
            // the server alone.
            if (!event.getLevel().isClientSide()) {
                if (event.getEntity() instanceof ServerPlayer player) {
                    // The research hooks need a ServerPlayer, but the profile accepts any
                    // LivingEntity and is sent even if this cast fails.
                    ResearchService.verifyResult(player, player);
                    GeneticResearchEvents.scan(player, player);
                }
                for (Component line : profile(event.getEntity())) event.getEntity().sendSystemMessage(line);
            }
            // Cancelling with SUCCESS on both sides stops any further right-click handling for
            // this use.
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    public static List<Component> profile(LivingEntity subject) {
        List<Component> lines = new ArrayList<>();
        lines.add(text("--------------------------", 0x555555));
        lines.add(heading("GENETIC PROFILE", 0x55FFFF));
        lines.add(value("Subject", subject.getName().getString(), 0xFFFFFF));
        lines.add(text("--------------------------", 0x555555));
        group(lines, subject, "DEFENSE", "defense", 0x5555FF,
                new Stat("Vitality", "vitality", 0xFF0000),
                new Stat("Resistance", "resistance", 0x0000FF),
                new Stat("Toughness", "toughness", 0x86A3F6),
                new Stat("Knockback Resistance", "knockback_resistance", 0x828282));
        group(lines, subject, "OFFENSE", "offense", 0xFF5555, new Stat("Strength", "strength", 0x373737));
        group(lines, subject, "SPEED", "speed", 0xFFFF55, new Stat("Speed", "speed", 0xFFFF00));
        group(lines, subject, "AGILITY", "agility", 0x55FF55,
                new Stat("Agility", "agility", 0x199819),
                new Stat("Jump Boost", "jump_boost", 0xECA202),
                new Stat("Flight", "flight", 0xFFFFFF));
        lines.add(heading("OTHER", 0xAAAAAA));
        // Recovery is the regeneration attribute as a share of 7, floored: a value of 5 gives
        // floor(5 / 7 * 100) = 71%.
        lines.add(value("Recovery", (int) Math.floor(integer(subject, "attribute/regeneration") / 7.0 * 100) + "%", 0xFF8383));
        lines.add(value("Stamina", Integer.toString(integer(subject, "stamina/max")), 0x55FF55));
        lines.add(value("Genetic Points", Integer.toString(integer(subject, "genetic/points")), 0x5555FF));
        lines.add(value("Stability", CyberneticStability.remaining(subject) + "%", 0xFFAA00));
        lines.add(heading("POWERS", 0xAA00AA));
        String[] slots = {"Primary", "Secondary", "Tertiary"};
        for (int i = 0; i < slots.length; i++) {
            // Reads px/special_power, px/special_power2 and px/special_power3. An id with no
            // registry entry shows as None when 0 and as Unknown (id) otherwise, both in grey.
            int id = integer(subject, "px/special_power" + (i == 0 ? "" : i + 1));
            Optional<RegistryEntries.SpecialPower> power = FenviliaRegistries.SPECIAL_POWERS.get(id);
            lines.add(value(slots[i], power.map(RegistryEntries.SpecialPower::name).orElse(id == 0 ? "None" : "Unknown (" + id + ")"), power.map(p -> color(p.color())).orElse(0x555555)));
        }
        boolean weaknessHeader = false;
        // The WEAKNESSES heading is added only before the first slot whose id resolves, so a
        // subject with no weaknesses gets no empty section.
        for (int i = 1; i <= 3; i++) {
            var weakness = FenviliaRegistries.WEAKNESSES.get(integer(subject, "weakness" + i));
            if (weakness.isEmpty()) continue;
            if (!weaknessHeader) { lines.add(heading("WEAKNESSES", 0xFF5555)); weaknessHeader = true; }
            lines.add(text("  " + weakness.get().name(), color(weakness.get().color())));
        }
        // Age is only shown for subjects holding the Viltrumite power.
        if (hasPower(subject, "fenvilia:special_power/viltrumite"))
            lines.add(value("Age", Integer.toString(integer(subject, "viltrumite/age")), 0xFFFFFF));
        // Adds nothing when no implant is installed.
        lines.addAll(InstalledImplants.report(subject));

        String[] limbs = {"arm_left", "arm_right", "leg_left", "leg_right"};
        int[] injuries = new int[limbs.length];
        boolean injured = false;
        // All four limb damages are read first, so the injury section, which lists every limb
        // including unhurt ones at 0%, appears only if some limb is above zero.
        for (int i = 0; i < limbs.length; i++) {
            injuries[i] = integer(subject, "one_for_all/" + limbs[i] + "_damage");
            injured |= injuries[i] > 0;
        }
        if (injured) {
            lines.add(text("--------------------------", 0x555555));
            lines.add(heading("INJURY ANALYSIS", 0xFF5555));
            String[] names = {"Left Arm", "Right Arm", "Left Leg", "Right Leg"};
            for (int i = 0; i < limbs.length; i++) lines.add(value(names[i], injuries[i] + "%", 0xFF5555));
        }
        lines.add(text("--------------------------", 0x555555));
        return List.copyOf(lines);
    }

    /** One stat line: label, attribute attachment and display colour. */
    private record Stat(String name, String attachment, int color) {}
    private static void group(List<Component> lines, LivingEntity subject, String title, String development,
                              int color, Stat... stats) {
        // Development is a fraction: 0.5 shows as 50%, and every stat in the group is scaled by
        // it.
        float progress = PlayerAttachments.get(subject, "fenvilia:" + development + "/development");
        // Formats to two decimals, then strips trailing zeros and a bare point: 0.125 becomes
        // 12.50 and then 12.5, and 1.0 becomes 100.00 and then 100.
        String percentage = String.format(Locale.ROOT, "%.2f", progress * 100F).replaceFirst("\\.?0+$", "");
        lines.add(heading(title + " ", color).append(text("(" + percentage + "% Developed)", 0xAAAAAA)));
        for (Stat stat : stats)
            lines.add(value(stat.name(), (int) Math.floor((double) integer(subject, "attribute/" + stat.attachment()) * progress + 1.0E-6) + "%", stat.color()));
    }
    private static int integer(LivingEntity entity, String id) {
        // Every id is read under the fenvilia: namespace, so callers pass only the path.
        return PlayerAttachments.<Integer>get(entity, "fenvilia:" + id);
    }
    /**
     * Drops the first character before parsing, so #FF5555 gives 0xFF5555.
     */
    private static int color(String hex) { return Integer.parseInt(hex.substring(1), 16); }
    private static MutableComponent text(String text, int color) {
        return Component.literal(text).withStyle(s -> s.withColor(TextColor.fromRgb(color)));
    }
    private static MutableComponent heading(String text, int color) { return text(text, color).withStyle(s -> s.withBold(true)); }
    private static Component value(String label, String value, int color) {
        return text("  " + label + ": ", 0xCFCFCF).append(text(value, color));
    }
    private static boolean hasPower(LivingEntity subject, String id) {
        // A power id missing from the registry yields false rather than an exception, although
        // lookupOrThrow still throws if the power registry itself is absent.
        Optional<Holder.Reference<Power>> power = subject.registryAccess().lookupOrThrow(PalladiumRegistryKeys.POWER)
                .get(ResourceKey.create(PalladiumRegistryKeys.POWER, Identifier.parse(id)));
        return power.isPresent() && PalladiumEntityData.get(subject,
                PalladiumEntityDataTypes.SUPERPOWER_HANDLER.get()).has(power.get());
    }
}

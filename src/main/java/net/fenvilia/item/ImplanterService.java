/*
 * Installs or removes implants on a target, using the implanter tool held in the main hand. When
 * no implant id is given, the operator's TYPE attachment selects the implant definition. The
 * four-argument use checks the tool, the target, armor penetration and the current implant state.
 * It then toggles the power and implant attachments, moves the implant item between the operator's
 * inventory and the target, deals 3 piercing damage and plays a sound. The destabilizer also
 * carries its depowerment level between the item component and the target's level attachment, so
 * an extracted implant keeps the level it was installed with.
 */
package net.fenvilia.item;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.genetics.GeneticAnalyzer;
import net.fenvilia.item.restraint.DeviceSounds;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.ElectromagneticPulse;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.InjectionPenetration;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;

public final class ImplanterService {
    public static final String STATE = "fenvilia:destabilizer_implant";
    public static final String TYPE = "fenvilia:implanter/type";
    public static final String MODE = "fenvilia:implanter/mode";
    public static final String WORN_POWER = "fenvilia:items/utility/genetic_destabilizer_implant";
    private static final Identifier TOOL = Identifier.parse("fenvilia:implanter");

    private ImplanterService() {
    }

    public static boolean use(Player operator, double range, String mode) {
        // Extraction without a selected implant type defaults to the destabilizer.
        if (mode.equals("extract") && (int) PlayerAttachments.get(operator, TYPE) == 0) {
            return use(operator, range, mode, "destabilizer");
        }
        Optional<RegistryEntries.Implant> selection = FenviliaRegistries.IMPLANTS.entries().values().stream()
                .filter(i -> i.selection() == (int) PlayerAttachments.get(operator, TYPE)).findFirst();
        return selection.isPresent() && use(operator, range, mode, selection.get().id());
    }

    public static boolean use(Player operator, double range, String mode, String selected) {
        RegistryEntries.Implant definition = FenviliaRegistries.IMPLANTS.byId(selected).orElse(null);
        if (definition == null) return false;
        Identifier implantItem = Identifier.parse(definition.item());
        // Requires a server level, a living operator not blocked by an electromagnetic pulse, the
        // implanter in the main hand, and a mode of implant or extract. Any of these failing
        // returns false with no message.
        if (!(operator.level() instanceof ServerLevel level) || !operator.isAlive()
                || ElectromagneticPulse.blocksDevices(operator)
                || !BuiltInRegistries.ITEM.getKey(operator.getMainHandItem().getItem()).equals(TOOL)
                || (!mode.equals("implant") && !mode.equals("extract"))) {
            return false;
        }

        // A crouching operator targets themself. Otherwise GeneticAnalyzer.target picks a target
        // within range.
        LivingEntity target = operator.isCrouching() ? operator : GeneticAnalyzer.target(operator, range);
        if (target == null || !target.isAlive() || target.level() != level) {
            return fail(operator, "NO LIVING TARGET WITHIN " + range + " BLOCKS");
        }
        boolean extract = mode.equals("extract");
        // The target's armor value and health decide whether the implanter can get through.
        if (!InjectionPenetration.allows(target.getArmorValue(), target.getHealth(), target.getMaxHealth())) {
            operator.sendOverlayMessage(Component.literal(extract ? "TOO DURABLE TO EXTRACT IMPLANT" : "TOO DURABLE TO IMPLANT"));
            return false;
        }
        // An attachment value of 0 means not installed, and extraction requires exactly 1.
        int current = PlayerAttachments.get(target, definition.attachment());
        ItemStack supply = ItemStack.EMPTY;
        if (!extract) {
            if (current != 0) return fail(operator, "THIS IMPLANT IS ALREADY INSTALLED");
            // Takes the first matching stack in inventory order, and only one item from it is
            // consumed later.
            for (int slot = 0; slot < operator.getInventory().getContainerSize(); slot++) {
                ItemStack stack = operator.getInventory().getItem(slot);
                if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(implantItem)) {
                    supply = stack;
                    break;
                }
            }
            if (supply.isEmpty()) return fail(operator, "MISSING " + definition.name().toUpperCase(Locale.ROOT));
        } else if (current != 1) {
            return fail(operator, "NO " + definition.name().toUpperCase(Locale.ROOT) + " INSTALLED");
        }

        // The damage type is looked up before any changes, so a missing damage type throws while
        // the target is still untouched.
        Holder.Reference<DamageType> damageType = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:piercing")));
        // Installing grants the base powers first. Both directions then switch the implant's power
        // on or off.
        if (!extract) GeneticPowers.giveBase(target);
        GeneticPowers.setPower(target, definition.power(), !extract);
        boolean destabilizer = definition.id().equals("destabilizer");
        // Only the destabilizer reads a level: from the target when extracting, and from the
        // supply stack when installing. For example, a stack without the level component installs
        // at 3.
        int depowermentLevel = destabilizer
                ? (extract ? DestabilizerImplant.level(target) : DestabilizerImplant.level(supply))
                : 3;
        // Extraction resets the target's level to 3, after depowermentLevel has already captured
        // the old value.
        if (destabilizer) PlayerAttachments.set(target, DestabilizerImplant.LEVEL, extract ? 3 : depowermentLevel);
        PlayerAttachments.set(target, definition.attachment(), extract ? 0 : 1);
        // MODE records the last action: 1 after extracting and 0 after installing.
        PlayerAttachments.set(operator, MODE, extract ? 1 : 0);
        if (!extract) {
            supply.shrink(1);
            operator.getInventory().setChanged();
            // TYPE is reset to 0 after an install, so a later extract call with no selection falls
            // back to the destabilizer.
            PlayerAttachments.set(operator, TYPE, 0);
        } else {
            ItemStack recovered = new ItemStack(BuiltInRegistries.ITEM.getValue(implantItem));
            if (destabilizer) recovered.set(FenviliaAbilities.DEPOWERMENT_LEVEL.get(), depowermentLevel);
            // If the inventory has no room, the recovered item is dropped at the operator.
            if (!operator.getInventory().add(recovered)) operator.drop(recovered, false);
            operator.getInventory().setChanged();
        }
        // The damage names the operator as its source entity.
        target.hurtServer(level, new DamageSource(damageType, operator), 3);
        DeviceSounds.play(target, "implanter_blitz");
        operator.sendOverlayMessage(Component.literal(extract ? "IMPLANT EXTRACTED" : "IMPLANT INSTALLED"));
        return true;
    }

    private static boolean fail(Player operator, String text) {
        operator.sendOverlayMessage(Component.literal(text));
        return false;
    }
}

/*
 * Decides whether an entity may unlock the exosuit and performs that unlock. hasPower asks the
 * Palladium superpower handler for the mechanical intuitiveness power. ownsPower also needs the
 * "fenvilia.superhuman" tag and a special power slot holding 51. canInteract adds liveness and
 * several action blocks. unlock runs these checks in order, then resets genetic attributes, spends
 * all points and sets the unlocked flag, returning a translation key for the outcome.
 */
package net.fenvilia.power.exosuit;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.fenvilia.genetics.GeneticTrait;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.threetag.palladium.entity.data.PalladiumEntityData;
import net.threetag.palladium.entity.data.PalladiumEntityDataTypes;
import net.threetag.palladium.registry.PalladiumRegistryKeys;

public final class ExosuitUnlock {
    public static final Identifier POWER = Identifier.parse("fenvilia:special_power/mechanical_intuitiveness");
    public static final String UNLOCKED = "fenvilia:mechanical_intuitiveness/exosuit_unlocked";
    public static final String HIDDEN = "fenvilia:mechanical_intuitiveness/dismantle_hidden";
    public static final String POINTS = "fenvilia:genetic/points";

    public static boolean learned(LivingEntity entity) {
        // Reads the boolean attachment that unlock sets once the unlock succeeds.
        return PlayerAttachments.get(entity, UNLOCKED);
    }

    public static boolean hasPower(LivingEntity entity) {
        // lookupOrThrow and getOrThrow throw if the power registry or the power entry is missing,
        // rather than returning false.
        return PalladiumEntityData.get(entity, PalladiumEntityDataTypes.SUPERPOWER_HANDLER.get())
                .has(entity.registryAccess().lookupOrThrow(PalladiumRegistryKeys.POWER).getOrThrow(ResourceKey.create(PalladiumRegistryKeys.POWER, POWER)));
    }

    public static boolean ownsPower(LivingEntity entity) {
        // Having the power is not enough; the entity must also carry the tag and have it in one of
        // its own slots.
        if (!hasPower(entity) || !entity.entityTags().contains("fenvilia.superhuman")) return false;
        // Special power slots are stored as "special_power", "special_power2" ... "special_power13".
        for (int index = 1; index <= 13; index++) {
            // Slot 1 uses the bare name; for example, index 3 reads "fenvilia:px/special_power3".
            AttachmentType<Integer> type = PlayerAttachments.type("fenvilia:px/special_power" + (index == 1 ? "" : index));
            // hasData is checked before getData, so slots that were never set are skipped.
            if (entity.hasData(type) && entity.getData(type) == 51) return true;
        }
        return false;
    }

    public static boolean canConstruct(LivingEntity entity) {
        return ownsPower(entity) && learned(entity);
    }

    public static boolean canInteract(LivingEntity entity) {
        return entity.isAlive() && hasPower(entity) && !StasisControl.abilityInputBlocked(entity)
                && !StasisControl.itemsBlocked(entity) && !entity.hasEffect(SerumEffects.FROZEN)
                && !PreventActionsAbility.blocked(entity);
    }

    public static String unlock(ServerPlayer player) {
        // All checks run before any attachment is written, so a refused unlock leaves the player
        // unchanged.
        if (!canInteract(player) || !ownsPower(player)) return "message.fenvilia.exosuit.requires_own_power";
        if (learned(player)) return "message.fenvilia.exosuit.already_unlocked";
        if (PlayerAttachments.<Integer>get(player, POINTS) < 4) return "message.fenvilia.exosuit.insufficient_points";
        // Each attribute trait's attachment type is looked up before any of their values are
        // written.
        for (GeneticTrait trait : GeneticTrait.values()) if (trait.attribute()) PlayerAttachments.type(trait.attachment());
        for (GeneticTrait trait : GeneticTrait.values()) if (trait.attribute()) {
            // Flag traits are reset to false and numeric traits to 0; traits that are not
            // attributes are left alone.
            if (trait.flag()) PlayerAttachments.<Boolean>set(player, trait.attachment(), false);
            else PlayerAttachments.<Integer>set(player, trait.attachment(), 0);
        }
        // Example: a player holding 7 points ends with 0, not 3.
        PlayerAttachments.<Integer>set(player, POINTS, 0);
        PlayerAttachments.<Boolean>set(player, UNLOCKED, true);
        return "message.fenvilia.exosuit.unlocked";
    }

    private ExosuitUnlock() {}
}

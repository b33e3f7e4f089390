/*
 * Keeps a server-wide record of which player owns each unique special power, and grants or strips
 * that power to match it. The record is an immutable string map attached to the overworld: the key
 * is the power id as decimal text and the value is the owner's UUID text. Only id 29 is treated as
 * unique. claim, move and assign write through setOwner, while owner and owns read the record.
 * assign also grants a fixed bundle of powers and a tag, then calls reconcile on the previous
 * owner, which strips id 29 from anyone who no longer owns it.
 */
package net.fenvilia.power.genetics;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.threetag.palladium.power.PowerUtil;

public final class UniquePowerData {
    private static final DeferredRegister<AttachmentType<?>> TYPES =
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");

    /** Owner UUIDs by unique power id, stored on the overworld. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, String>>> OWNERS =
        TYPES.register("unique_power/owners", () -> AttachmentType
            .builder(() -> Map.<String, String>of())
            .serialize(Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("owners"))
            .build());

    private UniquePowerData() {}

    /**
     * This must be given the mod event bus so that the OWNERS attachment type is registered before
     * any level data is read.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    /**
     * Only id 29 is unique; every other id passes available without checks and is refused by
     * claim.
     */
    public static boolean unique(int id) {
        return id == 29;
    }

    public static String slot(int index) {
        // Slot 1 has no suffix, so slot(1) is "fenvilia:px/special_power" and slot(3) is
        // "fenvilia:px/special_power3".
        return "fenvilia:px/special_power" + (index == 1 ? "" : index);
    }

    /**
     * This reads the overworld's map whatever level is passed, so one owner holds across all
     * dimensions. For example, owner(level, 29) looks up the key "29". UUID.fromString throws if
     * the stored text is not a valid UUID.
     */
    public static Optional<UUID> owner(ServerLevel level, int id) {
        String value = level.getServer().overworld().getData(OWNERS).get(String.valueOf(id));
        return value == null ? Optional.empty() : Optional.of(UUID.fromString(value));
    }

    /**
     * Non-players and entities in a client level never own anything, even if their UUID is stored.
     */
    public static boolean owns(LivingEntity user, int id) {
        return user instanceof Player && user.level() instanceof ServerLevel level
            && owner(level, id).filter(user.getUUID()::equals).isPresent();
    }

    /**
     * A non-unique id is available to any entity. A unique id is available only to a player in a
     * server level while no owner is recorded. For example, available(mob, 5) is true, but
     * available(mob, 29) is false.
     */
    public static boolean available(LivingEntity user, int id) {
        return !unique(id) || user instanceof Player && user.level() instanceof ServerLevel level
            && owner(level, id).isEmpty();
    }

    private static void setOwner(ServerLevel level, int id, UUID owner) {
        ServerLevel world = level.getServer().overworld();
        // The stored map is immutable, so it is copied, one entry is added or overwritten, and an
        // immutable copy replaces the attachment.
        HashMap<String, String> next = new HashMap<>(world.getData(OWNERS));
        next.put(String.valueOf(id), owner.toString());
        world.setData(OWNERS, Map.copyOf(next));
    }

    public static boolean claim(LivingEntity user, int id) {
        // available alone passes non-unique ids, so the unique check keeps them out of the record.
        // When both checks pass, available has shown the user is a player in a server level, so
        // the cast holds.
        if (!available(user, id) || !unique(id)) return false;
        setOwner((ServerLevel) user.level(), id, user.getUUID());
        return true;
    }

    public static boolean move(LivingEntity from, LivingEntity to, int id) {
        // owns proves that from is a player in a server level. Requiring the same level object
        // lets the cast and the write cover both players.
        if (!owns(from, id) || !(to instanceof Player) || to.level() != from.level()) return false;
        setOwner((ServerLevel) from.level(), id, to.getUUID());
        return true;
    }

    public static boolean assign(ServerPlayer user, int slot) {
        if (slot < 1 || slot > 3) return false;
        // The previous owner is read before the overwrite, because afterwards only the new owner
        // is recorded.
        Optional<UUID> previous = owner(user.level(), 29);
        setOwner(user.level(), 29, user.getUUID());
        GeneticPowers.giveBase(user);
        GeneticPowers.setPower(user, "fenvilia:attributes", true);
        user.addTag("fenvilia.superhuman");
        GeneticPowers.setPower(user, "fenvilia:generic/stamina", true);
        GeneticPowers.setPower(user, "fenvilia:generic/serum_traits", true);
        GeneticPowers.setPower(user, "fenvilia:misc/combat_specialist", true);
        // Id 29 goes into the chosen slot first. The loop then clears any copy in every other slot
        // from 1 to 13. For example, with slot 2 it checks slot(1) and slot(3) through slot(13).
        GeneticPowers.replaceSpecialPower(user, slot, 29);
        for (int i = 1; i <= 13; i++) {
            if (i != slot && (int) PlayerAttachments.get(user, slot(i)) == 29) {
                GeneticPowers.replaceSpecialPower(user, i, 0, true);
            }
        }
        // The previous owner is reconciled only if they are another player who is online.
        // getPlayer gives null for offline players, which map turns into an empty Optional. By now
        // owns(previous, 29) is false, so reconcile strips the power.
        previous.filter(id -> !id.equals(user.getUUID()))
            .map(id -> user.level().getServer().getPlayerList().getPlayer(id))
            .ifPresent(UniquePowerData::reconcile);
        return true;
    }

    /**
     * Does nothing in a client level or for the current owner of id 29. Any other entity has every
     * slot from 1 to 13 holding 29 cleared, and the power_manipulation power switched off if
     * present.
     */
    public static void reconcile(LivingEntity user) {
        if (!(user.level() instanceof ServerLevel) || owns(user, 29)) return;
        for (int i = 1; i <= 13; i++) {
            if ((int) PlayerAttachments.get(user, slot(i)) == 29)
                GeneticPowers.replaceSpecialPower(user, i, 0, true);
        }
        if (PowerUtil.hasPower(user, Identifier.parse("fenvilia:special_power/power_manipulation")))
            GeneticPowers.setPower(user, "fenvilia:special_power/power_manipulation", false);
    }
}

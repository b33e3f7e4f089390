/*
 * Tracks how much blood each donor, keyed by UUID string, has infused into a target, in a compound
 * tag attachment. change adjusts one donor's amount on the server within the shared cap. update
 * then mirrors the capped total into the blood attachment and switches the infused power. maintain
 * is the periodic pass: it clears everything while the target holds a torchflower or is
 * biokinetic, and otherwise slowly drains small pools. When the total reaches 0 the donor
 * attachment is removed, so hasData also serves as an "any blood" check.
 */
package net.fenvilia.genetics;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.SerumEffects;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.PowerUtil;

/** Per-donor blood accounting for a maximum total of 2,000 persisted pool points. */
public final class InfusedBlood {
    public static final String POWER = "fenvilia:effect/special_power/biokinesis/blood_infused";
    private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(
            NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> DONORS =
            TYPES.register("biokinesis/donors", () -> AttachmentType.builder(CompoundTag::new)
                    .serialize(CompoundTag.CODEC.fieldOf("donors"))
                    .build());

    private InfusedBlood() {
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    public static int amount(LivingEntity target, UUID donor) {
        return target.hasData(DONORS) ? target.getData(DONORS).getIntOr(donor.toString(), 0) : 0;
    }

    public static int total(LivingEntity target) {
        if (!target.hasData(DONORS)) {
            return 0;
        }
        CompoundTag donors = target.getData(DONORS);
        int total = 0;
        for (String key : donors.keySet()) {
            // Each donor is clamped to 0..2000 before summing, and the sum is capped again, so a
            // stored negative or oversized value cannot push the total out of range.
            total += Math.clamp(donors.getIntOr(key, 0), 0, 2_000);
        }
        return Math.min(2_000, total);
    }

    /** Changes a donor's contribution within the total cap and returns whether anything changed. */
    public static boolean change(LivingEntity target, UUID donor, int delta) {
        if (target.level().isClientSide() || delta == 0) {
            return false;
        }
        // Biokinetic targets can still lose blood but cannot receive any.
        if (delta > 0 && isBiokinetic(target)) {
            return false;
        }
        // The tag is copied and set back whole, so the attachment is replaced rather than edited
        // in place.
        CompoundTag donors = target.hasData(DONORS) ? target.getData(DONORS).copy() : new CompoundTag();
        int before = amount(target, donor);
        // The upper bound is this donor's amount plus the room left under the cap. With before
        // 300, total 1500 and delta 800, the limit is 800, so next becomes 800 instead of 1100.
        // The long sum avoids int overflow for large deltas.
        int next = Math.clamp((long) before + delta, 0, before + 2_000 - total(target));
        if (next == before) {
            return false;
        }
        // A donor that drops to 0 is removed, so the key set lists only current contributors.
        if (next == 0) {
            donors.remove(donor.toString());
        } else {
            donors.putInt(donor.toString(), next);
        }
        target.setData(DONORS, donors);
        update(target);
        return true;
    }

    private static void update(LivingEntity target) {
        int total = total(target);
        PlayerAttachments.set(target, "fenvilia:biokinesis/blood", total);
        if (total > 0) {
            GeneticPowers.giveBase(target);
        } else {
            // With no blood left, both cm_ effect powers are switched off.
            for (String effect : List.of("cm_destroy", "cm_restrain")) {
                GeneticPowers.setPower(target, "fenvilia:effect/special_power/biokinesis/" + effect, false);
            }
        }
        GeneticPowers.setPower(target, POWER, total > 0);
        if (total == 0) {
            target.removeData(DONORS);
        }
    }

    public static void maintain(LivingEntity target) {
        if (!target.hasData(DONORS)) {
            // Even with no donors the update runs, which forces the blood attachment to 0 and the
            // infused power off.
            update(target);
            return;
        }
        if (target.getMainHandItem().is(Items.TORCHFLOWER) || isBiokinetic(target)) {
            target.removeData(DONORS);
            update(target);
            return;
        }
        // Decay applies only below a total of 500 and only on ticks where tickCount is a multiple
        // of 3001. Each donor then loses 4 points: a donor at 6 drops to 2, and one at 3 is
        // removed.
        if (total(target) < 500 && target.tickCount % 3_001 == 0) {
            CompoundTag donors = target.getData(DONORS).copy();
            // The keys are copied because entries are removed while iterating.
            for (String key : List.copyOf(donors.keySet())) {
                int next = Math.max(0, donors.getIntOr(key, 0) - 4);
                if (next == 0) {
                    donors.remove(key);
                } else {
                    donors.putInt(key, next);
                }
            }
            target.setData(DONORS, donors);
            update(target);
        }
    }

    public static boolean isBiokinetic(LivingEntity entity) {
        EntityPowerHandler handler = PowerUtil.getPowerHandler(entity);
        // A missing power handler means not biokinetic. Biokinesis counts only while the genetic
        // destabilizer effect is absent.
        return handler != null
                && handler.getPowerInstance(Identifier.parse("fenvilia:special_power/biokinesis")) != null
                && !entity.hasEffect(SerumEffects.GENETIC_DESTABILIZER);
    }
}

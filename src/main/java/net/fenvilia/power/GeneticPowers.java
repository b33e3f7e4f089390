/*
 * Grants and revokes Palladium powers on an entity's superpower handler on the server, and keeps
 * Fenvilia's attachment values, entity tags and genome in step with those powers. setPower is the
 * single path into the handler, and every other method routes its grants and removals through it.
 * Special powers live in thirteen attachment slots plus a temporary slot, weaknesses in three
 * slots and genetic defects in two. The fenvilia.superhuman tag, added by give and removed by
 * remove, decides whether a slot change made by replaceSpecialPower reaches the handler at once.
 */
package net.fenvilia.power;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.genetics.Genome;
import net.fenvilia.genetics.GenomeData;
import net.fenvilia.genetics.MobGenetics;
import net.fenvilia.genetics.PowerColors;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.ability.genetics.CopyPowerAbility;
import net.fenvilia.power.ability.genetics.PowerManipulationAbility;
import net.fenvilia.power.duplication.CloneLedger;
import net.fenvilia.power.electrokinesis.ElectricalEnergy;
import net.fenvilia.power.genetics.UniquePowerData;
import net.fenvilia.power.stockpile.StockpileData;
import net.fenvilia.power.stockpile.StockpileService;
import net.fenvilia.registry.FenviliaRegistries;
import net.threetag.palladium.entity.data.PalladiumEntityData;
import net.threetag.palladium.entity.data.PalladiumEntityDataTypes;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.superpower.EntitySuperpowerHandler;
import net.threetag.palladium.registry.PalladiumRegistryKeys;

/// Grants and removes genetic powers for players and mobs.
public final class GeneticPowers {
    private GeneticPowers() {}

    /**
     * Adds the Palladium power named by id when present is true and removes it otherwise. Removals
     * first run Fenvilia-side cleanup, and two grants first check ownership records.
     */
    public static void setPower(LivingEntity entity, String id, boolean present) {
        // Client-side calls return silently, so only the server changes powers and a client caller
        // gets no error.
        if (entity.level().isClientSide()) return;
        // Power Manipulation can only be granted when UniquePowerData records the entity as owning
        // 29; otherwise the grant throws instead of bypassing that record.
        if (present && id.equals("fenvilia:special_power/power_manipulation")
                && !UniquePowerData.owns(entity, 29))
            throw new IllegalStateException("Power Manipulation must be assigned through its world ownership record");
        // The cleanup hooks run before handler.remove and whether or not the power is held, so
        // running energy, clones and a copied power are torn down even when the removal itself
        // changes nothing.
        if (!present && id.equals("fenvilia:special_power/electrokinesis")) ElectricalEnergy.stop(entity);
        if (!present && id.equals("fenvilia:special_power/duplication")) CloneLedger.clear(entity);
        if (!present && id.equals("fenvilia:special_power/copy")) CopyPowerAbility.clear(entity);
        if (!present && id.equals("fenvilia:special_power/power_manipulation"))
            PowerManipulationAbility.lost(entity);
        if (!present && id.equals("fenvilia:special_power/thermokinesis")) {
            for (String mode : List.of("frost_mode", "fire_mode", "phosphor_mode"))
                PlayerAttachments.set(entity, "fenvilia:thermokinesis/" + mode, 0);
        }
        // One For All is granted only while StockpileService.functional holds; give checks
        // StockpileData embers before it asks for this grant.
        if (present && id.equals("fenvilia:special_power/one_for_all") && !StockpileService.functional(entity))
            throw new IllegalStateException("Stockpile must be assigned through its world ownership record");
        // An id that fails to parse, or is missing from the power registry, throws here, after the
        // cleanup hooks above have already run for a removal.
        Holder.Reference<Power> power = entity.registryAccess().lookupOrThrow(PalladiumRegistryKeys.POWER)
                .getOrThrow(ResourceKey.create(PalladiumRegistryKeys.POWER, Identifier.parse(id)));
        EntitySuperpowerHandler handler = PalladiumEntityData.get(entity,
                PalladiumEntityDataTypes.SUPERPOWER_HANDLER.get());
        // A power already held is not added again, so repeated grants do nothing; handler.add
        // returning false becomes an exception.
        if (present) {
            if (!handler.has(power) && !handler.add(power))
                throw new IllegalStateException("Cannot grant " + id + ": missing parent or full main-power limit");
        } else handler.remove(power);
    }

    /**
     * Reconciles the stockpile and unique-power records before any grant. It then seeds founder
     * genetics for mobs or power colors for players, grants the base and shared powers, and
     * finally grants whatever the slot attachments hold.
     */
    public static void give(LivingEntity entity) {
        StockpileService.reconcile(entity);
        UniquePowerData.reconcile(entity);
        if (!(entity instanceof Player)) MobGenetics.ensureFounder(entity);
        else PowerColors.initialize(entity);
        giveBase(entity);
        setPower(entity, "fenvilia:attributes", true);
        if (entity instanceof Player) {
            setPower(entity, "fenvilia:generic/stamina", true);
            setPower(entity, "fenvilia:misc/combat_specialist", true);
            PlayerAttachments.get(entity, "fenvilia:combat_specialist/skillpoints");
        }
        setPower(entity, "fenvilia:generic/serum_traits", true);
        entity.addTag("fenvilia.superhuman");
        PlayerAttachments.set(entity, "fenvilia:energybar", 0);
        PlayerAttachments.set(entity, "fenvilia:temporalis/meter", 0);
        // processed remembers ids already granted, so an id stored in several of the 13 slots has
        // its tag, initial values and minimums applied once; empty slots holding 0 are skipped.
        HashSet<Integer> processed = new HashSet<>();
        for (int slot = 1; slot <= 13; slot++) {
            // Slot 1 uses the bare key and slots 2 to 13 append their number, so slot 4 reads
            // fenvilia:px/special_power4; replaceSpecialPower and remove use the same naming.
            int id = (int) PlayerAttachments.get(entity, "fenvilia:px/special_power" + (slot == 1 ? "" : slot));
            if (id == 0 || !processed.add(id)) continue;
            FenviliaRegistries.SPECIAL_POWERS.get(id).ifPresent(power -> {
                setPower(entity, power.power(), true);
                if (power.tag() != null && !power.tag().isEmpty()) entity.addTag(power.tag());
                // initialValues overwrite attachments, while minimumValues only raise them: with a
                // minimum of 5, a current 3 becomes 5 and a current 8 stays 8.
                power.initialValues().forEach((key, value) -> PlayerAttachments.set(entity, key, value));
                power.minimumValues().forEach((key, value) -> PlayerAttachments.set(entity, key,
                        Math.max((int) PlayerAttachments.get(entity, key), value)));
            });
        }
        // The weakness slots fenvilia:weakness1 to weakness3 are not deduplicated; an id missing
        // from WEAKNESSES yields an empty Optional and is skipped.
        for (int slot = 1; slot <= 3; slot++) {
            int id = (int) PlayerAttachments.get(entity, "fenvilia:weakness" + slot);
            FenviliaRegistries.WEAKNESSES.get(id).ifPresent(w -> setPower(entity, w.power(), true));
        }
        // The temporary slot is granted only if its entry is copyable, and unlike the permanent
        // slots it applies no tag or attachment values.
        int temporary = (int) PlayerAttachments.get(entity, "fenvilia:px/special_power_temp");
        FenviliaRegistries.SPECIAL_POWERS.get(temporary).filter(p -> p.copyable())
                .ifPresent(p -> setPower(entity, p.power(), true));
        if (StockpileData.embers(entity).functional())
            setPower(entity, "fenvilia:special_power/one_for_all", true);
    }

    /**
     * Without preserveHiddenGenes, the genome is left exactly as GenomeData.capture records it.
     */
    public static void replaceSpecialPower(LivingEntity entity, int slot, int next) {
        replaceSpecialPower(entity, slot, next, false);
    }

    /// Replaces one slot.  With preserveHiddenGenes, a gene in slots 1-3 keeps
    /// its inherited maternal and paternal alleles.
    public static void replaceSpecialPower(LivingEntity entity, int slot, int next,
            boolean preserveHiddenGenes) {
        // Slots outside 1-13 throw, and a nonzero next missing from SPECIAL_POWERS throws from
        // orElseThrow, in both cases before the slot is written; next 0 clears the slot.
        if (slot < 1 || slot > 13) throw new IllegalArgumentException("Invalid special power slot " + slot);
        Genome before = preserveHiddenGenes ? GenomeData.snapshot(entity) : null;
        var entry = next == 0 ? null : FenviliaRegistries.SPECIAL_POWERS.get(next).orElseThrow();
        String key = "fenvilia:px/special_power" + (slot == 1 ? "" : slot);
        int previous = (int) PlayerAttachments.get(entity, key);
        // Powers reach the handler only while the entity carries fenvilia.superhuman; otherwise
        // only the attachment and genome change, and a later give grants from the stored slots.
        boolean active = entity.entityTags().contains("fenvilia.superhuman");
        // alreadyOwned is true when another slot already holds next, and then the new entry's tag
        // and values are not applied again.
        boolean alreadyOwned = false;
        for (int i = 1; i <= 13; i++) {
            if (i != slot && (int) PlayerAttachments.get(entity,
                    "fenvilia:px/special_power" + (i == 1 ? "" : i)) == next) alreadyOwned = true;
        }
        // The new power is granted before the slot is written and before the old power is removed,
        // so a grant that throws leaves both the slot and the previous power as they were.
        if (active && entry != null) setPower(entity, entry.power(), true);
        PlayerAttachments.set(entity, key, next);
        // previous counts as retained if the temporary slot or any slot holds it after the write.
        // For example, changing slot 2 from 7 to 9 while slot 5 also holds 7 keeps power 7 and its
        // tag.
        boolean previousRetained = (int) PlayerAttachments.get(entity,
                "fenvilia:px/special_power_temp") == previous;
        for (int i = 1; i <= 13; i++) {
            if ((int) PlayerAttachments.get(entity,
                    "fenvilia:px/special_power" + (i == 1 ? "" : i)) == previous) previousRetained = true;
        }
        // The old power is removed only when the value really changed and nothing else holds it.
        // Copy and cellular regeneration get extra cleanup, and cellular regeneration also loses
        // its death and complete-stop effect powers.
        if (active && previous != 0 && previous != next && !previousRetained)
            FenviliaRegistries.SPECIAL_POWERS.get(previous).ifPresent(old -> {
                if (old.id().equals("copy")) CopyPowerAbility.clear(entity);
                if (old.id().equals("cellular_regeneration")) {
                    setPower(entity, "fenvilia:effect/special_power/cellular_regeneration/death", false);
                    setPower(entity, "fenvilia:effect/generic/complete_stop", false);
                }
                setPower(entity, old.power(), false);
                if (old.tag() != null) entity.removeTag(old.tag());
            });
        // The new entry's tag, initial values and minimums follow the same rules as in give, and
        // are skipped when next equals previous.
        if (active && entry != null && !alreadyOwned && previous != next) {
            if (entry.tag() != null && !entry.tag().isEmpty()) entity.addTag(entry.tag());
            entry.initialValues().forEach((id, value) -> PlayerAttachments.set(entity, id, value));
            entry.minimumValues().forEach((id, value) -> PlayerAttachments.set(entity, id,
                    Math.max((int) PlayerAttachments.get(entity, id), value)));
        }
        // capture runs after the slot write so it sees the new value. With preserveHiddenGenes,
        // the captured gene for slots 1-3 is then rebuilt from the snapshot's maternal and
        // paternal alleles, with next as its first field.
        GenomeData.capture(entity);
        if (before != null && slot <= 3) {
            Genome genome = entity.getData(GenomeData.GENOME);
            var genes = new HashMap<>(genome.traits());
            // The trait key is the attachment key without the fenvilia: prefix, for example
            // px/special_power2; a slot with no gene in the snapshot keeps the captured gene.
            String path = key.substring("fenvilia:".length());
            Genome.Gene old = before.traits().get(path);
            if (old != null) genes.put(path, new Genome.Gene(next, old.maternal(), old.paternal()));
            entity.setData(GenomeData.GENOME, new Genome(genes));
        }
    }

    /**
     * Strips every Fenvilia power and tag and resets power attachments; the energy bar is set to
     * 1, the opposite of the 0 set in give.
     */
    public static void remove(LivingEntity entity) {
        setPower(entity, "fenvilia:effect/weakness/drowning", false);
        setPower(entity, "fenvilia:effect/weakness/sound", false);
        setPower(entity, "fenvilia:effect/special_power/cellular_regeneration/death", false);
        setPower(entity, "fenvilia:effect/generic/complete_stop", false);
        setPower(entity, "fenvilia:generic/stamina", false);
        setPower(entity, "fenvilia:generic/serum_traits", false);
        // Every registered special power and weakness is removed, not only those named in slots,
        // so powers granted from the temporary or stale slots are cleared too.
        FenviliaRegistries.SPECIAL_POWERS.entries().values().forEach(power -> {
            setPower(entity, power.power(), false);
            if (power.tag() != null) entity.removeTag(power.tag());
        });
        FenviliaRegistries.WEAKNESSES.entries().values().forEach(w -> setPower(entity, w.power(), false));
        setPower(entity, "fenvilia:attributes", false);
        PlayerAttachments.set(entity, "fenvilia:energybar", 1);
        PlayerAttachments.set(entity, "fenvilia:base_abilities/toggle", 0);
        PlayerAttachments.set(entity, "fenvilia:px/special_power_temp", 0);
        int first = (int) PlayerAttachments.get(entity, "fenvilia:px/special_power");
        int second = (int) PlayerAttachments.get(entity, "fenvilia:px/special_power2");
        int third = (int) PlayerAttachments.get(entity, "fenvilia:px/special_power3");
        // Slots 4-13 are zeroed only when none of slots 1-3 holds 25 or 29. Slots 1-3 are never
        // cleared here, so a later give grants their powers again.
        if (first != 25 && second != 25 && third != 25 && first != 29
                && second != 29 && third != 29)
            for (int slot = 4; slot <= 13; slot++)
                PlayerAttachments.set(entity, "fenvilia:px/special_power" + slot, 0);
        entity.removeTag("fenvilia.superhuman");
    }

    /**
     * Grants base abilities, then one or two defects drawn at random with replacement, so both
     * slots can get the same defect. Registry keys are stored through Integer.parseInt and must be
     * integer strings. An empty registry leaves only the base grant, and when one defect is chosen
     * the second slot is left untouched.
     */
    public static void giveDefect(LivingEntity entity) {
        giveBase(entity);
        var entries = FenviliaRegistries.GENETIC_DEFECTS.entries().entrySet().stream().toList();
        if (entries.isEmpty()) return;
        int count = entity.getRandom().nextBoolean() ? 2 : 1;
        for (int slot = 1; slot <= count; slot++) {
            var chosen = entries.get(entity.getRandom().nextInt(entries.size()));
            PlayerAttachments.set(entity, "fenvilia:genetic_defect" + slot, Integer.parseInt(chosen.getKey()));
            setPower(entity, chosen.getValue().power(), true);
        }
    }

    /**
     * Removes every registered defect power, not only the two in the slots, and then zeroes both
     * slots.
     */
    public static void clearDefects(LivingEntity entity) {
        FenviliaRegistries.GENETIC_DEFECTS.entries().values().forEach(d -> setPower(entity, d.power(), false));
        PlayerAttachments.set(entity, "fenvilia:genetic_defect1", 0);
        PlayerAttachments.set(entity, "fenvilia:genetic_defect2", 0);
    }

    /**
     * Grants base abilities to any living entity; give and giveDefect both start by calling it.
     */
    public static void giveBase(LivingEntity entity) {
        setPower(entity, "fenvilia:base_abilities", true);
        // Only players without a chosen stamina path get the default one.
        if (entity instanceof Player
                && (int) PlayerAttachments.get(entity, "fenvilia:mana_stamina/path") == 0)
            setPower(entity, "fenvilia:generic/stamina_path", true);
    }
}

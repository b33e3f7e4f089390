/*
 * Keeps one world-wide stockpile power whose ownership chain is stored as data on the overworld,
 * and mirrors it onto per-entity attachment values under a shared key prefix. assign and transfer
 * write the new chain first, restore the old chain if granting the power throws, then strip stray
 * copies of the power and reset the new holder's table. maintain recomputes the projected table
 * (stockpile, limb deltas, strengths, tolerance gains, granted history powers) and then heals
 * limbs. reconcile strips the power and its granted powers from entities that no longer qualify.
 * output and overload change requested levels and damage limbs that exceed tolerance, and
 * registerEvents forwards qualifying melee hits to enabled stockpile abilities.
 */
package net.fenvilia.power.stockpile;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.fenvilia.genetics.MobGenetics;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.ability.ai.MobCombatControllerAbility;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryPlayerData;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.util.PlayerUtil;

/** Source-of-truth transitions, admin transfers, reserve decay, and visible table projection. */
public final class StockpileService {
    /**
     * PREFIX is prepended by get and set, so the key "activated" is stored as
     * "fenvilia:one_for_all/activated".
     */
    public static final String POWER = "fenvilia:special_power/one_for_all", PREFIX = "fenvilia:one_for_all/";
    /**
     * The four limbs that carry separate output, muscle output, delta and strength values; the
     * finger output is kept apart from them.
     */
    public static final List<String> LIMBS = List.of("arm_right", "arm_left", "leg_right", "leg_left");

    private StockpileService() {}
    public static int get(LivingEntity e, String key) { return PlayerAttachments.get(e, PREFIX + key); }
    /**
     * Writes only when the value changes, so maintain can set every projected value on each call
     * without rewriting unchanged attachments.
     */
    public static void set(LivingEntity e, String key, int value) { if (get(e, key) != value) PlayerAttachments.set(e, PREFIX + key, value); }
    /**
     * Only the chain owner counts for mobs; a player without ownership still counts while the
     * embers they kept are functional.
     */
    public static boolean functional(LivingEntity e) { return StockpileData.owns(e) || e instanceof Player && StockpileData.embers(e).functional(); }
    public static boolean active(LivingEntity e) { return functional(e) && get(e, "activated") == 1 && !e.hasEffect(net.fenvilia.power.SerumEffects.GENETIC_DESTABILIZER); }
    /**
     * Scans all 13 special-power slots, so history grants never disable a power the entity also
     * holds in its own slots.
     */
    public static boolean natural(LivingEntity e, int id) { for (int i = 1; i <= 13; i++) if (PlayerAttachments.<Integer>get(e, slotKey(i)) == id) return true; return false; }

    /**
     * Returns false when nobody owns the chain. Otherwise it stores the updated chain and, if the
     * owner is found, copies the new stockpile into their table and runs maintain on them.
     */
    public static boolean setReserve(ServerLevel level, int value) {
        var chain = StockpileData.chain(level);
        if (!chain.assigned()) return false;
        var next = chain.withReserve(value);
        level.getServer().overworld().setData(StockpileData.CHAIN, next);
        var holder = findHolder(level, next.owner().orElseThrow());
        if (holder != null) { set(holder, "stockpile", next.stockpile()); maintain(holder); }
        return true;
    }

    /**
     * Slot 1 has no numeric suffix, so slot 1 gives "fenvilia:px/special_power" and slot 3 gives
     * "fenvilia:px/special_power3".
     */
    public static String slotKey(int slot) { return "fenvilia:px/special_power" + (slot == 1 ? "" : slot); }
    /**
     * Zeroes the level, outputs and progression but puts tolerance back at 5, and keeps the colour
     * while raising it to at least 1.
     */
    public static void reset(LivingEntity e) {
        set(e, "tolerance_level", 5); set(e, "activated", 0); set(e, "form", 0); set(e, "current_level", 0); set(e, "finger_output", 0);
        for (var part : LIMBS) { set(e, part + "_output", 0); set(e, part + "_muscle_output", 0); }
        set(e, "skillpoints", 0); set(e, "progression", 0); set(e, "color", Math.max(1, get(e, "color")));
    }

    /**
     * Looks in the online player list first, then in every level for a loaded living entity with
     * that UUID; returns null when none is found.
     */
    private static LivingEntity findHolder(ServerLevel level, UUID owner) {
        var player = level.getServer().getPlayerList().getPlayer(owner);
        if (player != null) return player;
        for (var candidate : level.getServer().getAllLevels()) if (candidate.getEntity(owner) instanceof LivingEntity living) return living;
        return null;
    }

    /**
     * Accepts only living players or mobs on the server, with a slot from 1 to 3. A non-admin call
     * fails once the chain is claimed, while an admin call reassigns it. The chain is written
     * before prepare and the grant, so a runtime failure there restores the old chain and
     * rethrows.
     */
    public static boolean assign(LivingEntity e, int slot, boolean admin) {
        if (!(e instanceof Player) && !(e instanceof Mob) || !(e.level() instanceof ServerLevel level) || slot < 1 || slot > 3 || !e.isAlive()) return false;
        var old = StockpileData.chain(level);
        if (!admin && old.assigned()) return false;
        var chain = admin ? old.reassign(e.getUUID()) : old.claim(e.getUUID());
        var world = level.getServer().overworld();
        world.setData(StockpileData.CHAIN, chain);
        try {
            prepare(e);
            GeneticPowers.replaceSpecialPower(e, slot, StockpileChain.POWER);
        } catch (RuntimeException failure) {
            world.setData(StockpileData.CHAIN, old);
            throw failure;
        }
        // A new holder keeps no leftover embers.
        e.setData(StockpileData.EMBERS, StockpileEmbers.NONE);
        // Clears the power from the other two starting slots, so the holder keeps a single copy.
        for (int i = 1; i <= 3; i++) if (i != slot && PlayerAttachments.<Integer>get(e, slotKey(i)) == StockpileChain.POWER) GeneticPowers.replaceSpecialPower(e, i, 0);
        reset(e); set(e, "stockpile", chain.stockpile());
        // The previous owner, if still loaded, is reconciled at once so they lose the power
        // instead of waiting for their own maintain.
        if (old.assigned() && !old.ownedBy(e.getUUID())) {
            var previous = findHolder(level, old.owner().orElseThrow());
            if (previous != null) reconcile(previous);
        }
        maintain(e);
        return true;
    }

    /**
     * Entities already tagged "fenvilia.superhuman" skip genetics setup. Untagged non-players
     * first get founder genetics. The tag is added last, so repeated calls skip those first two
     * steps.
     */
    static void prepare(LivingEntity e) {
        if (!(e instanceof Player) && !e.entityTags().contains("fenvilia.superhuman")) MobGenetics.ensureFounder(e, false);
        if (!e.entityTags().contains("fenvilia.superhuman")) GeneticPowers.give(e);
        GeneticPowers.giveBase(e); GeneticPowers.setPower(e, "fenvilia:attributes", true);
        if (e instanceof Player) GeneticPowers.setPower(e, "fenvilia:generic/stamina", true);
        GeneticPowers.setPower(e, "fenvilia:generic/serum_traits", true);
        if (e instanceof Player) GeneticPowers.setPower(e, "fenvilia:misc/combat_specialist", true);
        if (e instanceof Mob mob) mob.setPersistenceRequired();
        e.addTag("fenvilia.superhuman");
    }

    /**
     * Needs two distinct living entities on the same server level, a player or mob target, and a
     * source that owns the chain. A voluntary transfer (theft false) also needs source tolerance
     * of at least 100 and, for a player target, at least 2 genetic points, which are deducted
     * further down.
     */
    public static boolean transfer(LivingEntity source, LivingEntity target, int destination, boolean theft) {
        if ((!(target instanceof Player) && !(target instanceof Mob)) || source == target || source.level() != target.level() || !(source.level() instanceof ServerLevel level) || !source.isAlive() || !target.isAlive() || !StockpileData.owns(source)) return false;
        if (!theft && (get(source, "tolerance_level") < 100 || target instanceof Player && (int) PlayerAttachments.get(target, "fenvilia:genetic/points") < 2)) return false;
        // Destination 0 picks the first empty slot of 1 to 3. If slots 1 and 2 are filled it picks
        // 3, and if all three are filled slot 3 is overwritten.
        if (destination == 0) {
            destination = 3;
            for (int i = 1; i <= 3; i++) if (PlayerAttachments.<Integer>get(target, slotKey(i)) == 0) { destination = i; break; }
        }
        if (destination < 1 || destination > 13) return false;
        var old = StockpileData.chain(level);
        // The source's slot-1 power id goes into the transfer; an id the registry does not know
        // becomes 0.
        int sourceType = PlayerAttachments.get(source, slotKey(1));
        if (FenviliaRegistries.SPECIAL_POWERS.get(sourceType).isEmpty()) sourceType = 0;
        var chain = theft ? old.steal(source.getUUID(), target.getUUID()) : old.transfer(source.getUUID(), target.getUUID(), sourceType);
        // Embers come from the old chain and the source's current table value before the chain is
        // replaced; only voluntary transfers from players leave embers.
        var sourceEmbers = !theft && source instanceof Player ? StockpileEmbers.from(old, get(source, "stockpile")) : StockpileEmbers.NONE;
        var world = level.getServer().overworld();
        world.setData(StockpileData.CHAIN, chain);
        try {
            prepare(target); GeneticPowers.replaceSpecialPower(target, destination, StockpileChain.POWER);
        } catch (RuntimeException failure) {
            world.setData(StockpileData.CHAIN, old);
            throw failure;
        }
        source.setData(StockpileData.EMBERS, sourceEmbers);
        // Each source slot holding the power is emptied after theft, or turned into the embers
        // power after a voluntary transfer.
        for (int i = 1; i <= 13; i++) if (PlayerAttachments.<Integer>get(source, slotKey(i)) == StockpileChain.POWER) GeneticPowers.replaceSpecialPower(source, i, theft ? 0 : StockpileChain.EMBERS, theft);
        target.setData(StockpileData.EMBERS, StockpileEmbers.NONE);
        reset(target); set(target, "stockpile", chain.stockpile());
        if (!theft && target instanceof Player) PlayerAttachments.set(target, "fenvilia:genetic/points", (int) PlayerAttachments.get(target, "fenvilia:genetic/points") - 2);
        set(source, "activated", 0); set(source, "holder", 0);
        // A source left with functional embers has the power enabled again, because the slot
        // replacement above changes it.
        if (sourceEmbers.functional()) GeneticPowers.setPower(source, POWER, true);
        maintain(source); maintain(target); return true;
    }

    /**
     * Non-owners lose the power from every slot. Anyone neither owner nor holding functional
     * embers also gets their flags cleared, granted history removed, and the power disabled if
     * present.
     */
    public static void reconcile(LivingEntity e) {
        if (!(e.level() instanceof ServerLevel)) return;
        if (!StockpileData.owns(e)) for (int i = 1; i <= 13; i++) if (PlayerAttachments.<Integer>get(e, slotKey(i)) == StockpileChain.POWER) GeneticPowers.replaceSpecialPower(e, i, 0, true);
        if (!functional(e)) { set(e, "activated", 0); set(e, "holder", 0); clearHistory(e); if (PowerUtil.getPowerHandler(e).getPowerInstance(Identifier.parse(POWER)) != null) GeneticPowers.setPower(e, POWER, false); }
    }

    /**
     * Work gated on tickCount % 20 or % 24 happens only on calls made on those ticks.
     */
    public static void maintain(LivingEntity e) {
        if (!(e.level() instanceof ServerLevel level)) return;
        if (!functional(e)) { reconcile(e); return; }
        boolean holder = StockpileData.owns(e); set(e, "holder", holder ? 1 : 0);
        // While a relay is active, the holder's stockpile is derived from game ticks elapsed since
        // RELAY_STARTED and the chain value; otherwise it is the chain value.
        if (holder) set(e, "stockpile", StockpileRelay.active(e) ? StockpileRelay.reserve(level.getGameTime() - (long) e.getData(StockpileData.RELAY_STARTED), StockpileData.chain(level).stockpile()) : StockpileData.chain(level).stockpile());
        else { var embers = StockpileData.embers(e); if (active(e) && e.tickCount % 24 == 0) { embers = embers.spend(1); e.setData(StockpileData.EMBERS, embers); } set(e, "stockpile", embers.reserve()); if (!embers.functional()) { reconcile(e); return; } }
        // Mobs run at full output: mode 0 with delta 100 minus the current level, so a current
        // level of 30 gives delta 70 and every output becomes 100. They activate only when their
        // controller allows it and their target is alive.
        if (e instanceof Mob mob) { set(e, "tolerance_level", 100); set(e, "form", 0); output(e, 0, 100 - get(e, "current_level")); set(e, "activated", MobCombatControllerAbility.allowed(mob) && mob.getTarget() != null && mob.getTarget().isAlive() ? 1 : 0); }
        // Runs after the mob activation, so the destabilizer or negative stamina always wins.
        if (e.hasEffect(net.fenvilia.power.SerumEffects.GENETIC_DESTABILIZER) || e instanceof Player && (int) PlayerAttachments.get(e, "fenvilia:stamina") < 0) set(e, "activated", 0);
        if (holder && get(e, "tolerance_level") == 0) reset(e);
        for (var part : LIMBS) { set(e, part + "_delta", get(e, part + "_output") - get(e, "current_level")); float bonus = (float) bonus(e, part); var key = PREFIX + part + "_strength"; if (PlayerAttachments.<Float>get(e, key) != bonus) PlayerAttachments.set(e, key, bonus); }
        for (var part : List.of("finger", "arm_right", "arm_left", "leg_right", "leg_left")) { float strength = (float) strength(e, part); var key = PREFIX + part + "_effective"; if (PlayerAttachments.<Float>get(e, key) != strength) PlayerAttachments.set(e, key, strength); }
        // Every 5 skillpoints buy one tolerance point up to 100. With tolerance 97 and 23
        // skillpoints, gain is min(3, 4) = 3, leaving 8 skillpoints and tolerance 100.
        if (holder && get(e, "skillpoints") >= 5 && get(e, "tolerance_level") < 100) { int gain = Math.min(100 - get(e, "tolerance_level"), get(e, "skillpoints") / 5); set(e, "skillpoints", get(e, "skillpoints") - gain * 5); set(e, "tolerance_level", get(e, "tolerance_level") + gain); }
        // Holders sync to the chain's power list, ember carriers to their embers' list.
        if (e.tickCount % 20 == 0) grantHistory(e, holder ? StockpileData.chain(level).powers() : StockpileData.embers(e).powers());

        recoverInjuries(e);
    }

    /**
     * The repair amount starts from the regeneration attribute every 20 ticks. The highest enabled
     * cellular regeneration level from 10 down to 2 wins: level 7 or more repairs every 2 ticks,
     * levels 5 and 6 every 10, and lower levels every 20, by 1 point (5 points at level 10). The
     * Regeneration effect adds 1 point every 160 ticks.
     */
    private static void recoverInjuries(LivingEntity e) {
        if (e.hasEffect(net.fenvilia.power.SerumEffects.GENETIC_DESTABILIZER)) return;
        int repair = e.tickCount % 20 == 0 ? (int) PlayerAttachments.get(e, "fenvilia:attribute/regeneration") : 0;
        var powers = PowerUtil.getPowerHandler(e); var passive = powers == null ? null : powers.getPowerInstance(Identifier.parse("fenvilia:special_power/cellular_regeneration"));
        if (passive != null) for (int level = 10; level >= 2; level--) { var ability = net.fenvilia.power.AbilityLookup.get(passive, "cellular_regeneration" + level); if (ability != null && ability.isEnabled()) { int interval = level >= 7 ? 2 : level >= 5 ? 10 : 20; if (e.tickCount % interval == 0) repair = Math.max(repair, level == 10 ? 5 : 1); break; } }
        if (e.hasEffect(net.minecraft.world.effect.MobEffects.REGENERATION) && e.tickCount % 160 == 0) repair++;
        if (repair <= 0) return;
        // Fingers 1-4 belong to the right arm, 5-8 to the left; only biological limbs heal.
        for (var part : parts()) { String limb = part.startsWith("finger") ? Integer.parseInt(part.substring(6)) <= 4 ? "arm_right" : "arm_left" : part; if (RegistryPlayerData.installedCybernetic(e, body(limb)).filter(c -> !c.type().equals("Biological")).isEmpty()) set(e, part + "_damage", Math.max(0, get(e, part + "_damage") - repair)); }
    }

    /**
     * Enables each required registered power that is not held naturally and records it. Recorded
     * ids no longer required are dropped, and their power is disabled unless held naturally. The
     * record is stored sorted and written only when it changes.
     */
    private static void grantHistory(LivingEntity e, List<Integer> required) {
        var suppressed = new HashSet<>((Collection<Integer>) e.getData(StockpileData.GRANTS));
        for (int id : required) if (!natural(e, id) && FenviliaRegistries.SPECIAL_POWERS.get(id).isPresent()) { GeneticPowers.setPower(e, FenviliaRegistries.SPECIAL_POWERS.get(id).orElseThrow().power(), true); suppressed.add(id); }
        for (int id : List.copyOf(suppressed)) if (!required.contains(id)) { if (!natural(e, id)) GeneticPowers.setPower(e, FenviliaRegistries.SPECIAL_POWERS.get(id).orElseThrow().power(), false); suppressed.remove(id); }
        List<Integer> next = suppressed.stream().sorted().toList();
        if (!e.getData(StockpileData.GRANTS).equals(next)) e.setData(StockpileData.GRANTS, next);
    }

    /**
     * Does nothing without recorded grants; otherwise removes the record and disables each
     * recorded power that is not held naturally.
     */
    public static void clearHistory(LivingEntity e) {
        if (!e.hasData(StockpileData.GRANTS)) return;
        List<Integer> grants = e.getData(StockpileData.GRANTS); e.removeData(StockpileData.GRANTS);
        for (int id : grants) if (!natural(e, id)) FenviliaRegistries.SPECIAL_POWERS.get(id).ifPresent(power -> GeneticPowers.setPower(e, power.power(), false));
    }

    /**
     * Output divided by 11.4432, scaled by stockpile over 10000: output 100 with stockpile 10000
     * gives about 8.74.
     */
    public static double bonus(LivingEntity e, String part) { return get(e, part + "_output") / 11.4432D * get(e, "stockpile") / 10000D; }

    /**
     * Keeps muscle output between a floor and the requested value. With current 120, requested 150
     * and stored muscle 0, the floor is 100 + 30 = 130, so 130 is returned. When requested is
     * below current, requested is returned.
     */
    public static int muscleOutput(LivingEntity e, String part) {
        int current = get(e, "current_level"), requested = get(e, part + "_output");
        int compatibleMinimum = Math.min(current, 100) + Math.max(0, requested - current);
        return Math.min(requested, Math.max(compatibleMinimum, get(e, part + "_muscle_output")));
    }

    /**
     * Starts from attack damage, subtracts the arm bonus for each enabled arm strength ability
     * ("arm_right" looks up "one_for_all_strength_right_arm"), then adds this part's bonus. The
     * result never falls below the attack damage value or 0.
     */
    public static double strength(LivingEntity e, String part) {
        var attack = e.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        double vanilla = attack == null ? 0 : e.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE), base = vanilla;
        var powers = PowerUtil.getPowerHandler(e); var stockpile = powers == null ? null : powers.getPowerInstance(Identifier.parse(POWER));
        if (stockpile != null) for (var limb : List.of("arm_right", "arm_left")) { var p = limb.split("_"); var ability = net.fenvilia.power.AbilityLookup.get(stockpile, "one_for_all_strength_" + p[1] + "_" + p[0]); if (ability != null && ability.isEnabled()) base -= bonus(e, limb); }
        return Math.max(vanilla, Math.max(0D, base + get(e, part + "_output") / 11.4432D * get(e, "stockpile") / 10000D));
    }

    /**
     * Mode 8 only toggles the hand. Mode 0 sets the body level and all outputs to one value
     * clamped to 0 to 200. Modes 1 to 7 shift the named outputs, each clamped separately. Any
     * other mode changes only the selector. Touched limbs in mode 0 get muscle output min(level,
     * 100): current 150 with delta +80 gives outputs of 200 and muscle output 100.
     */
    public static void output(LivingEntity e, int mode, int delta) {
        if (mode == 8) { set(e, "left_right", delta > 0 ? 1 : 0); if (e instanceof net.minecraft.server.level.ServerPlayer player) player.sendOverlayMessage(net.minecraft.network.chat.Component.literal(delta > 0 ? "Hand: Left" : "Hand: Right").withColor(0xADD8E6)); return; }
        List<String> targets = switch (mode) { case 0 -> List.of("current_level", "finger_output", "arm_right_output", "arm_left_output", "leg_right_output", "leg_left_output"); case 1 -> List.of("finger_output"); case 2 -> List.of("arm_right_output"); case 3 -> List.of("arm_left_output"); case 4 -> List.of("leg_right_output"); case 5 -> List.of("leg_left_output"); case 6 -> List.of("arm_right_output", "arm_left_output"); case 7 -> List.of("leg_right_output", "leg_left_output"); default -> List.of(); };
        int bodyNext = Math.clamp(get(e, "current_level") + delta, 0, 200);
        for (var key : targets) set(e, key, mode == 0 ? bodyNext : Math.clamp(get(e, key) + delta, 0, 200));
        for (var limb : LIMBS) if (targets.contains(limb + "_output")) set(e, limb + "_muscle_output", mode == 0 ? Math.min(bodyNext, 100) : get(e, limb + "_output"));
        set(e, "output_selector", mode); if (e instanceof net.minecraft.server.level.ServerPlayer player) player.sendOverlayMessage(net.minecraft.network.chat.Component.literal("Output: " + get(e, targets.isEmpty() ? "current_level" : targets.getFirst()) + "% | Tolerance: " + get(e, "tolerance_level") + "%").withColor(0xADD8E6));
    }

    /**
     * The four limbs come first, then finger1 to finger8.
     */
    public static List<String> parts() { return List.of("arm_right", "arm_left", "leg_right", "leg_left", "finger1", "finger2", "finger3", "finger4", "finger5", "finger6", "finger7", "finger8"); }
    /**
     * Maps "arm_right" to "arm_lower_right"; callers pass limb names, not finger names.
     */
    public static String body(String part) { var p = part.split("_"); return p[0] + "_lower_" + p[1]; }

    /**
     * Only players take overload damage. Damage grows by at least 1, scaled by feedback and capped
     * at 100: output 150, tolerance 50 and feedback 6 add 100 * 6 / 60 = 10. When a limb reaches
     * 100, its upper and lower implants are consumed. If any implant was removed, a sound plays
     * and a flash reaches players within 20 blocks.
     */
    public static void overload(LivingEntity e, String part, int feedback) {
        if (!(e instanceof Player)) return;
        int output = get(e, part.startsWith("finger") ? "finger_output" : part + "_output"), tolerance = get(e, "tolerance_level");
        if (output <= tolerance) return; int damage = Math.min(100, get(e, part + "_damage") + Math.max(1, (output - tolerance) * feedback / (tolerance + 10)));
        set(e, part + "_damage", damage); if (damage < 100 || part.startsWith("finger")) return;
        String limb = part.split("_")[0], side = part.split("_")[1]; boolean removed = false;
        for (var segment : List.of("upper", "lower")) { String slot = limb + "_" + segment + "_" + side; var implant = RegistryPlayerData.installedCybernetic(e, slot).orElse(null); if (implant != null) removed |= RegistryPlayerData.consumeCybernetic(e, slot, implant.id()); }
        if (removed && e.level() instanceof ServerLevel server) {
            var explode = net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:explosion"));
            PlayerUtil.playSoundToAll(server, e.getX(), e.getY(), e.getZ(), explode.getRange(1), explode, net.minecraft.sounds.SoundSource.PLAYERS, 1, 1);
            var flash = net.minecraft.core.particles.ColorParticleOption.create(net.minecraft.core.particles.ParticleTypes.FLASH, 0xFFFFFFFF);
            for (var viewer : server.players()) if (viewer.distanceToSqr(e) <= 20D * 20D) server.sendParticles(viewer, flash, true, true, e.getX(), e.getY(), e.getZ(), 1, 0, 0, 0, 0);
        }
    }

    /**
     * Accepts only positive damage dealt directly by an active living attacker on the server, as a
     * player or mob attack. Hits are ignored while blitz is enabled; otherwise every enabled
     * stockpile ability instance gets onMelee with the victim.
     */
    public static void registerEvents() { NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Post event) -> { if (event.getInflictedDamage() <= 0 || !(event.getSource().getEntity() instanceof LivingEntity user) || event.getSource().getDirectEntity() != user || user.level().isClientSide() || !active(user) || (!event.getSource().is(DamageTypes.PLAYER_ATTACK) && !event.getSource().is(DamageTypes.MOB_ATTACK))) return; var powers = PowerUtil.getPowerHandler(user); var stockpile = powers.getPowerInstance(Identifier.parse(POWER)); if (stockpile == null || net.fenvilia.power.AbilityLookup.get(stockpile, "blitz").isEnabled()) return; for (var instance : net.fenvilia.power.AbilityLookup.enabledInstances(user, FenviliaAbilities.STOCKPILE.get())) instance.getAbility().onMelee(user, event.getEntity(), instance); }); }
}

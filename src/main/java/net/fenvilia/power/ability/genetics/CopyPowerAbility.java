/*
 * Copies the special-power id from one of a target's slots into the user's temporary attachment,
 * then grants that power and its tag through GeneticPowers and raises listed attachment values to
 * their minimums. attempt runs on the first tick and on every enabled tick until a copy succeeds
 * for that ability instance. lastTick then either reports why nothing was copied or, in lifecycle
 * mode, clears the grant once the holder no longer has this power. A respawn listener clears the
 * temporary grant after death. Slot attachments are Integer values keyed
 * "fenvilia:px/special_power", with slots above 1 appending their number.
 */
package net.fenvilia.power.ability.genetics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.fenvilia.genetics.GeneticAnalyzer;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.entity.data.PalladiumEntityData;
import net.threetag.palladium.entity.data.PalladiumEntityDataTypes;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;
import net.threetag.palladium.power.superpower.EntitySuperpowerHandler;

/**
 * Temporarily copies a power, not a body slot. The grant survives logout but is cleared on
 * respawn after death unless the holder also owns the same power in one of its own slots.
 */
public final class CopyPowerAbility extends Ability {

    /**
     * Attachment holding the id of the currently copied power; 0 is treated as nothing to clear by
     * the respawn listener.
     */
    public static final String TEMP = "fenvilia:px/special_power_temp";
    /**
     * range must lie between 0 and 128 and defaults to 2; lifecycle turns an instance into a
     * cleanup-only variant that never copies.
     */
    public static final MapCodec<CopyPowerAbility> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                    Codec.doubleRange(0, 128).optionalFieldOf("range", 2D).forGetter(a -> a.range),
                    Codec.BOOL.optionalFieldOf("lifecycle", false).forGetter(a -> a.lifecycle),
                    propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(instance, CopyPowerAbility::new));

    private final double range;
    private final boolean lifecycle;
    /**
     * Instances that already copied during their current activation; this stops repeat copies and
     * suppresses the failure message in lastTick.
     */
    private final Set<AbilityInstance<?>> completed = Collections.newSetFromMap(new WeakHashMap<>());

    public CopyPowerAbility(double range, boolean lifecycle, AbilityProperties properties,
                            AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.range = range;
        this.lifecycle = lifecycle;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.COPY_POWER.get();
    }

    /**
     * Must be called once during setup to register the listener. Returning from the End, the
     * client side and an empty temporary slot are all skipped, so only a normal respawn clears the
     * grant.
     */
    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            Player user = event.getEntity();
            if (event.isEndConquered() || user.level().isClientSide()
                    || (Integer) PlayerAttachments.get(user, TEMP) == 0) return;
            clear(user);
        });
    }

    /**
     * Checks slots 1 to 13. With id 0 this returns true as soon as any slot is empty, which makes
     * clear skip the revocation step.
     */
    public static boolean owned(LivingEntity user, int id) {
        for (int slot = 1; slot <= 13; slot++) {
            if ((Integer) PlayerAttachments.get(user,
                    "fenvilia:px/special_power" + (slot == 1 ? "" : String.valueOf(slot))) == id) return true;
        }
        return false;
    }

    /**
     * The temporary slot is zeroed first. The power and tag are revoked only if none of the user's
     * own slots holds the same id; an id missing from the registry revokes nothing.
     */
    public static void clear(LivingEntity user) {
        int previous = (Integer) PlayerAttachments.get(user, TEMP);
        PlayerAttachments.set(user, TEMP, 0);
        if (owned(user, previous)) return;
        FenviliaRegistries.SPECIAL_POWERS.get(previous).ifPresent(entry -> {
            GeneticPowers.setPower(user, entry.power(), false);
            if (entry.tag() != null) user.removeTag(entry.tag());
        });
    }

    /**
     * Both right-arm segment attachments must equal 1.
     */
    public static boolean biologicalRightArm(LivingEntity user) {
        return (Integer) PlayerAttachments.get(user, "fenvilia:body_part/arm_upper_right") == 1
                && (Integer) PlayerAttachments.get(user, "fenvilia:body_part/arm_lower_right") == 1;
    }

    /**
     * Copies the power in the target's slot (1-3) into the user's temporary slot, if the user has a
     * biological right arm and the power is copyable.
     */
    public static boolean copy(LivingEntity user, LivingEntity target, int slot) {
        // Fails for a user without a biological right arm, a null target, a slot outside 1 to 3,
        // or a target without the fenvilia.superhuman tag.
        if (!biologicalRightArm(user) || target == null || slot < 1 || slot > 3
                || !target.entityTags().contains("fenvilia.superhuman")) return false;
        int id = (Integer) PlayerAttachments.get(target,
                "fenvilia:px/special_power" + (slot == 1 ? "" : String.valueOf(slot)));
        RegistryEntries.SpecialPower entry = FenviliaRegistries.SPECIAL_POWERS.get(id).orElse(null);
        if (entry == null || !entry.copyable()) return false;
        // Copying a different id first clears the previous grant; re-copying the same id grants
        // again without clearing.
        if ((Integer) PlayerAttachments.get(user, TEMP) != id) clear(user);
        GeneticPowers.setPower(user, entry.power(), true);
        PlayerAttachments.set(user, TEMP, id);
        if (entry.tag() != null) user.addTag(entry.tag());
        // Minimums only raise values: with a current 2 and minimum 5 the value becomes 5, while a
        // current 7 stays 7.
        entry.minimumValues().forEach((key, minimum) -> PlayerAttachments.set(user, key,
                Math.max((Integer) PlayerAttachments.get(user, key), minimum)));
        return true;
    }

    /**
     * Reads the "copy_slots" mode switch of the same power and falls back to slot 1 if it is
     * absent; a non-numeric active key makes parseInt throw.
     */
    private int selectedSlot(AbilityInstance<?> instance) {
        AbilityInstance<?> selector = instance.getPowerInstance().getAbilities().get("copy_slots");
        return selector == null ? 1 : Integer.parseInt(ModeSwitchAbility.getActiveKey(selector));
    }

    /**
     * Mobs use their current attack target, which must be alive, within range and in line of
     * sight; players aim through GeneticAnalyzer, and any other entity gets null.
     */
    private LivingEntity target(LivingEntity user) {
        if (user instanceof Mob mob) {
            LivingEntity target = mob.getTarget();
            return target == null || !target.isAlive() || mob.distanceToSqr(target) > range * range
                    || !mob.hasLineOfSight(target) ? null : target;
        }
        if (user instanceof Player player) return GeneticAnalyzer.target(player, range);
        return null;
    }

    private void attempt(LivingEntity user, AbilityInstance<?> instance) {
        // Lifecycle instances, the client side, instances that already copied and holders under
        // the genetic destabilizer effect do nothing.
        if (lifecycle || user.level().isClientSide() || completed.contains(instance)
                || user.hasEffect(SerumEffects.GENETIC_DESTABILIZER)) return;
        int slot = selectedSlot(instance);
        var target = target(user);
        // Mobs ignore the selector and pick randomly among the target's copyable slots. If slots 1
        // and 3 qualify, nextInt(2) chooses between them, and with none qualifying the mob makes
        // no attempt.
        if (user instanceof Mob mob && target != null) {
            var available = new ArrayList<Integer>();
            for (int candidate = 1; candidate <= 3; candidate++) {
                int id = (Integer) PlayerAttachments.get(target,
                        "fenvilia:px/special_power" + (candidate == 1 ? "" : String.valueOf(candidate)));
                if (FenviliaRegistries.SPECIAL_POWERS.get(id).filter(power -> power.copyable()).isPresent()) {
                    available.add(candidate);
                }
            }
            if (available.isEmpty()) return;
            slot = available.get(mob.getRandom().nextInt(available.size()));
        }
        // On success the instance is marked complete, and the message names the power from the
        // temporary id that copy just stored.
        if (target != null && copy(user, target, slot)) {
            completed.add(instance);
            int id = (Integer) PlayerAttachments.get(user, TEMP);
            message(user, "Copied: " + FenviliaRegistries.SPECIAL_POWERS.get(id).orElseThrow().name()
                    + " (slot " + slot + ")", 0x637EF8);
        }
    }

    @Override
    public void firstTick(LivingEntity user, AbilityInstance<?> instance) {
        // Forgets any earlier success so each activation can copy once.
        completed.remove(instance);
        attempt(user, instance);
    }

    @Override
    public boolean tick(LivingEntity user, AbilityInstance<?> instance, boolean enabled) {
        // Retries every enabled tick until attempt succeeds.
        if (enabled) attempt(user, instance);
        return true;
    }

    @Override
    public void lastTick(LivingEntity user, AbilityInstance<?> instance) {
        if (user.level().isClientSide()) return;
        // Lifecycle mode: on deactivation the temporary grant is cleared unless the holder's
        // superpower handler still has the power this ability belongs to.
        if (lifecycle) {
            EntitySuperpowerHandler grants = PalladiumEntityData.get(user, PalladiumEntityDataTypes.SUPERPOWER_HANDLER.get());
            if (!grants.has(instance.getPowerInstance().getPower())) clear(user);
            return;
        }
        // No failure message after a successful copy.
        if (completed.remove(instance) || user.hasEffect(SerumEffects.GENETIC_DESTABILIZER)) return;
        // Reasons are checked in order: no target in range, target without the superhuman tag,
        // empty slot (id 0), and otherwise a non-copyable power. For mobs the slot shown is the
        // selector slot, not the random one.
        var target = target(user);
        int slot = selectedSlot(instance);
        String reason = "Aim at an active target within " + range + " blocks.";
        if (target != null) {
            int id = (Integer) PlayerAttachments.get(target,
                    "fenvilia:px/special_power" + (slot == 1 ? "" : String.valueOf(slot)));
            reason = !target.entityTags().contains("fenvilia.superhuman") ? "Target has no active powers."
                    : id == 0 ? "Target slot " + slot + " is empty."
                    : "Target slot " + slot + " cannot be copied.";
        }
        message(user, "Copy: " + reason, 0xFF7777);
    }

    /**
     * Only server players see overlay messages; other holders get none.
     */
    private static void message(LivingEntity user, String text, int color) {
        if (user instanceof ServerPlayer player) {
            player.sendOverlayMessage(Component.literal(text).withColor(color));
        }
    }

    public static final class Serializer extends FenviliaAbilitySerializer<CopyPowerAbility> {

        @Override
        public MapCodec<CopyPowerAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, CopyPowerAbility> documentation,
                                     HolderLookup.Provider lookupProvider) {
            documentation.addOptional("range", SettingType.simple("Number"), "Maximum targeting distance in blocks.");
            documentation.addOptional("lifecycle", SettingType.simple("Boolean"), "Enable the copy lifecycle operation.");
            documentation.setDescription("Copies the selected expressed target slot into special_power_temp. Both right arm segments must be biological (body-part value 1), including for mobs and direct copy calls. Registry copyable rules apply. Uses the holder's upgrades, never modifies hereditary slots. The temporary grant survives logout but is cleared on respawn after death; independently owned powers remain. range defaults to 2 blocks; Copy power's copy_slots mode_switch selects target slots 1-3.");
        }
    }
}

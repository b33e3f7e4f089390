/*
 * Moves special powers between numbered slots on the user and on a looked-at entity, gated by a
 * charge that must be built up first. The charge_take and charge_give modes run each server tick
 * while enabled, growing a Charge record kept in the static CHARGES map for the user. The take and
 * give modes act once, on their first tick, and call movePower only if that record is full and
 * still matches the current target, slots and source power. A charge ability must therefore be
 * held to completion before the matching take or give ability fires. The display mode prints the
 * unlocked slots, and the lifecycle mode hands each tick to UniquePowerData.reconcile.
 */
package net.fenvilia.power.ability.genetics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.genetics.GeneticAnalyzer;
import net.fenvilia.genetics.MobGenetics;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.genetics.UniquePowerData;
import net.fenvilia.power.stockpile.StockpileService;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class PowerManipulationAbility extends Ability {
    public static final String POWER = "fenvilia:special_power/power_manipulation";

    /**
     * The codec accepts any mode string; the constructor rejects unknown ones. Because
     * charge_ticks is at least 1, the percentage divisions in tick never divide by zero.
     */
    public static final MapCodec<PowerManipulationAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("mode").forGetter(a -> a.mode),
            Codec.doubleRange(.1, 128).optionalFieldOf("range", 4d).forGetter(a -> a.range),
            Codec.intRange(1, 12000).optionalFieldOf("charge_ticks", 100).forGetter(a -> a.chargeTicks),
            Action.LIST_CODEC.optionalFieldOf("success_actions", List.of()).forGetter(a -> a.successActions),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, PowerManipulationAbility::new));

    private final String mode;
    private final double range;
    private final int chargeTicks;
    private final List<Action> successActions;

    public PowerManipulationAbility(String mode, double range, int chargeTicks, List<Action> successActions, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        // Bad configuration fails here at load time, so the mode checks later on can compare
        // strings without a fallback case.
        if (!List.of("charge_take", "charge_give", "take", "give", "display", "lifecycle").contains(mode)) {
            throw new IllegalArgumentException("Unknown manipulation mode");
        }

        this.mode = mode;
        this.range = range;
        this.chargeTicks = chargeTicks;
        // List.copyOf gives an immutable snapshot, so the actions cannot change after
        // construction, and it rejects null elements.
        this.successActions = List.copyOf(successActions);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.POWER_MANIPULATION.get();
    }

    /**
     * Reads the active key of the mode-switch ability named by group in this same power and parses
     * it as the slot number. Integer.parseInt throws if that key is not an integer string.
     */
    private static int selected(AbilityInstance<?> ability, String group) {
        return Integer.parseInt(ModeSwitchAbility.getActiveKey(ability.getPowerInstance().getAbilities().get(group)));
    }

    // Interrupted time drains 0.8% of the required charge per elapsed tick.
    public static int decayed(int ticks, long elapsed, int need) {
        // The loss is clamped to the current ticks and negative elapsed time counts as zero, so
        // the result stays in 0..ticks. Example: ticks 50, elapsed 10, need 100 gives
        // 10*100*8/1000 = 8, so 42 remain. Integer division means that with need 100, a single
        // missed tick (800/1000) costs nothing.
        return Math.max(0, ticks - (int) Math.min(ticks, Math.max(0L, elapsed) * need * 8L / 1000L));
    }

    private static boolean unlocked(LivingEntity entity, int slot) {
        // Each slot 1 to 9 counts only if the power_manipulation power on the entity has a
        // matching store_slotN ability that is unlocked. Any slot outside that range is always
        // refused.
        if (slot < 1 || slot > 9) return false;
        var handler = PowerUtil.getPowerHandler(entity);
        var power = handler.getPowerInstance(Identifier.parse(POWER));
        var ability = power == null ? null : power.getAbilities().get("store_slot" + slot);
        return ability != null && ability.isUnlocked();
    }

    private LivingEntity target(LivingEntity entity) {
        // Only players can aim, so for any other entity this returns null and every mode that
        // needs a target stops early.
        return entity instanceof Player player ? GeneticAnalyzer.target(player, range) : null;
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> ability, boolean enabled) {
        // All work is server-side, and tick always returns true, so none of these early exits
        // turns the ability off.
        if (!enabled || entity.level().isClientSide()) return true;
        if (mode.equals("lifecycle")) {
            UniquePowerData.reconcile(entity);
            return true;
        }
        // The take, give and display modes do their work in firstTick and do nothing here.
        if (!mode.startsWith("charge_")) return true;
        boolean give = mode.equals("charge_give");
        var target = target(entity);
        int targetSlot = selected(ability, "target_slots"), storage = selected(ability, "storage_slots");
        // Taking needs the target to carry the fenvilia.superhuman tag; giving does not.
        if (target == null || !unlocked(entity, storage) || !give && !target.entityTags().contains("fenvilia.superhuman")) return true;
        // When giving, power flows from the user's storage slot to the target's selected slot.
        // When taking, it flows from the target's slot into the user's storage slot.
        int sourceSlot = give ? storage : targetSlot, destinationSlot = give ? targetSlot : storage;
        int source = (Integer) PlayerAttachments.get(give ? entity : target, UniquePowerData.slot(sourceSlot));
        int destination = (Integer) PlayerAttachments.get(give ? target : entity, UniquePowerData.slot(destinationSlot));
        // A slot value of 0 means empty. The reminder is throttled to once every 20 enabled ticks.
        if (source == 0 || destination != 0 || FenviliaRegistries.SPECIAL_POWERS.get(source).isEmpty()) {
            if (ability.getEnabledTicks() % 20 == 0) message(entity, source == 0 ? "The selected source slot is empty." : "The selected destination slot is occupied.");
            return true;
        }
        long now = entity.level().getGameTime();
        var charges = CHARGES.computeIfAbsent(entity, key -> new HashMap<>());
        var charge = charges.get(give ? "give" : "take");
        // The charge restarts from zero whenever the target entity, either slot, or the source
        // power changes. A collected target reads as null and also forces a restart.
        if (charge == null || charge.target.get() != target || charge.targetSlot != targetSlot || charge.storageSlot != storage || charge.power != source) {
            charge = new Charge(target, targetSlot, storage, source, now);
            charges.put(give ? "give" : "take", charge);
        }
        // The gap is the ticks missed since the last tick that was processed, minus one, so
        // tick-by-tick charging loses nothing and only interruptions cause decay.
        charge.ticks = decayed(charge.ticks, Math.max(0L, now - charge.lastTick - 1L), chargeTicks);
        charge.lastTick = now;
        // Every 10 enabled ticks the charge costs 8 stamina and marks the target; mobs also get
        // slowness with amplifier 99 for 40 ticks.
        if (ability.getEnabledTicks() % 10 == 0) {
            int stamina = (Integer) PlayerAttachments.get(entity, "fenvilia:stamina");
            // Negative stamina aborts before the increment below, so the charge does not grow on
            // that tick, though lastTick has already moved forward.
            if (stamina < 0) return true;
            StaminaAccounting.spend(entity, 8);
            target.addEffect(new MobEffectInstance(SerumEffects.VIBRATION, 12, 0, false, false, true));
            if (!(target instanceof Player)) target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 99, false, false, true));
        }
        // Capped at chargeTicks. A full charge waits here until the take or give mode consumes it.
        charge.ticks = Math.min(chargeTicks, charge.ticks + 1);
        if (ability.getEnabledTicks() % 5 == 0) {
            // Progress is shown every 5 enabled ticks as a percentage, e.g. 37 of 100 ticks shows
            // 37%. Giving power 29 shows a bold red warning instead, and the first few ticks also
            // send it to chat.
            if (give && source == 29 && entity instanceof ServerPlayer player) {
                MutableComponent warning = Component.literal("WARNING: Give away Power Manipulation! Extra slots will be erased. " + charge.ticks * 100 / chargeTicks + "%").withColor(0xFF3333).withStyle(ChatFormatting.BOLD);
                player.sendOverlayMessage(warning);
                if (charge.ticks <= 5) player.sendSystemMessage(warning);
            } else {
                message(entity, (give ? "Transfer" : "Take") + ": " + charge.ticks * 100 / chargeTicks + "%");
            }
        }
        return true;
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> ability) {
        if (entity.level().isClientSide()) return;
        if (mode.equals("display")) {
            // Each unlocked slot is listed with its registry name and the power's color, parsed as
            // hex after the first character of its color string; unknown or empty slots show
            // "Empty" in grey.
            for (int slot = 1; slot <= 9; slot++) if (unlocked(entity, slot)) {
                int index = (Integer) PlayerAttachments.get(entity, UniquePowerData.slot(slot));
                Optional<RegistryEntries.SpecialPower> value = FenviliaRegistries.SPECIAL_POWERS.get(index);
                if (entity instanceof ServerPlayer player) player.sendSystemMessage(Component.literal("Slot " + slot + ": " + value.map(RegistryEntries.SpecialPower::name).orElse("Empty")).withColor(value.map(power -> Integer.parseInt(power.color().substring(1), 16)).orElse(0x888888)));
            }
            return;
        }
        if (!mode.equals("take") && !mode.equals("give")) return;
        var target = target(entity);
        int targetSlot = selected(ability, "target_slots"), storage = selected(ability, "storage_slots");
        if (target == null) {
            message(entity, "Keep looking at the target within " + range + " blocks.");
            return;
        }
        if ((Integer) PlayerAttachments.get(mode.equals("give") ? entity : target, UniquePowerData.slot(mode.equals("give") ? storage : targetSlot)) == 0) {
            message(entity, "The selected source slot is empty.");
            return;
        }
        if ((Integer) PlayerAttachments.get(mode.equals("give") ? target : entity, UniquePowerData.slot(mode.equals("give") ? targetSlot : storage)) != 0) {
            message(entity, "The selected destination slot is occupied.");
            return;
        }
        // getOrDefault returns an immutable empty map when nothing is stored, but in that case
        // charge is null and the method returns before charges.remove runs.
        var charges = CHARGES.getOrDefault(entity, Map.of());
        var charge = charges.get(mode);
        // The charge is checked again after decay for the time since its last tick. With
        // chargeTicks 100, a gap of 2 missed ticks costs 1 tick and the full charge fails. The
        // charge's own power is passed on, so movePower refuses if the source slot changed since
        // charging.
        if (target == null || charge == null || charge.target.get() != target || charge.targetSlot != targetSlot || charge.storageSlot != storage || decayed(charge.ticks, Math.max(0L, entity.level().getGameTime() - charge.lastTick - 1L), chargeTicks) < chargeTicks) {
            message(entity, "Complete the selected target's charge first.");
            return;
        }
        if (!movePower(entity, target, targetSlot, storage, mode.equals("give"), charge.power)) {
            message(entity, "Use an empty destination slot and enough maximum stamina.");
            return;
        }
        // The charge is used up only after a successful move, so a failed attempt keeps it for a
        // retry.
        charges.remove(mode);
        Action.runList(successActions, DataContext.forAbility(entity, ability));
    }

    public static boolean movePower(LivingEntity actor, LivingEntity target, int targetSlot, int storage, boolean give, int expectedPower) {
        // The actor must own power 29 itself. Only target slots 1 to 3 may be used, and the
        // storage slot must be unlocked. Taking also requires the target to carry the
        // fenvilia.superhuman tag.
        if (!UniquePowerData.owns(actor, 29) || actor == target || actor.level() != target.level() || !actor.isAlive() || !target.isAlive() || targetSlot < 1 || targetSlot > 3 || !unlocked(actor, storage) || !give && !target.entityTags().contains("fenvilia.superhuman")) return false;
        // Same direction mapping as in tick: giving moves from the actor's storage slot, taking
        // moves from the target's slot.
        LivingEntity source = give ? actor : target, destination = give ? target : actor;
        int sourceSlot = give ? storage : targetSlot, destinationSlot = give ? targetSlot : storage;
        int index = (Integer) PlayerAttachments.get(source, UniquePowerData.slot(sourceSlot));
        int maximum = (Integer) PlayerAttachments.get(actor, "fenvilia:stamina/max");
        // Taking needs at least 10 maximum stamina on the actor; the registry lookup refuses power
        // ids it does not know.
        if (index == 0 || index != expectedPower || FenviliaRegistries.SPECIAL_POWERS.get(index).isEmpty() || (Integer) PlayerAttachments.get(destination, UniquePowerData.slot(destinationSlot)) != 0 || !give && maximum < 10) return false;
        // Power 25 goes entirely through StockpileService.transfer, and a false result aborts
        // before any stamina is charged.
        if (index == 25) {
            if (!StockpileService.transfer(source, destination, destinationSlot, true)) return false;
        } else {
            // For powers that UniquePowerData marks as unique, ownership moves first; if that
            // fails, nothing else has changed yet.
            if (UniquePowerData.unique(index) && !UniquePowerData.move(source, destination, index)) return false;
            if (!(destination instanceof Player) && !destination.entityTags().contains("fenvilia.superhuman")) MobGenetics.ensureFounder(destination, false);
            // The source slot is cleared before the destination slot is written.
            GeneticPowers.replaceSpecialPower(source, sourceSlot, 0, true);
            GeneticPowers.replaceSpecialPower(destination, destinationSlot, index);
            if (!destination.entityTags().contains("fenvilia.superhuman")) GeneticPowers.give(destination);
        }
        // Theft costs 10 maximum stamina, and current stamina is clamped to the new maximum.
        // Example: max 50 and stamina 48 become 40 and 40. Transfers cost nothing.
        if (!give) {
            PlayerAttachments.set(actor, "fenvilia:stamina/max", maximum - 10);
            PlayerAttachments.set(actor, "fenvilia:stamina", Math.min((Integer) PlayerAttachments.get(actor, "fenvilia:stamina"), maximum - 10));
        }
        return true;
    }

    /**
     * Empties slots 4 to 10 on the entity and drops all of its pending charges, leaving slots 1 to
     * 3 as they are.
     */
    public static void lost(LivingEntity entity) {
        for (int slot = 4; slot <= 10; slot++) {
            if ((Integer) PlayerAttachments.get(entity, UniquePowerData.slot(slot)) != 0) GeneticPowers.replaceSpecialPower(entity, slot, 0, true);
        }

        CHARGES.remove(entity);
    }

    /**
     * Entities that are not server players get no feedback at all.
     */
    private static void message(LivingEntity entity, String text) {
        if (entity instanceof ServerPlayer player) {
            player.sendOverlayMessage(Component.literal(text).withColor(0xC18484));
        }
    }

    /**
     * One charge in progress, bound to the target, both slots and the source power, so any change
     * can be detected and the charge restarted.
     */
    private static final class Charge {
        /**
         * Held weakly so a pending charge does not keep a removed target alive; once the target is
         * collected, the identity checks fail.
         */
        final WeakReference<LivingEntity> target;
        final int targetSlot;
        final int storageSlot;
        final int power;
        int ticks;
        long lastTick;

        Charge(LivingEntity target, int targetSlot, int storageSlot, int power, long start) {
            this.target = new WeakReference<>(target);
            this.targetSlot = targetSlot;
            this.storageSlot = storageSlot;
            this.power = power;
            this.lastTick = start;
        }
    }

    /**
     * Keyed weakly by the charging entity, so entries go away with it. The inner map holds at most
     * one "take" and one "give" charge, so both directions can be pending at once.
     */
    private static final Map<LivingEntity, Map<String, Charge>> CHARGES = new WeakHashMap<>();

    /**
     * Exposes the shared codec and documents each field together with its default.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<PowerManipulationAbility> {
        @Override
        public MapCodec<PowerManipulationAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, PowerManipulationAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("Unique Power Manipulation. Native target_slots and storage_slots selectors choose slots; slots 4-9 require their store_slot unlocks. Charge decays during interruptions. Theft costs 10 maximum stamina; transfer is free and requires an empty destination.");
            builder.add("mode", TYPE_STRING, "charge_take, charge_give, take, give, display or lifecycle.");
            builder.addOptional("range", TYPE_DOUBLE, "Maximum targeting distance in blocks.", 4);
            builder.addOptional("charge_ticks", TYPE_INT, "Uninterrupted ticks required for a complete charge.", 100);
            builder.addOptional("success_actions", TYPE_ACTION_LIST, "Actions after successful theft or transfer.", List.of());
        }
    }
}

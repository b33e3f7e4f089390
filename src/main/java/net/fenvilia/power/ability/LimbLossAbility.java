/*
 * Lets a player with every body part intact survive a lethal hit by losing limbs instead, when the
 * limb-loss game rules allow it and the player has this ability enabled. onDeath runs at lowest
 * priority on the death event and checks canSurvive and the chance rule. It then cancels the
 * death, sets health to 1 and hands random rolls to applyRolls, which zeroes body-part
 * attachments. RESOLVING marks the entity while the rolls apply, so a death caused by the extra
 * damage is not intercepted again.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.PowerRules;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class LimbLossAbility extends Ability {
    /**
     * One pair per limb, with the upper part at each even index and its lower part right after it;
     * applyRolls relies on that layout.
     */
    public static final List<String> PARTS = List.of("arm_upper_right", "arm_lower_right", "arm_upper_left", "arm_lower_left", "leg_upper_right", "leg_lower_right", "leg_upper_left", "leg_lower_left");
    public static final MapCodec<LimbLossAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, LimbLossAbility::new));
    /**
     * Weak keys keep this set from holding entities alive.
     */
    private static final Set<LivingEntity> RESOLVING = Collections.newSetFromMap(new WeakHashMap<>());

    public LimbLossAbility(AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> usages) { super(properties, state, usages); }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.LIMB_LOSS.get(); }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LimbLossAbility::onDeath);
    }

    private static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Because of LOWEST priority, the cancel check sees every earlier listener's decision.
        if (event.isCanceled() || RESOLVING.contains(entity) || !canSurvive(entity) || AbilityLookup.enabledInstances(entity, FenviliaAbilities.LIMB_LOSS.get()).isEmpty()) return;
        // The cast holds because canSurvive already required a ServerLevel.
        GameRules rules = ((ServerLevel) entity.level()).getGameRules();
        float chance = rules.get(PowerRules.LIMB_LOSS_CHANCE.get());
        // For a chance of 25, a draw of 0.3 gives 30, which is at least 25, so the player dies
        // normally. A chance of 100 or more skips the draw.
        if (chance <= 0 || (chance < 100 && entity.getRandom().nextFloat() * 100 >= chance)) return;
        int[] rolls = new int[rules.get(PowerRules.LIMB_LOSS_SEVERITY.get())];
        // Each roll is 1 to 9, matching the range applyRolls accepts.
        for (int i = 0; i < rolls.length; i++) rolls[i] = entity.getRandom().nextInt(9) + 1;
        event.setCanceled(true);
        entity.setHealth(1);
        // If every roll is 1, no part is zeroed and canSurvive still passes, so without this guard
        // the 10 extra damage could be intercepted again.
        RESOLVING.add(entity);
        try { applyRolls(entity, rolls); } finally { RESOLVING.remove(entity); }
    }

    public static boolean canSurvive(LivingEntity entity) {
        if (!(entity instanceof Player) || !(entity.level() instanceof ServerLevel level) || level.getGameRules().get(PowerRules.LIMB_LOSS_CHANCE.get()) <= 0) return false;
        return PARTS.stream().allMatch(id -> { int value = PlayerAttachments.get(entity, "fenvilia:body_part/" + id); return value >= 1 && value <= 100; });
    }

    // Roll 1 deals extra damage; rolls 2-9 remove PARTS[roll - 2], and an upper part also takes its lower part.
    public static void applyRolls(LivingEntity entity, int... rolls) {
        if (!(entity instanceof Player) || !(entity.level() instanceof ServerLevel level)) return;
        boolean extra = false;
        // All rolls are checked before any change, so an invalid roll leaves every part untouched.
        for (int roll : rolls) if (roll < 1 || roll > 9) throw new IllegalArgumentException("Limb roll must be 1-9");
        for (int roll : rolls) {
            if (roll == 1) { extra = true; continue; }
            int index = roll - 2;
            PlayerAttachments.set(entity, "fenvilia:body_part/" + PARTS.get(index), 0);
            // Rolls 4 and 7 give index 2, which zeroes arm_upper_left and arm_lower_left, and
            // index 5, which zeroes only leg_lower_right.
            if (index % 2 == 0) PlayerAttachments.set(entity, "fenvilia:body_part/" + PARTS.get(index + 1), 0);
        }
        // Several 1s still give a single 10-damage hit. Clearing invulnerableTime stops the
        // recent-hit cooldown from absorbing it.
        if (extra) { entity.invulnerableTime = 0; entity.hurtServer(level, entity.damageSources().generic(), 10); }
    }

    public static final class Serializer extends FenviliaAbilitySerializer<LimbLossAbility> {
        @Override public MapCodec<LimbLossAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, LimbLossAbility> builder, HolderLookup.Provider provider) { builder.setDescription("Intact players may survive lethal damage. fenvilia:limb_loss_chance controls activation percent (default 0 disables limb loss), limb_loss_severity controls random draws (1-8, default 3). Draw 1 inflicts 10 extra damage, at most once per attempt. Mobs are excluded."); }
    }
}

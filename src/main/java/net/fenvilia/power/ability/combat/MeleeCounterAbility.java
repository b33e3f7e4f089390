/*
 * Cancels direct melee hits on an entity with an enabled counter ability when the attacker is
 * within that ability's range, runs its actions and, unless the multiplier is zero, hits back with
 * the defender's attack damage times the multiplier. A static listener on incoming damage does all
 * the work; each instance only supplies range, multiplier and actions. REFLECTING marks whoever is
 * being hit back for the length of that hit, so the nested damage event exits early and does not
 * counter again.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class MeleeCounterAbility extends Ability {
    /**
     * range is bounded to 0–64 blocks with default 4, damage_multiplier to 0–100 with default 1,
     * and counter_actions defaults to an empty list.
     */
    public static final MapCodec<MeleeCounterAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Codec.doubleRange(0, 64).optionalFieldOf("range", 4.0).forGetter(a -> a.range), Codec.doubleRange(0, 100).optionalFieldOf("damage_multiplier", 1.0).forGetter(a -> a.multiplier), Action.LIST_CODEC.optionalFieldOf("counter_actions", List.of()).forGetter(a -> a.actions), propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, MeleeCounterAbility::new));
    public MeleeCounterAbility(double range, double multiplier, java.util.List<Action> actions, AbilityProperties p, AbilityStateManager s, java.util.List<EnergyBarUsage> e) { super(p, s, e); this.range=range; this.multiplier=multiplier; this.actions=actions; }
    // Entities currently receiving counter damage; their own counters are skipped so counters never recurse.
    private static final java.util.Set<LivingEntity> REFLECTING = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Nothing is countered until this is called, since it is what subscribes incoming to the
     * NeoForge event bus.
     */
    public static void registerEvents() { NeoForge.EVENT_BUS.addListener(MeleeCounterAbility::incoming); }
    /**
     * A hit qualifies only if it is not yet cancelled, is on the server, is not aimed at an entity
     * already being countered, and is dealt in person: the direct entity must be the living
     * causing entity, which excludes projectiles, and the type must be a player or mob attack. The
     * first enabled instance that reaches the attacker wins, compared squared: range 4 gives 16,
     * so an attacker 3.5 blocks off (12.25) is countered. Damage is cancelled and actions run
     * before reflecting; multiplier 0 stops there, while attack damage 6 times 1.5 deals 9.
     */
    private static void incoming(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) { LivingEntity defender=event.getEntity(); DamageSource source=event.getSource(); if(event.isCanceled() || !(defender.level() instanceof ServerLevel level) || REFLECTING.contains(defender) || !(source.getDirectEntity() instanceof LivingEntity attacker) || source.getEntity()!=attacker || attacker==defender || !(source.is(DamageTypes.PLAYER_ATTACK)||source.is(DamageTypes.MOB_ATTACK)||source.is(DamageTypes.MOB_ATTACK_NO_AGGRO))) return; for(var instance:AbilityLookup.enabledInstances(defender,FenviliaAbilities.MELEE_COUNTER.get())){MeleeCounterAbility a=instance.getAbility(); if(defender.distanceToSqr(attacker)<=a.range*a.range){event.setCanceled(true); Action.runList(a.actions,DataContext.forAbility(defender,instance)); if(a.multiplier==0) return; REFLECTING.add(attacker); try{DamageSource counter=defender instanceof Player player?defender.damageSources().playerAttack(player):defender.damageSources().mobAttack(defender); attacker.hurtServer(level,counter,(float)(defender.getAttributeValue(Attributes.ATTACK_DAMAGE)*a.multiplier));}finally{REFLECTING.remove(attacker);} return;}} }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.MELEE_COUNTER.get(); }
    public static final class Serializer extends FenviliaAbilitySerializer<MeleeCounterAbility> { public MapCodec<MeleeCounterAbility> codec() { return CODEC; } public void addDocumentation(CodecDocumentationBuilder<Ability,MeleeCounterAbility> b, HolderLookup.Provider p) { b.addOptional("range", SettingType.simple("Number"), "Maximum targeting distance in blocks."); b.addOptional("damage_multiplier", SettingType.simple("Number"), "Multiplier applied to the damage calculation."); b.addOptional("counter_actions", SettingType.simple("List"), "Actions executed on a counterattack."); b.setDescription("Counters direct melee damage from the actual attacker while enabled; does not reflect projectiles or recurse between counters."); } }
    /**
     * Set once in the constructor; actions is kept as the list passed in.
     */
    private final java.util.List<Action> actions; private final double range, multiplier;
}

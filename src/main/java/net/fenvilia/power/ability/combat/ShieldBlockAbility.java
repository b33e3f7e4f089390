/*
 * Blocking has no per-tick logic of its own. A damage listener registered by registerEvents checks
 * each enabled shield instance of the victim in turn, testing lockout, raise delay, facing cone,
 * melee filter and damage cap. The first instance that passes cancels the damage, plays the block
 * sound and knocks back a living direct attacker. If that attacker holds an axe in the main hand,
 * a lockout deadline is started for the defender.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class ShieldBlockAbility extends Ability {
    /**
     * angle must lie between 1 and 360, raise_ticks between 0 and 200, and axe_disable_ticks
     * between 0 and 1200. When max_damage is omitted it is Float.MAX_VALUE, so no incoming amount
     * exceeds it.
     */
    public static final MapCodec<ShieldBlockAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.doubleRange(1, 360).optionalFieldOf("angle", 180D).forGetter(a -> a.angle),
        Codec.intRange(0, 200).optionalFieldOf("raise_ticks", 5).forGetter(a -> a.raiseTicks),
        Codec.intRange(0, 1200).optionalFieldOf("axe_disable_ticks", 100).forGetter(a -> a.disableTicks),
        Codec.BOOL.optionalFieldOf("melee_only", false).forGetter(a -> a.meleeOnly),
        FloatValueHolder.codec(Codec.floatRange(0, Float.MAX_VALUE)).optionalFieldOf("max_damage", new FloatValueHolder(Float.MAX_VALUE)).forGetter(a -> a.maxDamage),
        propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, ShieldBlockAbility::new));
    private final double angle; private final int raiseTicks, disableTicks; private final boolean meleeOnly; private final FloatValueHolder maxDamage;
    private static final TagKey<DamageType> MELEE = TagKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:melee"));
    /**
     * Holds, per defender, the tickCount until which blocking stays locked. Weak keys let entries
     * go once an entity is no longer referenced, and the entry is shared by all shield instances
     * on that entity.
     */
    private static final Map<LivingEntity, Integer> DISABLED = new WeakHashMap<>();
    /**
     * Uses the same defaults as the codec: meleeOnly false and an unlimited damage cap.
     */
    public ShieldBlockAbility(double angle, int raise, int disable, AbilityProperties props, AbilityStateManager state, List<EnergyBarUsage> usages) {
        this(angle, raise, disable, false, new FloatValueHolder(Float.MAX_VALUE), props, state, usages);
    }
    public ShieldBlockAbility(double angle, int raise, int disable, boolean meleeOnly, FloatValueHolder maxDamage, AbilityProperties props, AbilityStateManager state, List<EnergyBarUsage> usages) {
        super(props, state, usages); this.angle = angle; this.raiseTicks = raise; this.disableTicks = disable; this.meleeOnly = meleeOnly; this.maxDamage = maxDamage;
    }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.SHIELD_BLOCK.get(); }

    /**
     * Compares horizontal directions only. The dot product must exceed the cosine of half the
     * cone, so angle 180 gives cos 90° = 0 and only sources strictly in front pass, while angle
     * 360 gives -1 and only sources exactly behind fail. Sources without a position and piercing
     * arrows always get through.
     */
    public static boolean canBlock(LivingEntity entity, DamageSource source, double angle) {
        if (source.is(DamageTypeTags.BYPASSES_SHIELD) || source.getSourcePosition() == null) return false;
        if (source.getDirectEntity() instanceof AbstractArrow arrow && arrow.getPierceLevel() > 0) return false;
        Vec3 toSource = source.getSourcePosition().subtract(entity.position()).multiply(1, 0, 1).normalize();
        return entity.getLookAngle().multiply(1, 0, 1).normalize().dot(toSource) > Math.cos(Math.toRadians(angle / 2));
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
            LivingEntity entity = event.getEntity();
            // Damage already canceled by another listener is left alone.
            if (entity.level().isClientSide() || event.isCanceled()) return;
            for (var instance : AbilityLookup.enabledInstances(entity, FenviliaAbilities.SHIELD_BLOCK.get())) {
                ShieldBlockAbility a = instance.getAbility();
                // The lockout is checked only when disableTicks is above 0. With raise_ticks 5, an
                // instance enabled for 0 to 4 ticks cannot block yet.
                if ((a.disableTicks > 0 && DISABLED.getOrDefault(entity, 0) > entity.tickCount) || instance.getEnabledTicks() < a.raiseTicks) continue;
                // melee_only requires both the fenvilia:melee tag and a living direct attacker.
                // max_damage compares the original amount, before armor and resistance.
                if (!canBlock(entity, event.getSource(), a.angle) || (a.meleeOnly && (!event.getSource().is(MELEE) || !(event.getSource().getDirectEntity() instanceof LivingEntity))) || event.getOriginalAmount() > a.maxDamage.get(DataContext.forAbility(entity, instance))) continue;
                // Cancelling the event drops the whole hit, and the return below stops later
                // instances from acting on it.
                event.setCanceled(true);
                entity.level().playSound(null, entity.blockPosition(), SoundEvents.SHIELD_BLOCK.value(), SoundSource.PLAYERS, 1, 1);
                if (event.getSource().getDirectEntity() instanceof LivingEntity attacker) {
                    // The direction runs from attacker to defender, which pushes the attacker away
                    // from the defender.
                    attacker.knockback(0.5, entity.getX() - attacker.getX(), entity.getZ() - attacker.getZ());
                    // The axe hit itself is still blocked; only later hits are affected. With
                    // tickCount 1000 and 100 disable ticks, blocking is skipped through tick 1099
                    // and resumes at 1100.
                    if (attacker.getMainHandItem().getItem() instanceof AxeItem && a.disableTicks > 0) { DISABLED.put(entity, entity.tickCount + a.disableTicks); entity.level().playSound(null, entity.blockPosition(), SoundEvents.SHIELD_BREAK.value(), SoundSource.PLAYERS, 1, 1); }
                }
                return;
            }
        });
        // Lockouts do not carry over past a server stop.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> DISABLED.clear());
    }
    public static final class Serializer extends FenviliaAbilitySerializer<ShieldBlockAbility> {
        public MapCodec<ShieldBlockAbility> codec() { return CODEC; }
        public void addDocumentation(CodecDocumentationBuilder<Ability, ShieldBlockAbility> b, HolderLookup.Provider r) {
            b.setDescription("Front-facing shield blocking while enabled, with raising delay, shield-bypassing damage and piercing arrows respected. Axes temporarily disable blocking. No item is inserted into inventory.");
            b.addOptional("angle", TYPE_DOUBLE, "Horizontal protection cone in degrees.", 180);
            b.addOptional("raise_ticks", TYPE_INT, "Delay after raising the shield.", 5);
            b.addOptional("axe_disable_ticks", TYPE_INT, "Blocking lockout after an axe hit.", 100);
            b.addOptional("melee_only", TYPE_BOOLEAN, "Only block direct living-entity attacks in the fenvilia:melee damage-type tag.", false);
            b.addOptional("max_damage", TYPE_FLOAT, "Maximum original incoming damage to block, before armor/resistance. Supports dynamic values evaluated on the defender. Omitted means unlimited.", Float.MAX_VALUE);
        }
    }
}

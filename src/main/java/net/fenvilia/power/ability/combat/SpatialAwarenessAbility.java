/*
 * Cancels incoming hits on entities with an enabled spatial awareness ability whose selected mode
 * is unlocked, and moves someone out of the way instead. registerEvents hooks projectile impacts
 * and incoming damage, and both listeners call avoid. avoid walks the entity's enabled instances,
 * reads the mode through the selector and its dummy node, and charges player stamina. It then
 * teleports the defender, displaces the projectile, or teleports a melee attacker. Instances hold
 * only decoded settings, and no per-hit state is kept between calls.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.ability.movement.TeleportAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class SpatialAwarenessAbility extends Ability {
    /**
     * Decodes mode_ability (default spatial_awareness_mode), an evasion_radius limited to 0.5 to 8
     * blocks (default 3), and a progression attachment key. The group order must match the
     * constructor's parameter order.
     */
    public static final MapCodec<SpatialAwarenessAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("mode_ability", "spatial_awareness_mode").forGetter(a -> a.modeAbility), Codec.doubleRange(0.5, 8.0).optionalFieldOf("evasion_radius", 3.0).forGetter(a -> a.radius), Codec.STRING.optionalFieldOf("progression_attachment", "").forGetter(a -> a.progression), propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, SpatialAwarenessAbility::new));
    /**
     * modeAbility is the key looked up in the power's ability map; progression is handed unchanged
     * to StaminaAccounting.spend.
     */
    private final String modeAbility, progression;
    private final double radius;
    public SpatialAwarenessAbility(String modeAbility, double radius, String progression, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) { super(p, s, e); this.modeAbility = modeAbility; this.radius = radius; this.progression = progression; }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.SPATIAL_AWARENESS.get(); }
    // The selected mode only counts when its "<mode>_dummy" node is unlocked.
    private String mode(AbilityInstance<?> i) { Map<String, AbilityInstance<?>> all = i.getPowerInstance().getAbilities(); AbilityInstance<?> selector = all.get(modeAbility); String key = selector == null ? "" : ModeSwitchAbility.getActiveKey(selector); AbilityInstance<?> mode = all.get(key + "_dummy"); return mode != null && mode.isUnlocked() ? key : ""; }
    /**
     * Both listeners run at HIGH priority, ahead of normal-priority handlers, and each ignores
     * events that are already canceled.
     */
    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, ProjectileImpactEvent.class, event -> {
            // Only impacts on a living entity are intercepted, with the projectile passed as the
            // direct entity so attack_displacement can move it aside. Canceling the impact stops
            // its hit from being processed.
            if (!event.isCanceled() && event.getRayTraceResult() instanceof EntityHitResult h && h.getEntity() instanceof LivingEntity l && avoid(l, event.getEntity())) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, LivingIncomingDamageEvent.class, event -> {
            // Client-side calls, zero or negative amounts, fall damage and falling out of the
            // world are never avoided here.
            LivingEntity entity = event.getEntity(); DamageSource s = event.getSource(); if (!(entity.level() instanceof ServerLevel) || event.isCanceled() || event.getAmount() <= 0f || s.is(DamageTypes.FALL) || s.is(DamageTypes.FELL_OUT_OF_WORLD)) return;
            // The direct entity may be null. spatial_evasion ignores it, and attack_displacement
            // then moves nothing but still cancels.
            if (avoid(entity, s.getDirectEntity())) event.setCanceled(true);
        });
    }
    /**
     * Returns true when the hit should be canceled. The first instance whose enabling condition
     * passes and whose mode is active decides. It returns true even when no safe destination or
     * free projectile slot is found, so the hit is denied either way.
     */
    private static boolean avoid(LivingEntity entity, Entity direct) {
        if (!(entity.level() instanceof ServerLevel level) || !entity.isAlive()) return false;
        for (AbilityInstance<SpatialAwarenessAbility> i : AbilityLookup.enabledInstances(entity, FenviliaAbilities.SPATIAL_AWARENESS.get())) {
            SpatialAwarenessAbility a = i.getAbility(); DataContext context = DataContext.forAbility(entity, i);
            if (a.getStateManager().getEnablingHandler().check(entity, i, context) && entity.isAlive()) {
                // A player whose stamina attachment is negative gets nothing from this instance,
                // and the loop tries the next one; zero stamina still qualifies. Non-players are
                // not checked.
                String mode = a.mode(i); if ((mode.equals("spatial_evasion") || mode.equals("attack_displacement")) && !(entity instanceof Player && (Integer) PlayerAttachments.get(entity, "fenvilia:stamina") < 0)) {
                    // Each avoided hit costs a player 6 stamina, booked against the progression
                    // attachment.
                    if (entity instanceof Player) StaminaAccounting.spend(entity, 6, a.progression);
                    // Evasion moves the defender to a random safe spot within radius. If none is
                    // found, the defender stays put but the hit is still canceled.
                    if (mode.equals("spatial_evasion")) TeleportAbility.randomSafePosition(entity, level, a.radius).ifPresent(p -> TeleportAbility.transport(entity, level, p));
                    else if (direct instanceof Projectile p) displace(entity, p);
                    else if (direct instanceof LivingEntity attacker && attacker != entity) TeleportAbility.randomSafePosition(attacker, level, a.radius).ifPresent(p -> TeleportAbility.transport(attacker, level, p));
                    return true;
                }
            }
        }
        // No instance qualified, so the event continues unchanged.
        return false;
    }
    /**
     * Moves the projectile to a point beside the defender, sideways to its flight, and keeps its
     * velocity so it carries on past.
     */
    private static void displace(LivingEntity defender, Projectile projectile) {
        // side is a horizontal vector perpendicular to the motion: motion (0, 0, 1) crossed with
        // up gives (-1, 0, 0). A vertical or stationary projectile gives a near-zero cross
        // product, so +X is used instead.
        Vec3 motion = projectile.getDeltaMovement(); Vec3 side = motion.cross(new Vec3(0, 1, 0)).normalize(); if (side.lengthSqr() < 0.01) side = new Vec3(1, 0, 0);
        // Try two blocks to either side of the defender, perpendicular to the flight path, keeping the original velocity.
        Vec3 defenderCenter = defender.getBoundingBox().getCenter();
        // The positive side is tried first, then the opposite one. If both are blocked, the
        // projectile stays where it is.
        for (int sign : new int[] { 1, -1 }) {
            Vec3 destination = defenderCenter.add(side.scale(sign * 2.0));
            // Shifts the projectile's own box by the offset from its position to the destination,
            // so the checks use its real size at the new spot.
            AABB bounds = projectile.getBoundingBox().move(destination.subtract(projectile.position()));
            // Requires a loaded chunk, a box inside the world border and no collision before
            // moving.
            if (projectile.level().hasChunkAt(BlockPos.containing(destination)) && projectile.level().getWorldBorder().isWithinBounds(bounds) && projectile.level().noCollision(projectile, bounds)) {
                // Velocity is reapplied after the teleport, and hurtMarked is set so the kept
                // motion is sent to clients.
                projectile.teleportTo(destination.x, destination.y, destination.z); projectile.setDeltaMovement(motion); projectile.hurtMarked = true; return;
            }
        }
    }
    /**
     * Supplies CODEC for decoding and documents the three custom fields.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<SpatialAwarenessAbility> { @Override public MapCodec<SpatialAwarenessAbility> codec() { return CODEC; } @Override public void addDocumentation(CodecDocumentationBuilder<Ability, SpatialAwarenessAbility> b, HolderLookup.Provider p) { b.setDescription("Held contact protection: spatial_evasion teleports the defender safely nearby; attack_displacement teleports a melee attacker randomly nearby or displaces a projectile. Projectile interception runs before vanilla damage/bounce. Covers unknown damage, fire and lava; fall and void bypass. Players pay 4 per active second plus 6 per avoided hit. No safe destination still denies covered damage."); b.add("mode_ability", TYPE_STRING, "Native mode selector with separately unlocked spatial_evasion / attack_displacement nodes."); b.add("evasion_radius", TYPE_DOUBLE, "Loaded, collision-free supported dry landing radius; bounded random attempts, default 3."); b.add("progression_attachment", TYPE_STRING, "Optional shared stamina progression attachment."); } }
}

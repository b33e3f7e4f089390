/*
 * A held ability that lets a server player mark one anchor point and then bind up to five
 * looked-at entities to it through DistanceMotion links, which are switched on only while the
 * separate use input ability is enabled. Each ability instance gets a Session in a static identity
 * map. tick creates the session, reacts to new presses of the input by choosing the anchor and
 * then targets, and on every tick prunes links and charges stamina through StaminaAccounting. The
 * listeners added by register() close and remove sessions whose owner or power is gone, and
 * lastTick closes the session when the ability ends.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.ability.combat.Targeting;
import net.fenvilia.power.spacetime.DistanceMotion;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class DistanceManipulationAbility extends Ability {
    /**
     * use_ability defaults to space_technique_use, progression_attachment defaults to an empty
     * string that is passed on to StaminaAccounting, and immune_power may be absent, which turns
     * immunity off.
     */
    public static final MapCodec<DistanceManipulationAbility> CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.STRING.optionalFieldOf("use_ability", "space_technique_use")
                            .forGetter(a -> a.use),
                    Codec.STRING.optionalFieldOf("progression_attachment", "")
                            .forGetter(a -> a.progression),
                    Identifier.CODEC.optionalFieldOf("immune_power")
                            .forGetter(a -> a.immune),
                    propertiesCodec(), stateCodec(), energyBarUsagesCodec()
            ).apply(i, DistanceManipulationAbility::new));
    private final String use, progression;
    private final Optional<Identifier> immune;
    /**
     * Keys are compared by identity, so each distinct AbilityInstance object has its own session.
     * Entries leave the map only through lastTick or the listeners in register().
     */
    private static final Map<AbilityInstance<?>, Session> SESSIONS =
            new IdentityHashMap<>();

    /**
     * The owner is held weakly so a session does not keep a player object reachable. The level
     * captured at creation is used to spot dimension changes and to match sessions to a server.
     * Insertion order in targets makes the first key the oldest target, which gives FIFO eviction.
     */
    private static final class Session implements AutoCloseable {
        final WeakReference<ServerPlayer> owner;
        final Level level;
        Vec3 anchor;
        boolean pressed;
        final LinkedHashMap<UUID, DistanceMotion.Link> targets = new LinkedHashMap<>();

        Session(ServerPlayer user) {
            owner = new WeakReference<>(user);
            level = user.level();
        }

        /**
         * Unknown ids do nothing. A known link is closed and its stamina sustain is ended, so
         * every removal path releases both.
         */
        void drop(UUID id) {
            var link = targets.remove(id);
            if (link != null) {
                link.close();
                StaminaAccounting.endSustain(link);
            }
        }

        @Override
        public void close() {
            // The keys are copied because drop removes entries from targets while the loop runs.
            for (var id : List.copyOf(targets.keySet())) {
                drop(id);
            }
        }
    }

    public DistanceManipulationAbility(
            String use, String progression, Optional<Identifier> immune,
            AbilityProperties properties, AbilityStateManager state,
            List<EnergyBarUsage> usages
    ) {
        super(properties, state, usages);
        this.use = use;
        this.progression = progression;
        this.immune = immune;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.DISTANCE_MANIPULATION.get();
    }

    private boolean immune(Entity entity) {
        return entity instanceof LivingEntity living
                && immune.map(id -> PowerUtil.getPowerHandler(living)
                .getPowerInstance(id) != null).orElse(false);
    }

    public static void register() {
        // Only sessions of the ticking server are checked. A session is stale when its owner was
        // collected, removed or died, changed level, has the genetic destabilizer effect, or its
        // power no longer holds this exact ability instance. A stale session is closed before
        // removeIf discards it.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) ->
                SESSIONS.entrySet().removeIf(entry -> {
                    var s = entry.getValue();
                    if (s.level.getServer() != e.getServer()) return false;
                    var owner = s.owner.get();
                    var current = owner == null ? null
                            : PowerUtil.getPowerHandler(owner).getPowerInstance(
                            entry.getKey().getPowerInstance().getPowerId());
                    boolean stale = owner == null || owner.isRemoved() || !owner.isAlive()
                            || owner.level() != s.level
                            || owner.hasEffect(SerumEffects.GENETIC_DESTABILIZER)
                            || current == null
                            || !current.getAbilities().containsValue(entry.getKey());
                    if (stale) {
                        s.close();
                    }
                    return stale;
                }));
        // The session is matched by comparing the weakly held owner's UUID with the logged-out
        // player's UUID.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                SESSIONS.entrySet().removeIf(entry -> {
                    var owner = entry.getValue().owner.get();
                    if (owner != null && owner.getUUID().equals(
                            e.getEntity().getUUID())) {
                        entry.getValue().close();
                        return true;
                    }
                    return false;
                }));
        // Every session whose captured level belongs to the stopping server is closed and removed.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) ->
                SESSIONS.entrySet().removeIf(entry -> {
                    if (entry.getValue().level.getServer() == e.getServer()) {
                        entry.getValue().close();
                        return true;
                    }
                    return false;
                }));
    }

    @Override
    public boolean tick(
            LivingEntity entity, AbilityInstance<?> instance, boolean enabled
    ) {
        // Client-side or non-player entities and disabled ticks leave any existing session
        // untouched. The session then lives until lastTick or a listener removes it.
        if (!enabled || !(entity instanceof ServerPlayer owner)) return true;
        var session = SESSIONS.computeIfAbsent(instance, key -> new Session(owner));
        var power = instance.getPowerInstance();
        var input = power.getAbilities().get(use);
        boolean selecting = input != null && input.isEnabled();
        // clicked is true only on the first tick the input is enabled after it was off. Holding
        // the input therefore selects once, and pressed stores this tick's state for the next
        // comparison.
        boolean clicked = selecting && !session.pressed;
        session.pressed = selecting;
        if (clicked) {
            // The ray reaches 50 blocks and ignores removed and spectator entities.
            var hit = Targeting.hit(owner, 50, target -> !target.isRemoved()
                    && !target.isSpectator());
            // The first click stores the hit location as the anchor whatever the hit was, block,
            // entity or miss. The anchor then stays fixed for the life of the session.
            if (session.anchor == null) {
                session.anchor = hit.getLocation();
                owner.sendOverlayMessage(Component.literal("Anchor selected")
                        .withStyle(net.minecraft.ChatFormatting.BLUE));
            } else if (hit instanceof EntityHitResult target
                    && !immune(target.getEntity())
                    && !session.targets.containsKey(target.getEntity().getUUID())) {
                // Later clicks accept only an entity hit that is not immune and not already bound.
                // When five targets are already held, the oldest is dropped first. For example,
                // with A to E bound, selecting F drops A and the message reads (5/5).
                if (session.targets.size() == 5) {
                    session.drop(session.targets.keySet().iterator().next());
                }
                var link = DistanceMotion.bind(target.getEntity(), session.anchor);
                session.targets.put(target.getEntity().getUUID(), link);
                owner.sendOverlayMessage(Component.literal("Target selected (" +
                        session.targets.size() + "/5)")
                        .withStyle(net.minecraft.ChatFormatting.BLUE));
            }
        }
        // The keys are copied because drop mutates targets during the loop.
        for (var id : List.copyOf(session.targets.keySet())) {
            var link = session.targets.get(id);
            var target = link.target();
            // A link is dropped if it closed, its target is gone or in another level, or its
            // target became immune. Because of short-circuiting, stamina is charged through
            // sustain with 3 and 20 only while selecting. When the input is released, links stay
            // bound but inactive and cost nothing.
            if (link.closed() || target == null || target.isRemoved()
                    || target.level() != session.level || immune(target)
                    || selecting && !StaminaAccounting.sustain(
                    owner, link, 3, 20, progression)) {
                session.drop(id);
            } else {
                link.active(selecting);
            }
        }
        // Always returns true, so the ability keeps ticking.
        return true;
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Only the server holds sessions. Removing before closing ensures the listeners never see
        // this session again.
        if (entity.level().isClientSide()) return;
        var session = SESSIONS.remove(instance);
        if (session != null) {
            session.close();
        }
    }

    /**
     * Exposes CODEC and the documentation for the three configuration fields.
     */
    public static final class Serializer
            extends FenviliaAbilitySerializer<DistanceManipulationAbility> {
        @Override
        public MapCodec<DistanceManipulationAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(
                CodecDocumentationBuilder<Ability, DistanceManipulationAbility> b,
                HolderLookup.Provider provider
        ) {
            b.setDescription("Held Distance input: first press marks a fixed " +
                    "anchor, subsequent presses select up to five FIFO entity targets " +
                    "within 50. Hold use_ability to constrain; release parent resets " +
                    "all marks. Teleports naturally release targets. Pays 3 " +
                    "stamina/second/target through shared bookkeeping.");
            b.add("use_ability", TYPE_STRING,
                    "Native held secondary input, default space_technique_use.");
            b.add("progression_attachment", TYPE_STRING,
                    "Optional paid-stamina progression.");
            b.add("immune_power", TYPE_STRING,
                    "Optional direct-target immunity power.");
        }
    }
}

/*
 * Traces damage against chosen players for a limited time, so an admin can see whether the
 * cold-damage gate takes effect. An admin command calls watch, which stores an expiry tick per
 * player in a weak map. Two damage listeners call hit, which logs only while watching finds a live
 * entry. Each log line carries the damage details plus a state string covering cold gene, immunity
 * result, power presence, destabilizer level, frozen flag and health. Entries are dropped on
 * expiry, logout and server stop.
 */
package net.fenvilia.power;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.fenvilia.player.PlayerAttachments;
import net.threetag.palladium.power.PowerUtil;

import org.slf4j.Logger;

/** Opt-in, time-limited damage trace for checking that the server applies the cold-damage gate. */
public final class ColdDamageDiagnostics {
    /**
     * Maps each watched player to the game tick after which tracing stops. Weak keys let a
     * discarded player object drop out of the map.
     */
    private static final Map<ServerPlayer, Long> WATCHED = new WeakHashMap<>();
    private static final Logger LOG = LogUtils.getLogger();

    private ColdDamageDiagnostics() {
    }

    public static void watch(final ServerPlayer p) {
        // First clears removed or expired entries, then adds or extends this player's trace to 400
        // ticks from now. That matches the 20 seconds the command reports, at 20 ticks per second.
        WATCHED.entrySet().removeIf(e -> e.getKey().isRemoved() || e.getKey().level().getGameTime() > e.getValue());
        WATCHED.put(p, p.level().getGameTime() + 400L);
        LOG.info("[FenviliaFrostTrace] start player={} {}", p.getGameProfile().name(), state(p));
    }

    public static boolean watching(final LivingEntity e) {
        if (!(e instanceof ServerPlayer p)) return false;
        Long until = WATCHED.get(p);
        if (until == null) return false;
        // Expiry is checked lazily, so an entry past its tick is removed on the next damage event
        // that reaches it.
        if (p.isRemoved() || p.level().getGameTime() > until) {
            WATCHED.remove(p);
            return false;
        }
        return true;
    }

    public static String state(final LivingEntity p) {
        var handler = PowerUtil.getPowerHandler(p);
        var power = handler.getPowerInstance(Identifier.parse("fenvilia:attributes"));
        var inst = p.getEffect(SerumEffects.GENETIC_DESTABILIZER);
        // The destabilizer is shown as amplifier plus one, so amplifier 0 prints 1 and no effect
        // prints 0.
        return "cold_gene=" + PlayerAttachments.get(p, "fenvilia:attribute/cold_resistance")
                + " cold_active=" + ColdResistance.active(p)
                + " attributes_power=" + (power != null)
                + " destabilizer=" + (inst == null ? 0 : inst.getAmplifier() + 1)
                + " frozen=" + p.hasEffect(SerumEffects.FROZEN)
                + " health=" + p.getHealth() + " max_health=" + p.getMaxHealth();
    }

    private static void hit(final String phase, final LivingEntity p, final DamageSource source, final float amount) {
        if (!watching(p)) return;
        var attacker = source.getEntity();
        LOG.info("[FenviliaFrostTrace] phase={} player={} damage_type={} amount={} attacker={} distance={} {}", phase,
                p.getName().getString(), source.typeHolder().unwrapKey().map(k -> k.identifier().toString()).orElse("unregistered"), amount,
                attacker == null ? "none" : attacker.getName().getString(), attacker == null ? -1f : attacker.distanceTo(p), state(p));
    }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        // Requires gamemaster permission level; the target argument accepts only players.
        bus.addListener((RegisterCommandsEvent e) -> e.getDispatcher().register(Commands.literal("fenvilia").then(Commands.literal("admin").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)).then(Commands.literal("frost_debug").then(Commands.argument("target", EntityArgument.player()).executes(c -> {
            ServerPlayer p = EntityArgument.getPlayer(c, "target");
            watch(p);
            c.getSource().sendSuccess(() -> Component.literal("Damage trace enabled for " + p.getGameProfile().name()
                    + " for 20 seconds. Repeat the hit; copy [FenviliaFrostTrace] lines from the host log."), false);
            return 1;
        }))))));
        // Highest priority logs the incoming hit before other listeners run, including the frost
        // cancellation in ColdResistance. A hit with an incoming line but no applied line was
        // stopped between the two stages.
        bus.addListener(EventPriority.HIGHEST, (LivingIncomingDamageEvent e) -> hit("incoming", e.getEntity(),
                e.getSource(), e.getAmount()));
        bus.addListener((LivingDamageEvent.Pre e) -> hit("applied", e.getEntity(), e.getSource(),
                e.getInflictedDamage()));
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Logging out ends the trace, so a rejoin starts untraced.
            if (e.getEntity() instanceof ServerPlayer p) WATCHED.remove(p);
        });
        bus.addListener((ServerStoppedEvent e) -> WATCHED.clear());
    }
}

/*
 * While the ability is enabled and the entity crouches, a server-side route search runs for each
 * hand a little every tick, and the chosen plan is published as an encoded string on that hand's
 * preview attachment. In any other case, the session is dropped and both previews are emptied.
 * Sessions live in one static map keyed by ability instance, so tick, selected and lastTick all
 * see the same state. The register listeners also clear sessions when their owner logs out or the
 * server stops. selected lets throwing code fetch the plan for a hand only while it is still
 * usable.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.fenvilia.entity.ThrownItem;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.weapon.RicochetAssist;
import net.fenvilia.weapon.ThrowPhysics;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class RicochetAssistAbility extends Ability {
    /**
     * max_angle must lie between 0 and 45 and defaults to 15; range must lie between 1 and 70 and
     * defaults to 30; the codec rejects values outside these bounds.
     */
    public static final MapCodec<RicochetAssistAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        ThrowPhysics.Profile.CODEC.fieldOf("profile").forGetter(a -> a.profile),
        Identifier.CODEC.fieldOf("left_preview").forGetter(a -> a.leftPreview),
        Identifier.CODEC.fieldOf("right_preview").forGetter(a -> a.rightPreview),
        Codec.doubleRange(0, 45).optionalFieldOf("max_angle", 15.0D).forGetter(a -> a.angle),
        Codec.doubleRange(1, 70).optionalFieldOf("range", 30.0D).forGetter(a -> a.range),
        propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, RicochetAssistAbility::new));
    /**
     * Keyed by instance reference, not equals, and shared by every definition of this ability;
     * entries leave only through lastTick or the listeners in register.
     */
    private static final Map<AbilityInstance<?>, Session> SESSIONS = new IdentityHashMap<>();
    public final ThrowPhysics.Profile profile;
    public final Identifier leftPreview;
    public final Identifier rightPreview;
    public final double angle;
    public final double range;

    /**
     * Slot 0 is the left hand and slot 1 the right; started holds the game time at which each
     * slot's current search was created.
     */
    private static final class Session {
        final LivingEntity owner;
        final RicochetAssist.Search[] searches = new RicochetAssist.Search[2];
        final RicochetAssist.Plan[] plans = new RicochetAssist.Plan[2];
        final long[] started = new long[2];
        Session(LivingEntity owner) { this.owner = owner; }
    }

    public RicochetAssistAbility(ThrowPhysics.Profile profile, Identifier leftPreview, Identifier rightPreview, double angle, double range, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.profile = profile; this.leftPreview = leftPreview; this.rightPreview = rightPreview;
        this.angle = angle; this.range = range;
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.RICOCHET_ASSIST.get(); }
    /**
     * Reusing lastTick on activation drops any leftover session and blanks both previews, so a new
     * activation starts with no plan.
     */
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) { this.lastTick(entity, instance); }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Sessions exist only on the server; on the client this returns true and does nothing
        // else.
        if (!(entity.level() instanceof ServerLevel)) return true;
        if (enabled && entity.isShiftKeyDown()) {
            // The entity is recorded only when the session is first created, and register's logout
            // and shutdown cleanup matches on it.
            Session session = SESSIONS.computeIfAbsent(instance, key -> new Session(entity));
            for (int h = 0; h < 2; h++) {
                boolean left = h == 0;
                Identifier attachment = left ? leftPreview : rightPreview;
                ItemStack stack = entity.getItemInHand(ThrownItem.hand(entity, left));
                // An empty hand or an item in fenvilia:unthrowable_items clears that hand's search
                // and plan and publishes an empty preview.
                boolean eligible = !stack.isEmpty() && !stack.is(TagKey.create(Registries.ITEM, Identifier.parse("fenvilia:unthrowable_items")));
                if (!eligible) {
                    session.searches[h] = null; session.plans[h] = null; publish(entity, attachment, "");
                    continue;
                }
                RicochetAssist.Search search = session.searches[h];
                // A search is rebuilt when none exists, when it reports stale, or when it is done
                // and at least 20 game ticks old. For example, a search started at tick 100 and
                // done at 110 is replaced at tick 120. An unfinished search keeps running whatever
                // its age.
                if (search == null || search.stale() || (search.done() && entity.level().getGameTime() - session.started[h] >= 20L)) {
                    search = new RicochetAssist.Search(entity, profile, left, angle, range);
                    session.searches[h] = search; session.started[h] = entity.level().getGameTime();
                }
                // While the hand has no kept plan, the search advances with 4; once a plan is
                // kept, it advances with 1.
                search.advance(session.plans[h] == null ? 4 : 1);
                RicochetAssist.Plan newest = search.best();
                RicochetAssist.Plan kept = session.plans[h];
                // A kept plan is only replaced by a plan for the same target
                if (kept != null && !kept.usable(entity, angle, range)) kept = session.plans[h] = null;
                // If the previous line dropped the kept plan, any usable newest plan can take its
                // place, so the target can switch only after the old plan stops being usable.
                if (newest != null && newest.usable(entity, angle, range) && (kept == null || kept.target().equals(newest.target()))) kept = session.plans[h] = newest;
                publish(entity, attachment, kept == null ? "" : kept.encode());
            }
            return true;
        }
        this.lastTick(entity, instance);
        return true;
    }

    /**
     * Writes only when the stored string differs, so repeating the same plan every tick causes no
     * set call.
     */
    private static void publish(LivingEntity entity, Identifier attachment, String value) {
        if (!PlayerAttachments.get(entity, attachment.toString()).equals(value)) PlayerAttachments.set(entity, attachment.toString(), value);
    }

    /**
     * Returns null when there is no session, when the entity has stopped crouching, or when the
     * slot's plan is no longer usable. It uses the same slot mapping as tick.
     */
    public RicochetAssist.Plan selected(LivingEntity entity, AbilityInstance<?> instance, boolean left) {
        Session session = SESSIONS.get(instance);
        if (session != null && entity.isShiftKeyDown()) {
            RicochetAssist.Plan plan = session.plans[left ? 0 : 1];
            return plan != null && plan.usable(entity, angle, range) ? plan : null;
        }
        return null;
    }

    /**
     * Removing the session before blanking both previews ensures a later selected call returns
     * null.
     */
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) return;
        SESSIONS.remove(instance); publish(entity, leftPreview, ""); publish(entity, rightPreview, "");
    }

    public static void register() {
        // Owners are matched by reference to the logged-out player; on server stop, every session
        // whose owner's level belongs to that server is removed.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> SESSIONS.entrySet().removeIf(e -> e.getValue().owner == event.getEntity()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> SESSIONS.entrySet().removeIf(e -> e.getValue().owner.level().getServer() == event.getServer()));
    }

    public static final class Serializer extends FenviliaAbilitySerializer<RicochetAssistAbility> {
        public MapCodec<RicochetAssistAbility> codec() { return CODEC; }
        public void addDocumentation(CodecDocumentationBuilder<Ability, RicochetAssistAbility> b, HolderLookup.Provider r) {
            b.setDescription("While held and crouching, incrementally plan up to four assisted block bounces. The server publishes the selected target and full route for each hand before throwing. The least total correction among found routes wins; no retargeting in flight.");
            b.add("profile", SettingType.simple("object"), "Must match the item_throw profile.");
            b.add("left_preview", SettingType.simple("identifier"), "Self-synced Palladium string attachment for the anatomical left hand's plan.");
            b.add("right_preview", SettingType.simple("identifier"), "Self-synced Palladium string attachment for the anatomical right hand's plan.");
            b.addOptional("max_angle", SettingType.simple("number"), "Maximum correction in degrees at launch and each block bounce.", 15.0D);
            b.addOptional("range", SettingType.simple("number"), "Maximum target distance from the thrower; unloaded chunks are never searched.", 30.0D);
        }
    }
}

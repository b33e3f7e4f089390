package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.equipment.Equippable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.ai.AIComponents;
import net.fenvilia.ai.AIIdentity;
import net.fenvilia.ai.AIImplant;
import net.fenvilia.ai.AIPresentation;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.ability.PhysiologyAbility;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.ModeSwitchAbility;

/** Owner-only suit telemetry, computed on the server. */
public final class SuitTelemetry {

    /**
     * Owner-only runtime readout. Herein ai is the human chip name; id changes force a notice reset
     * so replacing one chip cannot inherit the previous chip's warning history.
     */
    public record View(int energy, int capacity, int color, String ai, int roles,
                       List<Integer> integrity, int fuel, int missiles, int draw, int output,
                       int reactorPercent) {

        public static final View EMPTY = new View(0, 0, 0, "", 0, List.of(0, 0, 0, 0), 0, 0, 0, 0, 0);

        public static final Codec<View> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("energy").forGetter(View::energy),
                Codec.INT.fieldOf("capacity").forGetter(View::capacity),
                Codec.INT.fieldOf("color").forGetter(View::color),
                Codec.STRING.fieldOf("ai").forGetter(View::ai),
                Codec.INT.fieldOf("roles").forGetter(View::roles),
                Codec.INT.listOf(4, 4).fieldOf("integrity").forGetter(View::integrity),
                Codec.INT.fieldOf("fuel").forGetter(View::fuel),
                Codec.INT.fieldOf("missiles").forGetter(View::missiles),
                Codec.INT.fieldOf("draw").forGetter(View::draw),
                Codec.INT.fieldOf("output").forGetter(View::output),
                Codec.intRange(0, 100).optionalFieldOf("reactor_percent", 0).forGetter(View::reactorPercent)
        ).apply(i, View::new));

        /** The leftover energy as a share of capacity, 0 to 100. */
        public int percent() {
            // Rounds to the nearest whole percent, e.g. 333 of 1000 gives 33; zero capacity gives
            // 0 instead of dividing by zero.
            return capacity == 0 ? 0 : Math.clamp(Math.round(energy * 100.0 / capacity), 0, 100);
        }

        /** True when the AI has the utility role. */
        public boolean utility() {
            return (roles & 0x1) != 0;
        }
    }

    /**
     * Owner-only armament readout. count = current mode's munitions; capacity = full magazine(s);
     * reserve >= 0 adds a separate carried stock (shoulder guns) onto the total.
     */
    public record Weapon(String name, int count, int capacity, boolean held, int reserve) {

        public Weapon(String name, int count, int capacity, boolean held) {
            // A reserve of -1 means no separate carried stock; total() counts negatives as 0.
            this(name, count, capacity, held, -1);
        }

        public int total() {
            return count + Math.max(0, reserve);
        }

        public static final Weapon EMPTY = new Weapon("", 0, 0, false);
        public static final Codec<Weapon> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("name").forGetter(Weapon::name),
                Codec.INT.fieldOf("count").forGetter(Weapon::count),
                Codec.INT.fieldOf("capacity").forGetter(Weapon::capacity),
                Codec.BOOL.fieldOf("held").forGetter(Weapon::held),
                Codec.INT.optionalFieldOf("reserve", -1).forGetter(Weapon::reserve)
        ).apply(i, Weapon::new));
    }

    private static final DeferredRegister<AttachmentType<?>> DATA =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");

    /**
     * Synced only to the holder itself, so no other player receives this readout.
     */
    public static final Supplier<AttachmentType<View>> VIEW = DATA.register("exosuit_view",
            () -> AttachmentType.builder(() -> View.EMPTY)
                    .sync((holder, viewer) -> holder == viewer, ByteBufCodecs.fromCodec(View.CODEC))
                    .build());

    /** Recomputes the owner's current armament line from their mode and inventory each tick. */
    private static void weapon(ServerPlayer p) {
        var sel = WeaponModes.selector(p);
        var chest = p.getItemBySlot(EquipmentSlot.CHEST);
        var w = Weapon.EMPTY;
        if (sel != null && sel.isEnabled() && SuitModels.validRigPart(chest, 1)) {
            String mode = ModeSwitchAbility.getActiveKey(sel);
            if (WeaponModes.installed(p, mode)) {
                boolean bunker = "bunker".equals(mode);
                // Any installed mode not named here falls through to the wrist missile line, with
                // bunker picking the bunker-buster variant and a heavy chest renaming it.
                w = "thigh_grenade".equals(mode)
                        ? new Weapon("Thigh Grenades", HeavyThighGrenades.total(p.getItemBySlot(EquipmentSlot.LEGS)), HeavyThighGrenades.capacity(p.getItemBySlot(EquipmentSlot.LEGS)), true)
                        : "knee_gun".equals(mode)
                        ? new Weapon("Knee Guns", HeavyKneeGuns.total(p.getItemBySlot(EquipmentSlot.LEGS)), HeavyKneeGuns.capacity(p.getItemBySlot(EquipmentSlot.LEGS)), true)
                        : "arm_machine_gun".equals(mode)
                        ? new Weapon("Machine Guns", HeavyArmGuns.total(chest, false), (HeavyArmGuns.installed(chest, false, 0) ? 150 : 0) + (HeavyArmGuns.installed(chest, false, 1) ? 150 : 0), true)
                        : "arm_shotgun".equals(mode)
                        ? new Weapon("Shotguns", HeavyArmGuns.total(chest, true), (HeavyArmGuns.installed(chest, true, 0) ? 15 : 0) + (HeavyArmGuns.installed(chest, true, 1) ? 15 : 0), true)
                        : "minigun".equals(mode)
                        ? new Weapon("Shoulder Minigun", HeavyMinigun.count(chest), HeavyMinigun.CAPACITY, true)
                        : "grenades".equals(mode)
                        ? new Weapon("Propulsion Grenades", PropulsionGrenades.total(chest), PropulsionGrenades.capacity(chest), true)
                        : "laser".equals(mode)
                        ? new Weapon("Arm Lasers", ArmLasers.total(chest), (ArmLasers.installed(chest, 0) ? 1 : 0) + (ArmLasers.installed(chest, 1) ? 1 : 0), true)
                        : "flares".equals(mode)
                        ? new Weapon("Flares", FlareSystems.count(p.getItemBySlot(EquipmentSlot.LEGS)), FlareSystems.CAPACITY, true)
                        : "shoulder".equals(mode)
                        ? new Weapon("Shoulder Guns", ShoulderGuns.count(chest), ShoulderGuns.CAPACITY, true, ShoulderGuns.reserve(chest))
                        : new Weapon(SuitModels.heavy(chest) ? (bunker ? "Cluster Bunker Buster" : "Shoulder Missiles") : (bunker ? "Bunker-Buster" : "Wrist Missile Launcher II"), WristMissiles.count(chest, bunker), WristMissiles.capacity(chest, bunker), true);
            }
        }
        // Only writes on change, since each setData on a synced attachment sends a packet to the
        // owner.
        if (!p.getData(WEAPON).equals(w)) p.setData(WEAPON, w);
    }

    public static final Supplier<AttachmentType<Weapon>> WEAPON = DATA.register("exosuit_weapon_view",
            () -> AttachmentType.builder(() -> Weapon.EMPTY)
                    .sync((holder, viewer) -> holder == viewer, ByteBufCodecs.fromCodec(Weapon.CODEC))
                    .build());

    /** Game time until which an electrical strike glitches the suit display. */
    public static final Supplier<AttachmentType<Long>> ELECTRICAL_GLITCH_UNTIL = DATA.register(
            "exosuit_electrical_glitch_until",
            () -> AttachmentType.builder(() -> 0L)
                    .sync((holder, viewer) -> holder == viewer, ByteBufCodecs.VAR_LONG)
                    .build());

    public static boolean electricalGlitch(LivingEntity e) {
        // The glitch only shows while the suit is closed and powered, even if the stored deadline
        // has not passed.
        return e != null && e.isAlive()
                && e.getData(ELECTRICAL_GLITCH_UNTIL) > e.level().getGameTime()
                && SuitAI.closed(e) && SuitEnergy.powered(e);
    }

    private static void electricalHit(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || event.getInflictedDamage() <= 0f
                || !SuitAI.closed(p) || !SuitEnergy.powered(p)) return;
        // Damage types without a registry key are ignored; otherwise the path is matched loosely
        // so any lightning- or electricity-named type triggers the glitch.
        var key = event.getSource().typeHolder().unwrapKey();
        if (key.isEmpty()) return;
        String id = key.get().identifier().getPath().toLowerCase(Locale.ROOT);
        if (id.contains("lightning") || id.contains("electricity")) {
            // 40 ticks is two seconds at the normal tick rate; a new hit restarts the window
            // rather than extending it.
            p.setData(ELECTRICAL_GLITCH_UNTIL, p.level().getGameTime() + 40L);
        }
    }

    public static final Supplier<AttachmentType<Boolean>> NIGHT_VISION = DATA.register("exosuit_night_vision",
            () -> AttachmentType.builder(() -> true).serialize(Codec.BOOL.fieldOf("enabled"))
                    .sync(ByteBufCodecs.BOOL).copyOnDeath().build());

    /** Repulsor charge per channel: left, right, then chest. */
    private static final List<? extends Supplier<AttachmentType<Integer>>> CHARGES =
            IntStream.range(0, 3).mapToObj(n -> DATA.register("repulsor_charge_"
                    + new String[]{"left", "right", "chest"}[n],
                    () -> AttachmentType.builder(() -> 0).sync(ByteBufCodecs.VAR_INT).build())).toList();

    public static AttachmentType<Integer> charge(int channel) {
        // Channel 0 is left, 1 right, 2 chest; any other value throws.
        return CHARGES.get(channel).get();
    }

    /**
     * Whether the current night-vision effect was granted by the suit. Disabling the mode only
     * strips vision the suit owns, never vision from a cybernetic eye or another source.
     */
    public static final Supplier<AttachmentType<Boolean>> VISION_OWNED = DATA.register("exosuit_vision_owned",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL.fieldOf("owned")).build());

    private static final class State {
        /** The night-vision effect this suit granted. */
        MobEffectInstance vision;
        /** Chip whose notices are live; a new id wipes the history. */
        UUID ai;
        /** Per-threat level last spoken: 0 fine, 1 low, 2 critical. */
        int energy;
        int[] integrity = {0, 0, 0, 0};
    }

    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    public static void register(IEventBus bus) {
        DATA.register(bus);
        NeoForge.EVENT_BUS.addListener(SuitTelemetry::electricalHit);
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Pre e) -> {
            if (e.getEntity() instanceof ServerPlayer p) tick(p);
        });
    }

    /**
     * Sets or clears the mask camera overlay on the helmet's equippable component, writing the
     * stack only when the overlay actually changes.
     */
    private static void overlay(ServerPlayer p, boolean show) {
        var helmet = p.getItemBySlot(EquipmentSlot.HEAD);
        if (!SuitModels.validRigPart(helmet, 0)) return;
        var old = helmet.get(DataComponents.EQUIPPABLE);
        if (old == null) return;
        var next = show ? Optional.of(Identifier.parse("fenvilia:misc/exosuit_mask")) : Optional.<Identifier>empty();
        // Returning early avoids rewriting the stack and resyncing the inventory every tick.
        if (old.cameraOverlay().equals(next)) return;
        helmet.set(DataComponents.EQUIPPABLE, new Equippable(
                old.slot(), old.equipSound(), old.assetId(), next, old.allowedEntities(), old.dispensable(),
                old.swappable(), old.damageOnHurt(), old.equipOnInteract(), old.canBeSheared(), old.shearingSound()));
        // Marking the inventory changed and broadcasting pushes the rebuilt helmet component to
        // the client.
        p.getInventory().setChanged();
        p.inventoryMenu.broadcastChanges();
    }

    /** 0 fine, 1 low, 2 critical. */
    private static int severity(int percent) {
        // Thresholds are inclusive: 7% and below is critical, 8 to 20% is low, 21% and up is fine.
        return percent <= 7 ? 2 : percent <= 20 ? 1 : 0;
    }

    /** Sends a notice from the AI to the player. */
    private static void notify(ServerPlayer p, AIIdentity id, String text) {
        AIPresentation.signal(p, id, text, true);
    }

    /** Applies server-owned sensory state and then publishes the owner-only readout. */
    public static void tick(ServerPlayer p) {
        // STATES is weak-keyed on the player object, so this per-player notice and vision state is
        // dropped once the player instance is collected and rebuilt fresh, with all levels at 0,
        // on the next tick.
        var s = STATES.computeIfAbsent(p, k -> new State());
        boolean live = SuitAI.closed(p) && SuitEnergy.powered(p);
        // The mask overlay shows only when the suit is closed but unpowered.
        overlay(p, SuitAI.closed(p) && !SuitEnergy.powered(p));
        var eff = p.getEffect(MobEffects.NIGHT_VISION);
        // adopt the suit's own effect when the ownership flag says it is ours
        if (s.vision == null && p.getData(VISION_OWNED) && ownVision(eff)) s.vision = eff;
        // with the mode off, clear an ocular effect whose source is gone, not only on the next toggle
        if (!p.getData(NIGHT_VISION) && orphanedOcular(p, eff)) {
            p.removeEffect(MobEffects.NIGHT_VISION);
            eff = null;
        }
        // grant vision and own it only if no other source – like a cybernetic ocular – holds the slot
        if (live && p.getData(NIGHT_VISION)) {
            if (eff == null) {
                p.addEffect(new MobEffectInstance(
                    MobEffects.NIGHT_VISION, -1, 0, false, false));
                // The stored reference is read back from the player rather than the constructed
                // instance, so the identity check when revoking compares against what the player
                // actually holds.
                s.vision = p.getEffect(MobEffects.NIGHT_VISION);
                p.setData(VISION_OWNED, true);
            }
        } else if (s.vision != null) {
            // Only an effect that is still the very instance this suit granted, infinite and amp
            // 0, is removed; a replacement from another source keeps the slot even though the
            // suit's claim is dropped.
            if (eff == s.vision && eff.getDuration() == -1 && eff.getAmplifier() == 0) p.removeEffect(MobEffects.NIGHT_VISION);
            s.vision = null;
            p.setData(VISION_OWNED, false);
        }
        // drop the ownership flag once the present effect is no longer positively the suit's own
        if (p.getData(VISION_OWNED) && !ownVision(p.getEffect(MobEffects.NIGHT_VISION))) {
            p.setData(VISION_OWNED, false);
        }
        AIImplant.sync(p);
        weapon(p);
        // the readout refreshes only every fifth tick
        if (p.tickCount % 5 != 0) return;
        var helmet = p.getItemBySlot(EquipmentSlot.HEAD);
        var d = helmet.get(SuitParts.DATA.get());
        if (!SuitModels.validRigPart(helmet, 0)) {
            if (!p.getData(VIEW).equals(View.EMPTY)) p.setData(VIEW, View.EMPTY);
            return;
        }
        var store = SuitEnergy.storage(p);
        var ai = AIImplant.available(p)
                ? AIImplant.chip(p).get(AIComponents.IDENTITY.get()) : null;
        // Role bits: 1 is utility, 2 is tactical; both give 3. View.utility() tests bit 1.
        int roles = ai == null ? 0 : (ai.roles().contains(AIIdentity.Kind.UTILITY) ? 1 : 0)
                | (ai.roles().contains(AIIdentity.Kind.TACTICAL) ? 2 : 0);
        var integrity = new ArrayList<Integer>();
        for (var slot : ExosuitStand.SLOTS) {
            var w = p.getItemBySlot(slot);
            // Integrity is the remaining durability share, truncated; e.g. max 400, damage 130
            // gives 270*100/400 = 67. Empty slots read 0 and undamageable items 100.
            integrity.add(w.isEmpty() ? 0 : w.isDamageableItem()
                    ? Math.clamp((w.getMaxDamage() - w.getDamageValue()) * 100 / w.getMaxDamage(), 0, 100) : 100);
        }
        // Without an identity the colour falls back to the helmet's suit light and the name is
        // empty.
        var view = new View(store.energy(), store.capacity(), ai == null ? d.light() : ai.color(),
                ai == null ? "" : ai.name(), roles, integrity,
                Flamethrowers.fuel(p), MissileSystems.count(p.getItemBySlot(EquipmentSlot.CHEST)),
                SuitEnergy.usage(p), SuitEnergy.limit(p), SuitEnergy.reactorPercent(p));
        if (!p.getData(VIEW).equals(view)) p.setData(VIEW, view);
        // a utility AI speaks once each time an energy or integrity level worsens
        if (ai != null && view.utility()) {
            // A different chip id resets every remembered level, so a freshly installed chip warns
            // about conditions already present rather than inheriting silence.
            if (!ai.id().equals(s.ai)) {
                s.ai = ai.id();
                s.energy = 0;
                Arrays.fill(s.integrity, 0);
            }
            int l = severity(view.percent());
            // With zero capacity percent() is 0, which would read as critical; the capacity guard
            // keeps an empty store from triggering an energy warning, while the level is still
            // recorded.
            if (view.capacity() > 0 && l > s.energy)
                notify(p, ai, l == 2 ? "Energy reserves critical." : "Energy reserves low.");
            // The level is stored even when it falls, so recovering and then worsening again
            // speaks a second time.
            s.energy = l;
            for (int n = 0; n < 4; n++) {
                int v = severity(integrity.get(n));
                if (v > s.integrity[n]) notify(p, ai,
                    new String[]{"Helmet", "Chestplate", "Leggings", "Boots"}[n] + (v == 2 ? " integrity critical." : " integrity low."));
                s.integrity[n] = v;
            }
        } else s.ai = null;
    }

    /**
     * The orphan condition: an infinite, hidden amp-2 night vision remains while a cybernetic eye
     * is installed, although no enabled Physiology ability still sources amp-2 vision.
     */
    private static boolean orphanedOcular(ServerPlayer p, MobEffectInstance eff) {
        // Only the hidden, infinite amp-2 effect counts; a visible, timed or differently amplified
        // effect is never treated as orphaned.
        if (eff == null || eff.getDuration() != -1 || eff.getAmplifier() != 2
                || eff.isVisible() || eff.showIcon()) return false;
        boolean optic = (Integer) PlayerAttachments.get(p, "fenvilia:cybernetics/optical/right") == 1
                || (Integer) PlayerAttachments.get(p, "fenvilia:cybernetics/optical/left") == 1;
        return optic && !AbilityLookup.anyMatch(p, PhysiologyAbility.class,
                a -> a.isEnabled() && a.getAbility().visionSource()
                && a.getAbility().visionAmplifier() >= 2);
    }

    /** The exact effect this toggle grants: infinite, amp 0, no particles, no icon. */
    private static boolean ownVision(MobEffectInstance eff) {
        return eff != null && eff.getDuration() == -1 && eff.getAmplifier() == 0
                && !eff.isVisible() && !eff.showIcon();
    }

    public static void nightVision(ServerPlayer p, boolean on) {
        p.setData(NIGHT_VISION, on);
        var eff = p.getEffect(MobEffects.NIGHT_VISION);
            // Only the owned effect is removed, and only when no Physiology ability sources vision.
            if (!on && ownVision(eff) && SuitModels.validRigPart(p.getItemBySlot(EquipmentSlot.HEAD), 0)) {
                boolean other = AbilityLookup.anyMatch(p, PhysiologyAbility.class,
                    a -> a.isEnabled() && a.getAbility().visionSource());
                if (!other) {
                    p.removeEffect(MobEffects.NIGHT_VISION);
                    p.setData(VISION_OWNED, false);
                    if (STATES.get(p) != null) STATES.get(p).vision = null;
                }
        }
        // Re-run the power handler now, then restore an independent effect it may have dropped.
        var remaining = p.getEffect(MobEffects.NIGHT_VISION);
        // Captured before the power handler runs: anything not the suit's own and not an orphaned
        // ocular effect is copied so it can be restored if that tick strips it.
        var independent = remaining == null || ownVision(remaining)
                || orphanedOcular(p, remaining)
                ? null : new MobEffectInstance(remaining);
        PowerUtil.getPowerHandler(p).tick();
        // Restoration happens only when turning the mode off and only if the slot is empty
        // afterwards, so an effect the handler re-applied itself is never duplicated.
        if (!on && independent != null && !p.hasEffect(MobEffects.NIGHT_VISION)) {
            p.addEffect(independent);
        }
        // Ticks at once so the new mode takes effect this call rather than on the next player
        // tick.
        tick(p);
    }

    private SuitTelemetry() {
    }
}

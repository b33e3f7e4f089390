package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.weapon.WeaponService;

/**
 * Knee guns on heavy suit legs, one per side (0 is left, 1 is right): a TEC-9 fitted into the
 * leggings, holding up to CAPACITY rounds stored inside the gun item. While the knee gun mode is
 * held, each mouse button fires its side's gun for as long as it is held down.
 */
public final class HeavyKneeGuns {
    /**
     * MODE is the WeaponModes key that deployed() and tick() check.
     */
    public static final String GUN = "fenvilia:tec_9", MODE = "knee_gun";
    /** Rounds per knee, and the least number of ticks between two shots of one knee. */
    public static final int CAPACITY = 32, COOLDOWN = 2;

    /**
     * Server-only input state, valid only while the player wears this exact legs stack; a
     * different stack gets a fresh session, so cooldowns never carry across a change of legs.
     */
    private static final class Session {
        /**
         * Compared by identity in session() and tick(). Edits made in place to the same stack keep
         * the session, while a different stack, even an equal one, starts a new one.
         */
        ItemStack legs;
        final boolean[] down = new boolean[2];
        /**
         * MIN_VALUE means neither knee's first shot is ever held back by a cooldown.
         */
        final long[] next = {Long.MIN_VALUE, Long.MIN_VALUE};
        /**
         * MIN_VALUE lets the first tick run whatever the game time is.
         */
        long tick = Long.MIN_VALUE;
    }

    /**
     * Weak keys let a dropped player object be collected; logout and server stop also clear
     * entries explicitly.
     */
    private static final Map<ServerPlayer, Session> STATES = new WeakHashMap<>();

    /** Registers the tick and cleanup listeners on the game bus. */
    public static void register(IEventBus bus) {
        var events = NeoForge.EVENT_BUS;
        // Only server players are ticked; client player ticks never reach the session map.
        events.addListener(PlayerTickEvent.Post.class, event -> { if (event.getEntity() instanceof ServerPlayer player) tick(player); });
        events.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> STATES.remove(event.getEntity()));
        events.addListener(ServerStoppedEvent.class, event -> STATES.clear());
    }

    /** True for a TEC-9 stack. */
    public static boolean item(ItemStack s) {
        return !s.isEmpty() && s.is(AssemblyDefinitions.item(GUN));
    }

    /** True for a TEC-9 assigned to the given side. */
    public static boolean matches(ItemStack s, int side) {
        return item(s) && ArmWeaponSlots.at(s, side);
    }

    /**
     * Rounds the TEC-9 can fire: a bullet of the gun's ammunition family that is not a grenade.
     */
    public static boolean ammunition(ItemStack s) {
        return WeaponService.bullet(s).map(b -> !WeaponService.grenade(b)
                && FenviliaRegistries.WEAPONS.byId(GUN).map(w -> WeaponService.compatible(w, b)).orElse(false)).orElse(false);
    }

    /**
     * A valid module is a single gun whose stored rounds are all ammunition of one identical item
     * and components, each within its stack size, totalling at most CAPACITY.
     */
    public static boolean valid(ItemStack s) {
        // A stack of two guns is not a valid module.
        if (!item(s) || s.getCount() != 1) return false;
        var rounds = MountedGunAmmo.rounds(s);
        int count = 0;
        for (var a : rounds) {
            // Every round is compared with the first, so mixed round types make the module
            // invalid, which module() then treats as absent.
            if (!ammunition(a) || a.getCount() > a.getMaxStackSize() || !ItemStack.isSameItemSameComponents(a, rounds.getFirst())) return false;
            count += a.getCount();
        }
        // With 33 rounds stored the gun is invalid and module() returns EMPTY for it.
        return count <= CAPACITY;
    }

    /** True when the legs are a heavy rig part and the module is a valid knee gun. */
    public static boolean supports(ItemStack legs, ItemStack module) {
        return SuitModels.heavy(legs) && SuitModels.validRigPart(legs, 2) && valid(module);
    }

    /**
     * Yields EMPTY when the legs are not a heavy rig or the side's gun breaks the ammo rules, so
     * every caller treats a malformed module as absent.
     */
    public static ItemStack module(ItemStack legs, int side) {
        if (!SuitModels.heavy(legs) || !SuitModels.validRigPart(legs, 2)) return ItemStack.EMPTY;
        var s = ModuleCopies.single(legs, item -> item.is(AssemblyDefinitions.item(GUN)) && ArmWeaponSlots.at(item, side));
        // Callers never see an invalid gun, so count() of such a side is 0.
        return valid(s) ? s : ItemStack.EMPTY;
    }

    /** True when the side holds a valid knee gun. */
    public static boolean installed(ItemStack legs, int side) {
        return !module(legs, side).isEmpty();
    }

    /** True when either side holds a valid knee gun. */
    public static boolean installed(ItemStack legs) {
        return installed(legs, 0) || installed(legs, 1);
    }

    /** Rounds stored in the side's gun, 0 when none is fitted. */
    public static int count(ItemStack legs, int side) {
        return MountedGunAmmo.rounds(module(legs, side)).stream().mapToInt(ItemStack::getCount).sum();
    }

    /** Rounds stored in both knees. */
    public static int total(ItemStack legs) {
        return count(legs, 0) + count(legs, 1);
    }

    /** CAPACITY for each fitted knee gun. */
    public static int capacity(ItemStack legs) {
        return (installed(legs, 0) ? CAPACITY : 0) + (installed(legs, 1) ? CAPACITY : 0);
    }

    /**
     * Writes only when the legs still hold exactly the snapshot taken earlier; otherwise it
     * returns false so the caller can back out instead of overwriting a changed weapon.
     */
    private static boolean replace(ItemStack legs, int side, ItemStack before, ItemStack after) {
        // matches() compares count and components, so any change to the gun since the snapshot,
        // including a single fired round, fails the write.
        if (before.isEmpty() || !ItemStack.matches(before, module(legs, side))) return false;
        var all = new ArrayList<>(legs.get(DataComponents.CONTAINER).allItemsCopyStream().toList());
        // The first gun on that side is the one overwritten.
        for (int n = 0; n < all.size(); n++) if (matches(all.get(n), side)) {
            all.set(n, after);
            legs.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(all));
            return true;
        }
        return false;
    }

    /**
     * Loads compatible rounds from the player's main inventory into the side's gun, up to
     * CAPACITY, and returns the feedback line. The inventory is committed only after the gun was
     * written, so a failed write consumes nothing.
     */
    public static String load(ServerPlayer p, ItemStack legs, int side) {
        var before = module(legs, side);
        if (before.isEmpty()) return "Fit a TEC-9 first.";
        // Room is counted against the current fill; with 30 rounds stored, only 2 more are loaded.
        var all = new ArrayList<>(MountedGunAmmo.rounds(before));
        int room = CAPACITY - count(legs, side);
        // Valid guns never hold more than CAPACITY, so room is never negative here.
        if (room == 0) return "Ammunition storage is full.";
        var inv = SuitAmmoInventory.forLoad(p, SuitAmmoInventory.preferred(before, all, HeavyKneeGuns::ammunition), "fenvilia:bullet", CAPACITY, HeavyKneeGuns::ammunition);
        int taken = 0;
        // Once a type is stored, only stacks with the same item and components are taken, which
        // keeps valid() true after loading.
        for (var s : inv) {
            if (!ammunition(s) || !all.isEmpty() && !ItemStack.isSameItemSameComponents(s, all.getFirst())) continue;
            // With room 2 and a stack of 20, 2 rounds are taken and 18 stay.
            int amount = Math.min(room, s.getCount());
            if (amount == 0) continue;
            all.add(s.copyWithCount(amount));
            s.shrink(amount);
            taken += amount;
            room -= amount;
            if (room == 0) break;
        }
        if (taken == 0) return "Compatible ammunition of the stored type is required.";
        var after = before.copy();
        MountedGunAmmo.store(after, all);
        // The inventory stacks have been shrunk only in the forLoad copies. Returning here leaves
        // the player's items as they were.
        if (!replace(legs, side, before, after)) return "Weapon changed.";
        // The gun was written first, so rounds are never taken without being stored.
        SuitAmmoInventory.commit(p, inv);
        p.getInventory().setChanged();
        p.inventoryMenu.broadcastChanges();
        return "Ammunition: " + count(legs, side) + " / " + CAPACITY + ".";
    }

    /**
     * Returns every stored round of the side's gun to the player's main inventory, or nothing at
     * all when they do not all fit.
     */
    public static String unload(ServerPlayer p, ItemStack legs, int side) {
        var before = module(legs, side);
        if (before.isEmpty()) return "Fit a TEC-9 first.";
        var ammo = MountedGunAmmo.rounds(before);
        // Works on copies of the 36 main inventory slots, so nothing changes unless every stored
        // round fits.
        var inv = new ArrayList<ItemStack>();
        for (int n = 0; n < 36; n++) inv.add(p.getInventory().getItem(n).copy());
        // insert() works on the copies, so a failure changes neither the inventory nor the gun.
        if (!AssemblyPlan.insert(inv, ammo)) return "Make room for the stored ammunition.";
        var after = before.copy();
        MountedGunAmmo.store(after, List.of());
        if (!replace(legs, side, before, after)) return "Weapon changed.";
        // The copies replace the inventory only after the gun was emptied.
        for (int n = 0; n < 36; n++) p.getInventory().setItem(n, inv.get(n));
        p.getInventory().setChanged();
        p.inventoryMenu.broadcastChanges();
        return "Ammunition returned.";
    }

    /** Needs a powered heavy chest whose arm modes are available, and heavy legs. */
    public static boolean available(LivingEntity e) {
        return HeavyArmGuns.available(e) && SuitModels.heavy(e.getItemBySlot(EquipmentSlot.LEGS));
    }

    /** True while the knee gun mode is held and the side has a gun, so its barrel is deployed. */
    public static boolean deployed(LivingEntity e, int side) {
        return available(e) && WeaponModes.held(e, MODE) && installed(e.getItemBySlot(EquipmentSlot.LEGS), side);
    }

    /**
     * Keys like "round_left_1" are true when that side holds more rounds than the trailing number;
     * a bad number gives false. Keys without "left" refer to the right side. Unknown keys give
     * false.
     */
    public static boolean condition(LivingEntity e, String key) {
        // "round_left_5" is true when the left knee holds more than 5 rounds. "round_left" parses
        // "left" and gives false.
        int side = key.contains("left") ? 0 : 1;
        ItemStack legs = e.getItemBySlot(EquipmentSlot.LEGS);
        if (key.startsWith("round_")) {
            try {
                return count(legs, side) > Integer.parseInt(key.substring(key.lastIndexOf('_') + 1));
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        // The prefixes are checked before the exact keys, so "installed_left" is handled by
        // installed(legs, side) and never reaches installed(legs).
        return key.startsWith("installed_") ? installed(legs, side)
                : key.startsWith("deployed_") ? deployed(e, side)
                : key.equals("installed") ? installed(legs)
                : key.equals("available") && available(e);
    }

    private static Session session(ServerPlayer p) {
        var legs = p.getItemBySlot(EquipmentSlot.LEGS);
        var s = STATES.get(p);
        if (s == null || s.legs != legs) {
            s = new Session();
            s.legs = legs;
            STATES.put(p, s);
        }
        return s;
    }

    /**
     * Button 0 drives the left knee and 1 the right. A press fires at once when the knee is ready;
     * holding keeps firing from the tick. A release never creates a session.
     */
    public static void inputEdge(ServerPlayer p, int side, boolean down) {
        // A release only looks up an existing session, so it never creates one.
        var s = down ? session(p) : STATES.get(p);
        if (s == null) return;
        if (!down) {
            s.down[side] = false;
            return;
        }
        // A second press while the side is already down does nothing. Holding is handled by
        // tick().
        if (s.down[side]) return;
        s.down[side] = true;
        trigger(p, s, side);
    }

    /**
     * The muzzle of the side's knee, in model pixels: 2 either side of the centre line, 6 above
     * the feet and 2.6 in front, scaled with the entity and lowered while crouching.
     */
    public static Vec3 origin(LivingEntity e, int side) {
        // Side 0 sits at x = +2 and side 1 at x = -2.
        var local = HeavyMinigun.flightFrame(e, 1).apply(new Vec3((side == 0 ? 1 : -1) * 2.0, 6.0, -2.6));
        double scale = e.getAttributeValue(Attributes.SCALE);
        // The offset from the feet is scaled, not the position. Crouching lowers the muzzle by
        // 3.2/16 = 0.2 blocks at scale 1.
        return HeavyShoulderMissiles.world(e, local).subtract(e.position()).scale(scale).add(e.position()).add(0, e.isCrouching() ? -3.2 * scale / 16 : 0, 0);
    }

    /** Fires when the side is deployed and its cooldown has passed. */
    private static void trigger(ServerPlayer p, Session s, int side) {
        long now = p.level().getGameTime();
        if (now < s.next[side] || !deployed(p, side)) return;
        int cooldown = fire(p, side);
        // A failed shot leaves the cooldown unchanged. A gun cooldown of 1 still waits 2 ticks; a
        // cooldown of 5 waits 5.
        if (cooldown > 0) s.next[side] = now + Math.max(COOLDOWN, cooldown);
    }

    /**
     * Spends one round on a mounted shot and returns the gun's cooldown, or 0 when nothing was
     * fired. The round is taken only after the shot was accepted; if the legs changed meanwhile
     * the shot reports failure.
     */
    public static int fire(ServerPlayer p, int side) {
        if (!deployed(p, side)) return 0;
        var legs = p.getItemBySlot(EquipmentSlot.LEGS);
        var before = module(legs, side);
        var ammo = new ArrayList<>(MountedGunAmmo.rounds(before));
        if (ammo.isEmpty()) return 0;
        var gun = WeaponService.weapon(before).or(() -> FenviliaRegistries.WEAPONS.byId(GUN)).orElse(null);
        var bullet = WeaponService.bullet(ammo.getFirst()).orElse(null);
        // The round is spent only after shootMounted accepted the shot.
        if (gun == null || bullet == null || !WeaponService.shootMounted(p, gun, bullet, origin(p, side), p.getLookAngle())) return 0;
        // Rounds are spent from the first stored stack.
        ammo.getFirst().shrink(1);
        var after = before.copy();
        MountedGunAmmo.store(after, ammo);
        // A changed legs stack reports 0, so no cooldown is set.
        if (!replace(legs, side, before, after)) return 0;
        p.getInventory().setChanged();
        return gun.cooldown();
    }

    /**
     * Runs once per game tick: without the suit or the mode, held buttons are dropped so an old
     * press does not carry over; otherwise every held side fires as its cooldown allows.
     */
    public static void tick(ServerPlayer p) {
        var s = STATES.get(p);
        if (s == null) return;
        long now = p.level().getGameTime();
        // Runs at most once per game time, even if the tick event reaches this player twice in one
        // tick.
        if (s.tick == now) return;
        s.tick = now;
        // A different legs stack also drops held buttons. A new session comes only from the next
        // press.
        if (!available(p) || !WeaponModes.held(p, MODE) || s.legs != p.getItemBySlot(EquipmentSlot.LEGS)) {
            Arrays.fill(s.down, false);
            return;
        }
        for (int side = 0; side < 2; side++) if (s.down[side]) trigger(p, s, side);
    }

    private HeavyKneeGuns() {}
}

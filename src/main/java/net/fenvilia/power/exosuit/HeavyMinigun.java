/*
 * Runs a shoulder minigun module that sits inside a heavy suit chestplate's container component,
 * with server-only per-player sessions and a synced View attachment that clients read for spin,
 * aim and rail pose. Each server player tick calls tick(), which resolves the session and applies
 * manual, autolock and empty-hold modes. It then picks a target, steers yaw, pitch and rails
 * around head collisions, spins the barrels and calls fire() once at full speed. Ammunition is
 * kept as bullet stacks inside the module. load(), fire() and session() write the chest back
 * through replace(), which succeeds only while the fitted module still equals the stack read
 * earlier. Geometry helpers work in modeller-pixel space around fixed pivots and become world
 * points through the flight frame, HeavyShoulderMissiles.world and the entity's scale.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.ai.AIComponents;
import net.fenvilia.ai.AIIdentity;
import net.fenvilia.ai.AIImplant;
import net.fenvilia.ai.AIPresentation;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.weapon.Ammunition;
import net.fenvilia.weapon.BulletHitAction;
import net.fenvilia.weapon.Minigun;
import net.fenvilia.weapon.WeaponService;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.entity.CustomProjectile;
import net.threetag.palladium.entity.PalladiumEntityTypes;
import net.threetag.palladium.entity.flight.EntityFlightHandler;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.molang.EntityContext;
import net.threetag.palladium.logic.molang.PalladiumQueries;
import net.threetag.palladium.power.PowerInstance;

/** Server-authoritative heavy shoulder M134 control profile. */
public final class HeavyMinigun {
    /**
     * Item id of the dedicated module; matches() also accepts any stack Minigun.is recognises.
     */
    public static final String MODULE = "fenvilia:heavy_shoulder_minigun";
    /**
     * Total rounds across every stack in the module; valid() rejects anything above it and load()
     * fills up to it.
     */
    public static final int CAPACITY = 800;
    /**
     * Value of the minigun_open animation timer when fully deployed; aiming, firing and the ready
     * notice all wait for timer(p) to equal it.
     */
    public static final int OPEN_TICKS = 10;

    /**
     * Synced snapshot written by tick(): angle, speed and direction (1 spinning up, -1 down, 0
     * steady) drive barrel spin, clock is game time modulo 10,000,000 at write, and railX, railZ
     * and lift are the mount offsets chosen by aim().
     */
    public record View(float angle, float speed, int direction, int clock, boolean open, boolean automatic, boolean firing, float yaw, float pitch, float railX, float railZ, float lift) {
        /**
         * Same snapshot with lift 0.
         */
        public View(float angle, float speed, int direction, int clock, boolean open, boolean automatic, boolean firing, float yaw, float pitch, float railX, float railZ) {
            this(angle, speed, direction, clock, open, automatic, firing, yaw, pitch, railX, railZ, 0F);
        }

        /**
         * Same snapshot with both rails and lift at 0.
         */
        public View(float angle, float speed, int direction, int clock, boolean open, boolean automatic, boolean firing, float yaw, float pitch) {
            this(angle, speed, direction, clock, open, automatic, firing, yaw, pitch, 0F, 0F);
        }

        /**
         * Default attachment value, and the state tick() resets to once the player dies, spectates
         * or has no module.
         */
        public static final View EMPTY = new View(0F, 0F, 0, 0, false, false, false, 0F, 0F);
        /**
         * Every field is required except lift, which decodes to 0 when absent; the codec also
         * serves as the network sync codec for STATE.
         */
        static final Codec<View> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.fieldOf("angle").forGetter(View::angle), Codec.FLOAT.fieldOf("speed").forGetter(View::speed),
                Codec.INT.fieldOf("direction").forGetter(View::direction), Codec.INT.fieldOf("clock").forGetter(View::clock),
                Codec.BOOL.fieldOf("open").forGetter(View::open), Codec.BOOL.fieldOf("automatic").forGetter(View::automatic),
                Codec.BOOL.fieldOf("firing").forGetter(View::firing), Codec.FLOAT.fieldOf("yaw").forGetter(View::yaw),
                Codec.FLOAT.fieldOf("pitch").forGetter(View::pitch), Codec.FLOAT.fieldOf("rail_x").forGetter(View::railX),
                Codec.FLOAT.fieldOf("rail_z").forGetter(View::railZ),
                Codec.FLOAT.optionalFieldOf("lift", 0F).forGetter(View::lift)
        ).apply(i, View::new));
    }

    /**
     * Attachment registry; it only takes effect once register() hands it the mod bus.
     */
    private static final DeferredRegister<AttachmentType<?>> DATA =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * Per-entity View attachment, defaulting to View.EMPTY and synced to clients.
     */
    public static final Supplier<AttachmentType<View>> STATE =
            DATA.register("heavy_minigun_state", () -> AttachmentType.builder(() -> View.EMPTY)
                    .sync(ByteBufCodecs.fromCodec(View.CODEC)).build());

    /**
     * Server-side sessions keyed weakly by player object; they are also removed on logout, cleared
     * on server stop and dropped by tick() when no module is fitted.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Equals the largest rail x candidate searched in aim().
     */
    public static final float LEFT_RAIL = 10.9F;
    /**
     * Equals the largest rear offset candidate searched in aim().
     */
    public static final float REAR_RAIL = 6.0F;

    /**
     * Mutable per-player state bound to one module UUID, so a different module gets a fresh
     * session.
     */
    private static final class Session {
        UUID id;
        /**
         * last is the game tick already processed, searchAt the earliest tick for the next target
         * scan, transitionAt the tick the open state last changed.
         */
        long last = -1L, searchAt, transitionAt;
        /**
         * right mirrors the previous tick's trigger; autoDown makes the autolock key
         * edge-triggered; emptyHold keeps the gun raised after autolock ran dry; pending waits for
         * the open or close animation to finish.
         */
        boolean manualOpen, right, autoDown, automatic, emptyHold, emptyWarned, pending, autoReady;
        String notice = "";
        /**
         * visibleAt is the last tick the current target was in sight; lastDemand the last tick
         * with fire intent.
         */
        long visibleAt;
        long lastDemand;
        /**
         * Entity UUID to the tick its provocation expires, in insertion order so the oldest entry
         * is evicted first.
         */
        final Map<UUID, Long> provoked = new LinkedHashMap<>();
        LivingEntity target;
        double angle, speed;
        float yaw, pitch, railX, railZ, lift;
    }

    /**
     * Attachments go on the mod bus; gameplay listeners go on the NeoForge game bus, where only
     * server players are ticked, after their normal tick.
     */
    public static void register(IEventBus bus) {
        DATA.register(bus);
        HeavyMinigunAutoInput.register(bus);
        HeavyMinigunQueries.register();
        IEventBus events = NeoForge.EVENT_BUS;
        events.addListener(HeavyMinigun::combat);
        events.addListener((PlayerTickEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer p) tick(p);
        });
        events.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> SESSIONS.remove(e.getEntity()));
        events.addListener((ServerStoppedEvent e) -> SESSIONS.clear());
    }

    /**
     * True for the dedicated module item or any minigun stack; says nothing about its contents.
     */
    public static boolean matches(ItemStack s) {
        return !s.isEmpty() && (s.is(AssemblyDefinitions.item(MODULE)) || Minigun.is(s));
    }

    /**
     * A stack can be fitted only when the chest is a heavy model, it is a single item and its
     * stored rounds are valid.
     */
    public static boolean supports(ItemStack chest, ItemStack s) {
        return SuitModels.heavy(chest) && s.getCount() == 1 && matches(s) && valid(s);
    }

    /**
     * Finds the single fitted copy through ModuleCopies.single; a plain m134 item counts only if
     * Minigun.is accepts a fresh stack of it. Invalid contents give EMPTY, so every caller treats
     * an overfilled or wrongly loaded module as not installed.
     */
    public static ItemStack module(ItemStack chest) {
        if (!SuitModels.heavy(chest)) return ItemStack.EMPTY;
        ItemStack s = ModuleCopies.single(chest, x -> x.is(AssemblyDefinitions.item(MODULE))
                || x.is(AssemblyDefinitions.item("fenvilia:m134_minigun")) && Minigun.is(x.create()));
        return valid(s) ? s : ItemStack.EMPTY;
    }

    private static List<ItemStack> rounds(ItemStack m) {
        return MountedGunAmmo.rounds(m);
    }

    /**
     * Accepts only stacks WeaponService maps to a bullet of family "bullet" with no Ammunition
     * form and not a grenade; unknown stacks fall through to false.
     */
    public static boolean ammunition(ItemStack s) {
        return !s.isEmpty() && WeaponService.bullet(s).map(b -> b.ammunitionFamily().equals("bullet")
                && Ammunition.form(b) == null && !WeaponService.grenade(b)).orElse(false);
    }

    /**
     * Each stored stack must be ammunition and no larger than its own max size, and the running
     * total must stay within CAPACITY. For example, twelve stacks of 64 make 768 and pass; a
     * thirteenth of 64 reaches 832 and fails. A module with no rounds is valid.
     */
    public static boolean valid(ItemStack m) {
        if (!matches(m)) return false;
        int total = 0;
        for (ItemStack s : rounds(m))
            if (!ammunition(s) || s.getCount() > s.getMaxStackSize()) return false;
            else if ((total += s.getCount()) > CAPACITY) return false;
        return true;
    }

    /**
     * Sum of stored rounds, or 0 when nothing valid is fitted.
     */
    public static int count(ItemStack chest) {
        ItemStack m = module(chest);
        return m.isEmpty() ? 0 : rounds(m).stream().mapToInt(ItemStack::getCount).sum();
    }

    public static boolean installed(ItemStack chest) {
        return !module(chest).isEmpty();
    }

    /**
     * Compare-and-set on the chest: before must still equal the fitted module, counts and
     * components included, or nothing is written. The first container slot that matches() then
     * gets after, and the whole container component is rebuilt from the edited copy list.
     */
    static boolean replace(ItemStack chest, ItemStack before, ItemStack after) {
        if (before.isEmpty() || !ItemStack.matches(before, module(chest))) return false;
        List<ItemStack> items = new ArrayList<>(chest.get(DataComponents.CONTAINER).allItemsCopyStream().toList());
        for (int i = 0; i < items.size(); i++) if (matches(items.get(i))) {
            items.set(i, after);
            chest.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
            return true;
        }
        return false;
    }

    /**
     * Turns the first minigun in escrow into a module that holds the gun's magazine as bullet
     * stacks of at most 64, keeping any custom name. For example, 150 rounds become stacks of 64,
     * 64 and 22. The result is EMPTY if the rounds fail valid(), such as more than CAPACITY or a
     * non-bullet round.
     */
    public static ItemStack craft(List<ItemStack> escrow) {
        ItemStack gun = escrow.stream().filter(Minigun::is).findFirst().orElse(ItemStack.EMPTY);
        if (gun.isEmpty()) return ItemStack.EMPTY;
        ItemStack module = new ItemStack(AssemblyDefinitions.item(MODULE));
        var ammo = WeaponService.magazine(gun);
        List<ItemStack> bullets = new ArrayList<>();
        for (int remaining = ammo.rounds(); remaining > 0;) {
            int n = Math.min(64, remaining);
            bullets.add(new ItemStack(AssemblyDefinitions.item(ammo.bullet()), n));
            remaining -= n;
        }
        module.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(bullets));
        if (gun.has(DataComponents.CUSTOM_NAME))
            module.set(DataComponents.CUSTOM_NAME, gun.get(DataComponents.CUSTOM_NAME));
        return valid(module) ? module : ItemStack.EMPTY;
    }

    /**
     * Moves compatible bullets from the suit ammo inventory into the module up to the remaining
     * room and returns a status line. For example, with 790 loaded, room is 10, so a 64-bullet
     * stack gives 10 and keeps 54.
     */
    public static String load(ServerPlayer p, ItemStack chest) {
        ItemStack original = module(chest);
        if (original.isEmpty()) return "Fit a Shoulder Minigun first.";
        int before = count(chest), room = CAPACITY - before;
        List<ItemStack> ammo = new ArrayList<>(rounds(original));
        // Stacks in inv are shrunk during the loop but handed to SuitAmmoInventory.commit only
        // after the module is written, so every early return leaves the player's items as
        // committed before.
        var inv = SuitAmmoInventory.forLoad(p, SuitAmmoInventory.preferred(original, ammo, HeavyMinigun::ammunition), "fenvilia:bullet", CAPACITY, HeavyMinigun::ammunition);
        for (var s : inv) {
            if (!ammunition(s)) continue;
            int take = Math.min(room, s.getCount());
            if (take > 0) {
                int n = take;
                // Tops up stored stacks with identical item and components before opening a new
                // stack, never past each stack's max size.
                for (var stack : ammo) if (ItemStack.isSameItemSameComponents(stack, s)) {
                    int join = Math.min(n, stack.getMaxStackSize() - stack.getCount());
                    stack.grow(join);
                    n -= join;
                    if (n == 0) break;
                }
                // Whatever could not be merged starts a new stored stack with the source's
                // components.
                if (n > 0) ammo.add(s.copyWithCount(n));
                s.shrink(take);
                room -= take;
            }
            if (room == 0) break;
        }
        // Room unchanged means nothing was taken: either the gun was already full, or no
        // acceptable bullets were found.
        if (room == CAPACITY - before)
            return room == 0 ? "Minigun is full." : "Compatible bullets are required.";
        ItemStack updated = original.copy();
        MountedGunAmmo.store(updated, ammo);
        // The fitted module changed after it was read, so nothing is committed and no bullets
        // leave the inventory.
        if (!replace(chest, original, updated)) return "Module changed.";
        SuitAmmoInventory.commit(p, inv);
        p.getInventory().setChanged();
        return "Minigun: " + (CAPACITY - room) + " / " + CAPACITY + ".";
    }

    public static View view(LivingEntity e) {
        return e.getData(STATE);
    }

    /**
     * elapsed is the tick gap since View.clock, wrapped into plus or minus 5,000,000 so it
     * survives the modulo wrap. For example, clock 9,999,998 and current time 1 give
     * floorMod(-4,999,997, 10,000,000) = 5,000,003, minus 5,000,000 = 3 ticks. The gap plus
     * partial tick is clamped to 0 to 40 before sampling the spin.
     */
    public static Minigun.Spin visual(LivingEntity e, float partial) {
        View v = view(e);
        long elapsed = Math.floorMod(e.level().getGameTime() % 10_000_000L - v.clock() + 5_000_000L, 10_000_000) - 5_000_000;
        return Minigun.sample(v.angle(), v.speed(), v.direction(), Math.clamp(elapsed + partial, 0F, 40F));
    }

    /**
     * Animation timer of the minigun_open ability on the power for part 1, or 0 when the power or
     * ability is absent.
     */
    public static int timer(LivingEntity e) {
        PowerInstance p = SuitModels.powerForPart(e, 1);
        var a = p == null ? null : AbilityLookup.get(p, "minigun_open");
        return a == null ? 0 : a.getAnimationTimerValue();
    }

    /**
     * Suit controls must be available and a valid module fitted.
     */
    public static boolean available(LivingEntity e) {
        return SuitArmorModes.available(e) && installed(e.getItemBySlot(EquipmentSlot.CHEST));
    }

    /**
     * String conditions for queries; any unknown key is false.
     */
    public static boolean condition(LivingEntity e, String key) {
        return switch (key) {
            case "installed" -> installed(e.getItemBySlot(EquipmentSlot.CHEST));
            case "available" -> available(e);
            case "open" -> available(e) && view(e).open();
            default -> false;
        };
    }

    /**
     * Whether the named ability on the part 1 power reports its key pressed; false when it is
     * missing.
     */
    private static boolean input(LivingEntity e, String name) {
        PowerInstance p = SuitModels.powerForPart(e, 1);
        var a = p == null ? null : AbilityLookup.get(p, name);
        return a != null && a.getOrDefault(PalladiumDataComponents.Abilities.KEY_PRESSED.get(), false);
    }

    /**
     * Needs an AI chip whose identity lists the TACTICAL role.
     */
    public static boolean tactical(LivingEntity e) {
        if (!SuitAI.available(e)) return false;
        var id = SuitAI.chip(e).get(AIComponents.IDENTITY.get());
        return id != null && id.roles().contains(AIIdentity.Kind.TACTICAL);
    }

    /**
     * Returns the session for the fitted module, or null without one. A module lacking an id first
     * gets a random UUID written back through replace(); if that write fails there is no session.
     * A changed id replaces the session, resetting spin, rails, target and provocations.
     */
    private static Session session(ServerPlayer p) {
        ItemStack chest = p.getItemBySlot(EquipmentSlot.CHEST);
        ItemStack m = module(chest);
        if (m.isEmpty()) return null;
        if (!m.has(ShoulderGuns.ID.get())) {
            ItemStack updated = m.copy();
            updated.set(ShoulderGuns.ID.get(), java.util.UUID.randomUUID());
            if (!replace(chest, m, updated)) return null;
            m = updated;
        }
        java.util.UUID id = m.get(ShoulderGuns.ID.get());
        Session s = SESSIONS.get(p);
        if (s == null || !id.equals(s.id)) {
            s = new Session();
            s.id = id;
            SESSIONS.put(p, s);
        }
        return s;
    }

    /**
     * Announcements are deduplicated by key: the same key repeats only after a different key was
     * announced. Text goes through the AI presentation when an implant with identity is available,
     * otherwise to the action bar.
     */
    private static void announce(ServerPlayer p, Session s, String key, String text, boolean warning) {
        if (s.notice.equals(key)) return;
        s.notice = key;
        var id = AIImplant.chip(p).get(AIComponents.IDENTITY.get());
        if (id != null && AIImplant.available(p))
            if (warning) AIPresentation.cautionWarning(p, id, text);
            else AIPresentation.signal(p, id, text, true);
        else p.connection.send(new ClientboundSetActionBarTextPacket(Component.literal(text)));
    }

    /**
     * Only sets manualOpen; tick() clears it again once the minigun is no longer held. Requires
     * availability, minigun mode selected, and a selector that is enabled or has its key pressed.
     */
    public static void deployInput(ServerPlayer p) {
        var selector = WeaponModes.selector(p);
        if (!available(p) || !WeaponModes.selected(p, "minigun") || selector == null
                || !selector.isEnabled()
                && !selector.getOrDefault(PalladiumDataComponents.Abilities.KEY_PRESSED.get(), false)) return;
        Session s = session(p);
        if (s != null) s.manualOpen = true;
    }

    /**
     * Edge-triggered autolock toggle. A release looks up the session without session(), so it
     * never creates one or writes a module id.
     */
    public static void autoInput(ServerPlayer p, boolean down) {
        Session s = down ? session(p) : SESSIONS.get(p);
        if (s == null) return;
        if (!down) {
            s.autoDown = false;
            return;
        }
        // autoDown is set before the checks, so a press rejected below still needs a release
        // before the next one counts.
        if (s.autoDown) return;
        s.autoDown = true;
        var selector = WeaponModes.selector(p);
        // Both switching off and switching on need availability, an enabled or pressed selector
        // and minigun mode selected.
        if (!available(p)
                || selector == null
                || !selector.isEnabled()
                && !selector.getOrDefault(PalladiumDataComponents.Abilities.KEY_PRESSED.get(), false)
                || !WeaponModes.selected(p, "minigun")) return;
        if (s.automatic) {
            s.automatic = false;
            s.target = null;
            s.autoReady = false;
            s.emptyHold = false;
            announce(p, s, "auto_off", "Minigun autolock disabled.", false);
        } else if (!tactical(p))
            announce(p, s, "auto_missing_ai", "Minigun autolock requires a Tactical AI.", true);
        else if (count(p.getItemBySlot(EquipmentSlot.CHEST)) == 0)
            announce(p, s, "empty", "Minigun ammunition depleted. Autolock is disabled.", true);
        else {
            // Arming clears leftover empty and ready flags; searchAt 0 lets the first tick scan at
            // once.
            s.automatic = true;
            s.autoReady = false;
            s.emptyHold = false;
            s.emptyWarned = false;
            s.searchAt = 0L;
            announce(p, s, "auto_on", "Minigun autolock enabled. Scanning threats within 32 blocks.", false);
        }
    }

    /**
     * Any positive damage between a server player and a living entity marks the other side as
     * provoked, whichever way it went.
     */
    private static void combat(LivingIncomingDamageEvent e) {
        if (e.getAmount() <= 0F) return;
        LivingEntity hurt = e.getEntity();
        Entity source = e.getSource().getEntity();
        if (hurt instanceof ServerPlayer p && source instanceof LivingEntity a) provoke(p, a);
        if (source instanceof ServerPlayer p) provoke(p, hurt);
    }

    /**
     * Provocation lasts 600 ticks from the latest hit. Re-putting an existing key keeps its place
     * in the LinkedHashMap, so the 64-entry cap evicts by first insertion.
     */
    private static void provoke(ServerPlayer p, LivingEntity other) {
        if (other == p || other.level() != p.level()) return;
        Session s = session(p);
        if (s == null) return;
        s.provoked.put(other.getUUID(), p.level().getGameTime() + 600L);
        while (s.provoked.size() > 64) s.provoked.remove(s.provoked.keySet().iterator().next());
    }

    /**
     * Base filter: alive, same level, within 32 blocks by squared distance (1024), not allied, not
     * an armor stand or tamed animal, and visible to the player. Players also need PvP on, no
     * invulnerability, and harm allowed in both directions.
     */
    private static boolean inRange(ServerPlayer p, LivingEntity e) {
        return e != null && e != p && e.isAlive() && !e.isSpectator() && e.level() == p.level()
                && p.distanceToSqr(e) <= 32D * 32D && !p.isAlliedTo(e) && !(e instanceof ArmorStand)
                && (!(e instanceof TamableAnimal a) || !a.isTame()) && !e.isInvisibleTo(p)
                && (!(e instanceof Player q) || !q.getAbilities().invulnerable
                        && p.level().isPvpAllowed() && p.canHarmPlayer(q) && q.canHarmPlayer(p));
    }

    /**
     * inRange() plus a line-of-sight check.
     */
    public static boolean eligible(ServerPlayer p, LivingEntity e) {
        return inRange(p, e) && p.hasLineOfSight(e);
    }

    /**
     * A threat is in range and either hostile but not neutral, a mob targeting the player, still
     * provoked, or the entity the player hurt or was hurt by within the last 200 ticks.
     */
    private static boolean threat(ServerPlayer p, Session s, LivingEntity e, long now) {
        return inRange(p, e) && (e instanceof Enemy && !(e instanceof NeutralMob) || e instanceof Mob m
                && m.getTarget() == p || s.provoked.getOrDefault(e.getUUID(), 0L) > now
                || e == p.getLastHurtMob() && p.tickCount - p.getLastHurtMobTimestamp() < 200
                || e == p.getLastHurtByMob() && p.tickCount - p.getLastHurtByMobTimestamp() < 200);
    }

    /**
     * Expired provocations are dropped before any threat check uses them.
     */
    private static LivingEntity target(ServerPlayer p, Session s, long now) {
        s.provoked.values().removeIf(t -> t < now);
        // A kept target stays while it is a threat; losing sight leaves a 10-tick grace from
        // visibleAt before it is dropped.
        if (threat(p, s, s.target, now)) {
            if (p.hasLineOfSight(s.target)) {
                s.visibleAt = now;
                return s.target;
            }
            if (now - s.visibleAt <= 10L) return s.target;
        }
        // With no target, scans wait for searchAt; a target that just failed the checks above
        // forces an immediate rescan.
        if (now < s.searchAt && s.target == null) return null;
        s.searchAt = now + 5L;
        // The query box reaches 32 blocks in each axis and threat() trims it to the sphere; the
        // nearest visible threat by squared distance wins.
        LivingEntity nearest = p.level().getEntitiesOfClass(LivingEntity.class,
                        p.getBoundingBox().inflate(32),
                        e -> threat(p, s, e, now) && p.hasLineOfSight(e)).stream()
                .min(Comparator.comparingDouble(p::distanceToSqr)).orElse(null);
        if (nearest != null) s.visibleAt = now;
        return nearest;
    }

    /**
     * Model point the gun turns about; mount() shifts it sideways by the rail offset.
     */
    private static final Vec3 AIM_PIVOT = new Vec3(-6.9, 29.3, 6.85);
    /**
     * Point the head rotations turn about, both in clearance() and in FlightFrame.apply().
     */
    private static final Vec3 HEAD_PIVOT = new Vec3(0, 24, 0);
    public static Vec3 mount(float rail) {
        return AIM_PIVOT.add(rail, 0, 0);
    }
    /**
     * Fixed end of the bipod support; its rest length to AIM_PIVOT is the SUPPORT_LENGTH baseline.
     */
    public static final Vec3 SUPPORT_ANCHOR = new Vec3(-5.45, 24.1, 4);
    public static final double SUPPORT_LENGTH = AIM_PIVOT.distanceTo(SUPPORT_ANCHOR);

    /** Absolute bipod-tip coordinate in the bone's modeller-pixel space. */
    public static Vec3 supportEnd(float rail, float rear, float lift, float deployment) {
        // pose runs from 0 when deployed to .5 when stowed. The first quarter swings the tip up to
        // 90 degrees about x around the anchor, .25 to .375 slides the middle offset, and .375 to
        // .5 the end offset. At deployment 1 all stages are 0, so the tip is AIM_PIVOT plus the
        // rail, lift and rear offsets.
        double pose = (1 - Mth.clamp(deployment, 0, 1)) * .5;
        float pivot = (float) Math.toRadians(-90 * Math.min(1, pose / .25));
        double middle = Mth.clamp((pose - .25) / .125, 0, 1),
                end = Mth.clamp((pose - .375) / .125, 0, 1);
        return AIM_PIVOT.add(.5 * middle, -2.5 * middle, 3.3 * end)
                .subtract(SUPPORT_ANCHOR).xRot(pivot).add(SUPPORT_ANCHOR).add(rail, lift, rear);
    }

    /**
     * Support stretch as a ratio of rest length; 1 at zero offsets when deployed. aim() penalises
     * values above 1 and rejects values above 2.
     */
    public static double supportScale(float rail, float rear, float lift, float deployment) {
        return supportEnd(rail, rear, lift, deployment).distanceTo(SUPPORT_ANCHOR) / SUPPORT_LENGTH;
    }

    /**
     * Clearance with no rear offset and no lift.
     */
    public static boolean clear(float yaw, float pitch, float headYaw, float headPitch, float rail) {
        return clear(yaw, pitch, headYaw, headPitch, rail, 0);
    }

    public static boolean clear(float yaw, float pitch, float headYaw, float headPitch,
                                float rail, float rear) { return clear(yaw, pitch, headYaw, headPitch, rail, rear, 0); }
    public static boolean clear(float yaw, float pitch, float headYaw, float headPitch,
                                float rail, float rear, float lift) {
        return clearance(yaw, pitch, headYaw, headPitch, rail, rear, lift) >= 0;
    }

    /**
     * Lowest separation between the head box and four gun boxes. Each box centre is moved relative
     * to AIM_PIVOT, pitched if flagged, yawed, mounted with rail, lift and rear, then expressed in
     * head space by undoing head yaw and pitch about HEAD_PIVOT, before a fixed offset is
     * subtracted.
     */
    private static double clearance(float yaw, float pitch, float headYaw, float headPitch,
                                    float rail, float rear, float lift) {
        double clearance = Double.POSITIVE_INFINITY;
        // Each box: min x, y, z, max x, y, z, then 1 when it follows the pitch.
        var parts = new double[][]{
                {-9.10, 27.94, -.30, -5.69, 30.71, 6.85, 1},
                {-8.12, 28.08, -12.45, -5.68, 30.52, -.30, 1},
                {-7.94, 28.32, 5.81, -5.86, 28.78, 7.89, 0},
                {-8.27, 28.56, 5.62, -5.53, 29.63, 8.08, 1},
        };
        for (double[] part : parts) {
            // Boxes flagged 0 keep level and turn only with yaw.
            float recoil = part[6] == 1 ? pitch : 0;
            Vec3 center = new Vec3((part[0] + part[3]) / 2, (part[1] + part[4]) / 2,
                    (part[2] + part[5]) / 2).subtract(AIM_PIVOT)
                    .xRot((float) Math.toRadians(recoil)).yRot((float) Math.toRadians(yaw))
                    .add(mount(rail)).add(0, lift, rear).subtract(HEAD_PIVOT).yRot((float) Math.toRadians(-headYaw))
                    .xRot((float) Math.toRadians(-headPitch)).add(HEAD_PIVOT).subtract(0, 28.718, -.0295);
            var half = new double[]{(part[3] - part[0]) / 2, (part[4] - part[1]) / 2, (part[5] - part[2]) / 2};
            Vec3[] axes = new Vec3[3], worldAxes = {new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)};
            // Box axes get the same rotations as its centre, so the box is oriented in head space.
            for (int j = 0; j < 3; j++) axes[j] = worldAxes[j].xRot((float) Math.toRadians(recoil))
                    .yRot((float) Math.toRadians(yaw)).yRot((float) Math.toRadians(-headYaw))
                    .xRot((float) Math.toRadians(-headPitch));
            // Separating-axis test against the head box; a negative result means they overlap.
            double narrowest = Double.NEGATIVE_INFINITY;
            // Fifteen candidate axes: the three head axes, the three box axes and their nine cross
            // products.
            for (int i = 0; i < 15; i++) {
                Vec3 axis = i < 3 ? worldAxes[i] : i < 6 ? axes[i - 3]
                        : worldAxes[(i - 6) / 3].cross(axes[(i - 6) % 3]);
                // Parallel axes give a zero cross product and carry no information, so they are
                // skipped.
                if (axis.lengthSqr() < 1.0E-10) continue;
                // These three numbers act as the head box's half-extents; the loop then adds the
                // rotated box's projected half-extents.
                double radius = 5.03 * Math.abs(axis.x) + 4.79 * Math.abs(axis.y) + 4.99 * Math.abs(axis.z);
                for (int j = 0; j < 3; j++) radius += half[j] * Math.abs(axis.dot(axes[j]));
                // Gap along the axis, divided by axis length to give a distance; the largest gap
                // over all axes is the pair's separation.
                narrowest = Math.max(narrowest, (Math.abs(center.dot(axis)) - radius) / axis.length());
            }
            clearance = Math.min(clearance, narrowest);
        }
        return clearance;
    }

    /**
     * Head yaw is taken relative to the body, and no flight frame is applied.
     */
    public static boolean clear(LivingEntity e, float yaw, float pitch, float rail) {
        return clear(yaw, pitch, Mth.wrapDegrees(e.yHeadRot - e.yBodyRot), e.getXRot(), rail);
    }

    /**
     * Steps value toward target by at most speed without overshooting; for example 3 toward 10 at
     * speed 5 gives 8, then 10.
     */
    private static float approach(float value, float target, float speed) {
        return value < target ? Math.min(value + speed, target) : Math.max(value - speed, target);
    }

    /**
     * rotate() applies pitch, then yaw, then negative roll about z. apply() rotates about
     * HEAD_PIVOT and drops by down. inverse() undoes rotate() in reverse order without the pivot
     * or drop.
     */
    public record FlightFrame(float pitch, float yaw, float roll, float down, float headPitch) {
        public Vec3 rotate(Vec3 vector) {
            return zRotate(vector.xRot((float) Math.toRadians(pitch)).yRot((float) Math.toRadians(yaw)), -roll);
        }
        public Vec3 apply(Vec3 vector) {
            return rotate(vector.subtract(HEAD_PIVOT)).add(HEAD_PIVOT).add(0, down, 0);
        }
        public Vec3 inverse(Vec3 vector) {
            return zRotate(vector, roll).yRot((float) Math.toRadians(-yaw)).xRot((float) Math.toRadians(-pitch));
        }
    }
    /**
     * Standard counter-clockwise rotation in the x-y plane, leaving z unchanged.
     */
    private static Vec3 zRotate(Vec3 vector, double degrees) {
        double radians = Math.toRadians(degrees), cosine = Math.cos(radians), sine = Math.sin(radians);
        return new Vec3(vector.x * cosine - vector.y * sine, vector.x * sine + vector.y * cosine, vector.z);
    }

    /** Suit rotation during flight, rebuilt from Palladium's flight queries. */
    public static FlightFrame flightFrame(LivingEntity e, float partial) {
        // Query context reads this entity at the given partial tick.
        var q = new PalladiumQueries(new EntityContext() {
            public Entity entity() { return e; }
            public float partialTick() { return partial; }
        });
        float progress = (float) q.flight_propulsion_scale(), hover = (float) q.head_x_rotation(),
                forward = (float) q.flight_speed_forward(), side = (float) q.flight_speed_sideways();
        // Without a flight animation handler the frame is identity, and head pitch is the entity's
        // own.
        if (EntityFlightHandler.get(e).getAnimationHandler() == null)
            return new FlightFrame(0, 0, 0, 0, e.getXRot());
        // progress blends a propulsion pose with a speed lean of 30 degrees per unit. At progress
        // 1, pitch is hover + 80, down is -9 and head pitch is -45. At 0, pitch is 30 times
        // forward speed, roll is -30 times sideways speed and head pitch is hover - 30 times
        // forward speed.
        return new FlightFrame(progress * (hover + 80F) + 30F * forward * (1 - progress),
                (float) q.flight_yaw_delta() * progress,
                -(float) q.flight_roll() * progress - 30F * side * (1 - progress),
                -9F * progress, hover - progress * (hover + 45F) - 30F * forward * (1 - progress));
    }

    /** Converts a world aim into yaw/pitch local to the flight frame. */
    public static float[] localAim(LivingEntity e, float yaw, float pitch, float partial) {
        // Turns the aim into a unit forward vector, undoes the flight rotation and reads yaw back
        // from atan2(-x, -z) and pitch from asin(-y). With an identity frame, any pitch within
        // plus or minus 90 comes back unchanged.
        Vec3 world = new Vec3(0, 0, -1).xRot((float) Math.toRadians(pitch)).yRot((float) Math.toRadians(yaw));
        Vec3 local = flightFrame(e, partial).inverse(world);
        return new float[]{(float) Math.toDegrees(Math.atan2(-local.x, -local.z)),
                (float) Math.toDegrees(Math.asin(Mth.clamp(-local.y, -1, 1)))};
    }

    /**
     * Flight-aware check: the aim is made local to the frame, and the frame's head pitch is used
     * at partial tick 1.
     */
    public static boolean clear(LivingEntity e, float yaw, float pitch, float rail, float rear, float lift) {
        float[] local = localAim(e, yaw, pitch, 1);
        return clear(local[0], local[1], Mth.wrapDegrees(e.yHeadRot - e.yBodyRot),
                flightFrame(e, 1).headPitch(), rail, rear, lift);
    }

    /**
     * Model point to world: rotate about AIM_PIVOT by local pitch and yaw, add rail, lift and
     * rear, apply the flight frame, and map through HeavyShoulderMissiles.world. The offset from
     * the entity is then scaled by its SCALE attribute, and crouching lowers it by 3.2 pixels
     * scaled, 0.2 blocks at scale 1.
     */
    private static Vec3 pointAt(LivingEntity p, Vec3 local, float yaw, float pitch,
                                float rail, float rear, float lift) {
        float[] aim = localAim(p, yaw, pitch, 1);
        Vec3 vector = flightFrame(p, 1).apply(local.subtract(AIM_PIVOT)
                .xRot((float) Math.toRadians(aim[1])).yRot((float) Math.toRadians(aim[0]))
                .add(mount(rail)).add(0, lift, rear));
        double scale = p.getAttributeValue(Attributes.SCALE);
        return HeavyShoulderMissiles.world(p, vector).subtract(p.position()).scale(scale)
                .add(p.position()).add(0, p.isCrouching() ? -3.2 * scale / 16 : 0, 0);
    }

    /**
     * Uses the synced View offsets, so it gives the same point wherever the attachment is present.
     */
    public static Vec3 point(LivingEntity p, Vec3 local, float yaw, float pitch) {
        View v = view(p);
        return pointAt(p, local, yaw, pitch, v.railX(), v.railZ(), v.lift());
    }

    private static float[] angles(ServerPlayer p, LivingEntity target, float rail) { return angles(p, target, rail, 0, 0); }
    /**
     * Without a target the look vector gives one pass. With a target, the direction is recomputed
     * from the muzzle at the current angles and solved again, converging because the muzzle sits
     * off the eye. Yaw is relative to body rotation, and pitch is negated so upward is negative.
     */
    private static float[] angles(ServerPlayer p, LivingEntity target, float rail, float rear, float lift) {
        Vec3 d = target == null ? p.getLookAngle() : target.getBoundingBox().getCenter().subtract(p.getEyePosition()).normalize();
        float y = 0, x = 0;
        for (int i = 0; i < (target == null ? 1 : 4); i++) {
            y = (float) Mth.wrapDegrees(Math.toDegrees(Math.atan2(-d.x, d.z)) - p.yBodyRot);
            x = (float) -Math.toDegrees(Math.asin(Mth.clamp(d.y, -1, 1)));
            if (target != null) d = target.getBoundingBox().getCenter().subtract(pointAt(p, new Vec3(-6.9, 29.3, -12.42), y, x, rail, rear, lift)).normalize();
        }
        return new float[]{y, x};
    }

    /**
     * Steps toward the requested angles at up to 6 degrees yaw, wrapped, and 5 degrees pitch per
     * tick; the current rails are kept when the new pose is clear.
     */
    private static void aim(ServerPlayer p, Session s, LivingEntity target) {
        float[] requested = angles(p, target, s.railX, s.railZ, s.lift);
        s.yaw = Mth.approachDegrees(s.yaw, requested[0], 6F);
        s.pitch = approach(s.pitch, requested[1], 5F);
        if (clear(p, s.yaw, s.pitch, s.railX, s.railZ, s.lift)) return;

        // Blocked: pick the cheapest clear rail position, penalising travel and overextended supports.
        double best = Double.POSITIVE_INFINITY;
        float bestX = s.railX, bestZ = s.railZ, bestLift = s.lift;
        // Searches 9 by 9 by 4 = 324 rail poses. A score is travel distance plus 8 times the
        // squared overstretch plus .15 times the total offset; for example moving from zero to x
        // 2.725 with an unstretched support scores about 3.13. If none is clear the rails stay
        // put, and fire() keeps refusing while the pose is blocked.
        for (float x : new float[]{0, -1.5F, -3, -4.5F, -6, 2.725F, 5.45F, 8.174999F, 10.9F})
            for (float z : new float[]{0, -1.5F, 1.5F, -3, 3, -4.5F, 4.5F, -6, 6})
                for (float lift : new float[]{0, 1.5F, 3, 4.5F}) {
                    double deployment = supportScale(x, z, lift, 1);
                    double travel = Math.sqrt(Math.pow(x - s.railX, 2) + Math.pow(z - s.railZ, 2)
                            + Math.pow(lift - s.lift, 2));
                    double score = travel + 8 * Math.pow(Math.max(0, deployment - 1), 2)
                            + .15 * (Math.abs(x) + Math.abs(z) + lift);
                    if (deployment <= 2 && score < best && clear(p, s.yaw, s.pitch, x, z, lift)) {
                        best = score;
                        bestX = x;
                        bestZ = z;
                        bestLift = lift;
                    }
                }
        if (Double.isFinite(best)) {
            s.railX = bestX;
            s.railZ = bestZ;
            s.lift = bestLift;
        }
    }

    /**
     * Muzzle position using the synced rail offsets.
     */
    public static Vec3 muzzle(LivingEntity p, float yaw, float pitch) { return point(p, new Vec3(-6.9, 29.3, -12.42), yaw, pitch); }

    public static boolean fire(ServerPlayer p, float yaw, float pitch, LivingEntity target) {
        View view = view(p);
        return fire(p, yaw, pitch, target, view.railX(), view.railZ(), view.lift());
    }
    /**
     * Needs availability, a fully open gun and a clear pose. The projectile is spawned first and
     * the round is taken afterwards, so a failed spawn costs nothing.
     */
    private static boolean fire(ServerPlayer p, float yaw, float pitch, LivingEntity target,
                                float rail, float rear, float lift) {
        if (!available(p) || timer(p) != OPEN_TICKS || !clear(p, yaw, pitch, rail, rear, lift)) return false;
        ItemStack chest = p.getItemBySlot(EquipmentSlot.CHEST), module = module(chest);
        List<ItemStack> ammo = new ArrayList<>(rounds(module));
        if (ammo.isEmpty()) return false;
        // The fitted module passed valid(), so its first stack resolves to a bullet.
        var bullet = WeaponService.bullet(ammo.getFirst()).orElseThrow();
        var weapon = WeaponService.weapon(new ItemStack(AssemblyDefinitions.item("fenvilia:m134_minigun"))).orElseThrow();
        Vec3 origin = pointAt(p, new Vec3(-6.9, 29.3, -12.42), yaw, pitch, rail, rear, lift);
        // No shot into unloaded chunks.
        if (!p.level().hasChunkAt(BlockPos.containing(origin))) return false;
        // Aims from the muzzle toward a point one pixel further down the barrel, so direction
        // follows every transform applied to the muzzle.
        Vec3 direction = pointAt(p, new Vec3(-6.9, 29.3, -13.42), yaw, pitch, rail, rear, lift)
                .subtract(origin).normalize();
        // A block between the eyes and the muzzle moves the spawn point just in front of that block.
        var obstruction = p.level().clip(new ClipContext(p.getEyePosition(), origin,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // The .02 nudge along the hit face keeps the spawn point out of the block.
        if (obstruction instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK)
            origin = hit.getLocation().add(hit.getDirection().getUnitVec3().scale(.02));

        // Projectile data carries no direct damage; hits deal it through BulletHitAction, using
        // the weapon and bullet.
        CompoundTag data = new CompoundTag();
        data.putFloat("damage", 0F);
        data.putString("damage_type", "fenvilia:bullet");
        data.putFloat("gravity", weapon.gravity());
        data.putFloat("size", .1F);
        data.putInt("lifetime", weapon.lifetime());
        data.putBoolean("die_on_entity_hit", true);
        data.putBoolean("die_on_block_hit", true);
        var ops = p.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        List<CustomProjectile.Appearance> looks = new ArrayList<>();
        looks.add(new CustomProjectile.RenderLayerAppearance(List.of(Identifier.parse("fenvilia:generic/bullet"))));
        if (bullet.trail() != null && !bullet.trail().isBlank())
            looks.add(new CustomProjectile.TrailAppearance(List.of(Identifier.parse(bullet.trail()))));
        data.put("appearances", CustomProjectile.APPEARANCE_CODEC.listOf().encodeStart(ops, looks).getOrThrow());
        Tag actions = Action.LIST_CODEC.encodeStart(ops,
                List.of(new BulletHitAction(bullet.id(), p.getUUID().toString(),
                        WeaponService.damage(weapon, bullet, 1.0), false, true))).getOrThrow();
        data.put("entity_hit_actions", actions);
        // Block hits run the same actions from a copied tag, so the two lists share no tag
        // instance.
        data.put("block_hit_actions", actions.copy());
        CustomProjectile shot = new CustomProjectile(PalladiumEntityTypes.CUSTOM_PROJECTILE.get(), p.level());
        shot.load(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), data));
        shot.setOwner(p);
        shot.getPersistentData().putString("fenvilia:shoulder_shot_owner", p.getUUID().toString());
        shot.setPos(origin);
        shot.shoot(direction.x, direction.y, direction.z, weapon.velocity(), weapon.inaccuracy());
        // A rejected spawn leaves the ammunition untouched.
        if (!p.level().addFreshEntity(shot)) return false;

        ItemStack updated = module.copy();
        ammo.getFirst().shrink(1);
        MountedGunAmmo.store(updated, ammo);
        // The module changed after it was read, so the shot is removed again and nothing is
        // consumed.
        if (!replace(chest, module, updated)) {
            shot.discard();
            return false;
        }
        WeaponService.muzzleSmoke(p, origin);
        // Eject a spent casing from the chute.
        Vec3 chute = pointAt(p, new Vec3(-9.14, 28.94, 3.87), yaw, pitch, rail, rear, lift);
        var ejected = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("fenvilia:bullet_casing"));
        if (ejected instanceof SimpleParticleType type)
            p.level().sendParticles(type, true, false, chute.x, chute.y, chute.z, 0, .08, .02, 0, 1);
        return true;
    }

    /**
     * Per-tick driver; the order matters because mode flags, the target and aim are settled before
     * spin and firing read them, and View is written last.
     */
    public static void tick(ServerPlayer p) {
        long now = p.level().getGameTime();
        ItemStack chest = p.getItemBySlot(EquipmentSlot.CHEST);
        // The synced state is rewritten only when it differs from EMPTY.
        if (!p.isAlive() || p.isSpectator() || !installed(chest)) {
            SESSIONS.remove(p);
            if (!view(p).equals(View.EMPTY)) p.setData(STATE, View.EMPTY);
            return;
        }
        Session s = session(p);
        // A second call within the same game tick does nothing.
        if (s == null || s.last == now) return;
        s.last = now;
        View old = view(p);
        boolean able = available(p), held = WeaponModes.held(p, "minigun"),
                direct = held && input(p, "minigun_trigger");
        // Losing suit control cancels every mode; the notice is sent only if something was active.
        if (!able) {
            if (s.automatic || s.right || old.open())
                announce(p, s, "unavailable", SuitEnergy.powered(p)
                        ? "Minigun stopped: suit controls unavailable."
                        : "Minigun stopped: insufficient suit power.", true);
            s.automatic = false;
            s.emptyHold = false;
            s.manualOpen = false;
            s.target = null;
            s.autoReady = false;
        }
        if (s.automatic && !tactical(p)) {
            s.automatic = false;
            s.target = null;
            s.autoReady = false;
            announce(p, s, "ai_lost", "Minigun autolock disabled: Tactical AI unavailable.", true);
        }
        // Manual opening lasts only while the minigun is held; pressing its trigger opens it.
        if (!held) s.manualOpen = false;
        if (direct && able) s.manualOpen = true;
        int loaded = count(chest);
        // Autolock running dry becomes emptyHold, which keeps the gun raised until a mode toggle
        // or loss of control clears it.
        if (loaded == 0 && s.automatic) {
            s.automatic = false;
            s.emptyHold = true;
            s.target = null;
            s.autoReady = false;
        }
        boolean armored = SuitArmorModes.active(p);
        boolean raised = able && (s.manualOpen || s.automatic || s.emptyHold || armored);
        // Targets are scanned only in autolock. manualTarget is null while the trigger is held, so
        // direct fire follows the look direction.
        s.target = s.automatic && able ? target(p, s, now) : null;
        LivingEntity manualTarget = direct ? null : s.target;
        boolean open = raised, triggerInput = able && direct,
                automatic = able && s.automatic && !triggerInput;
        boolean intent;
        // Aiming waits for the fully open pose; an autolock without a target holds its last aim.
        if (open && timer(p) == OPEN_TICKS) {
            if (!s.automatic || direct || s.target != null) aim(p, s, manualTarget);
        } else if (!open) {
            s.yaw = approach(s.yaw, 0, 6);
            s.pitch = approach(s.pitch, 0, 5);
            // Pull the rails back only once the gun has fully closed.
            if (timer(p) == 0) {
                s.railX = approach(s.railX, 0, .5F);
                s.railZ = approach(s.railZ, 0, .3F);
                s.lift = approach(s.lift, 0, .3F);
            }
        }
        // A change of open state plays the opening sound and schedules the lock sound.
        if (open != old.open()) {
            RepulsorAbility.sound(p, "exosuit_helmet_open", 1, 1);
            s.pending = true;
            s.transitionAt = now;
        }
        // The lock sound waits for a later tick where the animation timer has reached its end
        // value.
        if (s.pending && now > s.transitionAt && timer(p) == (open ? OPEN_TICKS : 0)) {
            RepulsorAbility.sound(p, "minecraft:item.armor.equip_iron", 1, 1);
            s.pending = false;
        }
        // Sent once per activation, when the gun first reaches full deployment in autolock.
        if (s.automatic && timer(p) == OPEN_TICKS && open && !s.autoReady) {
            s.autoReady = true;
            announce(p, s, "auto_ready", "Minigun ready. Autolock active within 32 blocks.", false);
        }
        intent = loaded > 0 && (triggerInput || automatic && s.target != null);
        if (intent) s.lastDemand = now;
        // In autolock, spin is kept for up to 8 ticks after the last demand so brief target losses
        // do not spin down.
        boolean sustained = intent || automatic && loaded > 0 && s.speed > 0
                && now - s.lastDemand <= 8;
        boolean spinUp = sustained && (timer(p) == OPEN_TICKS && open || s.speed > 0);
        // Speed changes by 1 per tick within 0 to 20, so spin-up takes 20 ticks; angle advances 36
        // times speed over 20 degrees, 36 per tick at full speed.
        s.speed = Math.clamp(s.speed + (spinUp ? 1 : -1), 0D, 20D);
        s.angle = (s.angle + 36D * s.speed / 20D) % 360D;
        // Fires only at full speed and fully open, at most one round per tick.
        boolean firing = intent && open && timer(p) == OPEN_TICKS && s.speed >= 20D
                && fire(p, s.yaw, s.pitch, manualTarget, s.railX, s.railZ, s.lift);
        // The empty notice is sent once, and re-armed when ammunition is present again.
        if (loaded == 0 && (direct || s.emptyHold) && !s.emptyWarned) {
            s.emptyWarned = true;
            announce(p, s, "empty", "Minigun ammunition depleted. Autolock is disabled.", true);
        }
        if (loaded > 0) s.emptyWarned = false;
        // clock uses the same modulo as visual(), so clients can measure ticks since this write.
        p.setData(STATE, new View((float)s.angle, (float)s.speed, spinUp && s.speed < 20D ? 1 : !spinUp && s.speed > 0 ? -1 : 0, (int)(now % 10_000_000L), open, s.automatic, firing, s.yaw, s.pitch, s.railX, s.railZ, s.lift));
        // Kept for the next tick's unavailability notice.
        s.right = direct;
    }

    /**
     * Static members only; never instantiated.
     */
    private HeavyMinigun() {}
}

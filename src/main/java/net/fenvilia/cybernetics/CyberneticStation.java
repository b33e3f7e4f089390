/*
 * Runs a server-side operating session for one player at a time per UUID. deploy escrows one
 * station item in an attachment and opens a Session in ACTIVE. The server tick listener counts
 * each session down: DEPLOYING and OPERATING fall back to READY, and EXITING ends in close.
 * beginInstall and beginRemove queue a Pending change that finish applies when the countdown ends,
 * or at once. PHASE and OPERATION attachments mirror the session state, and close returns every
 * escrowed item when the session ends.
 */
package net.fenvilia.cybernetics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.ai.AIImplant;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.ElectromagneticPulse;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.ability.utility.MotorSkillAbility;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.registry.RegistryPlayerData;
import net.threetag.palladium.entity.flight.EntityFlightHandler;
import net.threetag.palladium.util.PlayerUtil;

/** Server-authoritative cybernetic operation. A session lives from deploying the
 *  station until it is closed; escrowed items are returned on close. */
public final class CyberneticStation {
    /**
     * Identifiers of the power granted during a session and of the two player attachments that
     * mirror session state.
     */
    public static final String POWER = "fenvilia:cybernetics/cybernetic_station";
    public static final String PHASE = "fenvilia:cybernetic_station/deploy";
    public static final String OPERATION = "fenvilia:cybernetic_station/operation";
    /**
     * Phase codes kept in Session.phase and copied into the PHASE attachment; 0 is not a code here
     * and means no session, which is what phase() returns.
     */
    public static final int DEPLOYING = 1;
    public static final int READY = 2;
    public static final int OPERATING = 3;
    public static final int EXITING = 4;

    private static final DeferredRegister<AttachmentType<?>> DATA = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * Holds the single station item consumed by deploy until close puts it back. It is serialized
     * and copied on death, so it outlives saves and respawns, where recover returns it.
     */
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<ItemStack>> STATION_ITEM = DATA.register("cybernetic_station/station_item", () -> AttachmentType.builder(() -> ItemStack.EMPTY).serialize(ItemStack.OPTIONAL_CODEC.fieldOf("item")).copyOnDeath().build());
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<ItemStack>> INSTALL_ITEM = DATA.register("cybernetic_station/install_item", () -> AttachmentType.builder(() -> ItemStack.EMPTY).serialize(ItemStack.OPTIONAL_CODEC.fieldOf("item")).copyOnDeath().build());
    /**
     * In-memory only, keyed by player UUID; after a restart only the attachments remain, and
     * recover and close work from those.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();

    private CyberneticStation() {
    }

    /**
     * The anchor and dimension are captured when the session is created; tick ends the session
     * once the player leaves that dimension or moves more than 2 blocks from the anchor. The
     * initial 150 is the deploy countdown in ticks.
     */
    private static final class Session {
        final Player player;
        final Vec3 anchor;
        final ResourceKey<Level> dimension;
        int phase = DEPLOYING;
        int remaining = 150;
        Pending pending;

        Session(Player player) {
            this.player = player;
            this.anchor = player.position();
            this.dimension = player.level().dimension();
        }
    }

    /**
     * previous is the slot attachment value finish expects to find: 0 for an install, the part's
     * score for a removal.
     */
    private record Pending(RegistryEntries.CyberneticSlot slot, RegistryEntries.Cybernetic part, int previous, boolean install) {
    }

    public static void register(IEventBus bus) {
        DATA.register(bus);
        StationMenu.register(bus);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            // Iterates over a copy because tick can call close, which removes entries from ACTIVE
            // during the loop.
            for (Session session : List.copyOf(ACTIVE.values())) tick(session.player);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> close(event.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> recover(event.getEntity()));
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> { if (event.getEntity() instanceof Player player) close(player); });
        // ACTIVE is static and holds Player references, so it is emptied when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> ACTIVE.clear());
    }

    /**
     * Order follows the registry's entry values; begin stores index plus one in OPERATION, so this
     * order defines those numbers.
     */
    public static List<RegistryEntries.CyberneticSlot> slots() {
        return List.copyOf(FenviliaRegistries.CYBERNETIC_SLOTS.entries().values());
    }

    private static boolean emp(Player player) {
        return ElectromagneticPulse.blocksDevices(player);
    }

    public static int phase(Player player) {
        Session s = ACTIVE.get(player.getUUID());
        return s == null ? 0 : s.phase;
    }

    public static int remaining(Player player) {
        Session s = ACTIVE.get(player.getUUID());
        return s == null ? 0 : s.remaining;
    }

    public static boolean ready(Player player) {
        return phase(player) == READY;
    }

    public static boolean deploy(Player player) {
        // Refuses on the client, on a second deploy while a session exists, in the air, under an
        // EMP block, or when dead.
        if (player.level().isClientSide() || ACTIVE.containsKey(player.getUUID())
            || !player.onGround() || emp(player) || !player.isAlive()) return false;
        // Uses the main hand if it holds the station, otherwise the off hand; the key check below
        // rejects an off hand holding anything else.
        InteractionHand hand = player.getMainHandItem().is(BuiltInRegistries.ITEM.getValue(Identifier.parse("fenvilia:cybernetic_station"))) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        ItemStack stack = player.getItemInHand(hand);
        if (!BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("fenvilia:cybernetic_station")) return false;
        GeneticPowers.giveBase(player);
        GeneticPowers.setPower(player, POWER, true);
        // A single copy is escrowed before the held stack shrinks, so exactly one item leaves the
        // hand.
        player.setData(STATION_ITEM, stack.copyWithCount(1));
        stack.shrink(1);
        ACTIVE.put(player.getUUID(), new Session(player));
        PlayerAttachments.set(player, PHASE, DEPLOYING);
        PlayerAttachments.set(player, OPERATION, 0);
        // Flight is stopped in both the flight handler and the vanilla abilities;
        // onUpdateAbilities sends the change to the client.
        EntityFlightHandler.get(player).forceStopFlight();
        player.getAbilities().flying = false;
        if (player instanceof ServerPlayer server) server.onUpdateAbilities();
        return true;
    }

    public static void open(Player player) {
        // The menu opens only while READY or OPERATING, never during deploy or exit.
        if (player instanceof ServerPlayer server && (ready(player) || phase(player) == OPERATING)) {
            server.openMenu(new SimpleMenuProvider((id, inventory, owner) -> new StationMenu(id, inventory),
                Component.translatable("gui.fenvilia.cybernetic_station")));
        }
    }

    public static boolean beginInstall(Player player, RegistryEntries.CyberneticSlot slot, ItemStack input) {
        // The target slot must be empty, meaning its attachment reads 0.
        if (!ready(player) || emp(player) || !AIImplant.installable(player, input) || input.isEmpty()
            || (int) PlayerAttachments.get(player, slot.attachment()) != 0) return false;
        // The input item's registry id selects the cybernetic; it must list this slot, the parent
        // slot must be filled, and the motor skill check must pass.
        RegistryEntries.Cybernetic part = FenviliaRegistries.cyberneticByItem(BuiltInRegistries.ITEM.getKey(input.getItem()).toString()).orElse(null);
        if (part == null || !part.slots().contains(slot.id()) || !parentPresent(player, slot)
            || !MotorSkillAbility.canInstall(player, part)) return false;
        player.setData(INSTALL_ITEM, input.copyWithCount(1));
        input.shrink(1);
        begin(player, new Pending(slot, part, 0, true));
        return true;
    }

    public static boolean beginRemove(Player player, RegistryEntries.CyberneticSlot slot) {
        if (!ready(player) || emp(player)) return false;
        RegistryEntries.Cybernetic part = RegistryPlayerData.installedCybernetic(player, slot.id()).orElse(null);
        if (part == null) return false;
        // previous is the part's score, so finish aborts if the slot no longer holds that score.
        begin(player, new Pending(slot, part, part.score(), false));
        return true;
    }

    /**
     * A slot that names a required slot needs that parent's attachment to be non-zero; orElseThrow
     * fails if the required id is not registered.
     */
    private static boolean parentPresent(Player player, RegistryEntries.CyberneticSlot slot) {
        if (slot.requiresSlot() == null) return true;
        RegistryEntries.CyberneticSlot parent = FenviliaRegistries.CYBERNETIC_SLOTS.get(slot.requiresSlot()).orElseThrow();
        return (int) PlayerAttachments.get(player, parent.attachment()) != 0;
    }

    /**
     * Callers have checked READY, so the session exists. Instant slots and players with instabuild
     * apply at once and stay READY; otherwise the session switches to OPERATING for the slot's
     * duration. OPERATION gets index plus one, so the third slot stores 3 and 0 means none.
     */
    private static void begin(Player player, Pending pending) {
        Session s = ACTIVE.get(player.getUUID());
        if (pending.slot().instant() || player.getAbilities().instabuild) {
            finish(player, pending);
            PlayerUtil.playSoundToAll(player.level(), player.getX(), player.getY(), player.getZ(), 16.0, Identifier.parse("fenvilia:blitz"), player.getSoundSource(), 0.5F, 2.0F);
            return;
        }
        s.pending = pending;
        s.phase = OPERATING;
        s.remaining = pending.slot().durationTicks();
        PlayerAttachments.set(player, OPERATION, slots().indexOf(pending.slot()) + 1);
        PlayerAttachments.set(player, PHASE, OPERATING);
    }

    public static void tick(Player player) {
        Session s = ACTIVE.get(player.getUUID());
        if (s == null) return;
        // distanceToSqr above 4.0 means more than 2 blocks from the anchor.
        if (!player.isAlive() || player.isRemoved() || emp(player) || !player.level().dimension().equals(s.dimension)
            || player.position().distanceToSqr(s.anchor) > 4.0) { close(player); return; }
        // READY never counts down. Other phases pre-decrement, so a remaining of 150 reaches 0 on
        // the 150th tick. DEPLOYING just becomes READY, OPERATING applies its change first, and
        // EXITING closes.
        if (s.phase != READY && --s.remaining <= 0) {
            if (s.phase == EXITING) {
                close(player);
                return;
            }
            if (s.phase == OPERATING) finish(player, s.pending);
            s.pending = null;
            s.phase = READY;
            s.remaining = 0;
            PlayerAttachments.set(player, OPERATION, 0);
            PlayerAttachments.set(player, PHASE, READY);
        }
    }

    /**
     * Checks again before applying, since things may have changed during the operation: the slot
     * must still hold previous, and an install needs the parent slot and motor skill check again.
     * On failure, any install escrow goes back and the player gets a message.
     */
    private static void finish(Player player, Pending pending) {
        if ((int) PlayerAttachments.get(player, pending.slot().attachment()) != pending.previous()
            || pending.install() && (!parentPresent(player, pending.slot()) || !MotorSkillAbility.canInstall(player, pending.part()))) {
            returnEscrow(player, INSTALL_ITEM);
            player.sendSystemMessage(Component.translatable("message.fenvilia.station.changed"));
            return;
        }
        if (pending.install()) {
            // The escrowed stack must still be the part's own item, or it is handed back unused.
            ItemStack stack = player.getData(INSTALL_ITEM);
            if (!AIImplant.installable(player, stack) || stack.isEmpty()
                || !BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(pending.part().item())) {
                returnEscrow(player, INSTALL_ITEM);
                return;
            }
            if (pending.part().superpower() != null) GeneticPowers.setPower(player, pending.part().superpower(), true);
        }
        // Stability before the change, so growth can be detected below.
        int previousStability = RegistryPlayerData.totalCyberneticStability(player);
        // The item given back on removal is built while the part is still attached.
        ItemStack removed = pending.install() ? ItemStack.EMPTY : CyberneticItems.stack(player, pending.slot().id(), pending.part());
        if (pending.install()) PlayerAttachments.set(player, pending.slot().attachment(), pending.part().score());
        else if (!RegistryPlayerData.detachCybernetic(player, pending.slot().id(), pending.part().id())) return;
        if (pending.install()) {
            // The escrowed stack is handed to the installed slot and then the escrow attachment is
            // cleared.
            CyberneticItems.install(player, pending.slot().id(), player.getData(INSTALL_ITEM));
            player.removeData(INSTALL_ITEM);
        } else player.getInventory().placeItemBackInInventory(removed);
        int stability = RegistryPlayerData.totalCyberneticStability(player);
        PlayerAttachments.set(player, "fenvilia:cybernetics/stability", stability);
        // After stability rises, clamp current stamina to the new limit.
        if (pending.install() && stability > previousStability) {
            int maximum = (int) PlayerAttachments.get(player, "fenvilia:stamina/max");
            // A stored maximum of 0 is treated as 50 before the stability limit is worked out.
            int limit = CyberneticStability.staminaLimit(player, maximum == 0 ? 50 : maximum);
            if ((int) PlayerAttachments.get(player, "fenvilia:stamina") > limit)
                PlayerAttachments.set(player, "fenvilia:stamina", limit);
        }
        // The superpower is revoked only if no other installed cybernetic grants the same one.
        if (!pending.install() && pending.part().superpower() != null && RegistryPlayerData.installedCybernetics(player).stream().noneMatch(p -> pending.part().superpower().equals(p.cybernetic().superpower()))) {
            GeneticPowers.setPower(player, pending.part().superpower(), false);
        }
    }

    /**
     * Repeated calls while already EXITING do nothing. A pending operation is dropped unapplied
     * and its install item returned; tick closes the session after the 150-tick exit countdown.
     */
    public static void exit(Player player) {
        Session s = ACTIVE.get(player.getUUID());
        if (s == null || s.phase == EXITING) return;
        returnEscrow(player, INSTALL_ITEM);
        s.pending = null;
        s.phase = EXITING;
        s.remaining = 150;
        PlayerAttachments.set(player, OPERATION, 0);
        PlayerAttachments.set(player, PHASE, EXITING);
        if (player instanceof ServerPlayer server && server.containerMenu instanceof StationMenu) server.closeContainer();
    }

    public static void close(Player player) {
        if (player.level().isClientSide()) return;
        // Returns early only when there is no session, no escrow of either kind, and PHASE is 0.
        if (!ACTIVE.containsKey(player.getUUID()) && !player.hasData(STATION_ITEM)
            && !player.hasData(INSTALL_ITEM) && (int) PlayerAttachments.get(player, PHASE) == 0) return;
        // Removed first so the tick loop stops driving this session, then both escrows are
        // returned and the state attachments reset.
        ACTIVE.remove(player.getUUID());
        returnEscrow(player, INSTALL_ITEM);
        returnEscrow(player, STATION_ITEM);
        PlayerAttachments.set(player, PHASE, 0);
        PlayerAttachments.set(player, OPERATION, 0);
        GeneticPowers.setPower(player, POWER, false);
        if (player instanceof ServerPlayer server && server.containerMenu instanceof StationMenu) server.closeContainer();
    }

    /**
     * Closes when escrow or a phase value is left on the player without a live session to clear
     * it, such as after a restart.
     */
    private static void recover(Player player) {
        if (player.hasData(STATION_ITEM) || player.hasData(INSTALL_ITEM) || (int) PlayerAttachments.get(player, PHASE) != 0) {
            close(player);
        }
    }

    /**
     * The attachment is removed before the stack is put back, so the same item cannot be returned
     * twice; an empty stack is discarded.
     */
    private static void returnEscrow(Player player, DeferredHolder<AttachmentType<?>, AttachmentType<ItemStack>> attachment) {
        if (!player.hasData(attachment)) return;
        ItemStack stack = player.getData(attachment);
        player.removeData(attachment);
        if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack);
    }
}

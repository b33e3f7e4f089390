/*
 * Works out which AI chip reaches a player, preferring an exosuit AI over an implanted chip, and
 * mirrors that chip's identity id, colour and name into a client-synced attachment. sync()
 * rebuilds that summary on the server after equipment changes and logins and writes it only when
 * it differs. implantedChip() finds the chip in the "ai" cybernetic slot. The availability checks
 * add liveness, ownership, the electromagnetic pulse effect and the cybernetics toggle.
 */
package net.fenvilia.ai;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.cybernetics.CyberneticItems;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.exosuit.SuitAI;
import net.fenvilia.registry.RegistryPlayerData;

/** Neural-interface installation state and physical endpoint resolution. */
public final class AIImplant {

    /** Interface-compatibility state, synchronized for client AI presentation. */
    public record View(Optional<UUID> identity, int color, String name) {
        /**
         * EMPTY carries no identity and is the attachment default.
         */
        public static final View EMPTY = new View(Optional.empty(), 0, "");
        /**
         * Wire order: a presence flag, the UUID when present, the colour int, then the name capped
         * at 32 characters, matching AIIdentity's name limit. The reader consumes the fields in
         * the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of(
                (b, v) -> { b.writeBoolean(v.identity.isPresent()); v.identity.ifPresent(b::writeUUID); b.writeInt(v.color); b.writeUtf(v.name, 32); },
                b -> new View(b.readBoolean() ? Optional.of(b.readUUID()) : Optional.empty(), b.readInt(), b.readUtf(32)));
    }

    private static final DeferredRegister<AttachmentType<?>> DATA =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * No serializer is configured, so the view is not saved and is rebuilt by sync(). It is sent
     * only to the player who holds it.
     */
    public static final Supplier<AttachmentType<View>> VIEW = DATA.register(
            "ai/installed_identity", () -> AttachmentType.builder(() -> View.EMPTY)
                    .sync((holder, viewer) -> holder == viewer, View.CODEC).build());

    public static void register(IEventBus bus) {
        DATA.register(bus);
        // The view is recomputed after every equipment change on a living entity and on each
        // login.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent e) -> sync(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> sync(e.getEntity()));
    }

    public static void sync(LivingEntity entity) {
        // The view is derived on the server only; clients receive it through the attachment sync.
        if (entity.level().isClientSide()) return;
        AIIdentity id = chip(entity).get(AIComponents.IDENTITY.get());
        // When the chosen chip stack carries no identity, the view resets to EMPTY.
        View next = id == null ? View.EMPTY : new View(Optional.of(id.id()), id.color(), id.name());
        // Comparing first avoids writing an identical value.
        if (!entity.getData(VIEW).equals(next)) entity.setData(VIEW, next);
    }

    public static boolean installable(Player player, ItemStack stack) {
        // Items other than the AI chip are always installable; an AI chip is installable only by
        // its owner.
        return !stack.is(DevelopmentCosts.item("ai_chip"))
                || AIComponents.ownedBy(stack, player.getUUID());
    }

    public static ItemStack implantedChip(LivingEntity player) {
        // Returns the stored stack only when the cybernetic in slot "ai" has id "ai_chip";
        // otherwise it returns ItemStack.EMPTY.
        return RegistryPlayerData.installedCybernetic(player, "ai")
                .filter(c -> c.id().equals("ai_chip"))
                .map(c -> CyberneticItems.stored(player, "ai"))
                .orElse(ItemStack.EMPTY);
    }

    public static boolean implantedAvailable(ServerPlayer player) {
        // Requires all of: alive, owning the implanted chip, no electromagnetic pulse effect, and
        // the cybernetics toggle reading 0.
        return player.isAlive() && AIComponents.ownedBy(implantedChip(player), player.getUUID())
                && !player.hasEffect(SerumEffects.ELECTROMAGNETIC_PULSE)
                && (Integer) PlayerAttachments.get(player, "fenvilia:cybernetics/toggle") == 0;
    }

    /** Exosuit-specific AI takes absolute priority over neural AI. */
    public static ItemStack chip(LivingEntity player) {
        return SuitAI.available(player)
                ? SuitAI.chip(player)
                : implantedChip(player);
    }

    public static boolean available(ServerPlayer player) {
        return SuitAI.available(player) || implantedAvailable(player);
    }

    public static boolean clientVisible(LivingEntity player) {
        // When a suit AI is available, only SuitAI.closed decides. Otherwise the player must be
        // non-null, free of the pulse effect and have the toggle at 0. Unlike
        // implantedAvailable(), chip ownership is not checked here.
        return SuitAI.available(player)
                ? SuitAI.closed(player)
                : player != null && !player.hasEffect(SerumEffects.ELECTROMAGNETIC_PULSE)
                && (Integer) PlayerAttachments.get(player, "fenvilia:cybernetics/toggle") == 0;
    }

    private AIImplant() { }
}

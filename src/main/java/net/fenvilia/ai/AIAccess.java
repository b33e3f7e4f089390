/*
 * Stores two maps as attachments on the overworld. The first maps each bound AI chip, keyed by
 * owner plus identity id, to the other players allowed to use it. The second maps lower-cased
 * player names to players, filled in on login and whenever grant finds the player online. register
 * must have run on the mod bus before any accessor resolves GRANTS or KNOWN. grant turns a typed
 * name into a member through the known-player map and then rewrites the chip's list via save;
 * revoke removes by UUID string; allowed answers checks for the owner or any listed member. Each
 * change replaces a whole map with an immutable copy instead of editing it in place.
 */
package net.fenvilia.ai;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.Fenvilia;

/**
 * Per-chip AI access list plus a display-name cache of players seen so far.
 */
public final class AIAccess {

    /**
     * Holds a UUID as a string, because grant, revoke and allowed all compare strings. It also
     * keeps the name with its original case for display.
     */
    public static record Member(String uuid, String name) {
        public static final Codec<Member> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("uuid").forGetter(Member::uuid),
                Codec.STRING.fieldOf("name").forGetter(Member::name)).apply(instance, Member::new));
    }

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, Fenvilia.MOD_ID);

    /**
     * Maps each chip key to its granted members and defaults to an empty immutable map. Its codec
     * stores it under the "grants" field; only save writes it.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, List<Member>>>> GRANTS =
            TYPES.register("ai/access", () -> AttachmentType.<Map<String, List<Member>>>builder(() -> Map.of())
                    .serialize(Codec.unboundedMap(Codec.STRING, Member.CODEC.listOf()).fieldOf("grants"))
                    .build());

    /**
     * Maps a Locale.ROOT-lower-cased name to its member, so "Ab_1" and "ab_1" find the same entry.
     * Only remember writes it.
     */
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, Member>>> KNOWN =
            TYPES.register("ai/known_players", () -> AttachmentType.<Map<String, Member>>builder(() -> Map.of())
                    .serialize(Codec.unboundedMap(Codec.STRING, Member.CODEC).fieldOf("players"))
                    .build());

    /**
     * The login listener is added on the game bus, not the mod bus, and records each joining
     * ServerPlayer.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) remember(p);
        });
    }

    /**
     * Always writes to the overworld, whichever dimension the player is in. It copies the map
     * first because the stored map is immutable.
     */
    public static void remember(ServerPlayer p) {
        ServerLevel world = p.level().getServer().overworld();
        HashMap<String, Member> next = new HashMap<>(world.getData(KNOWN));
        String name = p.getGameProfile().name();
        // Recapturing a player's current name replaces any stale entry if they renamed.
        next.entrySet().removeIf(e -> e.getValue().uuid.equals(p.getUUID().toString()));
        // If a different player's stale entry already has this lower-cased name, the put
        // overwrites it, so a name key always points to the last player recorded under it.
        next.put(name.toLowerCase(Locale.ROOT), new Member(p.getUUID().toString(), name));
        world.setData(KNOWN, Map.copyOf(next));
    }

    public static boolean bound(ItemStack chip) {
        // Every accessor treats a stack that fails this check as having no members.
        return chip.is(DevelopmentCosts.item("ai_chip")) && chip.has(AIComponents.IDENTITY.get())
                && chip.has(AIComponents.OWNER.get());
    }

    /**
     * The key is owner + "/" + identity id, so two chips share a list only if both parts match.
     * Callers must check bound first, since the identity component is dereferenced.
     */
    private static String key(ItemStack chip) {
        return chip.get(AIComponents.OWNER.get()) + "/" + chip.get(AIComponents.IDENTITY.get()).id();
    }

    public static List<Member> members(ServerLevel level, ItemStack chip) {
        // Always reads from the overworld, so a chip has the same list in every dimension.
        return bound(chip) ? level.getServer().overworld().getData(GRANTS).getOrDefault(key(chip), List.of()) : List.of();
    }

    public static boolean allowed(ServerLevel level, ItemStack chip, UUID player) {
        // The owner passes through ownedBy without a list entry; anyone else must be listed by
        // UUID string.
        return bound(chip) && (AIComponents.ownedBy(chip, player)
                || members(level, chip).stream().anyMatch(m -> m.uuid().equals(player.toString())));
    }

    /**
     * Returns a message in every case and never throws; only "Access granted." means the list
     * changed.
     */
    public static String grant(ServerLevel level, ItemStack chip, UUID actor, String name) {
        if (!AIComponents.ownedBy(chip, actor)) return "Only the owner can change access.";
        // Accepts 1–16 letters, digits or underscores, so "Ab_1" passes and "a b" fails, before
        // any lookup runs.
        if (!name.matches("[A-Za-z0-9_]{1,16}")) return "Enter a player name.";
        MinecraftServer server = level.getServer();
        // Recording an online player here lets a freshly renamed name resolve before their next
        // login. An offline player resolves only if remember ran for them earlier.
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) remember(online);
        Member member = server.overworld().getData(KNOWN).get(name.toLowerCase(Locale.ROOT));
        if (member == null) return "Player must be online or previously seen since AI setup.";
        if (member.uuid().equals(actor.toString())) return "The owner already has access.";
        ArrayList<Member> list = new ArrayList<>(members(level, chip));
        if (list.stream().anyMatch(m -> m.uuid().equals(member.uuid()))) return "Player already has access.";
        // Allows at most 128 members besides the owner; a grant that would add a 129th is refused
        // and the list stays unchanged.
        if (list.size() >= 128) return "Access list is full.";
        list.add(member);
        save(level, chip, list);
        return "Access granted.";
    }

    /**
     * target is a UUID string, not a name. save runs only if an entry was removed, so revoking
     * someone who is not listed writes nothing.
     */
    public static String revoke(ServerLevel level, ItemStack chip, UUID actor, String target) {
        if (!AIComponents.ownedBy(chip, actor)) return "Only the owner can change access.";
        ArrayList<Member> list = new ArrayList<>(members(level, chip));
        boolean removed = list.removeIf(m -> m.uuid().equals(target));
        if (removed) save(level, chip, list);
        return removed ? "Access revoked." : "Player is not on the list.";
    }

    private static void save(ServerLevel level, ItemStack chip, List<Member> members) {
        ServerLevel world = level.getServer().overworld();
        HashMap<String, List<Member>> next = new HashMap<>(world.getData(GRANTS));
        // Dropping the key for an emptied list lets members fall back to List.of() instead of
        // storing an empty entry.
        if (members.isEmpty()) next.remove(key(chip));
        else next.put(key(chip), List.copyOf(members));
        world.setData(GRANTS, Map.copyOf(next));
    }

    private AIAccess() {}
}

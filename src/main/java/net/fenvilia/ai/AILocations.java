/*
 * Stores named locations in a per-player NeoForge data attachment, kept apart for each AI endpoint
 * by a key prefix made of the owner and the identity ID. save and forget build the key from that
 * prefix plus the normalized name, and list strips the prefix back off. The attachment map is
 * never changed in place: each change copies it, edits the copy and stores an immutable copy. The
 * attachment is copied on death, so places survive respawn.
 */
package net.fenvilia.ai;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class AILocations {
    /**
     * name keeps the spelling the user gave; horizontal makes distance ignore height.
     */
    public record Place(String name, Identifier dimension, BlockPos pos, boolean horizontal) {
        public static final Codec<Place> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("name").forGetter(Place::name),
                Identifier.CODEC.fieldOf("dimension").forGetter(Place::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Place::pos),
                Codec.BOOL.fieldOf("horizontal").forGetter(Place::horizontal)).apply(i, Place::new));
    }

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * Defaults to an empty map, is serialized under the "places" field and is copied to the
     * respawned player.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, Place>>> PLACES =
            TYPES.register("ai/locations", () -> AttachmentType.builder(Map::<String, Place>of)
                    .serialize(Codec.unboundedMap(Codec.STRING, Place.CODEC)
                            .fieldOf("places")).copyOnDeath().build());

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    private static String prefix(AIEndpoint endpoint) {
        return endpoint.ref().owner() + "/" + endpoint.identity().id() + "/";
    }

    public static Map<String, Place> list(ServerPlayer p, AIEndpoint e) {
        // The TreeMap sorts keys, but the returned Map.copyOf does not keep that order.
        TreeMap<String, Place> result = new TreeMap<>();
        String prefix = prefix(e);
        p.getData(PLACES).forEach((k, v) -> {
            if (k.startsWith(prefix)) result.put(k.substring(prefix.length()), v);
        });
        return Map.copyOf(result);
    }

    public static String save(ServerPlayer p, AIEndpoint e, String name, Place place) {
        if (name.isBlank() || name.length() > 40)
            return "Use a location name of 1–40 characters.";
        HashMap<String, Place> map = new HashMap<>(p.getData(PLACES));
        String key = prefix(e) + AIConversations.normalize(name);
        // The 64-entry limit counts keys from every AI of this player. Overwriting an existing key
        // is still allowed at the limit.
        if (map.size() >= 64 && !map.containsKey(key))
            return "Saved location limit reached (64). Forget a location first.";
        map.put(key, new Place(name, place.dimension(), place.pos().immutable(), place.horizontal()));
        p.setData(PLACES, Map.copyOf(map));
        return "Saved " + name + ".";
    }

    public static String forget(ServerPlayer p, AIEndpoint e, String name) {
        HashMap<String, Place> map = new HashMap<>(p.getData(PLACES));
        if (map.remove(prefix(e) + AIConversations.normalize(name)) == null)
            return "No saved location with that name.";
        p.setData(PLACES, Map.copyOf(map));
        return "Forgot " + name + ".";
    }

    /**
     * Measures to the block's corner coordinates, not its centre. Example: from (3, 70, 4) to a
     * place at (0, 64, 0) gives 5 when horizontal and √61 ≈ 7.81 otherwise.
     */
    public static double distance(Vec3 from, Place place) {
        double x = from.x - place.pos.getX(), z = from.z - place.pos.getZ();
        double y = place.horizontal ? 0 : from.y - place.pos.getY();
        return Math.sqrt(x * x + y * y + z * z);
    }

    private AILocations() {
    }
}

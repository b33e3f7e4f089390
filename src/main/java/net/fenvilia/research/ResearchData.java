/*
 * Defines the saved research data kept on an attachment holder and registers four attachment types
 * for it under the "fenvilia" namespace. Each type pairs an empty default with a codec and is
 * copied over on death. Traits are a string set, reagent discoveries a string-keyed map of
 * records, and progress and serum results are single records. register must be given the mod event
 * bus so the deferred types exist before they are used.
 */
package net.fenvilia.research;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ResearchData {
    /**
     * Stored as a list and read back through Set::copyOf, so duplicate strings collapse to one and
     * the written order follows the set's iteration.
     */
    public static final MapCodec<Set<String>> TRAITS_CODEC = Codec.STRING.listOf().xmap(Set::copyOf, ArrayList::new).fieldOf("traits");
    /**
     * Every field is optional with an empty default, so data missing any key still decodes, with
     * that part left empty.
     */
    public static final MapCodec<ResearchProgress> PROGRESS_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(Codec.STRING.listOf()
            .optionalFieldOf("unlocked", List.of())
            .forGetter(ResearchProgress::unlocked), Codec.STRING.listOf().optionalFieldOf("verified", List.of()).forGetter(ResearchProgress::verified), Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .optionalFieldOf("games", Map.of())
            .forGetter(ResearchProgress::games), Codec.STRING.listOf().optionalFieldOf("cycle", List.of()).forGetter(ResearchProgress::cycle)).apply(instance, ResearchProgress::new));
    /**
     * All four fields are required, so a saved result missing any of them fails to decode.
     */
    public static final MapCodec<SerumResult> RESULT_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(Codec.STRING.fieldOf("researcher").forGetter(SerumResult::researcher), Codec.STRING.fieldOf("serum")
            .forGetter(SerumResult::serum), Codec.STRING.fieldOf("outcome").forGetter(SerumResult::outcome), Codec.INT.fieldOf("effect").forGetter(SerumResult::effect)).apply(instance, SerumResult::new));
    private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");

    /**
     * The default is an immutable empty set, so changing traits means storing a new set rather
     * than editing the current one.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Set<String>>> TRAITS = TYPES.register("research/traits", () -> AttachmentType.builder(() -> Set.<String>of()).serialize(TRAITS_CODEC).copyOnDeath().build());
    /**
     * Each discovery needs all four fields; revealed is a list of ints kept in stored order.
     */
    private static final Codec<ReagentDiscovery> DISCOVERY_CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.STRING.fieldOf("item").forGetter(ReagentDiscovery::item), Codec.INT.listOf()
            .fieldOf("revealed")
            .forGetter(ReagentDiscovery::revealed), Codec.BOOL.fieldOf("solved").forGetter(ReagentDiscovery::solved), Codec.STRING.fieldOf("seal").forGetter(ReagentDiscovery::seal)).apply(instance, ReagentDiscovery::new));
    /**
     * Reagent discoveries are keyed by string under a "reagents" field, starting from an immutable
     * empty map.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, ReagentDiscovery>>> REAGENTS = TYPES.register("research/reagents",
            () -> AttachmentType.builder(Map::<String, ReagentDiscovery>of).serialize(Codec.unboundedMap(Codec.STRING, DISCOVERY_CODEC).fieldOf("reagents")).copyOnDeath().build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ResearchProgress>> PROGRESS = TYPES.register("research/progress",
            () -> AttachmentType.builder(() -> ResearchProgress.EMPTY).serialize(PROGRESS_CODEC).copyOnDeath().build());
    /**
     * Holders with no stored result read SerumResult.EMPTY.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<SerumResult>> RESULT = TYPES.register("research/serum_result", () -> AttachmentType.builder(() -> SerumResult.EMPTY).serialize(RESULT_CODEC).copyOnDeath().build());

    private ResearchData() {
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

}

/*
 * Declares how adaptation state is saved and registers it as a player and entity data attachment
 * that starts empty and is kept through death. register must be called with the mod event bus, and
 * it also adds the game-event listeners of AdaptationAbility.
 */
package net.fenvilia.power.adaptation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class AdaptationData {

    /**
     * Decoding rejects values outside 0 to 1000 and negative idle tick counts. A missing unlocked
     * flag reads as false.
     */
    private static final Codec<AdaptationState.Entry> ENTRY_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.doubleRange(0.0D, 1000.0D).fieldOf("value").forGetter(AdaptationState.Entry::value),
            Codec.LONG.validate(value -> value >= 0L ? DataResult.success(value)
                    : DataResult.error(() -> "idle_ticks must be nonnegative")).fieldOf("idle_ticks").forGetter(AdaptationState.Entry::idleTicks),
            Codec.BOOL.optionalFieldOf("unlocked", false).forGetter(AdaptationState.Entry::unlocked)
    ).apply(i, AdaptationState.Entry::new));

    /**
     * Stored as a plain map from state key (such as trait or damage keys) to entry, converted to
     * and from AdaptationState through its constructor and entries().
     */
    public static final Codec<AdaptationState> CODEC = Codec.unboundedMap(Codec.STRING, ENTRY_CODEC)
            .xmap(AdaptationState::new, AdaptationState::entries);

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");

    /**
     * copyOnDeath carries learned adaptation over respawn. The data is saved under a "state"
     * field.
     */
    public static final Supplier<AttachmentType<AdaptationState>> STATE = TYPES.register("adaptation/state",
            () -> AttachmentType.builder(() -> AdaptationState.EMPTY).serialize(CODEC.fieldOf("state"))
                    .copyOnDeath().build());

    private AdaptationData() {}

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        AdaptationAbility.registerEvents();
    }
}

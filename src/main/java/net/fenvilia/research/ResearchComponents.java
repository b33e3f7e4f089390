/*
 * Defines the `Formula` record (serum, piece, researcher, seal) and registers it as the
 * "fenvilia:research_formula" data component type. The component is saved with the record codec
 * and sent to clients through a byte-buffer codec built from the same codec. `register` must be
 * given the mod event bus so the deferred register runs; only after that does `FORMULA` resolve.
 */
package net.fenvilia.research;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ResearchComponents {
    public record Formula(String serum, String piece, String researcher, String seal) {
        /**
         * All four fields are required strings, so stored data missing any key fails to decode.
         */
        public static final Codec<Formula> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("serum").forGetter(Formula::serum), Codec.STRING.fieldOf("piece").forGetter(Formula::piece),
            Codec.STRING.fieldOf("researcher").forGetter(Formula::researcher), Codec.STRING.fieldOf("seal").forGetter(Formula::seal)
        ).apply(i, Formula::new));
    }
    private static final DeferredRegister.DataComponents TYPES = DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Formula>> FORMULA = TYPES.registerComponentType("research_formula",
        b -> b.persistent(Formula.CODEC).networkSynchronized(ByteBufCodecs.fromCodec(Formula.CODEC)));
    private ResearchComponents() {}
    public static void register(IEventBus bus) { TYPES.register(bus); }
}

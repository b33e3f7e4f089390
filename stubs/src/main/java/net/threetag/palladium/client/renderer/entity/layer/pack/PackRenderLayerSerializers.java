// Stand-in for Palladium's PackRenderLayerSerializers: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.HolderLookup;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;

/** Palladium's own layer kinds; their documentation is shared with layers built on them. */
@SuppressWarnings("rawtypes")
public class PackRenderLayerSerializers {
    public static final PackRenderLayerSerializer DEFAULT = new PackRenderLayerSerializer<DefaultPackRenderLayer>() {
        @Override
        public MapCodec<DefaultPackRenderLayer> codec() {
            return DefaultPackRenderLayer.CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<PackRenderLayer<?>, DefaultPackRenderLayer> builder, HolderLookup.Provider provider) {
            builder.add("model_layer", TYPE_IDENTIFIER, "Model layer to draw.");
            builder.add("texture", TYPE_IDENTIFIER, "Texture of the model, or \"#\" and a dynamic texture id.");
            builder.addOptional("tint", TYPE_INT, "ARGB tint.", -1);
            builder.addOptional("light_emission", TYPE_INT, "Block light the layer emits, 0-15.", 0);
            builder.addOptional("foil", TYPE_BOOLEAN, "Whether the enchantment glint is drawn.", false);
        }
    };
    public static final PackRenderLayerSerializer THRUSTERS = new PackRenderLayerSerializer<ThrusterPackRenderLayer>() {
        @Override
        public MapCodec<ThrusterPackRenderLayer> codec() {
            return ThrusterPackRenderLayer.CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<PackRenderLayer<?>, ThrusterPackRenderLayer> builder, HolderLookup.Provider provider) {
            builder.add("texture", TYPE_IDENTIFIER, "Texture of the thruster flames.");
        }
    };
    public static final PackRenderLayerSerializer LIGHTNING_SPARKS = new PackRenderLayerSerializer<LightningSparksPackRenderLayer>() {
        @Override
        public MapCodec<LightningSparksPackRenderLayer> codec() {
            return LightningSparksPackRenderLayer.CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<PackRenderLayer<?>, LightningSparksPackRenderLayer> builder, HolderLookup.Provider provider) {
            builder.add("color", TYPE_INT, "RGB colour of the sparks, a number or a value.");
        }
    };
}

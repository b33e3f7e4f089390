// Stand-in for Palladium's PackRenderLayerProperties: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.threetag.palladium.client.util.PerspectiveAwareConditions;

/** Settings every pack render layer has: in which views it is drawn. */
public record PackRenderLayerProperties(boolean firstPerson, boolean thirdPerson) {
    public static final PackRenderLayerProperties DEFAULT = new PackRenderLayerProperties(true, true);
    public static final MapCodec<PackRenderLayerProperties> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.BOOL.optionalFieldOf("first_person", true).forGetter(PackRenderLayerProperties::firstPerson),
            Codec.BOOL.optionalFieldOf("third_person", true).forGetter(PackRenderLayerProperties::thirdPerson)
    ).apply(i, PackRenderLayerProperties::new));

    public boolean shows(PerspectiveAwareConditions.Perspective perspective) {
        return perspective == PerspectiveAwareConditions.Perspective.FIRST_PERSON ? firstPerson : thirdPerson;
    }
}

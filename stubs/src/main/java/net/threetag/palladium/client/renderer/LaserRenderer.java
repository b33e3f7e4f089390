// Stand-in for Palladium's LaserRenderer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer;

import java.awt.Color;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.logic.context.DataContext;
import org.joml.Vector2f;

/** A laser of a glow and a core part along a line; the stand-in draws nothing. */
public class LaserRenderer {
    private final LaserPart glow;
    private final LaserPart core;
    private final int bloom;
    private final Vector2f size;
    private final float rotation;
    private final float rotationSpeed;

    public LaserRenderer(LaserPart glow, LaserPart core, int bloom, Vector2f size, float rotation, float rotationSpeed) {
        this.glow = glow;
        this.core = core;
        this.bloom = bloom;
        this.size = size;
        this.rotation = rotation;
        this.rotationSpeed = rotationSpeed;
    }

    /**
     * Reads {"size": width, "glow": part, "core": part}, a part being {"color": "#rrggbb",
     * "opacity": 0-1, "blending_mode": "translucent" or "additive"}.
     */
    public static Codec<LaserRenderer> codec(int defaultBloom) {
        return RecordCodecBuilder.create(i -> i.group(
                LaserPart.CODEC.fieldOf("glow").forGetter(l -> l.glow),
                LaserPart.CODEC.fieldOf("core").forGetter(l -> l.core),
                Codec.INT.optionalFieldOf("bloom", defaultBloom).forGetter(l -> l.bloom),
                Codec.FLOAT.fieldOf("size").forGetter(l -> l.size.x)
        ).apply(i, (glow, core, bloom, size) -> new LaserRenderer(glow, core, bloom, new Vector2f(size, size), 0F, 0F)));
    }

    /** The glow and core colours for the context. */
    public Colors colors(DataContext context) {
        return new Colors(glow.color().getRGB(), core.color().getRGB());
    }

    public void renderPolyline(PoseStack pose, SubmitNodeCollector collector, Colors colors, List<Vec3> points, int tick,
                               float partialTick, float opacity) {
        renderPolyline(pose, collector, colors, points, tick, partialTick, opacity, 1F);
    }

    public void renderPolyline(PoseStack pose, SubmitNodeCollector collector, Colors colors, List<Vec3> points, int tick,
                               float partialTick, float opacity, float scale) {
    }

    /** How a part blends over what is behind it. */
    public enum BlendingMode {
        TRANSLUCENT, ADDITIVE
    }

    /** The glow and core colours, ARGB. */
    public record Colors(int glow, int core) {
    }

    /** One part of the laser: its colour, opacity, softness, texture and blending. */
    public record LaserPart(Color color, float opacity, float softness, Identifier texture, BlendingMode blendingMode) {
        static final Codec<LaserPart> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.comapFlatMap(LaserPart::parseColor, c -> String.format("#%06x", c.getRGB() & 0xFFFFFF))
                        .fieldOf("color").forGetter(LaserPart::color),
                Codec.FLOAT.optionalFieldOf("opacity", 1F).forGetter(LaserPart::opacity),
                Codec.STRING.optionalFieldOf("blending_mode", "translucent").forGetter(p -> p.blendingMode().name().toLowerCase())
        ).apply(i, (color, opacity, blending) -> new LaserPart(color, opacity, 0F, null,
                blending.equals("additive") ? BlendingMode.ADDITIVE : BlendingMode.TRANSLUCENT)));

        private static DataResult<Color> parseColor(String text) {
            try {
                return DataResult.success(new Color(Integer.parseInt(text.startsWith("#") ? text.substring(1) : text, 16)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Not a colour: " + text);
            }
        }
    }
}

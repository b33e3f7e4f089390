/*
 * Renders afterimage trails whose silhouettes take one color from a palette, chosen by the
 * entity's tick count when each segment's data is created. The codec turns config into constructor
 * arguments, the constructor builds one AfterImageTrailRenderer per palette color, createData
 * chooses among them, and submit hands drawing to the first of them. Serializer exposes the codec
 * and its documentation, and register binds that serializer to one identifier in the
 * trail-renderer event.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.awt.Color;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.threetag.palladium.client.event.RegisterTrailRendererTypesEvent;
import net.threetag.palladium.client.trail.AfterImageTrailRenderer;
import net.threetag.palladium.client.trail.TrailRenderer;
import net.threetag.palladium.client.trail.TrailRendererSerializer;
import net.threetag.palladium.client.trail.TrailSegment;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.value.holder.ColorValueHolder;

public final class ChromaticAfterImageRenderer extends TrailRenderer<AfterImageTrailRenderer.Data> {
    /**
     * Five hex strings, used both as the codec default and as the documented default.
     */
    private static final List<String> DEFAULT = List.of("#53ffb0", "#32dfff", "#7092ff", "#e874ff", "#ffbc68");
    /**
     * Missing fields fall back to their defaults, and a color_step_ticks outside 1-100 or an
     * opacity outside 0-1 fails decoding before the constructor runs. Any list of strings passes
     * here, so palette size and hex format are checked only in the constructor.
     */
    private static final MapCodec<ChromaticAfterImageRenderer> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.listOf().optionalFieldOf("colors", DEFAULT).forGetter(r -> r.colors),
            Codec.intRange(1, 100).optionalFieldOf("color_step_ticks", 2).forGetter(r -> r.step),
            Codec.floatRange(0, 1).optionalFieldOf("opacity", 0.2f).forGetter(r -> r.opacity),
            Codec.BOOL.optionalFieldOf("glow", true).forGetter(r -> r.glow)
    ).apply(i, ChromaticAfterImageRenderer::new));
    private static final Serializer SERIALIZER = new Serializer();

    private final List<String> colors;
    private final int step;
    private final float opacity;
    private final boolean glow;
    private final List<AfterImageTrailRenderer> renderers;

    public ChromaticAfterImageRenderer(List<String> colors, int step, float opacity, boolean glow) {
        // Checked before any renderer is built, so an empty or a 17-entry list throws.
        if (colors.isEmpty() || colors.size() > 16)
            throw new IllegalArgumentException("Afterimage palette requires 1-16 colors");
        // Immutable copy kept for the codec getter, so re-encoding writes the palette as
        // configured.
        this.colors = List.copyOf(colors);
        this.step = step;
        this.opacity = opacity;
        this.glow = glow;
        // One renderer per color, in palette order, all sharing the same opacity and glow.
        // Color.decode throws NumberFormatException for an entry it cannot parse, so one bad entry
        // fails the whole construction.
        this.renderers = colors.stream().map(c -> new AfterImageTrailRenderer(
                new ColorValueHolder(Color.decode(c)), opacity, glow, false, 1, 0.01F)).toList();
    }

    public static void register(RegisterTrailRendererTypesEvent event) {
        event.register(Identifier.parse("fenvilia:chromatic_after_image"), SERIALIZER);
    }

    @Override
    public AfterImageTrailRenderer.Data createData(Entity entity) {
        // Integer division groups ticks into runs of step ticks, and floorMod wraps that count
        // onto the palette without going negative. With step 2 and five colors, tickCount 13 gives
        // 6, and 6 mod 5 picks index 1. step must be positive: the codec guarantees 1-100, but the
        // constructor does not check it.
        return renderers.get(Math.floorMod(entity.tickCount / step, renderers.size())).createData(entity);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, LivingEntityRenderState state,
            TrailSegment<AfterImageTrailRenderer.Data> segment, int light, float partialTick) {
        // Every segment is drawn through the first renderer, which always exists because the
        // constructor rejects an empty palette.
        renderers.getFirst().submit(pose, collector, state, segment, light, partialTick);
    }

    @Override
    public TrailRendererSerializer<?> getSerializer() {
        return SERIALIZER;
    }

    private static final class Serializer extends TrailRendererSerializer<ChromaticAfterImageRenderer> {
        @Override
        public MapCodec<ChromaticAfterImageRenderer> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(
                CodecDocumentationBuilder<TrailRenderer<?>, ChromaticAfterImageRenderer> builder,
                HolderLookup.Provider registries) {
            builder.setDescription(
                    "Native Palladium afterimages with a configurable birth-time color palette and one render pass per silhouette. "
                    + "colors: 1-16 hex colors; color_step_ticks defaults to 2; opacity defaults to 0.2; "
                    + "glow defaults to true and uses the native unlit ghost shader. No additional blur passes. "
                    + "Any trail/power may reuse this renderer.");
            builder.addOptional("colors", SettingType.list(SettingType.simple("Hex color")),
                    "Palette of 1-16 colors.", DEFAULT);
            builder.addOptional("color_step_ticks", SettingType.simple("Integer"),
                    "Ticks between palette color changes at capture time.", 2);
            builder.addOptional("opacity", SettingType.simple("Float"),
                    "Silhouette opacity from 0 to 1.", 0.2);
            builder.addOptional("glow", SettingType.simple("Boolean"),
                    "Use native unlit ghost silhouettes rather than tinted skin copies.", true);
        }
    }
}

/*
 * Carries one page of research instrument screen data as a custom network payload; write encodes
 * it field by field, and read decodes it in the same order through CODEC.
 */
package net.fenvilia.research;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Payload describing one page of a research instrument (genetic analyzer or Poyhug). */
public record InstrumentPage(
        int container,
        int kind,
        int selected,
        String title,
        String sample,
        List<String> families,
        int tab,
        int progress,
        int duration,
        String status,
        List<String> names,
        List<String> states,
        List<Integer> values,
        List<List<Integer>> plots,
        int processing,
        int remaining) implements CustomPacketPayload {
    /**
     * Identifies this payload on the wire; paired with CODEC.
     */
    public static final Type<InstrumentPage> TYPE =
            new Type<>(Identifier.parse("fenvilia:research_instrument_page"));
    public static final StreamCodec<RegistryFriendlyByteBuf, InstrumentPage> CODEC =
            StreamCodec.of(InstrumentPage::write, InstrumentPage::read);

    /**
     * Shorter form for pages without processing data; processing and remaining default to 0.
     */
    public InstrumentPage(
            final int container,
            final int kind,
            final int selected,
            final String title,
            final String sample,
            final List<String> families,
            final int tab,
            final int progress,
            final int duration,
            final String status,
            final List<String> names,
            final List<String> states,
            final List<Integer> values,
            final List<List<Integer>> plots) {
        this(container, kind, selected, title, sample, families, tab, progress, duration, status,
                names, states, values, plots, 0, 0);
    }

    /**
     * Copies every list, including each plot row, into an unmodifiable list, so later changes to a
     * caller's list do not reach the record. A null list or a null element throws
     * NullPointerException.
     */
    public InstrumentPage {
        families = List.copyOf(families);
        names = List.copyOf(names);
        states = List.copyOf(states);
        values = List.copyOf(values);
        plots = plots.stream().map(List::copyOf).toList();
    }

    @Override
    public Type<InstrumentPage> type() {
        return TYPE;
    }

    /**
     * Field order must match read exactly, because the stream carries no field tags. Text is
     * capped at 256, or 8192 for status, and writeUtf rejects longer strings. Integers travel as
     * VarInts, so a negative value takes five bytes.
     */
    public static void write(final RegistryFriendlyByteBuf b, final InstrumentPage p) {
        b.writeVarInt(p.container);
        b.writeVarInt(p.kind);
        b.writeVarInt(p.selected);
        b.writeUtf(p.title, 256);
        b.writeUtf(p.sample, 256);
        b.writeCollection(p.families, (out, s) -> out.writeUtf(s, 256));
        b.writeVarInt(p.tab);
        b.writeVarInt(p.progress);
        b.writeVarInt(p.duration);
        b.writeUtf(p.status, 8192);
        b.writeCollection(p.names, (out, s) -> out.writeUtf(s, 256));
        b.writeCollection(p.states, (out, s) -> out.writeUtf(s, 256));
        b.writeCollection(p.values, (out, v) -> out.writeVarInt(v));
        // Plots are written as a list of lists, and each row has its own length prefix.
        b.writeCollection(
            p.plots, (out, row) -> out.writeCollection(row, (o, v) -> o.writeVarInt(v)));
        b.writeVarInt(p.processing);
        b.writeVarInt(p.remaining);
    }

    /**
     * Constructor arguments are evaluated left to right, which keeps the reads in write's order;
     * the compact constructor then copies the decoded lists.
     */
    public static InstrumentPage read(final RegistryFriendlyByteBuf b) {
        return new InstrumentPage(
            b.readVarInt(),
            b.readVarInt(),
            b.readVarInt(),
            b.readUtf(256),
            b.readUtf(256),
            b.readList(s -> s.readUtf(256)),
            b.readVarInt(),
            b.readVarInt(),
            b.readVarInt(),
            b.readUtf(8192),
            b.readList(s -> s.readUtf(256)),
            b.readList(s -> s.readUtf(256)),
            b.readList(s -> s.readVarInt()),
            b.readList(s -> s.readList(p -> p.readVarInt())),
            b.readVarInt(),
            b.readVarInt());
    }
}

/*
 * Carries one research computer page to the client as a custom payload, holding lists of entries
 * and paragraphs plus a state string per entry and a colour per paragraph. The compact constructor
 * copies all four lists and rejects mismatched sizes, and the shorter constructor fills in default
 * states and colours. write and read handle the fields in the same order with the same string
 * limits, so a change to one must be mirrored in the other.
 */
package net.fenvilia.research;

import java.util.Collections;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Packet carrying one research computer page to the client. */
public record ComputerPage(int container, int tab, int selected, String title,
                           List<String> entries, List<String> paragraphs,
                           List<String> states, List<Integer> paragraphColors)
        implements CustomPacketPayload {
    public static final Type<ComputerPage> TYPE = new Type<>(
            Identifier.parse("fenvilia:research_computer_page"));

    public ComputerPage {
        // List.copyOf makes the record immutable and throws if a list or an element is null.
        entries = List.copyOf(entries);
        paragraphs = List.copyOf(paragraphs);
        states = List.copyOf(states);
        paragraphColors = List.copyOf(paragraphColors);
        if (states.size() != entries.size()
                || paragraphColors.size() != paragraphs.size()) {
            throw new IllegalArgumentException("Page presentation must match visible content");
        }
    }

    public ComputerPage(int container, int tab, int selected, String title,
                        List<String> entries, List<String> paragraphs) {
        // Every entry gets state "info" and every paragraph the same colour, so the size check
        // always passes.
        this(container, tab, selected, title, entries, paragraphs,
                Collections.nCopies(entries.size(), "info"),
                Collections.nCopies(paragraphs.size(), 0x17262B));
    }

    @Override
    public Type<ComputerPage> type() { return TYPE; }

    public static final StreamCodec<RegistryFriendlyByteBuf, ComputerPage> CODEC =
            StreamCodec.of(ComputerPage::write, ComputerPage::read);

    public static void write(RegistryFriendlyByteBuf buf, ComputerPage value) {
        buf.writeVarInt(value.container);
        buf.writeVarInt(value.tab);
        buf.writeVarInt(value.selected);
        // Strings are length-limited: 256 for titles and entries, 8192 for paragraphs and 32 for
        // states; an oversized string fails encoding.
        buf.writeUtf(value.title, 256);
        buf.writeCollection(value.entries, (b, entry) -> b.writeUtf(entry, 256));
        buf.writeCollection(value.paragraphs, (b, paragraph) -> b.writeUtf(paragraph, 8192));
        buf.writeCollection(value.states, (b, state) -> b.writeUtf(state, 32));
        // Colours are written as fixed four-byte ints rather than VarInts, matching readInt in
        // read.
        buf.writeCollection(value.paragraphColors, (b, color) -> b.writeInt(color));
    }

    public static ComputerPage read(RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads consume the buffer in write order;
        // a decoded page still goes through the size check.
        return new ComputerPage(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readUtf(256),
                buf.readList(b -> b.readUtf(256)),
                buf.readList(b -> b.readUtf(8192)),
                buf.readList(b -> b.readUtf(32)),
                buf.readList(FriendlyByteBuf::readInt));
    }
}

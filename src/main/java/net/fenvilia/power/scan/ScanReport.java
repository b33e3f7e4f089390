/*
 * Carries one entity's scan panel from server to client as a custom payload. The codec writes
 * fields in a fixed order, and the reader must consume them in exactly that order. On reading, it
 * also bounds the row count and checks the panel settings, throwing on anything out of range. Once
 * registered, each decoded report is passed to the static receiver on the client's main thread.
 */
package net.fenvilia.power.scan;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Client-bound scan panel: a titled list of label/value rows about one entity. */
public record ScanReport(int entity, UUID uuid, String name, String title, List<Row> rows, int color, int lifetime,
                         int columnWidth, int columns, double range, String source, double retentionAngle,
                         int lookAwayGrace) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<ScanReport> TYPE =
			new CustomPacketPayload.Type<>(Identifier.parse("fenvilia:entity_scan"));

	/**
	 * The default discards every report. The registered handler reads this field when each report
	 * is delivered, so assigning a new consumer affects every later report.
	 */
	public static Consumer<ScanReport> receiver = report -> {};

	public ScanReport {
		// Copying makes the rows unmodifiable and detached from the caller's list. List.copyOf
		// throws on a null list or a null row.
		rows = List.copyOf(rows);
	}

	public static final StreamCodec<RegistryFriendlyByteBuf, ScanReport> CODEC = StreamCodec.of((b, v) -> {
		b.writeVarInt(v.entity);
		b.writeUUID(v.uuid);
		b.writeUtf(v.name, 256);
		b.writeUtf(v.title, 128);
		b.writeVarInt(v.rows.size());
		for (Row row : v.rows) {
			b.writeUtf(row.label, 128);
			b.writeUtf(row.value, 256);
			// The fraction is sent as-is; neither side checks its range.
			b.writeFloat(row.fraction);
		}
		b.writeInt(v.color);
		b.writeVarInt(v.lifetime);
		b.writeVarInt(v.columnWidth);
		b.writeVarInt(v.columns);
		b.writeDouble(v.range);
		b.writeUtf(v.source, 256);
		b.writeDouble(v.retentionAngle);
		b.writeVarInt(v.lookAwayGrace);
	}, b -> {
		int entity = b.readVarInt();
		UUID uuid = b.readUUID();
		String name = b.readUtf(256);
		String title = b.readUtf(128);
		int count = b.readVarInt();
		// A negative or oversized count is rejected before the list is allocated. The writer does
		// not check this cap, so a report with 65 rows encodes but throws here.
		if (count < 0 || count > 64) throw new IllegalArgumentException("Invalid scan row count");
		List<Row> rows = new ArrayList<>(count);
		for (int i = 0; i < count; i++) rows.add(new Row(b.readUtf(128), b.readUtf(256), b.readFloat()));
		int color = b.readInt();
		int lifetime = b.readVarInt();
		int width = b.readVarInt();
		int columns = b.readVarInt();
		double range = b.readDouble();
		String source = b.readUtf(256);
		double retentionAngle = b.readDouble();
		int lookAwayGrace = b.readVarInt();
		// Accepted: lifetime 0 to 1200, width 160 to 320, columns 1 or 2, range finite in (0,
		// 128], retention angle finite in [0, 90], grace 0 to 100. For example, columns 3 or a NaN
		// range throws.
		if (lifetime < 0 || lifetime > 1200 || width < 160 || width > 320 || columns < 1 || columns > 2 ||
				!Double.isFinite(range) || range <= 0.0 || range > 128.0 ||
				!Double.isFinite(retentionAngle) || retentionAngle < 0.0 || retentionAngle > 90.0 ||
				lookAwayGrace < 0 || lookAwayGrace > 100)
			throw new IllegalArgumentException("Invalid scan panel dimensions");
		return new ScanReport(entity, uuid, name, title, rows, color, lifetime, width, columns, range,
				source, retentionAngle, lookAwayGrace);
	});

	@SuppressWarnings("removal")
	public static void register(IEventBus bus) {
		// Both sides must use protocol version "1". enqueueWork moves the receiver call off the
		// network thread onto the main thread.
		bus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("1")
				.playToClient(TYPE, CODEC, (report, context) -> context.enqueueWork(() -> receiver.accept(report))));
	}

	@Override
	public CustomPacketPayload.Type<ScanReport> type() {
		return TYPE;
	}

	public record Row(String label, String value, float fraction) {}
}

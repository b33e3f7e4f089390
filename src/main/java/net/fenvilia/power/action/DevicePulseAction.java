/*
 * Finds a centre point and forwards it, with the configured radius, duration and amplifier, to
 * ElectromagneticPulse.devices on the server. The centre is the middle of the context's block
 * position if there is one, otherwise the entity's position.
 */
package net.fenvilia.power.action;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.ElectromagneticPulse;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/** Action entry point for the shared electronic-device EMP rule. */
public final class DevicePulseAction extends Action {
	/**
	 * radius and duration are required, duration being 1 to 12000 ticks; amplifier defaults to 1
	 * and runs from 0 to 255.
	 */
	public static final MapCodec<DevicePulseAction> CODEC =
			RecordCodecBuilder.mapCodec(i -> i.group(
					Codec.doubleRange(0D, 128D).fieldOf("radius").forGetter(a -> a.radius),
					Codec.intRange(1, 12_000).fieldOf("duration").forGetter(a -> a.duration),
					Codec.intRange(0, 255).optionalFieldOf("amplifier", 1).forGetter(a -> a.amplifier)
			).apply(i, DevicePulseAction::new));

	private final double radius;
	private final int duration, amplifier;

	public DevicePulseAction(double radius, int duration, int amplifier) {
		this.radius = radius;
		this.duration = duration;
		this.amplifier = amplifier;
	}

	/**
	 * Returns false on the client or when no centre can be found, and true whenever the pulse call
	 * is made, whether or not anything was in range.
	 */
	@Override public boolean execute(DataContext c) {
		if (!(c.getLevel() instanceof ServerLevel level)) return false;
		LivingEntity entity = c.getLivingEntity();
		// A block position wins even when an entity is also present. For example, block (4, 70,
		// -2) gives the centre (4.5, 70.5, -1.5).
		Vec3 origin = c.getBlockPos() != null ? c.getBlockPos().getCenter()
				: entity != null ? entity.position() : null;
		if (origin == null) return false;
		ElectromagneticPulse.devices(level, origin, radius, duration, amplifier);
		return true;
	}

	@Override public ActionSerializer<?> getSerializer() {
		return FenviliaAbilities.DEVICE_PULSE.get();
	}

	public static final class Serializer extends ActionSerializer<DevicePulseAction> {
		@Override public MapCodec<DevicePulseAction> codec() { return CODEC; }

		@Override public void addDocumentation(
				CodecDocumentationBuilder<Action, DevicePulseAction> b, HolderLookup.Provider p) {
			b.add("radius", SettingType.simple("Double"), "Area radius in blocks.");
			b.add("duration", SettingType.simple("Integer"), "Device interruption in ticks.");
			b.addOptional("amplifier", SettingType.simple("Integer"),
					"Zero-based EMP level; devices are affected from amplifier 1.");
			b.setDescription("Disables loaded AI terminals within the pulse radius using the "
					+ "shared electronic-device EMP rules. Does not load chunks or modify entity "
					+ "status effects.");
		}
	}
}

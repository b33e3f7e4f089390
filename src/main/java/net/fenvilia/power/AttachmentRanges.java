/*
 * Checks values for fenvilia attachments against rules chosen by path and throws
 * IllegalArgumentException on a mismatch; paths in none of the sets pass unchecked.
 */
package net.fenvilia.power;

import java.util.Set;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Valid value ranges for Fenvilia attachments.
 */
public final class AttachmentRanges {
	private static final Set<String> ATTRIBUTES = Set.of(
		"attribute/vitality", "attribute/strength", "attribute/speed",
		"attribute/resistance", "attribute/toughness", "attribute/knockback_resistance",
		"attribute/jump_boost", "attribute/agility", "attribute/flight"
	);
	private static final Set<String> BOOLEANS = Set.of(
		"attribute/fire_resistance", "attribute/cold_resistance", "attribute/oxygen_independence",
		"attribute/enhanced_vision", "attribute/saturation"
	);
	private static final Set<String> DEVELOPMENT = Set.of(
		"defense/development", "offense/development", "agility/development", "speed/development"
	);

	private AttachmentRanges() {}

	public static void validate(AttachmentType<?> type, Object value) {
		var id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
		// Attachments outside the fenvilia namespace, or unregistered types, are not checked.
		if (id == null || !id.getNamespace().equals("fenvilia")) return;
		String path = id.getPath();
		if (ATTRIBUTES.contains(path) || path.equals("attribute/regeneration")) {
			// Regeneration allows 0-7 and every other listed attribute 0-100, so regeneration 8 or
			// strength 101 throws, and so does any value that is not an Integer.
			int max = path.equals("attribute/regeneration") ? 7 : 100;
			if (!(value instanceof Integer number) || number < 0 || number > max)
				throw new IllegalArgumentException(id + " requires an integer within 0-" + max);
		} else if (DEVELOPMENT.contains(path)) {
			// The value must be a Float, so a Double such as 0.5D fails; NaN and infinities are
			// rejected before the range test.
			if (!(value instanceof Float number) || !Float.isFinite(number) || number < 0F || number > 1F)
				throw new IllegalArgumentException(id + " requires a float within 0.0-1.0");
		} else if (BOOLEANS.contains(path) && !(value instanceof Boolean)) {
			throw new IllegalArgumentException(id + " requires a boolean");
		}
	}
}

/*
 * Keeps restraint devices in a content registry keyed by id and derives attachment and power ids
 * from each device's fields.
 */
package net.fenvilia.registry;

/** Restraint devices and the powers linked to them. */
public final class RestraintRegistry {
    public record Device(String id, String item, String slot, String attachmentPrefix, String codeCommand,
                         int breakDamage, boolean explosiveFailsafe,
                         int failsafeDamage, int failsafeStaminaCost) {
        /**
         * With prefix "p", attachment("lock") gives "p/lock".
         */
        public String attachment(String role) { return attachmentPrefix + "/" + role; }
        public String power() { return "fenvilia:items/utility/genetic_destabilizer_" + id; }
    }

    public static final ContentRegistry<Device> DEVICES = new ContentRegistry<>(
            "restraints", Device.class, Device::id);

    private RestraintRegistry() {}

    public static Device get(String id) {
        // Unknown ids throw instead of returning empty.
        return DEVICES.byId(id).orElseThrow(() -> new IllegalArgumentException("Unknown restraint " + id));
    }
}

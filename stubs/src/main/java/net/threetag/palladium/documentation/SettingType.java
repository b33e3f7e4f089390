// Stand-in for Palladium's SettingType: only the members Fenvilia uses.
package net.threetag.palladium.documentation;

public class SettingType {
    private final String name;

    private SettingType(String name) {
        this.name = name;
    }

    /** A type shown under the given name. */
    public static SettingType simple(String name) {
        return new SettingType(name);
    }

    /** A list of the given element type. */
    public static SettingType list(SettingType element) {
        return new SettingType("List of " + element.name);
    }

    /** An integer between min and max (inclusive). */
    public static SettingType intRange(int min, int max) {
        return new SettingType("Integer (" + min + " to " + max + ")");
    }

    /** A float between min and max (inclusive). */
    public static SettingType floatRange(float min, float max) {
        return new SettingType("Float (" + min + " to " + max + ")");
    }

    /** A double between min and max (inclusive). */
    public static SettingType doubleRange(double min, double max) {
        return new SettingType("Double (" + min + " to " + max + ")");
    }

    @Override
    public String toString() {
        return this.name;
    }
}

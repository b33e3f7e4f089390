/*
 * Lists every inheritable trait with its attachment path and an upper bound that also encodes its
 * kind. A bound of 1 marks a yes/no flag, -1 marks a special power slot, and any other value marks
 * a numeric range. Paths also serve as Genome map keys, and attachment prefixes the fenvilia
 * namespace.
 */
package net.fenvilia.genetics;

public enum GeneticTrait {
    VITALITY("attribute/vitality", 100),
    STRENGTH("attribute/strength", 100),
    SPEED("attribute/speed", 100),
    RESISTANCE("attribute/resistance", 100),
    TOUGHNESS("attribute/toughness", 100),
    KNOCKBACK("attribute/knockback_resistance", 100),
    JUMP("attribute/jump_boost", 100),
    AGILITY("attribute/agility", 100),
    FLIGHT("attribute/flight", 100),
    /**
     * Regeneration is stored on a 0–7 scale.
     */
    RECOVERY("attribute/regeneration", 7),

    FIRE("attribute/fire_resistance", 1),
    COLD("attribute/cold_resistance", 1),
    OXYGEN("attribute/oxygen_independence", 1),
    VISION("attribute/enhanced_vision", 1),
    SATURATION("attribute/saturation", 1),

    POWER_1("px/special_power", -1),
    POWER_2("px/special_power2", -1),
    POWER_3("px/special_power3", -1),
    MAIN_COLOR("genetics/main_color", 10);

    private final String path;
    private final int maximum;
    GeneticTrait(String path, int maximum) {
        this.path = path;
        this.maximum = maximum;
    }

    public String path() {
        return path;
    }

    public String attachment() {
        return "fenvilia:" + path;
    }

    public int maximum() {
        return maximum;
    }

    public boolean flag() {
        return maximum == 1;
    }

    public boolean power() {
        return maximum == -1;
    }

    public boolean attribute() {
        return path.startsWith("attribute/");
    }

    /**
     * Categorical traits inherit one parent allele whole rather than a value between the two.
     */
    public boolean categorical() {
        return power() || this == MAIN_COLOR;
    }

    /**
     * MAIN_COLOR ranges from 1 to 10; every other trait starts at 0.
     */
    public int minimum() {
        return this == MAIN_COLOR ? 1 : 0;
    }
}

// Stand-in for Minecraft's Stat (one statistic: a type and the value it counts): only the members Fenvilia uses.
package net.minecraft.stats;

/** One statistic: its type and the value it counts. */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    /** The name of the scoreboard criteria that counts it, such as "minecraft.custom:minecraft.jump". */
    public String getName() {
        return "minecraft." + type + ":" + type.key(value).toString().replace(':', '.');
    }
}

// Stand-in for Palladium's PowerCollector: only the members Fenvilia uses.
package net.threetag.palladium.power;

public class PowerCollector {
    /** Decides whether a granted power is still granted to the entity. */
    @FunctionalInterface
    public interface Validator {
        boolean stillValid(net.minecraft.world.entity.LivingEntity entity, net.minecraft.core.Holder<Power> power);
    }

    /** One granted power: the power, its priority and its validator. */
    public record Entry(net.minecraft.core.Holder<Power> power, int priority, java.util.function.Supplier<Validator> validator) {
    }

    private final java.util.List<Entry> entries = new java.util.ArrayList<>();

    /** Grants the power at the priority for as long as the validator accepts it. */
    public void addPower(net.minecraft.core.Holder<Power> power, int priority, java.util.function.Supplier<Validator> validator) {
        entries.add(new Entry(power, priority, validator));
    }

    /** The powers granted so far, in the order they were added. */
    public java.util.List<Entry> getEntries() {
        return java.util.List.copyOf(entries);
    }

}

// Stand-in for Minecraft's Attribute: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    /** Reads an attribute by its id in the attribute registry. */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<Attribute>> CODEC = net.minecraft.resources.Identifier.CODEC.comapFlatMap(
            id -> net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.get(id)
                    .<com.mojang.serialization.DataResult<net.minecraft.core.Holder<Attribute>>>map(com.mojang.serialization.DataResult::success)
                    .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Unknown attribute " + id)),
            holder -> net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getKey(holder.value()));
    private final String descriptionId;
    private final double defaultValue;
    private boolean syncable;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public Attribute setSyncable(boolean syncable) {
        this.syncable = syncable;
        return this;
    }

    /** Plain attributes take any value. */
    public double sanitizeValue(double value) {
        return value;
    }
}

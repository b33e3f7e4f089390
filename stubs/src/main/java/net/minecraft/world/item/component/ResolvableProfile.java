// Stand-in for Minecraft's ResolvableProfile: only the members Fenvilia uses.
package net.minecraft.world.item.component;

public class ResolvableProfile implements TooltipProvider {
    private final java.util.Optional<String> name;

    private final java.util.Optional<java.util.UUID> id;

    private ResolvableProfile(java.util.Optional<String> name, java.util.Optional<java.util.UUID> id) {
        this.name = name;
        this.id = id;
    }

    /** Saves the name and the id, each when known. */
    public static final com.mojang.serialization.Codec<ResolvableProfile> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            com.mojang.serialization.Codec.STRING.optionalFieldOf("name").forGetter(p -> p.name),
            net.minecraft.core.UUIDUtil.CODEC.optionalFieldOf("id").forGetter(p -> p.id)
    ).apply(i, ResolvableProfile::new));

    /** A profile known by name only; its id is looked up later. */
    /** The profile as far as known: the id (a name-based one when only the name is set) and the name. */
    public com.mojang.authlib.GameProfile partialProfile() {
        java.util.UUID uuid = id.orElseGet(() -> java.util.UUID.nameUUIDFromBytes(
                ("OfflinePlayer:" + name.orElse("")).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        return new com.mojang.authlib.GameProfile(uuid, name.orElse(""));
    }

    public static ResolvableProfile createUnresolved(String name) {
        return new ResolvableProfile(java.util.Optional.of(name), java.util.Optional.empty());
    }

    /** A profile that is already known in full. */
    public static ResolvableProfile createResolved(com.mojang.authlib.GameProfile profile) {
        return new ResolvableProfile(java.util.Optional.ofNullable(profile.name()), java.util.Optional.ofNullable(profile.id()));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResolvableProfile other && name.equals(other.name) && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, id);
    }

}

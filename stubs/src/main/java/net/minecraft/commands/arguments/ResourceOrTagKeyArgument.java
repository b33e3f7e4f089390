// Stand-in for Minecraft's ResourceOrTagKeyArgument: only the members Fenvilia uses.
package net.minecraft.commands.arguments;

/** An entry of a registry by id ("minecraft:village_plains") or a tag of it ("#minecraft:village"). */
public class ResourceOrTagKeyArgument<T> implements com.mojang.brigadier.arguments.ArgumentType<ResourceOrTagKeyArgument.Result<T>> {
    private final net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry;

    private ResourceOrTagKeyArgument(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry) {
        this.registry = registry;
    }

    public static <T> ResourceOrTagKeyArgument<T> resourceOrTagKey(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry) {
        return new ResourceOrTagKeyArgument<>(registry);
    }

    /** The parsed key or tag; fails with {@code invalid} when it was parsed for another registry. */
    @SuppressWarnings("unchecked")
    public static <T> Result<T> getResourceOrTagKey(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> context, String name,
            net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<T>> registry,
            com.mojang.brigadier.exceptions.DynamicCommandExceptionType invalid) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        Result<?> result = context.getArgument(name, Result.class);
        if (!result.registry().equals(registry)) throw invalid.create(result.asPrintable());
        return (Result<T>) result;
    }

    @Override
    public Result<T> parse(com.mojang.brigadier.StringReader reader) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        boolean tag = reader.canRead() && reader.peek() == '#';
        if (tag) reader.skip();
        net.minecraft.resources.Identifier id = net.minecraft.commands.arguments.IdentifierArgument.id().parse(reader);
        return tag ? new Result<>(registry, null, net.minecraft.tags.TagKey.create(registry, id))
                : new Result<>(registry, net.minecraft.resources.ResourceKey.create(registry, id), null);
    }

    /** A parsed entry key or tag key (exactly one of them) of a registry. */
    public record Result<T>(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry,
                            net.minecraft.resources.ResourceKey<T> key, net.minecraft.tags.TagKey<T> tag) {
        /** "#namespace:path" for a tag, "namespace:path" for an entry. */
        public String asPrintable() {
            return tag != null ? "#" + tag.location() : key.identifier().toString();
        }
    }
}

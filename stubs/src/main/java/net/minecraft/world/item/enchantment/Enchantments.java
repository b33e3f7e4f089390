// Stand-in for Minecraft's Enchantments: only the members Fenvilia uses.
package net.minecraft.world.item.enchantment;

public class Enchantments {
    public static final net.minecraft.resources.ResourceKey<Enchantment> INFINITY = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ENCHANTMENT, net.minecraft.resources.Identifier.withDefaultNamespace("infinity"));

    static {
        // The game's built-in enchantment data holds each of them.
        net.minecraft.core.Registry.forKey(net.minecraft.core.registries.Registries.ENCHANTMENT).register(INFINITY.identifier(), new Enchantment());
    }

}

// Stand-in for NeoForge's NeoForgeRegistries: only the members Fenvilia uses.
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
    public static final net.minecraft.core.Registry<net.neoforged.neoforge.common.crafting.IngredientType<?>> INGREDIENT_TYPES = net.minecraft.core.Registry.forKey(
            net.minecraft.resources.ResourceKey.createRegistryKey(net.minecraft.resources.Identifier.fromNamespaceAndPath("neoforge", "ingredient_serializer")));

    public static final net.minecraft.core.Registry<net.neoforged.neoforge.attachment.AttachmentType<?>> ATTACHMENT_TYPES = net.minecraft.core.Registry.forKey(
            net.minecraft.resources.ResourceKey.createRegistryKey(net.minecraft.resources.Identifier.fromNamespaceAndPath("neoforge", "attachment_types")));
}

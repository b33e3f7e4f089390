// Stand-in for Minecraft's DataComponents: only the members Fenvilia uses.
package net.minecraft.core.component;

public class DataComponents {
    /** How using the item affects its holder's movement. */
    public static final DataComponentType<net.minecraft.world.item.component.UseEffects> USE_EFFECTS = DataComponentType.<net.minecraft.world.item.component.UseEffects>builder().build();
    /**
     * Unlike in the game, PROFILE and ITEM_MODEL are given a save codec here but are never
     * registered, so looking up their ids in the component registry finds nothing.
     */
    public static final DataComponentType<net.minecraft.world.item.component.ResolvableProfile> PROFILE = DataComponentType.<net.minecraft.world.item.component.ResolvableProfile>builder().persistent(net.minecraft.world.item.component.ResolvableProfile.CODEC).build();
    public static final DataComponentType<net.minecraft.world.level.block.entity.BannerPatternLayers> BANNER_PATTERNS = DataComponentType.<net.minecraft.world.level.block.entity.BannerPatternLayers>builder().build();
    public static final DataComponentType<net.minecraft.world.level.block.entity.PotDecorations> POT_DECORATIONS = DataComponentType.<net.minecraft.world.level.block.entity.PotDecorations>builder().build();

    public static final DataComponentType<net.minecraft.world.item.component.CustomModelData> CUSTOM_MODEL_DATA = DataComponentType.<net.minecraft.world.item.component.CustomModelData>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = DataComponentType.<net.minecraft.world.item.component.ItemAttributeModifiers>builder().build();
    public static final DataComponentType<net.minecraft.world.item.equipment.Equippable> EQUIPPABLE = DataComponentType.<net.minecraft.world.item.equipment.Equippable>builder().build();

    public static final DataComponentType<net.minecraft.resources.Identifier> ITEM_MODEL = DataComponentType.<net.minecraft.resources.Identifier>builder().persistent(net.minecraft.resources.Identifier.CODEC).build();

    /** What eating the item gives; an item that carries it is eaten. */
    public static final DataComponentType<net.minecraft.world.food.FoodProperties> FOOD = register("food", DataComponentType.<net.minecraft.world.food.FoodProperties>builder().persistent(net.minecraft.world.food.FoodProperties.CODEC).build());
    public static final DataComponentType<net.minecraft.world.item.alchemy.PotionContents> POTION_CONTENTS = DataComponentType.<net.minecraft.world.item.alchemy.PotionContents>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.ItemLore> LORE = DataComponentType.<net.minecraft.world.item.component.ItemLore>builder().build();

    public static final DataComponentType<net.minecraft.world.item.DyeColor> DYE = DataComponentType.<net.minecraft.world.item.DyeColor>builder().build();

    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", DataComponentType.<Integer>builder().persistent(com.mojang.serialization.Codec.INT).build());

    public static final DataComponentType<Integer> DAMAGE = register("damage", DataComponentType.<Integer>builder().persistent(com.mojang.serialization.Codec.INT).build());

    /** Registers a saved component under the minecraft namespace, as the game does when this class loads, so stacks save it by id. */
    private static <T> DataComponentType<T> register(String name, DataComponentType<T> type) {
        net.minecraft.core.Registry.forKey(net.minecraft.core.registries.Registries.DATA_COMPONENT_TYPE).register(net.minecraft.resources.Identifier.withDefaultNamespace(name), type);
        return type;
    }
    public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> ENCHANTMENTS = DataComponentType.<net.minecraft.world.item.enchantment.ItemEnchantments>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.SeededContainerLoot> CONTAINER_LOOT = DataComponentType.<net.minecraft.world.item.component.SeededContainerLoot>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.TypedEntityData> BLOCK_ENTITY_DATA = DataComponentType.<net.minecraft.world.item.component.TypedEntityData>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.TypedEntityData> ENTITY_DATA = DataComponentType.<net.minecraft.world.item.component.TypedEntityData>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> CUSTOM_DATA = DataComponentType.<net.minecraft.world.item.component.CustomData>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.ItemContainerContents> CONTAINER = DataComponentType.<net.minecraft.world.item.component.ItemContainerContents>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.BundleContents> BUNDLE_CONTENTS = DataComponentType.<net.minecraft.world.item.component.BundleContents>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.ChargedProjectiles> CHARGED_PROJECTILES = DataComponentType.<net.minecraft.world.item.component.ChargedProjectiles>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.Bees> BEES = DataComponentType.<net.minecraft.world.item.component.Bees>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.DyedItemColor> DYED_COLOR = register("dyed_color", DataComponentType.<net.minecraft.world.item.component.DyedItemColor>builder().persistent(net.minecraft.world.item.component.DyedItemColor.CODEC).build());
    public static final DataComponentType<net.minecraft.world.item.component.BlocksAttacks> BLOCKS_ATTACKS = DataComponentType.<net.minecraft.world.item.component.BlocksAttacks>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.Weapon> WEAPON = DataComponentType.<net.minecraft.world.item.component.Weapon>builder().build();
    public static final DataComponentType<net.minecraft.network.chat.Component> CUSTOM_NAME = DataComponentType.<net.minecraft.network.chat.Component>builder().build();
}

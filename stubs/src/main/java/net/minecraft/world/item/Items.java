// Stand-in for Minecraft's Items: only the members Fenvilia uses.
package net.minecraft.world.item;

public class Items {
    public static final Item GLASS_BOTTLE = register("glass_bottle");

    public static final Item STICK = register("stick");

    public static final Item DIAMOND = register("diamond");

    public static final Item NETHERITE_INGOT = register("netherite_ingot");

    /** Golden apples are eaten even by a player who isn't hungry. */
    public static final Item GOLDEN_APPLE = register("golden_apple", food(4, 9.6F, true));

    /**
     * Both golden apples only feed here; in Minecraft eating them also gives effects such as
     * regeneration and absorption.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", food(4, 9.6F, true));

    public static final Item FERMENTED_SPIDER_EYE = register("fermented_spider_eye");

    public static final Item BARRIER = register("barrier");

    public static final Item PAPER = register("paper");

    public static final Item TORCHFLOWER = register("torchflower");

    public static final Item WATER_BUCKET = register("water_bucket");
    /** Drunk for 32 ticks, as the game's milk: its consume effect clears the drinker's effects, and the empty bucket stays. */
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(new Item.Properties().stacksTo(1)) {
        @Override
        public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
                net.minecraft.world.InteractionHand hand) {
            player.startUsingItem(hand);
            return net.minecraft.world.InteractionResult.SUCCESS;
        }

        @Override
        public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity user) {
            return 32;
        }

        @Override
        public ItemUseAnimation getUseAnimation(ItemStack stack) {
            return ItemUseAnimation.DRINK;
        }

        @Override
        public ItemStack finishUsingItem(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity user) {
            if (!level.isClientSide()) new net.minecraft.world.item.consume_effects.ClearAllStatusEffectsConsumeEffect().apply(level, stack, user);
            if (user instanceof net.minecraft.world.entity.player.Player player && player.isCreative()) return stack;
            return new ItemStack(BUCKET);
        }
    });
    public static final Item FILLED_MAP = register("filled_map");
    /**
     * These and the water bucket are plain items here; Minecraft's buckets place or pick up fluid
     * when used.
     */
    public static final Item LAVA_BUCKET = register("lava_bucket");
    public static final Item BUCKET = register("bucket");
    public static final Item ARROW = register("arrow", new ArrowItem(new Item.Properties()));
    public static final Item TIPPED_ARROW = register("tipped_arrow");
    public static final Item SPECTRAL_ARROW = register("spectral_arrow");
    /** What cows are bred with. */
    public static final Item WHEAT = register("wheat");
    /** Dyes, each carrying its colour as the dye component. */
    public static final Item RED_DYE = register("red_dye", new Item.Properties().component(net.minecraft.core.component.DataComponents.DYE, new DyeColor(0xFFB02E26)));
    public static final Item BLUE_DYE = register("blue_dye", new Item.Properties().component(net.minecraft.core.component.DataComponents.DYE, new DyeColor(0xFF3C44AA)));
    public static final Item ZOMBIE_SPAWN_EGG = register("zombie_spawn_egg",
            new SpawnEggItem(net.minecraft.world.entity.EntityType.ZOMBIE, new Item.Properties()));
    /** The empty item; a stack of it is empty. */
    public static final Item AIR = register("air");

    static {
        // The game's items that the mod's data names or the player's jobs use, with no constant of their own.
        register("bow", new BowItem(new Item.Properties().stacksTo(1).component(net.minecraft.core.component.DataComponents.MAX_DAMAGE, 384)));
        register("crossbow", new CrossbowItem(new Item.Properties().stacksTo(1).component(net.minecraft.core.component.DataComponents.MAX_DAMAGE, 465)));
        register("egg", new EggItem(new Item.Properties().stacksTo(16)));
        register("apple", food(4, 2.4F, false));
        register("bread", food(5, 6.0F, false));
        register("cooked_beef", food(8, 12.8F, false));
        for (String name : java.util.List.of("emerald", "gold_ingot", "gold_nugget", "raw_gold",
                "netherite_scrap", "debug_stick", "string")) {
            register(name);
        }
        // Block items, each named as its block and placing it.
        for (String name : java.util.List.of("stone", "dirt", "bedrock", "glass", "gold_block", "netherite_block", "command_block",
                "structure_block", "spawner", "lever", "stone_button", "redstone_lamp", "dispenser", "beacon")) {
            register(name, new BlockItem(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(
                    net.minecraft.resources.Identifier.withDefaultNamespace(name)), new Item.Properties()));
        }
    }

    /** A food's properties: its nutrition, its saturation and whether it is eaten without hunger. */
    private static Item.Properties food(int nutrition, float saturation, boolean canAlwaysEat) {
        return new Item.Properties().component(net.minecraft.core.component.DataComponents.FOOD,
                new net.minecraft.world.food.FoodProperties(nutrition, saturation, canAlwaysEat));
    }

    /** Registers a vanilla item under the minecraft namespace, as the game does when this class loads. */
    private static Item register(String name) {
        return register(name, new Item.Properties());
    }

    private static Item register(String name, Item.Properties properties) {
        return register(name, new Item(properties));
    }

    /** Registers a vanilla item of its own kind under the minecraft namespace. */
    private static Item register(String name, Item item) {
        net.minecraft.core.registries.BuiltInRegistries.ITEM.register(net.minecraft.resources.Identifier.withDefaultNamespace(name), item);
        return item;
    }
}

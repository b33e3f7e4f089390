// Stand-in for Minecraft's EntityType: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class EntityType<T extends net.minecraft.world.entity.Entity> {
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display", new EntityType<>(Display.BlockDisplay::new, MobCategory.MISC, 0.0F, 0.0F));

    public static final EntityType<Display> ITEM_DISPLAY = register("item_display", new EntityType<>(Display::new, MobCategory.MISC, 0.0F, 0.0F));

    public static final EntityType<Interaction> INTERACTION = register("interaction", new EntityType<>(Interaction::new, MobCategory.MISC, 1.0F, 1.0F));

    /** Dropped items are made by their droppers, never through the type, so the factory is empty. */
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item", new EntityType<>(null, MobCategory.MISC, 0.25F, 0.25F));
    /**
     * Like ITEM above, TNT, ENDER_PEARL, ARROW and ENDER_DRAGON, this type's create gives null
     * here; the game makes all of them.
     */
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", new EntityType<>(null, MobCategory.MISC, 0.5F, 0.5F));
    public static final EntityType<net.minecraft.world.entity.item.PrimedTnt> TNT = register("tnt", new EntityType<>(null, MobCategory.MISC, 0.98F, 0.98F));
    public static final EntityType<net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl> ENDER_PEARL = register("ender_pearl", new EntityType<>(null, MobCategory.MISC, 0.25F, 0.25F));

    public static final EntityType<net.minecraft.world.entity.item.FallingBlockEntity> FALLING_BLOCK = register("falling_block", new EntityType<>(net.minecraft.world.entity.item.FallingBlockEntity::new, MobCategory.MISC, 0.98F, 0.98F));

    /** The entity type's translated name, from its registry id: entity.namespace.path. */
    public net.minecraft.network.chat.Component getDescription() {
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return net.minecraft.network.chat.Component.translatable("entity." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }

    public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE =
            register("zombie", new EntityType<>(net.minecraft.world.entity.monster.zombie.Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F));

    public static final EntityType<net.minecraft.world.entity.animal.cow.Cow> COW =
            register("cow", new EntityType<>(net.minecraft.world.entity.animal.cow.Cow::new, MobCategory.CREATURE, 0.9F, 1.4F));

    public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER =
            register("villager", new EntityType<>(net.minecraft.world.entity.npc.villager.Villager::new, MobCategory.MISC, 0.6F, 1.95F));
    public static final EntityType<?> ENDER_DRAGON = register("ender_dragon", new EntityType<>(null, MobCategory.MONSTER, 16.0F, 8.0F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", new EntityType<>(LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F));
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = register("text_display", new EntityType<>(Display.TextDisplay::new, MobCategory.MISC, 0.0F, 0.0F));
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> ARMOR_STAND = register("armor_stand", new EntityType<>(net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC, 0.5F, 2.0F));
    /** Arrows are only made by their own constructors, so the factory is empty. */
    public static final EntityType<net.minecraft.world.entity.projectile.arrow.Arrow> ARROW =
            register("arrow", new EntityType<>(null, MobCategory.MISC, 0.5F, 0.5F));
    /** Players are never made through the type, so the factory is empty. */
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER =
            register("player", new EntityType<>(null, MobCategory.MISC, 0.6F, 1.8F));

    /** Makes a new entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, net.minecraft.world.level.Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;

    EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    /** A new entity of this type in {@code level}, or null when the type has no factory. */
    public T create(net.minecraft.world.level.Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    /**
     * Spawns an entity of this type standing on {@code pos} (as a spawn egg or {@code /summon} does,
     * by {@code reason}): a mob's spawn is finalized first (NeoForge's finalize-spawn event); the
     * entity, or null when none was made, the spawn was called off or the level kept it out.
     */
    public T spawn(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, EntitySpawnReason reason) {
        T entity = create(level, reason);
        if (entity == null) return null;
        // No random facing is set here; the game turns a new entity a random way.
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        if (entity instanceof Mob mob && net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(mob, level, reason).isSpawnCancelled()) return null;
        // Null when the level refuses it here; the game returns the entity anyway and adds its
        // passengers too.
        return level.addFreshEntity(entity) ? entity : null;
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return EntityDimensions.scalable(width, height);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Ignored here, like updateInterval; the game keeps both.
         */
        public Builder<T> clientTrackingRange(int range) {
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            return this;
        }

        /**
         * The key is ignored here; the game takes the type's description id from it.
         */
        public EntityType<T> build(net.minecraft.resources.ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, width, height);
        }
    }

    /** Registers a vanilla entity type under the minecraft namespace, as the game does when this class loads. */
    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.register(net.minecraft.resources.Identifier.withDefaultNamespace(name), type);
        return type;
    }
}

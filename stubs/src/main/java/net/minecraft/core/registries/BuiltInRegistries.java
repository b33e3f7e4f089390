// Stand-in for Minecraft's BuiltInRegistries: only the members Fenvilia uses.
package net.minecraft.core.registries;

public class BuiltInRegistries {
    public static final net.minecraft.core.Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = net.minecraft.core.Registry.forKey(Registries.ATTRIBUTE);
    public static final net.minecraft.core.Registry<net.minecraft.world.level.block.Block> BLOCK = net.minecraft.core.Registry.forKey(Registries.BLOCK).defaulted(net.minecraft.resources.Identifier.withDefaultNamespace("air"));
    public static final net.minecraft.core.Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = net.minecraft.core.Registry.forKey(Registries.BLOCK_ENTITY_TYPE);
    public static final net.minecraft.core.Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = net.minecraft.core.Registry.forKey(Registries.ENTITY_TYPE).defaulted(net.minecraft.resources.Identifier.withDefaultNamespace("pig"));
    public static final net.minecraft.core.Registry<net.minecraft.world.level.material.Fluid> FLUID = net.minecraft.core.Registry.forKey(Registries.FLUID).defaulted(net.minecraft.resources.Identifier.withDefaultNamespace("empty"));
    public static final net.minecraft.core.Registry<net.minecraft.world.item.Item> ITEM = net.minecraft.core.Registry.forKey(Registries.ITEM).defaulted(net.minecraft.resources.Identifier.withDefaultNamespace("air"));
    public static final net.minecraft.core.Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = net.minecraft.core.Registry.forKey(Registries.MOB_EFFECT);
    public static final net.minecraft.core.Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = net.minecraft.core.Registry.forKey(Registries.PARTICLE_TYPE);
    public static final net.minecraft.core.Registry<net.minecraft.world.item.alchemy.Potion> POTION = net.minecraft.core.Registry.forKey(Registries.POTION);
    public static final net.minecraft.core.Registry<net.minecraft.world.item.crafting.RecipeType<?>> RECIPE_TYPE = net.minecraft.core.Registry.forKey(Registries.RECIPE_TYPE);
    public static final net.minecraft.core.Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = net.minecraft.core.Registry.forKey(Registries.SOUND_EVENT);
}

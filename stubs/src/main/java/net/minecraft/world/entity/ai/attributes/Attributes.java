// Stand-in for Minecraft's Attributes: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    /**
     * Minecraft marks many attributes, such as armor and max health, as synced to clients; no
     * attribute here calls setSyncable, so each stays unsynced in this stub.
     */
    public static final net.minecraft.core.Holder<Attribute> ARMOR = register("armor", new RangedAttribute("attribute.name.armor", 0.0, 0.0, 30.0));

    public static final net.minecraft.core.Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", new RangedAttribute("attribute.name.armor_toughness", 0.0, 0.0, 20.0));

    public static final net.minecraft.core.Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", new RangedAttribute("attribute.name.attack_damage", 2.0, 0.0, 2048.0));

    public static final net.minecraft.core.Holder<Attribute> ATTACK_SPEED = register("attack_speed", new RangedAttribute("attribute.name.attack_speed", 4.0, 0.0, 1024.0));

    public static final net.minecraft.core.Holder<Attribute> BLOCK_INTERACTION_RANGE = register("block_interaction_range", new RangedAttribute("attribute.name.block_interaction_range", 4.5, 0.0, 64.0));

    public static final net.minecraft.core.Holder<Attribute> ENTITY_INTERACTION_RANGE = register("entity_interaction_range", new RangedAttribute("attribute.name.entity_interaction_range", 3.0, 0.0, 64.0));

    public static final net.minecraft.core.Holder<Attribute> EXPLOSION_KNOCKBACK_RESISTANCE = register("explosion_knockback_resistance", new RangedAttribute("attribute.name.explosion_knockback_resistance", 0.0, 0.0, 1.0));

    public static final net.minecraft.core.Holder<Attribute> FLYING_SPEED = register("flying_speed", new RangedAttribute("attribute.name.flying_speed", 0.4, 0.0, 1024.0));

    public static final net.minecraft.core.Holder<Attribute> FOLLOW_RANGE = register("follow_range", new RangedAttribute("attribute.name.follow_range", 32.0, 0.0, 2048.0));

    public static final net.minecraft.core.Holder<Attribute> GRAVITY = register("gravity", new RangedAttribute("attribute.name.gravity", 0.08, -1.0, 1.0));

    public static final net.minecraft.core.Holder<Attribute> JUMP_STRENGTH = register("jump_strength", new RangedAttribute("attribute.name.jump_strength", 0.42, 0.0, 32.0));

    public static final net.minecraft.core.Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", new RangedAttribute("attribute.name.knockback_resistance", 0.0, 0.0, 1.0));

    public static final net.minecraft.core.Holder<Attribute> MAX_HEALTH = register("max_health", new RangedAttribute("attribute.name.max_health", 20.0, 1.0, 1024.0));

    public static final net.minecraft.core.Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", new RangedAttribute("attribute.name.movement_speed", 0.7, 0.0, 1024.0));

    public static final net.minecraft.core.Holder<Attribute> SCALE = register("scale", new RangedAttribute("attribute.name.scale", 1.0, 0.0625, 16.0));

    private static net.minecraft.core.Holder<Attribute> register(String name, Attribute attribute) {
        return net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.register(net.minecraft.resources.Identifier.withDefaultNamespace(name), attribute);
    }

}

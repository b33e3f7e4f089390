// Stand-in for Minecraft's SoundEvents: only the members Fenvilia uses.
package net.minecraft.sounds;

public class SoundEvents {
    public static final SoundEvent ARROW_SHOOT = register("entity.arrow.shoot");
    public static final SoundEvent ARROW_HIT = register("entity.arrow.hit");

    public static final SoundEvent CROSSBOW_SHOOT = register("item.crossbow.shoot");

    public static final net.minecraft.core.Holder.Reference<SoundEvent> GENERIC_EXPLODE = registerForHolder("entity.generic.explode");

    public static final SoundEvent METAL_HIT = register("block.metal.hit");

    public static final SoundEvent ZOMBIE_VILLAGER_CONVERTED = register("entity.zombie_villager.converted");

    public static final SoundEvent ZOMBIE_VILLAGER_CURE = register("entity.zombie_villager.cure");

    public static final SoundEvent ENDERMAN_TELEPORT = register("entity.enderman.teleport");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("entity.experience_orb.pickup");
    public static final SoundEvent STONE_FALL = register("block.stone.fall");
    public static final SoundEvent STONE_HIT = register("block.stone.hit");
    public static final SoundEvent STONE_PLACE = register("block.stone.place");
    public static final SoundEvent STONE_STEP = register("block.stone.step");
    public static final net.minecraft.core.Holder.Reference<SoundEvent> SHIELD_BREAK = registerForHolder("item.shield.break");
    public static final net.minecraft.core.Holder.Reference<SoundEvent> SHIELD_BLOCK = registerForHolder("item.shield.block");
    public static final net.minecraft.core.Holder.Reference<SoundEvent> NOTE_BLOCK_BASS = registerForHolder("block.note_block.bass");
    public static final SoundEvent PLAYER_ATTACK_WEAK = register("entity.player.attack.weak");
    public static final SoundEvent PLAYER_SWIM = register("entity.player.swim");
    public static final SoundEvent STONE_BREAK = register("block.stone.break");
    public static final SoundEvent GLASS_BREAK = register("block.glass.break");
    public static final SoundEvent GRAVEL_STEP = register("block.gravel.step");

    public static final SoundEvent PLAYER_ATTACK_STRONG = register("entity.player.attack.strong");

    public static final SoundEvent VILLAGER_WORK_CLERIC = register("entity.villager.work_cleric");

    public static final SoundEvent VILLAGER_WORK_TOOLSMITH = register("entity.villager.work_toolsmith");

    public static final SoundEvent ZOMBIE_AMBIENT = register("entity.zombie.ambient");

    // The sounds that telepathy plays to a player by their id.
    public static final SoundEvent CREEPER_PRIMED = register("entity.creeper.primed");
    public static final SoundEvent PLAYER_HURT = register("entity.player.hurt");
    public static final SoundEvent BLAZE_AMBIENT = register("entity.blaze.ambient");
    public static final SoundEvent CHEST_OPEN = register("block.chest.open");
    public static final SoundEvent GOAT_SCREAMING_HURT = register("entity.goat.screaming.hurt");
    public static final SoundEvent SHEEP_AMBIENT = register("entity.sheep.ambient");
    public static final SoundEvent SKELETON_SHOOT = register("entity.skeleton.shoot");
    public static final SoundEvent LAVA_AMBIENT = register("block.lava.ambient");
    public static final SoundEvent PLAYER_ATTACK_CRIT = register("entity.player.attack.crit");

    /** Registers a vanilla sound under the minecraft namespace, as the game does when this class loads. */
    private static SoundEvent register(String name) {
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.withDefaultNamespace(name);
        SoundEvent sound = SoundEvent.createVariableRangeEvent(id);
        net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.register(id, sound);
        return sound;
    }

    /** Registers a vanilla sound and gives its registry holder. */
    private static net.minecraft.core.Holder.Reference<SoundEvent> registerForHolder(String name) {
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.withDefaultNamespace(name);
        return net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.register(id, SoundEvent.createVariableRangeEvent(id));
    }
}

// Stand-in for Minecraft's VillagerProfession: only the members Fenvilia uses.
package net.minecraft.world.entity.npc.villager;

public class VillagerProfession {
}

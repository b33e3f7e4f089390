// Stand-in for Minecraft's ExperienceOrb: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class ExperienceOrb extends net.minecraft.world.entity.Entity {
}

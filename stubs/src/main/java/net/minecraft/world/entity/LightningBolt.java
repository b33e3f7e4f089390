// Stand-in for Minecraft's LightningBolt: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class LightningBolt extends net.minecraft.world.entity.Entity {
}

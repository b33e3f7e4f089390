// Stand-in for Minecraft's DamageType: only the members Fenvilia uses.
package net.minecraft.world.damagesource;

public class DamageType {
}

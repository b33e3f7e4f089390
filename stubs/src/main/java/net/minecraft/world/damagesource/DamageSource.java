// Stand-in for Minecraft's DamageSource: only the members Fenvilia uses.
package net.minecraft.world.damagesource;

public class DamageSource {
}

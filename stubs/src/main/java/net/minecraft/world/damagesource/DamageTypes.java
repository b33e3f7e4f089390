// Stand-in for Minecraft's DamageTypes: only the members Fenvilia uses.
package net.minecraft.world.damagesource;

public class DamageTypes {
}

// Stand-in for Minecraft's ChargedProjectiles: only the members Fenvilia uses.
package net.minecraft.world.item.component;

public class ChargedProjectiles {
}

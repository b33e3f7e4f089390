// Stand-in for Minecraft's UseEffects: only the members Fenvilia uses.
package net.minecraft.world.item.component;

public class UseEffects {
}

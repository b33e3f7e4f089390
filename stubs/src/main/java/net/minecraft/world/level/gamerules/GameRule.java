// Stand-in for Minecraft's GameRule: only the members Fenvilia uses.
package net.minecraft.world.level.gamerules;

public class GameRule<T> {
}

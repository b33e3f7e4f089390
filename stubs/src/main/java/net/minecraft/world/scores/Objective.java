// Stand-in for Minecraft's Objective: only the members Fenvilia uses.
package net.minecraft.world.scores;

public class Objective {
}

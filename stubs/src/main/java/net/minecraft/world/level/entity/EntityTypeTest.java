// Stand-in for Minecraft's EntityTypeTest: only the members Fenvilia uses.
package net.minecraft.world.level.entity;

public class EntityTypeTest {
}

// Stand-in for Minecraft's TypedEntityData: only the members Fenvilia uses.
package net.minecraft.world.item.component;

public class TypedEntityData {
}

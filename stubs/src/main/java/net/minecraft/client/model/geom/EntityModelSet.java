// Stand-in for Minecraft's EntityModelSet: only the members Fenvilia uses.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}

// Stand-in for Minecraft's PoiType: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.village.poi;

public class PoiType {
}

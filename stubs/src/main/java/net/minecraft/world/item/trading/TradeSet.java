// Stand-in for Minecraft's TradeSet: only the members Fenvilia uses.
package net.minecraft.world.item.trading;

public class TradeSet {
}

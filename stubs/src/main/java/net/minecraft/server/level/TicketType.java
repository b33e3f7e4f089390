// Stand-in for Minecraft's TicketType: only the members Fenvilia uses.
package net.minecraft.server.level;

public class TicketType {
}

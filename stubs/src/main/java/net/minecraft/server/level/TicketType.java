// Stand-in for Minecraft's TicketType: only the members Fenvilia uses.
package net.minecraft.server.level;

/** A kind of chunk ticket: how long it lasts without renewal (0 for ever) and what it keeps loaded. */
public class TicketType {
    private final long timeout;
    private final int flags;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }
}

// Stand-in for Minecraft's ClientboundLightUpdatePacketData: only the members Fenvilia uses.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import java.util.List;

/** A chunk's light sections as sent; the stand-in sends none, so every mask is clear. */
public class ClientboundLightUpdatePacketData {
    private final BitSet skyYMask = new BitSet();
    private final BitSet blockYMask = new BitSet();
    private final BitSet emptySkyYMask = new BitSet();
    private final BitSet emptyBlockYMask = new BitSet();

    public BitSet getSkyYMask() { return skyYMask; }
    public BitSet getBlockYMask() { return blockYMask; }
    public BitSet getEmptySkyYMask() { return emptySkyYMask; }
    public BitSet getEmptyBlockYMask() { return emptyBlockYMask; }
    /**
     * Always empty in this stub, unlike Minecraft, where these lists carry the light sections the
     * packet sends.
     */
    public List<byte[]> getSkyUpdates() { return List.of(); }
    public List<byte[]> getBlockUpdates() { return List.of(); }
}

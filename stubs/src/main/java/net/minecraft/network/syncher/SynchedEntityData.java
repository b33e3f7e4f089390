// Stand-in for Minecraft's SynchedEntityData: only the members Fenvilia uses.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder {
    }
    public static class DataItem<T> {
    }
    public static class DataValue<T> {
    }
}

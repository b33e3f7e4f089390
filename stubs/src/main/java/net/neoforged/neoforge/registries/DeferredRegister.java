// Stand-in for NeoForge's DeferredRegister: only the members Fenvilia uses.
package net.neoforged.neoforge.registries;

public class DeferredRegister<T> {
    public static class Blocks {
    }
    public static class DataComponents {
    }
    public static class Items {
    }
}

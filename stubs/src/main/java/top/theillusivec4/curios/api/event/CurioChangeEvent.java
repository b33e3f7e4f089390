// Stand-in for Curios' CurioChangeEvent: only the members Fenvilia uses.
package top.theillusivec4.curios.api.event;

public class CurioChangeEvent {
    public static class Item {
    }
}

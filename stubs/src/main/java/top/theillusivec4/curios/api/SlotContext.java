// Stand-in for Curios' SlotContext: only the members Fenvilia uses.
package top.theillusivec4.curios.api;

public class SlotContext {
}

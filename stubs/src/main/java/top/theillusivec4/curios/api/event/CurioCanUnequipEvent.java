// Stand-in for Curios' CurioCanUnequipEvent: only the members Fenvilia uses.
package top.theillusivec4.curios.api.event;

public class CurioCanUnequipEvent {
}

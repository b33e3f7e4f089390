// Stand-in for Curios' ICurioStacksHandler: only the members Fenvilia uses.
package top.theillusivec4.curios.api.type.inventory;

public class ICurioStacksHandler {
}

// Stand-in for Curios' CuriosApi: only the members Fenvilia uses.
package top.theillusivec4.curios.api;

public class CuriosApi {
}

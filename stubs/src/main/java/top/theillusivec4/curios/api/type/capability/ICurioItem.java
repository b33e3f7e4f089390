// Stand-in for Curios' ICurioItem: only the members Fenvilia uses.
package top.theillusivec4.curios.api.type.capability;

public interface ICurioItem {
}

// Stand-in for Curios' ICurioStacksHandler: only the members Fenvilia uses.
package top.theillusivec4.curios.api.type.inventory;

/** The slots of one curio slot type of an entity. */
public interface ICurioStacksHandler {
    /** The equipped stacks. */
    IDynamicStackHandler getStacks();

    /** Per slot, whether the equipped stack is drawn on the entity; every slot is drawn by default. */
    default java.util.List<Boolean> getRenders() {
        return java.util.Collections.nCopies(getStacks().getSlots(), true);
    }
}

// Stand-in for Curios' ICuriosItemHandler: only the members Fenvilia uses.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import java.util.Optional;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** An entity's curio inventory: one stacks handler per slot type. */
public interface ICuriosItemHandler {
    /** Every slot type of the entity, by id. */
    Map<String, ICurioStacksHandler> getCurios();

    /** The stacks of slot type {@code identifier}, if the entity has it. */
    Optional<ICurioStacksHandler> getStacksHandler(String identifier);
}

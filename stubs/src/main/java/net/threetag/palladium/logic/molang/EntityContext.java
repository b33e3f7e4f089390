// Stand-in for Palladium's EntityContext: only the members Fenvilia uses.
package net.threetag.palladium.logic.molang;

import net.minecraft.world.entity.Entity;

/** The entity a MoLang expression is evaluated for, and the frame's partial tick. */
public interface EntityContext {
    Entity entity();

    float partialTick();
}

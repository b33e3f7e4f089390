// Stand-in for Curios' SlotContext: only the members Fenvilia uses.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/** One curio slot of an entity: slot type id, index in that type, and whether it is the cosmetic copy. */
public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}

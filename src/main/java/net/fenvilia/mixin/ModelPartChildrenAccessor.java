/*
 * Exposes a ModelPart's private children map, keyed by name, so other code can read or change a
 * part's child parts directly.
 */
package net.fenvilia.mixin;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModelPart.class)
public interface ModelPartChildrenAccessor {
    @Accessor("children")
    Map<String, ModelPart> fenvilia$children();
}

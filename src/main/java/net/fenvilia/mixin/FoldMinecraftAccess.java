/*
 * Setter accessors that replace the level renderer, game renderer and main render target held by
 * Minecraft. @Mutable removes the final modifier from those fields so the assignments are allowed.
 */
package net.fenvilia.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface FoldMinecraftAccess {
    @Mutable
    @Accessor("levelRenderer")
    void fenvilia$levelRenderer(LevelRenderer renderer);

    @Mutable
    @Accessor("gameRenderer")
    void fenvilia$gameRenderer(GameRenderer renderer);

    @Mutable
    @Accessor("mainRenderTarget")
    void fenvilia$target(RenderTarget target);
}

/*
 * Describes a box of blocks with odd side lengths, centred on a block. Both the codec's ranges and
 * the constructor's parity test check its size. It answers whether a block lies inside the box and
 * which world-space box it covers.
 */
package net.fenvilia.ai;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public record AIWorkspace(int width, int height, int depth) {
    public static final AIWorkspace DEFAULT = new AIWorkspace(33, 17, 33);
    public static final Codec<AIWorkspace> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, 129).fieldOf("width").forGetter(AIWorkspace::width),
            Codec.intRange(1, 65).fieldOf("height").forGetter(AIWorkspace::height),
            Codec.intRange(1, 129).fieldOf("depth").forGetter(AIWorkspace::depth)
    ).apply(instance, AIWorkspace::new));

    public AIWorkspace {
        // Odd sizes give a whole centre block and equal reach on each side. The codec's intRange
        // cannot check parity, so that is enforced here.
        if (width < 1 || width > 129 || depth < 1 || depth > 129 || height < 1 || height > 65
                || (width & 1) == 0 || (height & 1) == 0 || (depth & 1) == 0) {
            throw new IllegalArgumentException("Use odd dimensions: X/Z 1-129, Y 1-65.");
        }
    }

    public boolean contains(BlockPos center, BlockPos pos) {
        return Math.abs(pos.getX() - center.getX()) <= width / 2
                && Math.abs(pos.getY() - center.getY()) <= height / 2
                && Math.abs(pos.getZ() - center.getZ()) <= depth / 2;
    }

    public AABB bounds(BlockPos center) {
        // Each half-extent is the size divided by 2, so a width of 33 spans x-16 to x+16. The +1
        // on each maximum takes in the far face of the last block.
        return new AABB(
                center.getX() - width / 2, center.getY() - height / 2, center.getZ() - depth / 2,
                center.getX() + width / 2 + 1, center.getY() + height / 2 + 1, center.getZ() + depth / 2 + 1
        );
    }
}

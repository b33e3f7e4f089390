// Stand-in for Minecraft's ProjectionMatrixBuffer: only the members Fenvilia uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4f;

/** Uploads projection matrices into a GPU buffer; the stand-in keeps the last matrix. */
public class ProjectionMatrixBuffer implements AutoCloseable {
    private final String name;
    private final Matrix4f last = new Matrix4f();

    public ProjectionMatrixBuffer(String name) {
        this.name = name;
    }

    public GpuBufferSlice getBuffer(Matrix4f matrix) {
        last.set(matrix);
        // A fixed slice with no upload; Minecraft's writes the matrix into GPU memory.
        return new GpuBufferSlice(0L, 64L);
    }

    @Override
    public void close() {
    }
}

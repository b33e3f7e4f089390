// Stand-in for Blaze3D's GpuBufferSlice: only the members Fenvilia uses.
package com.mojang.blaze3d.buffers;

/** A range of a GPU buffer; the stand-in keeps only its offset and length. */
public record GpuBufferSlice(long offset, long length) {
}

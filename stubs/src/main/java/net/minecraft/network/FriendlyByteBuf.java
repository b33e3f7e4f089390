// Stand-in for Minecraft's FriendlyByteBuf: only the members Fenvilia uses.
package net.minecraft.network;

public class FriendlyByteBuf {
    /** The Netty buffer the data is read from and written to. */
    protected final io.netty.buffer.ByteBuf source;

    public FriendlyByteBuf(io.netty.buffer.ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0, shift = 0;
        byte part;
        do {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            part = source.readByte();
            value |= (part & 0x7F) << shift;
            shift += 7;
        } while ((part & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        int shift = 0;
        byte part;
        do {
            if (shift >= 70) throw new IllegalStateException("VarLong too big");
            part = source.readByte();
            value |= (long) (part & 0x7F) << shift;
            shift += 7;
        } while ((part & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, 32767);
    }

    /** Writes a string of at most {@code maxLength} characters; throws when it is longer. */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // Unlike the game, which throws EncoderException and also limits the encoded size to three
        // bytes per allowed character, this stub checks only the character count and throws
        // IllegalArgumentException.
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(32767);
    }

    /** Reads a string of at most {@code maxLength} characters; throws when it is longer. */
    public String readUtf(int maxLength) {
        // Unlike the game, which throws DecoderException before allocating when the count is
        // negative or above three bytes per allowed character, this stub allocates first, so a
        // negative count gives NegativeArraySizeException and text that is too long throws
        // IllegalStateException.
        int length = readVarInt();
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        String text = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        if (text.length() > maxLength) throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        return text;
    }

    /** Writes the bytes, after their count. */
    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** Reads bytes that {@link #writeByteArray} wrote. */
    public byte[] readByteArray() {
        // Unlike the game, which rejects a count above the readable bytes with DecoderException,
        // this stub allocates without checking the count.
        byte[] bytes = new byte[readVarInt()];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    public FriendlyByteBuf writeUUID(java.util.UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    public java.util.UUID readUUID() {
        return new java.util.UUID(readLong(), readLong());
    }

    /** Writes a block hit: position, face, the hit point inside the block and whether it was from inside. */
    public FriendlyByteBuf writeBlockHitResult(net.minecraft.world.phys.BlockHitResult hit) {
        net.minecraft.core.BlockPos pos = hit.getBlockPos();
        writeBlockPos(pos);
        writeEnum(hit.getDirection());
        net.minecraft.world.phys.Vec3 location = hit.getLocation();
        writeFloat((float) (location.x - pos.getX()));
        writeFloat((float) (location.y - pos.getY()));
        writeFloat((float) (location.z - pos.getZ()));
        writeBoolean(hit.isInside());
        return this;
    }

    public net.minecraft.world.phys.BlockHitResult readBlockHitResult() {
        net.minecraft.core.BlockPos pos = readBlockPos();
        net.minecraft.core.Direction direction = readEnum(net.minecraft.core.Direction.class);
        float x = readFloat();
        float y = readFloat();
        float z = readFloat();
        boolean inside = readBoolean();
        return new net.minecraft.world.phys.BlockHitResult(new net.minecraft.world.phys.Vec3(pos.getX() + x, pos.getY() + y, pos.getZ() + z), direction, pos, inside);
    }

    /**
     * Unlike the game, which packs a block position into one long, this stub writes three ints, so
     * its bytes differ from the game's.
     */
    public FriendlyByteBuf writeBlockPos(net.minecraft.core.BlockPos pos) {
        writeInt(pos.getX());
        writeInt(pos.getY());
        return writeInt(pos.getZ());
    }

    public net.minecraft.core.BlockPos readBlockPos() {
        return new net.minecraft.core.BlockPos(readInt(), readInt(), readInt());
    }

    public FriendlyByteBuf writeIdentifier(net.minecraft.resources.Identifier id) {
        return writeUtf(id.toString());
    }

    public net.minecraft.resources.Identifier readIdentifier() {
        return net.minecraft.resources.Identifier.parse(readUtf());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    /** The size, then each element. */
    public <T> void writeCollection(java.util.Collection<T> values, net.minecraft.network.codec.StreamCodec.StreamEncoder<? super FriendlyByteBuf, T> encoder) {
        writeVarInt(values.size());
        for (T value : values) encoder.encode(this, value);
    }

    public <T> java.util.List<T> readList(net.minecraft.network.codec.StreamCodec.StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        int size = readVarInt();
        java.util.List<T> values = new java.util.ArrayList<>(size);
        for (int i = 0; i < size; i++) values.add(decoder.decode(this));
        return values;
    }
}

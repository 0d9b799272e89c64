// Стенд-ин Minecraft: PacketByteBuf, обёртка netty ByteBuf (UUID, строки с длиной VarInt).
package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_2540 {
    private final ByteBuf parent;

    public class_2540(ByteBuf buf) {
        this.parent = buf;
    }

    public int readableBytes() {
        return parent.readableBytes();
    }

    public long readLong() {
        return parent.readLong();
    }

    public ByteBuf unwrap() {
        return parent;
    }

    public int readUnsignedShort() {
        return parent.readUnsignedShort();
    }

    public CharSequence readCharSequence(int length, java.nio.charset.Charset charset) {
        return parent.readCharSequence(length, charset);
    }

    public class_2540 writeShort(int value) {
        parent.writeShort(value);
        return this;
    }

    public class_2540 method_52983(byte[] bytes) {
        parent.writeBytes(bytes);
        return this;
    }

    public class_2540 method_52975(class_2540 other) {
        parent.writeBytes(other.parent, other.parent.readerIndex(), other.parent.readableBytes());
        return this;
    }

    public class_2540 method_52979(byte[] into) {
        parent.readBytes(into);
        return this;
    }

    public class_2540 method_53002(int value) {
        parent.writeInt(value);
        return this;
    }

    public class_2540 method_52964(boolean value) {
        parent.writeBoolean(value);
        return this;
    }

    public class_2540 method_52974(long value) {
        parent.writeLong(value);
        return this;
    }

    public class_2540 method_10788(String string, int maxLength) {
        // Throws IllegalArgumentException, where Minecraft throws EncoderException and also
        // rejects a string whose UTF-8 form is longer than three bytes per allowed character.
        if (string.length() > maxLength) throw new IllegalArgumentException("String too big (was " + string.length() + " characters, max " + maxLength + ")");
        return method_10814(string);
    }

    public String method_10800(int maxLength) {
        String s = method_19772();
        // The limit is checked only after the whole string has been read and fails with
        // IllegalArgumentException; Minecraft first rejects an encoded length over three bytes per
        // allowed character and throws DecoderException.
        if (s.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public class_2540 method_10804(int value) {
        while ((value & -128) != 0) {
            parent.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        parent.writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = parent.readByte();
            value |= (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
    }

    public class_2540 method_10797(UUID uuid) {
        parent.writeLong(uuid.getMostSignificantBits());
        parent.writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID method_10790() {
        return new UUID(readLong(), readLong());
    }

    public class_2540 method_10814(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        parent.writeBytes(bytes);
        return this;
    }

    public String method_19772() {
        int length = method_10816();
        if (length > readableBytes()) throw new RuntimeException("String length " + length + " exceeds the buffer");
        return parent.readCharSequence(length, StandardCharsets.UTF_8).toString();
    }
}

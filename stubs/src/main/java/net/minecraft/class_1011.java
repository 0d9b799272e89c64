// Стенд-ин Minecraft: NativeImage поверх BufferedImage; read() принимает только PNG, как ванильный.
package net.minecraft;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

public class class_1011 implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private final BufferedImage image;

    /**
     * useStb is ignored and the image is always ARGB, whereas vanilla uses the flag to choose how
     * native pixel memory is allocated.
     */
    public class_1011(int width, int height, boolean useStb) {
        this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        byte[] bytes = stream.readAllBytes();
        if (bytes.length < 8 || !java.util.Arrays.equals(java.util.Arrays.copyOf(bytes, 8), PNG_SIGNATURE)) {
            throw new IOException("Bad PNG Signature");
        }
        BufferedImage read = ImageIO.read(new java.io.ByteArrayInputStream(bytes));
        if (read == null) throw new IOException("Could not load image");
        return new class_1011(read);
    }

    public int method_4307() {
        return image.getWidth();
    }

    public int method_4323() {
        return image.getHeight();
    }

    public BufferedImage image() {
        return image;
    }

    @Override
    public void close() {
    }
}

// Стенд-ин Minecraft: VertexConsumerProvider и его Immediate (рисование сразу в кадр).
package net.minecraft;

import java.awt.Graphics2D;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    class class_4598 implements class_4597 {
        private final Graphics2D graphics;

        public class_4598(Graphics2D graphics) {
            this.graphics = graphics;
        }

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            return new class_4588(graphics, layer.texture());
        }

        /**
         * Empty: getBuffer draws at once, so nothing is left to flush.
         */
        public void method_22993() {
        }
    }
}

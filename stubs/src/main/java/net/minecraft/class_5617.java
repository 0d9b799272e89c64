// Стенд-ин Minecraft: EntityRendererFactory и его Context.
package net.minecraft;

public interface class_5617 {
    class class_5618 {
        private final class_5599 models;

        public class_5618(class_5599 models) {
            this.models = models;
        }

        public class_630 method_32167(class_5601 layer) {
            return models.method_32072(layer);
        }
    }
}

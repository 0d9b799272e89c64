// Стенд-ин Minecraft: SkinTextures (текстура скина, плащ, модель рук).
package net.minecraft;

public record class_8685(class_2960 comp_1626, class_2960 comp_1627, class_7920 comp_1629) {
    public enum class_7920 {
        field_41122("slim"),
        field_41123("default");

        private final String name;

        class_7920(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

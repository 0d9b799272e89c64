// Стенд-ин Minecraft: Item (предмет с id; toString — полный id, как в ванили).
package net.minecraft;

public class class_1792 {
    private final class_2960 id;

    public class_1792(class_2960 id) {
        this.id = id;
    }

    /** Ванильное имя предмета по его id (player_head -> Player Head). */
    public class_2561 method_7848() {
        StringBuilder name = new StringBuilder();
        for (String word : id.method_12832().split("_")) {
            if (!word.isEmpty()) name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return class_2561.method_43470(name.toString());
    }

    /** TooltipContext предмета. */
    public interface class_9635 {
        class_9635 field_51353 = new class_9635() {
        };
    }

    @Override
    public String toString() {
        return id.toString();
    }
}

// Стенд-ин Minecraft: AbstractClientPlayerEntity (игрок в мире клиента); ванильный скин по умолчанию выбирается
// по UUID из 18 стандартных, как в DefaultSkinHelper.
package net.minecraft;

public class class_742 extends class_1657 {
    private static final String[] DEFAULT_SKINS = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
    private final class_8685 defaultSkin;

    public class_742(String name) {
        super(name);
        int i = Math.floorMod(method_5667().hashCode(), 18);
        boolean slim = i < 9;
        this.defaultSkin = new class_8685(class_2960.method_60655("minecraft", "textures/entity/player/" + (slim ? "slim/" : "wide/") + DEFAULT_SKINS[i % 9] + ".png"),
                null, slim ? class_8685.class_7920.field_41122 : class_8685.class_7920.field_41123);
    }

    public class_8685 method_52814() {
        return defaultSkin;
    }
}

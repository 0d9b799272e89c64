// Стенд-ин Minecraft: TitleScreen с ванильными кнопками (одиночная игра входит во встроенный сервер, выход закрывает игру)
// и кнопкой ModMenu «Mods», когда ModMenu установлен.
package net.minecraft;

import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.loader.api.FabricLoader;

import java.util.List;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43471("narrator.screen.title"));
    }

    @Override
    protected void method_25426() {
        int l = field_22790 / 4 + 48;
        int cx = field_22789 / 2;
        // Starts the built-in server directly; the game opens the world list first.
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.singleplayer"), b -> field_22787.startIntegratedServer())
                .method_46434(cx - 100, l, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.multiplayer"), b -> field_22787.method_1507(new class_500(this)))
                .method_46434(cx - 100, l + 24, 200, 20).method_46431());
        // С ModMenu кнопка «Моды» делит ряд с Realms и открывает экран настроек мода из точки входа "modmenu"
        boolean modMenu = FabricLoader.getInstance().isModLoaded("modmenu");
        if (modMenu) {
            method_37063(class_4185.method_46430(class_2561.method_43471("modmenu.title"), b -> {
                List<ModMenuApi> apis = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class);
                if (!apis.isEmpty()) field_22787.method_1507(apis.get(0).getModConfigScreenFactory().create(this));
            }).method_46434(cx - 100, l + 48, 98, 20).method_46431());
        }
        // This button and the language, options and accessibility buttons do nothing here; in the
        // game each opens its own screen.
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.online"), b -> { })
                .method_46434(modMenu ? cx + 2 : cx - 100, l + 48, modMenu ? 98 : 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("options.language"), b -> { })
                .method_46434(cx - 124, l + 84, 20, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.options"), b -> { })
                .method_46434(cx - 100, l + 84, 98, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.quit"), b -> field_22787.method_1592())
                .method_46434(cx + 2, l + 84, 98, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("options.accessibility"), b -> { })
                .method_46434(cx + 104, l + 84, 20, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // Plain text in place of the game's logo image.
        context.method_27534(field_22793, class_2561.method_43470("MINECRAFT"), field_22789 / 2, 30, 0xFFFFFF);
        context.method_25303(field_22793, "Minecraft 1.21 (Fabric)", 2, field_22790 - 10, 0xFFFFFF);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}

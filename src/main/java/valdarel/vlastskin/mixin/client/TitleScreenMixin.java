/*
 * Adds one button at the end of the target screen's init that opens a new GalleryPickerScreen,
 * unless showSkinButton is off in the config. The button's default position is measured back from
 * field_22789 and field_22790. Non-negative skinButtonX and skinButtonY values replace that
 * position, clamped so the whole button stays in range.
 */
package valdarel.vlastskin.mixin.client;

import valdarel.vlastskin.client.config.ConfigManager;
import valdarel.vlastskin.client.gui.GalleryPickerScreen;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Добавляет кнопку на главный экран для открытия галереи скинов
 */
@Mixin(class_442.class)
public abstract class TitleScreenMixin extends class_437 {

    protected TitleScreenMixin(class_2561 title) {
        super(title);
    }

    /**
     * Injected at TAIL, so it runs after the rest of the target's init body on each call.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void vlastskin$addSkinButton(CallbackInfo ci) {
        // The config is read again on every init, so a changed showSkinButton applies the next
        // time init runs.
        if (!ConfigManager.get().showSkinButton) return;

        int w = 100;
        int h = 20;
        int marginRight = 0;
        int marginBottom = 34;

        // Базовые координаты (в правом нижнем углу экрана)
        int x = this.field_22789 - w - marginRight;
        int y = this.field_22790 - h - marginBottom;

        // Если в конфиге прописаны свои координаты (неотрицательные), используем их
        if (ConfigManager.get().skinButtonX >= 0) {
            // Example: field_22789 = 320 and skinButtonX = 300 give x = min(300, 320 - 100) = 220,
            // which keeps the 100-wide button inside.
            x = Math.min(Math.max(0, ConfigManager.get().skinButtonX), this.field_22789 - w);
        }
        if (ConfigManager.get().skinButtonY >= 0) {
            y = Math.min(Math.max(0, ConfigManager.get().skinButtonY), this.field_22790 - h);
        }

        // Each press creates a fresh GalleryPickerScreen, passing null for both constructor
        // arguments.
        this.method_37063(
                class_4185.method_46430(
                                class_2561.method_43471("key.vlastskin.skin_selection"),
                                btn -> class_310.method_1551().method_1507(
                                        new GalleryPickerScreen(null, null)
                                )
                        ).method_46434(x, y, w, h)
                        .method_46431()
        );
    }
}

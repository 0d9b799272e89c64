/*
 * Lets the user enter a name, a skin source and an optional cape source, preview them on a
 * turnable player model, and store the result through ConfigManager.saveToGallery. method_25426
 * places the fields and buttons in a left column with a preview box on the right, or the box
 * centred below when the width is under 540; method_25394 and method_25402 recompute that preview
 * geometry on their own, so all three must change together. Each frame method_25394 compares the
 * field text with the last loaded value and starts an async texture load only on a change. Skin
 * text that does not look like a URL is resolved as a player name, both for the preview and when
 * saving. File picking runs on its own thread and hands the PNG back as a data URL through the
 * client's execute.
 */
package valdarel.vlastskin.client.gui;

import valdarel.vlastskin.client.config.ConfigManager;
import valdarel.vlastskin.client.util.TextureLoader;
import valdarel.vlastskin.skin.SkinData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Экран добавления нового скина в галерею
 */
@Environment(EnvType.CLIENT)
public class AddSkinScreen extends class_437 {
    /**
     * Used only by the file-picker code.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("VlastSkin");
    private final class_437 parent;
    private class_342 skinUrlField;
    private class_342 capeUrlField;
    private class_342 nameField;
    private class_4185 addButton;
    private class_4185 cancelButton;
    private class_4185 modelToggleButton;
    private class_4185 chooseSkinFileButton;
    private class_4185 chooseCapeFileButton;
    /**
     * Either "default" or "slim", passed as the model to SkinData in addSkin; may be replaced from
     * the config in method_25426.
     */
    private String selectedModel = "default";
    /**
     * Skin text for which a load was last started; comparing against it each frame keeps the same
     * text from being loaded again on every frame.
     */
    private String lastPreviewUrl = "";
    /**
     * Same id the preview loads write into, so a finished load changes the texture under this id
     * rather than the id itself.
     */
    private class_2960 currentPreviewTexture = class_2960.method_60655("vlastskin", "preview_temp");
    private String lastPreviewCapeUrl = "";
    private class_2960 currentCapePreviewTexture = class_2960.method_60655("vlastskin", "preview_cape");
    // Интерактивное управление превью
    private float previewYawDelta = 180.0f;
    /**
     * Only ever reset to 0; no drag changes it.
     */
    private float previewPitchDelta = 0.0f;
    /**
     * Set by a left press inside the preview box and cleared by a left release, wherever the mouse
     * then is.
     */
    private boolean draggingPreview = false;

    /**
     * parent is the screen shown again on cancel and after a successful add.
     */
    public AddSkinScreen(class_437 parent) {
        super(class_2561.method_43470("Добавить скин"));
        this.parent = parent;
    }

    /**
     * Rebuilds every widget from the current width and height. Example of the top edge: height 480
     * gives centerY 240 and layoutTop 140, while height 200 gives 0, raised to the floor of 50.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int height = 20;
        int layoutTop = Math.max(50, centerY - 100);

        // Регистрируем плейсхолдеры для превью
        try {
            // Registering both preview ids up front gives the draw call a texture under those ids
            // before any load finishes; any error is ignored so the screen still opens.
            TextureLoader.registerPlaceholder(class_2960.method_60655("vlastskin", "preview_temp"));
            TextureLoader.registerPlaceholder(class_2960.method_60655("vlastskin", "preview_cape"));
        } catch (Throwable ignored) {}
        
        // Восстанавливаем последнюю модель, если она была сохранена
        String savedModel = ConfigManager.get().lastSkinModel;
        // Any other non-empty saved string is kept as is; the label then reads Slim, the preview
        // draws the wide model, and the first click switches to default.
        if (savedModel != null && !savedModel.isEmpty()) {
            selectedModel = savedModel;
        }

        // Адаптивная раскладка: в левой колонке, правый блок — превью, ниже — кнопки
        int margin = 24;
        // Box is a quarter of the height clamped to 100..160: height 300 gives 100, 480 gives 120,
        // 800 gives 160.
        int previewBox = Math.min(160, Math.max(100, this.field_22790 / 4));
        boolean narrow = this.field_22789 < 540;
        int previewRight, previewLeft;
        int innerLeft, innerWidth;
        if (narrow) {
            innerLeft = margin;
            innerWidth = this.field_22789 - margin * 2;
            previewRight = this.field_22789 - margin - (this.field_22789 - previewBox) / 2;
            previewLeft = (this.field_22789 - previewBox) / 2;
        } else {
            previewRight = this.field_22789 - margin;
            previewLeft = previewRight - previewBox;
            innerLeft = margin;
            // Example at width 854 with box 120: previewRight 830, previewLeft 710, innerWidth
            // max(240, 670) = 670. The floor of 240 holds even when it reaches into the preview.
            innerWidth = Math.max(240, previewLeft - innerLeft - 16);
        }

        // Поле для ввода имени скина
        this.nameField = new class_342(
            this.field_22793,
            innerLeft,
            layoutTop + 20,
            innerWidth,
            height,
            class_2561.method_43470("Имя скина")
        );
        this.nameField.method_47404(class_2561.method_43470("Введите имя для скина"));
        // Names are capped at 50 characters.
        this.nameField.method_1880(50);
        this.method_37063(this.nameField);

        // Поле для ввода URL скина (со стандартной кнопкой выбора файла)
        int fileBtnW = 24;
        int fileBtnGap = 4;
        // Leaves room for the 24-pixel file button and its 4-pixel gap, but never narrower than
        // 60.
        this.skinUrlField = new class_342(
            this.field_22793,
            innerLeft,
            layoutTop + 50,
            Math.max(60, innerWidth - fileBtnW - fileBtnGap),
            height,
            class_2561.method_43470("URL скина")
        );
        this.skinUrlField.method_47404(class_2561.method_43470("Введите URL скина или имя игрока"));
        // Убираем лимит символов
        this.skinUrlField.method_1880(Integer.MAX_VALUE);
        this.method_37063(this.skinUrlField);
        // The button is placed from the field's actual width, so it follows the 60-pixel floor
        // too.
        this.chooseSkinFileButton = class_4185.method_46430(class_2561.method_43470("📁"), b -> chooseFileForField(skinUrlField, false))
            .method_46434(innerLeft + skinUrlField.method_25368() + fileBtnGap, layoutTop + 50, fileBtnW, height)
            .method_46431();
        this.method_37063(this.chooseSkinFileButton);

        // Поле для ввода URL плаща (со стандартной кнопкой выбора файла)
        this.capeUrlField = new class_342(
            this.field_22793,
            innerLeft,
            layoutTop + 80,
            Math.max(60, innerWidth - fileBtnW - fileBtnGap),
            height,
            class_2561.method_43470("URL плаща")
        );
        this.capeUrlField.method_47404(class_2561.method_43470("Введите URL плаща (необязательно)"));
        // No limit here either, because chooseFileForField writes the whole base64 data URL of the
        // picked PNG into the field.
        this.capeUrlField.method_1880(Integer.MAX_VALUE);
        this.method_37063(this.capeUrlField);
        this.chooseCapeFileButton = class_4185.method_46430(class_2561.method_43470("📁"), b -> chooseFileForField(capeUrlField, true))
            .method_46434(innerLeft + capeUrlField.method_25368() + fileBtnGap, layoutTop + 80, fileBtnW, height)
            .method_46431();
        this.method_37063(this.chooseCapeFileButton);

        // Кнопка переключения модели
        class_2561 modelButtonText = "default".equals(selectedModel) ? 
            class_2561.method_43470("Модель: Steve") : class_2561.method_43470("Модель: Slim");
        // The choice lives only in selectedModel until addSkin reads it; the label is updated in
        // the same click.
        this.modelToggleButton = class_4185.method_46430(modelButtonText, button -> {
            if ("default".equals(selectedModel)) {
                selectedModel = "slim";
                button.method_25355(class_2561.method_43470("Модель: Slim"));
            } else {
                selectedModel = "default";
                button.method_25355(class_2561.method_43470("Модель: Steve"));
            }
        }).method_46434(innerLeft, layoutTop + 110, Math.min(150, innerWidth), height).method_46431();
        this.method_37063(this.modelToggleButton);

        // Кнопки действий (прямо под моделью)
        int btnW = Math.max(120, (innerWidth - 8) / 2);
        this.addButton = class_4185.method_46430(
            class_2561.method_43470("Добавить"),
            button -> addSkin()
        ).method_46434(innerLeft, layoutTop + 140, Math.min(120, innerWidth), height).method_46431();
        this.method_37063(this.addButton);

        this.cancelButton = class_4185.method_46430(
            class_2561.method_43470("Отмена"),
            button -> class_310.method_1551().method_1507(parent)
        ).method_46434(innerLeft + (innerWidth > 260 ? btnW + 8 : 128), layoutTop + 140, Math.min(btnW, 160), height).method_46431();
        this.method_37063(this.cancelButton);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25420(context, mouseX, mouseY, delta);
        super.method_25394(context, mouseX, mouseY, delta);

        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        // Same formula as method_25426, so the title sits above the fields.
        int layoutTop = Math.max(50, centerY - 100);

        // Заголовок
        int titleY = layoutTop - 20;
        // Title 20 pixels above the fields, hint 14 pixels below the title.
        context.method_27534(
            this.field_22793,
            this.field_22785,
            centerX,
            titleY,
            0xFFFFFF
        );

        // Подсказка
        context.method_27534(
            this.field_22793,
            class_2561.method_43470("Добавьте новый скин в галерею"),
            centerX,
            titleY + 14,
            0xAAAAAA
        );

        // Рендерим превью 3D-модельки
        int margin = 24;
        // Must match the hit box in method_25402; in narrow mode the box starts at layoutTop +
        // 200, below the buttons at layoutTop + 140.
        int previewBox = Math.min(160, Math.max(100, this.field_22790 / 4));
        boolean narrow = this.field_22789 < 540;
        int previewRight, previewLeft;
        int previewTop;
        if (narrow) {
            previewLeft = (this.field_22789 - previewBox) / 2;
            previewRight = previewLeft + previewBox;
            previewTop = layoutTop + 200;
        } else {
            previewRight = this.field_22789 - margin;
            previewLeft = previewRight - previewBox;
            previewTop = layoutTop + 10;
        }
        String input = skinUrlField.method_1882().trim();
        class_2960 previewId = class_2960.method_60655("vlastskin", "preview_temp");
        // Empty text is skipped, so clearing the field leaves the previous preview showing; each
        // distinct typed value starts its own load.
        if (!input.isEmpty() && !input.equals(lastPreviewUrl)) {
            if (isProbablyUrl(input)) {
                TextureLoader.loadSkinTextureAsync(input, previewId, false, () -> currentPreviewTexture = previewId);
                lastPreviewUrl = input;
            } else {
                // Recorded before the lookup so the name is not requested again every frame while
                // it resolves; if the lookup returns nothing, the same text is not retried until
                // it changes.
                lastPreviewUrl = input;
                TextureLoader.resolvePlayerNameToSkinUrlAsync(input, resolved -> {
                    if (resolved != null && !resolved.isEmpty()) {
                        TextureLoader.loadSkinTextureAsync(resolved, previewId, false, () -> currentPreviewTexture = previewId);
                    }
                });
            }
        }

        // Превью плаща
        String capeInput = capeUrlField.method_1882().trim();
        // Cape text gets no name lookup; the true flag loads it as a cape.
        if (!capeInput.isEmpty() && !capeInput.equals(lastPreviewCapeUrl)) {
            class_2960 capeId = class_2960.method_60655("vlastskin", "preview_cape");
            lastPreviewCapeUrl = capeInput;
            TextureLoader.loadSkinTextureAsync(capeInput, capeId, true, () -> currentCapePreviewTexture = capeId);
        }
        // Any failure while drawing the model is swallowed so the rest of the screen still
        // renders.
        try {
            int size = previewBox;
            // Example with box 120: model centred at previewLeft + 60, feet at previewTop + 126,
            // scale 60.
            int x = previewLeft + size / 2;  // Центр модельки
            int y = previewTop + size + 6;    // Пол модельки
            // The field starts non-null and is only ever set to the same id, so both branches give
            // the preview_temp id.
            class_2960 skinId = currentPreviewTexture != null ? currentPreviewTexture : previewId;
            class_2960 capeId = currentCapePreviewTexture;
            boolean slim = "slim".equalsIgnoreCase(selectedModel);
            float scale = size * 0.5f;  // Размер модельки
            GuiRenderUtils.drawPlayerModelPreview(context, x, y, (int) scale, previewYawDelta, previewPitchDelta, skinId, capeId, slim);
            context.method_27535(this.field_22793, class_2561.method_43470("Превью"), previewLeft, previewTop - 2, 0xAAAAAA);
        } catch (Throwable ignored) {}
    }

    /**
     * The base class sees the press first, but a left or right press inside the box returns true
     * even when it was not handled there. Edges count as inside.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        boolean handled = super.method_25402(mouseX, mouseY, button);
        // Проверяем клик в области превью
        int centerY = this.field_22790 / 2;
        int layoutTop = Math.max(50, centerY - 100);
        int margin = 24;
        int box = Math.min(160, Math.max(100, this.field_22790 / 4));
        boolean narrow = this.field_22789 < 540;
        int x0, y0;
        int previewTop = layoutTop + 10;
        if (narrow) {
            x0 = (this.field_22789 - box) / 2;
            y0 = layoutTop + 200;
        } else {
            x0 = this.field_22789 - margin - box;
            y0 = previewTop;
        }
        // Left press starts rotation; the drag handler then takes over.
        if (button == 0 && mouseX >= x0 && mouseX <= x0 + box && mouseY >= y0 && mouseY <= y0 + box) {
            draggingPreview = true;
            return true;
        }
        // Right press restores the starting view.
        if (button == 1 && mouseX >= x0 && mouseX <= x0 + box && mouseY >= y0 && mouseY <= y0 + box) {
            previewYawDelta = 180.0f; // исходный поворот превью
            previewPitchDelta = 0f;
            return true;
        }
        return handled;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Only deltaX changes the yaw, one unit per unit of mouse movement; deltaY is ignored.
        if (draggingPreview && button == 0) {
            previewYawDelta += (float) deltaX;
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (draggingPreview && button == 0) {
            draggingPreview = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Empty name or skin text returns with no message. A URL is saved at once and the screen
     * closes; a player name is saved only if the async lookup yields a non-empty URL, otherwise
     * the screen stays open silently.
     */
    private void addSkin() {
        String name = nameField.method_1882().trim();
        String url = skinUrlField.method_1882().trim();
        String cape = capeUrlField.method_1882().trim();
        
        if (name.isEmpty() || url.isEmpty()) {
            return;
        }
        
        if (nameField == null || skinUrlField == null) {
            return;
        }
        
        if (isProbablyUrl(url)) {
            SkinData skinData = new SkinData(url, "", selectedModel);
            if (!cape.isEmpty()) {
                skinData.setCape(cape);
            }
            // This branch runs on the click, so switching screens directly is allowed.
            ConfigManager.saveToGallery(name, skinData);
            class_310.method_1551().method_1507(parent);
        } else {
            TextureLoader.resolvePlayerNameToSkinUrlAsync(url, resolved -> {
                if (resolved != null && !resolved.isEmpty()) {
                    SkinData skinData = new SkinData(resolved, "", selectedModel);
                    if (!cape.isEmpty()) {
                        skinData.setCape(cape);
                    }
                    ConfigManager.saveToGallery(name, skinData);
                    // Возвращаемся назад в главном потоке клиента
                    class_310.method_1551().execute(() -> class_310.method_1551().method_1507(parent));
                }
            });
        }
    }

    /**
     * Anything with a dot counts as a URL: "my.skin" is loaded as a URL, while "abc" is resolved
     * as a player name.
     */
    private boolean isProbablyUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("data:") || url.contains(".");
    }

    /**
     * The dialog blocks, so it runs on a named background thread; the field update and preview
     * load are posted back with execute. The load callback records the data URL as the last loaded
     * value for the matching preview.
     */
    private void chooseFileForField(class_342 targetField, boolean isCape) {
        LOGGER.info("VlastSkin: opening file dialog (isCape={})", isCape);
        new Thread(() -> {
            try {
                String title = isCape ? "Выберите PNG плаща" : "Выберите PNG скина";
                String result;
                // The filter pattern lives on the native stack, so the dialog call must stay
                // inside this try before the stack frame is popped.
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer filters = stack.mallocPointer(1);
                    filters.put(stack.UTF8("*.png"));
                    // flip sets the limit so exactly one pattern is passed.
                    filters.flip();
                    result = TinyFileDialogs.tinyfd_openFileDialog(
                        title,
                        null,
                        filters,
                        "PNG Files",
                        false
                    );
                }
                // Null or empty means the dialog was cancelled; the field stays unchanged.
                if (result == null || result.isEmpty()) {
                    LOGGER.info("VlastSkin: file dialog cancelled");
                    return;
                }
                Path path = Path.of(result);
                byte[] bytes = Files.readAllBytes(path);
                if (!isPng(bytes)) {
                    LOGGER.warn("VlastSkin: selected file is not PNG");
                    // The error box is shown from the background thread and the field is left as
                    // it was.
                    TinyFileDialogs.tinyfd_messageBox("Ошибка", "Выбранный файл не PNG", "ok", "error", false);
                    return;
                }
                String base64 = Base64.getEncoder().encodeToString(bytes);
                String dataUrl = "data:image/png;base64," + base64;
                class_310.method_1551().execute(() -> {
                    targetField.method_1852(dataUrl);
                    class_2960 tempId = isCape ? class_2960.method_60655("vlastskin", "preview_cape") : class_2960.method_60655("vlastskin", "preview_temp");
                    TextureLoader.loadSkinTextureAsync(dataUrl, tempId, isCape, () -> {
                        if (isCape) {
                            currentCapePreviewTexture = tempId;
                            lastPreviewCapeUrl = dataUrl;
                        } else {
                            currentPreviewTexture = tempId;
                            lastPreviewUrl = dataUrl;
                        }
                    });
                });
            } catch (Throwable t) {
                // Read or dialog failures are only logged; nothing changes on screen.
                LOGGER.warn("VlastSkin: file dialog failed", t);
            }
        }, "VlastSkin-FileDialog").start();
    }

    /**
     * Checks the standard 8-byte PNG signature; null or shorter input is rejected. The first byte
     * is masked because Java bytes are signed, so 0x89 would otherwise compare as negative.
     */
    private static boolean isPng(byte[] data) {
        if (data == null || data.length < 8) return false;
        int b0 = data[0] & 0xFF;
        return b0 == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G' && data[4] == 0x0D && data[5] == 0x0A && data[6] == 0x1A && data[7] == 0x0A;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Фон уже нарисован в method_25394; базовый render вызывает этот метод ещё раз, а второй блюр за кадр бросает исключение
    }
}

/*
 * Provides a screen where the player enters a skin and an optional cape as a URL, a data URL built
 * from a chosen PNG file, or a player name, previews them, and then applies them locally, sends
 * them to the server, or stores them in the gallery. Widget setup, drawing and mouse handling each
 * recompute the same layout from field_22789 and field_22790, so the preview box and the buttons
 * under it line up only while those formulas match. The draw pass polls both text fields every
 * frame. It starts an asynchronous texture load whenever the trimmed text differs from
 * lastPreviewUrl or lastPreviewCapeUrl, and load callbacks update the preview texture ids. Apply,
 * load, reset and gallery actions go through ClientSkinManager and persist their choices through
 * ConfigManager, and text that is not a URL is first resolved to a skin URL asynchronously.
 */
package valdarel.vlastskin.client.gui;

import valdarel.vlastskin.client.config.ConfigManager;
import valdarel.vlastskin.client.skin.ClientSkinManager;
import valdarel.vlastskin.client.util.TextureLoader;
import valdarel.vlastskin.skin.SkinData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import net.minecraft.class_155;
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
 * Главный экран выбора скина
 */
public class SkinSelectionScreen extends class_437 {
    private static final Logger LOGGER = LoggerFactory.getLogger("VlastSkin");
    private class_342 skinUrlField;
    private class_342 capeUrlField;
    private class_4185 applyButton;
    private class_4185 resetButton;
    private class_4185 closeButton;
    private class_4185 loadButton;
    private class_4185 addToGalleryButton;
    private class_4185 openGalleryButton;
    private class_4185 chooseSkinFileButton;
    private class_4185 chooseCapeFileButton;
    /**
     * Last skin-field text for which a preview load was started. The draw pass compares the
     * trimmed field with it, so each new input triggers one load instead of one per frame.
     * Emptying it forces a reload on the next frame.
     */
    private String lastPreviewUrl = "";
    /**
     * Texture id handed to the preview renderer. It starts as the preview_temp id, which is also
     * the target of every skin preview load, and load callbacks set it back to that id.
     */
    private class_2960 currentPreviewTexture = class_2960.method_60655("vlastskin", "preview_temp");
    /**
     * Same role as lastPreviewUrl, but for the cape field.
     */
    private String lastPreviewCapeUrl = "";
    /**
     * Cape texture id passed to the standalone preview. Cape loads always target the preview_cape
     * id.
     */
    private class_2960 currentCapePreviewTexture = class_2960.method_60655("vlastskin", "preview_cape");
    /**
     * Set to "default" or "slim" by the toggle, but a saved config value or a gallery entry is
     * copied in unchanged. Drawing treats only a case-insensitive "slim" as the slim model.
     */
    private String selectedModel = "default";
    private class_4185 modelToggleButton;
    private class_4185 rotatePlusButton;
    private class_4185 rotateMinusButton;
    private class_342 rotateStepField; // градусы шага
    /**
     * Extra yaw for the preview, added to by the rotate buttons (the step value) and by dragging
     * (the horizontal mouse delta). It is never wrapped.
     */
    private float previewYawDelta = 0f;
    /**
     * Extra pitch, changed only by dragging and clamped to -80..80 there. A right click inside the
     * preview resets it, together with the yaw.
     */
    private float previewPitchDelta = 0f;
    /**
     * Set by a left press inside the preview box and cleared by the next left release anywhere.
     */
    private boolean draggingPreview = false;

    // Информация о версии
    private boolean isVersionSupported = true;
    /**
     * When isVersionSupported is false, the draw pass splits this on newlines and shows it in red
     * under the subtitle.
     */
    private String versionWarningMessage = "";

    /**
     * Passes a translatable title to the parent and runs the version check once per instance,
     * before any widget exists.
     */
    public SkinSelectionScreen() {
        super(class_2561.method_43471("vlastskin.gui.skin_selection"));
        checkVersionCompatibility();
    }

    /**
     * Tries two ways to read a version string, used only for logging. If both throw, it prints a
     * fallback message and returns early. Every path leaves isVersionSupported true.
     */
    private void checkVersionCompatibility() {
        String currentVersion;
        try {
            currentVersion = class_310.method_1551().method_1515();
        } catch (Exception e) {
            // Fallback
            try {
                currentVersion = class_155.method_16673().method_48019();
            } catch (Exception ex) {
                currentVersion = "1.21.x"; // Безопасное значение
                isVersionSupported = true; // Предполагаем совместимость
                System.out.println("[VlastSkin] Не удалось определить версию игры, предполагаем совместимость");
                return;
            }
        }
        System.out.println("[VlastSkin] Текущая версия игры: " + currentVersion);

        isVersionSupported = true; // Всегда поддерживаем для совместимости
    }

    /**
     * Builds all widgets from the current field_22789 and field_22790. The layoutTop, previewBox
     * and narrow formulas are repeated in method_25394 and method_25402, so a change to one must
     * be copied to the others, or clicks and drawing will stop matching the buttons.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        // Адаптивная композиция: во сколько ширин масштабируем элементы
        int layoutTop = Math.max(50, centerY - 100);
        int margin = 24;
        // previewBox is a quarter of field_22790 clamped to 100..160. For field_22790 = 480 it is
        // 120, and layoutTop is max(50, 240 - 100) = 140.
        int previewBox = Math.min(160, Math.max(100, this.field_22790 / 4));
        // Узкий экран: ставим всё в одну колонку
        boolean narrow = this.field_22789 < 540;

        // Левая колонка элементов UI
        int columnLeft = margin;
        int columnWidth;
        int previewLeft;
        int previewRight;
        // Below 540 the column spans the width minus both margins, so 400 gives 352, and the
        // preview is centred at (400 - 120) / 2 = 140.
        if (narrow) {
            columnWidth = this.field_22789 - margin * 2; // растянуть на ширину
            previewRight = this.field_22789 - margin - (this.field_22789 - previewBox) / 2; // не используется, позиция по центру ниже
            previewLeft = (this.field_22789 - previewBox) / 2;
        } else {
            // Две колонки: слева управление, справа превью
            previewRight = this.field_22789 - margin;
            // Wide example with field_22789 = 800: previewRight is 776 and previewLeft is 656.
            // columnWidth is then max(240, 656 - 24 - 16) = 616.
            previewLeft = previewRight - previewBox;
            columnWidth = Math.max(240, (previewLeft - columnLeft - 16));
        }

        // Зарегистрировать временные плейсхолдеры для превью (до загрузки)
        try {
            // Puts placeholders under both fixed preview ids before anything is loaded. Any
            // Throwable is ignored so that widget setup still completes.
            TextureLoader.registerPlaceholder(class_2960.method_60655("vlastskin", "preview_temp"));
            TextureLoader.registerPlaceholder(class_2960.method_60655("vlastskin", "preview_cape"));
        } catch (Throwable ignored) {}

        // Восстановить последний выбор модели (slim/default)
        String savedModel = ConfigManager.get().lastSkinModel;
        // Only a non-empty saved model replaces the initial "default".
        if (savedModel != null && !savedModel.isEmpty()) {
            selectedModel = savedModel;
        }

        // Поле для ввода URL скина (с кнопкой файла внутри адаптивной колонки)
        int fieldButtonWidth = 24;
        int fieldGap = 4;
        // The field leaves room for the 24-pixel file button and a 4-pixel gap, with a floor of
        // 60. With columnWidth 616 it is 588 wide.
        this.skinUrlField = new class_342(
                this.field_22793,
                columnLeft,
                layoutTop + 20,
                Math.max(60, columnWidth - fieldButtonWidth - fieldGap),
                20,
                class_2561.method_43471("vlastskin.gui.skin_url")
        );
        this.skinUrlField.method_47404(class_2561.method_43471("vlastskin.gui.skin_url_placeholder"));
        this.skinUrlField.method_1880(Integer.MAX_VALUE);
        // Восстановить последний введённый URL, если есть
        String last = ConfigManager.get().lastSkinUrl;
        if (last != null && !last.isEmpty()) {
            // lastPreviewUrl starts empty, so a restored URL gets its preview load on the first
            // drawn frame.
            this.skinUrlField.method_1852(last);
        }
        this.method_37063(this.skinUrlField);

        // Кнопка выбора файла для поля скина (справа от поля)
        this.chooseSkinFileButton = class_4185.method_46430(
                class_2561.method_43470("\uD83D\uDCC1"), // эмодзи папки
                btn -> chooseFileForField(this.skinUrlField, false)
        ).method_46434(columnLeft + this.skinUrlField.method_25368() + fieldGap, layoutTop + 20, fieldButtonWidth, 20).method_46431();
        this.method_37063(this.chooseSkinFileButton);

        // Поле для ввода URL плаща (опционально)
        this.capeUrlField = new class_342(
            this.field_22793,
            columnLeft,
            layoutTop + 50,
            Math.max(60, columnWidth - fieldButtonWidth - fieldGap),
            20,
            class_2561.method_43471("vlastskin.gui.cape_url")
        );
        this.capeUrlField.method_47404(class_2561.method_43471("vlastskin.gui.cape_url_placeholder"));
        this.capeUrlField.method_1880(Integer.MAX_VALUE);
        // Восстановить последний URL плаща
        String lastCape = ConfigManager.get().lastCapeUrl;
        if (lastCape != null && !lastCape.isEmpty()) {
            // Same as the skin field: a restored cape starts loading on the first frame.
            this.capeUrlField.method_1852(lastCape);
        }
        this.method_37063(this.capeUrlField);

        // Кнопка выбора файла для поля плаща (справа от поля)
        this.chooseCapeFileButton = class_4185.method_46430(
                class_2561.method_43470("\uD83D\uDCC1"),
                btn -> chooseFileForField(this.capeUrlField, true)
        ).method_46434(columnLeft + this.capeUrlField.method_25368() + fieldGap, layoutTop + 50, fieldButtonWidth, 20).method_46431();
        this.method_37063(this.chooseCapeFileButton);

        // Кнопка выбора модели (toggle Steve/Alex)
        String initialModelLabel = "default".equals(selectedModel)
                ? class_2561.method_43471("vlastskin.gui.model.steve").getString()
                : class_2561.method_43471("vlastskin.gui.model.slim").getString();
        // Flips between "default" and "slim" and saves the choice at once. Any other stored value
        // counts as not default: it shows the slim label, and the first click turns it into
        // "default".
        this.modelToggleButton = class_4185.method_46430(
                class_2561.method_43470(initialModelLabel),
                btn -> {
                    if ("default".equals(selectedModel)) {
                        selectedModel = "slim";
                        btn.method_25355(class_2561.method_43471("vlastskin.gui.model.slim"));
                    } else {
                        selectedModel = "default";
                        btn.method_25355(class_2561.method_43471("vlastskin.gui.model.steve"));
                    }
                    // Сохраняем выбор модели, чтобы переживал закрытие/перезагрузку
                    ConfigManager.get().lastSkinModel = selectedModel;
                    ConfigManager.save();
                }
        ).method_46434(columnLeft, layoutTop + 80, Math.min(150, columnWidth), 20).method_46431();
        this.method_37063(this.modelToggleButton);

        // Кнопка загрузки (локальное применение)
        this.loadButton = class_4185.method_46430(
            class_2561.method_43471("vlastskin.gui.load_local"),
            btn -> {
                LOGGER.info("VlastSkin: Load clicked");
                loadSkinLocal();
            }
        ).method_46434(columnLeft, layoutTop + 114, Math.min(120, columnWidth), 20).method_46431();
        this.method_37063(this.loadButton);

        // Кнопка "Применить" — на сервер
        int halfButtons = Math.max(120, (columnWidth - 8) / 2);
        this.applyButton = class_4185.method_46430(
            class_2561.method_43471("vlastskin.gui.apply_skin"),
            btn -> {
                LOGGER.info("VlastSkin: Apply clicked");
                applySkin();
            }
        ).method_46434(columnLeft + (columnWidth > 260 ? halfButtons + 8 : 128), layoutTop + 114, Math.min(halfButtons, 160), 20).method_46431();
        this.method_37063(this.applyButton);

        // Кнопка сброса
        this.resetButton = class_4185.method_46430(
            class_2561.method_43471("vlastskin.gui.reset_skin"),
            btn -> {
                LOGGER.info("VlastSkin: Reset clicked");
                resetSkin();
            }
        ).method_46434(columnLeft, layoutTop + 140, Math.min(120, columnWidth), 20).method_46431();
        this.method_37063(this.resetButton);

        // Кнопка закрытия
        this.closeButton = class_4185.method_46430(
            class_2561.method_43471("vlastskin.gui.close"),
            btn -> {
                LOGGER.info("VlastSkin: Close clicked");
                // Goes through this class's method_25419 override, which resets the preview state
                // before the parent runs.
                this.method_25419();
            }
        ).method_46434(columnLeft + (columnWidth > 260 ? halfButtons + 8 : 128), layoutTop + 140, Math.min(halfButtons, 160), 20).method_46431();
        this.method_37063(this.closeButton);

        // Кнопки галереи
        this.addToGalleryButton = class_4185.method_46430(
            class_2561.method_43471("vlastskin.gui.gallery.add_to_gallery"),
            btn -> onAddToGalleryClicked()
        ).method_46434(columnLeft, layoutTop + 168, Math.min(160, halfButtons), 20).method_46431();
        this.method_37063(this.addToGalleryButton);

        this.openGalleryButton = class_4185.method_46430(
            class_2561.method_43471("vlastskin.gui.gallery.open_gallery"),
            btn -> onOpenGalleryClicked()
        ).method_46434(columnLeft + (columnWidth > 260 ? halfButtons + 8 : 168), layoutTop + 168, Math.min(160, halfButtons), 20).method_46431();
        this.method_37063(this.openGalleryButton);

        // Кнопки управления моделью под превью
        int marginPreviewTop = narrow ? layoutTop + 200 : layoutTop + 10;
        int box = previewBox;
        int pxLeft = narrow ? (this.field_22789 - box) / 2 : this.field_22789 - margin - box;
        // marginPreviewTop mirrors previewTop in the draw pass: layoutTop + 10 when wide and
        // layoutTop + 200 when narrow. The controls sit 28 pixels below the box, so in the 800×480
        // example they are at 150 + 120 + 28 = 298.
        int pxY = marginPreviewTop + box + 28; // под превью
        boolean isInGame = class_310.method_1551().field_1724 != null;

        // Кнопка поворота на -шаг
        this.rotateMinusButton = class_4185.method_46430(class_2561.method_43471("vlastskin.gui.rotate_minus"), b -> previewYawDelta -= getRotateStepDegrees())
            .method_46434(pxLeft, pxY, 20, 20).method_46431();
        // Both rotate buttons read the step field at click time through getRotateStepDegrees, so
        // edits take effect without rebuilding the screen.
        this.method_37063(this.rotateMinusButton);

        // Кнопка поворота на +шаг
        this.rotatePlusButton = class_4185.method_46430(class_2561.method_43471("vlastskin.gui.rotate_plus"), b -> previewYawDelta += getRotateStepDegrees())
            .method_46434(pxLeft + 24, pxY, 20, 20).method_46431();
        this.method_37063(this.rotatePlusButton);

        // Поле шага поворота (градусы)
        this.rotateStepField = new class_342(this.field_22793, pxLeft + 48, pxY, 36, 20, class_2561.method_43471("vlastskin.gui.rotate_step"));
        // Starts at 15, the same value getRotateStepDegrees falls back to.
        this.rotateStepField.method_1852("15");
        this.rotateStepField.method_1880(3);
        this.method_37063(this.rotateStepField);
    }

    /**
     * Each frame draws the background, title and preview, and also acts as the change detector for
     * both URL fields. Most of this work depends on the widgets that method_25426 creates, such as
     * skinUrlField and capeUrlField.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Безопасно рендерим фон (обрабатываем возможные сбои применения блюра)
        try {
            // Calls the parent's method_25420 directly, because this class overrides it with an
            // empty body.
            super.method_25420(context, mouseX, mouseY, delta);
        } catch (IllegalStateException e) {
            // Only an IllegalStateException whose message mentions "blur" is absorbed, by filling
            // the screen with semi-transparent black. Any other exception is rethrown.
            if (e.getMessage() != null && e.getMessage().contains("blur")) {
                // Заполняем фон простым полупрозрачным цветом
                context.method_25294(0, 0, this.field_22789, this.field_22790, 0x80000000);
            } else {
                throw e;
            }
        }
        super.method_25394(context, mouseX, mouseY, delta);

        // Адаптивная композиция: расчёты координат
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int layoutTop = Math.max(50, centerY - 100); // как в method_25426 и method_25402

        // Заголовок
        int titleY = layoutTop - 20;
        context.method_27534(this.field_22793, this.field_22785, centerX, titleY, 0xFFFFFF);

        // Подзаголовок
        context.method_27534(this.field_22793,
            class_2561.method_43471("vlastskin.gui.skin_selection_subtitle"),
            centerX, titleY + 14, 0xAAAAAA);

        // Предупреждение о версии (если неподдерживаемая)
        if (!isVersionSupported) {
            // Lines are drawn 12 pixels apart, starting 35 below the title.
            String[] lines = versionWarningMessage.split("\n");
            int y = titleY + 35;
            for (String line : lines) {
                context.method_27534(this.field_22793,
                    class_2561.method_43470(line), centerX, y, 0xFF5555);
                y += 12;
            }
        }

        // Адаптивное расположение и размеры превью
        int margin = 24;
        // These must match method_25426 and method_25402. previewTop becomes layoutTop + 200 only
        // on narrow screens.
        int previewBox = Math.min(160, Math.max(100, this.field_22790 / 4));
        boolean narrow = this.field_22789 < 540;
        int previewTop = layoutTop + 10;
        int previewLeft;
        int previewRight;
        if (narrow) {
            previewLeft = (this.field_22789 - previewBox) / 2;
            previewRight = previewLeft + previewBox;
            previewTop = layoutTop + 200; // под кнопками
        } else {
            previewRight = this.field_22789 - margin;
            previewLeft = previewRight - previewBox;
        }

        // Отслеживаем изменения в поле URL и загружаем текстуру для превью
        String input = this.skinUrlField.method_1882().trim();
        class_2960 previewId = class_2960.method_60655("vlastskin", "preview_temp");
        // Empty input keeps whatever preview is already shown. Input equal to lastPreviewUrl is
        // skipped, so the same load does not restart every frame.
        if (!input.isEmpty() && !input.equals(lastPreviewUrl)) {
            if (isProbablyUrl(input)) {
                // Это прямой URL — показываем его как раньше
                TextureLoader.loadSkinTextureAsync(input, previewId, false, () -> {
                    currentPreviewTexture = previewId;
                });
                // URLs record lastPreviewUrl after starting the load, names before resolving.
                // Either way it is set in the same frame, so no second request starts while the
                // first is pending.
                lastPreviewUrl = input;
            } else {
                // Это, вероятно, ник — резолвим в URL текстуры и грузим превью
                lastPreviewUrl = input; // чтобы не дёргать повторно
                // On success, the callback loads the resolved skin into preview_temp and any
                // resolved cape into preview_cape, then records the skin URL with 20 as the second
                // argument. If the result is empty, the preview stays as it was, and the name is
                // not retried until the text changes, because lastPreviewUrl already holds it.
                TextureLoader.resolvePlayerNameToSkinUrlAsync(input, (resolvedUrl, resolvedCape) -> {
                    if (resolvedUrl != null && !resolvedUrl.isEmpty()) {
                        TextureLoader.loadSkinTextureAsync(resolvedUrl, previewId, false, () -> currentPreviewTexture = previewId);
                        if (resolvedCape != null && !resolvedCape.isEmpty()) {
                            // Загружаем плащ игрока в превью
                            TextureLoader.loadSkinTextureAsync(resolvedCape, class_2960.method_60655("vlastskin", "preview_cape"), true, () -> currentCapePreviewTexture = class_2960.method_60655("vlastskin", "preview_cape"));
                        }
                        // Запоминаем резолвленный URL в истории
                        ConfigManager.rememberUrl(resolvedUrl, 20);
                    }
                });
            }
        }

        // Попытка загрузить плащ напрямую, если указан URL (игнорируя возможное имя игрока)
        String capeInput = this.capeUrlField.method_1882().trim();
        if (!capeInput.isEmpty() && !capeInput.equals(lastPreviewCapeUrl)) {
            class_2960 previewCapeId = class_2960.method_60655("vlastskin", "preview_cape");
            lastPreviewCapeUrl = capeInput;
            // The cape text is loaded as given, with the cape flag true, without the URL check
            // used for the skin field.
            TextureLoader.loadSkinTextureAsync(capeInput, previewCapeId, true, () -> {
                currentCapePreviewTexture = previewCapeId;
            });
        }

        // Any Throwable while drawing the preview is swallowed so the rest of the frame still
        // renders, and the finally block still clears the shared preview state.
        try {
            class_310 mc = class_310.method_1551();
            // When a player object is present, the preview draws that player through
            // drawPlayerManual, with the texture and model passed through ClientSkinManager.
            // Otherwise it draws a standalone model from the preview texture ids.
            if (mc.field_1724 != null) {
                // Используем кастомный рендер (без инвентаря) с помощью наших миксинов
                UUID uuid = mc.field_1724.method_5667();
                // Выбираем текстуру для превью: используем текущую превью-текстуру GUI.
                // Если она всё ещё placeholder (1x1), пробуем подставить текущий кастомный/системный скин игрока.
                class_2960 effectivePreview = currentPreviewTexture;
                try {
                    int[] sz = TextureLoader.getTextureSize(effectivePreview);
                    // A texture reported as at most 1×1 counts as the placeholder. The player's
                    // custom skin is then used instead, or, if there is none, comp_1626 of
                    // method_52814. A null or malformed size array keeps the preview texture.
                    boolean isPlaceholder = sz != null && sz.length == 2 && sz[0] <= 1 && sz[1] <= 1;
                    if (isPlaceholder) {
                        class_2960 cur = ClientSkinManager.getSkinTexture(uuid);
                        if (cur == null) {
                            cur = mc.field_1724.method_52814().comp_1626();
                        }
                        if (cur != null) effectivePreview = cur;
                    }
                } catch (Throwable ignored) {}
                // These four values live only for the drawPlayerManual call and are removed in
                // finally, so later renders on this thread do not see them.
                ClientSkinManager.CURRENT_PREVIEW_PLAYER.set(uuid);
                ClientSkinManager.PREVIEW_TEXTURE.set(effectivePreview);
                ClientSkinManager.IN_PREVIEW_RENDER.set(true);
                boolean previewSlim = "slim".equalsIgnoreCase(selectedModel);
                ClientSkinManager.PREVIEW_SLIM.set(previewSlim);
                // Worked example at 800×480: px starts at 656 + 60 = 716 and py at 150 + 120 + 6 =
                // 276. The two pairs of subtractions bring px to 716 - 20 - 20 = 676 and py to 276
                // - 30 - 30 = 216.
                int px = previewLeft + previewBox / 2;
                int py = previewTop + previewBox + 6;
                px -= Math.max(12, previewBox / 6);
                py -= Math.max(16, previewBox / 4);
                px -= Math.max(12, previewBox / 6);
                py -= Math.max(16, previewBox / 4);
                // The model size is half the box, 60 for a 120 box. The head angles are 1.5 times
                // the offset from px and py to the mouse.
                int size = (int)(previewBox * 0.5f);
                GuiRenderUtils.drawPlayerManual(context, px, py, size,
                        (px - mouseX) * 1.5f, (py - mouseY) * 1.5f,
                        previewYawDelta, previewPitchDelta, mc.field_1724);
                // Подпись поверх
                context.method_27535(this.field_22793, class_2561.method_43471("vlastskin.gui.preview"), previewLeft, previewTop - 2, 0xAAAAAA);
              } else {
                // Фолбэк: используем наш кастомный рендер требуемой текстуры (предпросмотр не из мира/игрока)
                int px = previewLeft + previewBox / 2;
                int py = previewTop + previewBox + 6;
                // The standalone path uses the same anchor as the first two lines of the player
                // path, without the extra shifts.
                class_2960 tex = (currentPreviewTexture != null) ? currentPreviewTexture : previewId;
                class_2960 capeId = currentCapePreviewTexture; // может быть null
                boolean previewSlim = "slim".equalsIgnoreCase(selectedModel);
                int size = (int)(previewBox * 0.5f);
                GuiRenderUtils.drawPlayerModelPreview(context, px, py, size,
                    previewYawDelta, previewPitchDelta, tex, capeId, previewSlim);
                // Подпись поверх
                context.method_27535(this.field_22793, class_2561.method_43471("vlastskin.gui.preview"), previewLeft, previewTop - 2, 0xAAAAAA);
            }
        } catch (Throwable ignored) {
        } finally {
            // Снимаем флаг и ThreadLocal, чтобы не влиять на последующий рендер
            ClientSkinManager.CURRENT_PREVIEW_PLAYER.remove();
            ClientSkinManager.PREVIEW_TEXTURE.remove();
            ClientSkinManager.PREVIEW_SLIM.remove();
            ClientSkinManager.IN_PREVIEW_RENDER.remove();
        }
    }

    // Обработка ЛКМ/ПКМ по области превью для вращения и сброса позы
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The parent handles the click first, but a left or right click inside the preview box
        // still returns true whatever the parent returned.
        boolean handled = super.method_25402(mouseX, mouseY, button);
        int centerY = this.field_22790 / 2;
        int layoutTop = Math.max(50, centerY - 100);
        int margin = 24;
        int previewBox = Math.min(160, Math.max(100, this.field_22790 / 4));
        boolean narrow = this.field_22789 < 540;
        int previewTop = layoutTop + 10;
        int x0, y0;
        int box = previewBox;
        // Same geometry as the draw pass. At 800×480 the box spans x 656..776 and y 150..270,
        // edges included.
        if (narrow) {
            x0 = (this.field_22789 - box) / 2;
            y0 = layoutTop + 200;
        } else {
            int previewRight = this.field_22789 - margin;
            x0 = previewRight - box;
            y0 = previewTop;
        }
        // ЛКМ — начало перетаскивания, ПКМ — сброс позы
        if (button == 0 && mouseX >= x0 && mouseX <= x0 + box && mouseY >= y0 && mouseY <= y0 + box) {
            draggingPreview = true;
            return true;
        }
        if (button == 1 && mouseX >= x0 && mouseX <= x0 + box && mouseY >= y0 && mouseY <= y0 + box) {
            previewYawDelta = 0f;
            previewPitchDelta = 0f;
            return true;
        }
        return handled;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Raw mouse deltas are added as they are. Example: pitch 75 plus a deltaY of 10 gives 85,
        // which the clamp cuts to 80. Yaw has no limit.
        if (draggingPreview && button == 0) {
            // Поворот/наклон превью: горизонтальное движение — yaw, вертикальное — pitch
            this.previewYawDelta += (float) deltaX;
            this.previewPitchDelta += (float) deltaY;
            if (this.previewPitchDelta > 80f) this.previewPitchDelta = 80f;
            if (this.previewPitchDelta < -80f) this.previewPitchDelta = -80f;
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Releasing the left button anywhere ends a drag, even outside the box. Other buttons, and
        // releases when no drag is active, go to the parent.
        if (draggingPreview && button == 0) {
            draggingPreview = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Sends the skin to the server and records it. A URL is handled synchronously. Anything else
     * is treated as a player name and resolved asynchronously, and all further work happens in the
     * callback. Does nothing for an empty field.
     */
    private void applySkin() {
        // Проверяем версию игры
        if (!isVersionSupported) {
            System.out.println("[VlastSkin] Применение скина заблокировано - неподдерживаемая версия игры");
            return;
        }

        String input = this.skinUrlField.method_1882().trim();
        if (input.isEmpty()) return;
        if (isProbablyUrl(input)) {
            // Создаем SkinData для совместимости
            SkinData skinData = new SkinData(input, "", selectedModel);
            String cape = this.capeUrlField.method_1882().trim();
            if (!cape.isEmpty()) {
                skinData.setCape(cape);
            }
            String skinJson = skinData.toJson();
            // Sends to the server first, then applies any cape locally as well.
            ClientSkinManager.sendSkinUpdate(skinJson);
            // Локально подставим и плащ, чтобы не требовать плагин на сервере
            if (!cape.isEmpty()) {
                ClientSkinManager.applyLocalCape(cape);
            }
            // 20 is the last argument to rememberSelection everywhere in this class. The cape is
            // saved separately and only when it is non-empty, so an empty cape field leaves the
            // previous lastCapeUrl in place.
            ConfigManager.rememberSelection(input, selectedModel, 20);
            if (!cape.isEmpty()) {
                ConfigManager.get().lastCapeUrl = cape;
                ConfigManager.save();
            }
            // Выбранное имя более неактуально (ручной URL)
            ConfigManager.setLastGallerySelectionName("");
            System.out.println("[VlastSkin] Применен скин: url=" + input + ", model=" + selectedModel);
            // Обновим превью, чтобы сразу показать применённый скин
            try {
                class_310 mc2 = class_310.method_1551();
                if (mc2.field_1724 != null) {
                    class_2960 cur = mc2.field_1724.method_52814().comp_1626();
                    class_2960 custom = ClientSkinManager.getSkinTexture(mc2.field_1724.method_5667());
                    if (custom != null) cur = custom;
                    if (cur != null) {
                        currentPreviewTexture = cur;
                    }
                }
            } catch (Throwable ignored) {}
            this.lastPreviewUrl = input;
        } else {
            // Резолвим ник -> URL и применяем
            TextureLoader.resolvePlayerNameToSkinUrlAsync(input, (resolvedUrl, resolvedCape) -> {
                if (resolvedUrl != null && !resolvedUrl.isEmpty()) {
                    SkinData skinData = new SkinData(resolvedUrl, "", selectedModel);
                    // Приоритет: что в поле "URL плаща", иначе - резолвленный из имени
                    String cape = this.capeUrlField.method_1882().trim();
                    if (cape.isEmpty() && resolvedCape != null && !resolvedCape.isEmpty()) {
                        cape = resolvedCape;
                    }
                    if (!cape.isEmpty()) {
                        skinData.setCape(cape);
                    }
                    String skinJson = skinData.toJson();
                    ClientSkinManager.sendSkinUpdate(skinJson);
                    // Локально покажем накидку, если на сервере плагин не применил
                    if (!cape.isEmpty()) {
                        ClientSkinManager.applyLocalCape(cape);
                    }
                    ConfigManager.rememberSelection(resolvedUrl, selectedModel, 20);
                    if (!cape.isEmpty()) {
                        ConfigManager.get().lastCapeUrl = cape;
                        ConfigManager.save();
                    }
                    ConfigManager.setLastGallerySelectionName("");
                    System.out.println("[VlastSkin] Применен скин по нику: name=" + input + " -> url=" + resolvedUrl + ", model=" + selectedModel + (cape.isEmpty() ? "" : (", cape=" + cape)));
                }
            });
        }
    }

    /**
     * Unlike applySkin, this applies the skin on the client first and then also sends it to the
     * server. A cape is applied locally and saved only if it passes isProbablyUrl, but it is added
     * to the sent data whenever it is non-empty.
     */
    private void loadSkinLocal() {
        String input = this.skinUrlField.method_1882().trim();
        if (input.isEmpty()) return;
        if (isProbablyUrl(input)) {
            // Немедленное локальное применение (клиент)
            ClientSkinManager.applyLocalSkin(input, selectedModel);
            // Если задан плащ — тоже локально
            String cape = this.capeUrlField.method_1882().trim();
            if (!cape.isEmpty() && isProbablyUrl(cape)) {
                ClientSkinManager.applyLocalCape(cape);
                // Сохранить как последний URL плаща
                ConfigManager.get().lastCapeUrl = cape;
                ConfigManager.save();
            }
            // Также отправка на сервер (если там есть плагин)
            SkinData skinData = new SkinData(input, "", selectedModel);
            if (!cape.isEmpty()) skinData.setCape(cape);
            String skinJson = skinData.toJson();
            ClientSkinManager.sendSkinUpdate(skinJson);
            // Сохранить как последний использованный
            ConfigManager.rememberSelection(input, selectedModel, 20);
            ConfigManager.setLastGallerySelectionName("");
            System.out.println("[VlastSkin Client] Applied skin from URL: " + input + ", model=" + selectedModel);
        } else {
            // Загрузка скина игрока по нику
            TextureLoader.resolvePlayerNameToSkinUrlAsync(input, (resolvedUrl, resolvedCape) -> {
                if (resolvedUrl != null && !resolvedUrl.isEmpty()) {
                    // Немедленное локальное применение (клиент)
                    ClientSkinManager.applyLocalSkin(resolvedUrl, selectedModel);
                    // Приоритет: что в поле "URL плаща", иначе — резолвленный из имени
                    String cape = this.capeUrlField.method_1882().trim();
                    if (cape.isEmpty() && resolvedCape != null && !resolvedCape.isEmpty()) {
                        cape = resolvedCape;
                    }
                    // Если задан плащ — тоже локально
                    if (!cape.isEmpty() && isProbablyUrl(cape)) {
                        ClientSkinManager.applyLocalCape(cape);
                        ConfigManager.get().lastCapeUrl = cape;
                        ConfigManager.save();
                    }
                    // Также отправка на сервер (если там есть плагин)
                    SkinData skinData = new SkinData(resolvedUrl, "", selectedModel);
                    if (!cape.isEmpty()) skinData.setCape(cape);
                    String skinJson = skinData.toJson();
                    ClientSkinManager.sendSkinUpdate(skinJson);
                    // Сохранить как последний использованный
                    ConfigManager.rememberSelection(resolvedUrl, selectedModel, 20);
                    ConfigManager.setLastGallerySelectionName("");
                    System.out.println("[VlastSkin Client] Applied skin from player name: " + input + " -> " + resolvedUrl + ", model=" + selectedModel + (cape.isEmpty()?"":(", cape="+cape)));
                } else {
                    System.out.println("[VlastSkin Client] Failed to resolve player name: " + input);
                }
            });
        }
    }

    /**
     * Resets the skin locally, then sends SkinData with empty strings and model "default". It
     * clears the saved skin URL, model and cape, then passes null to method_1507.
     */
    private void resetSkin() {
        System.out.println("[VlastSkin Client] Resetting skin to default");

        ClientSkinManager.resetToDefaultSkin();

        // Оповестим сервер явным пакетом сброса скина
        SkinData skinData = new SkinData("", "", "default");
        String skinJson = skinData.toJson();
        ClientSkinManager.sendSkinUpdate(skinJson);

        // Очистить локальные сохранённые значения (скин/плащ/модель)
        ConfigManager.get().lastSkinUrl = "";
        ConfigManager.get().lastSkinModel = "default";
        ConfigManager.get().lastCapeUrl = "";
        ConfigManager.save();

        class_310.method_1551().method_1507(null);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private boolean isProbablyUrl(String text) {
        return text.startsWith("http://") || text.startsWith("https://") || text.startsWith("data:") || text.contains(".");
    }

    /**
     * Parses the step field and clamps the result to 1..90: "200" gives 90, and "0" or "-5" gives
     * 1. If parsing throws, v keeps its initial 15, so "" or "abc" gives 15.
     */
    private float getRotateStepDegrees() {
        // 1..90 градусов
        int v = 15;
        try {
            String t = rotateStepField != null ? rotateStepField.method_1882().trim() : "15";
            v = Integer.parseInt(t);
            if (v < 1) v = 1; if (v > 90) v = 90;
        } catch (Exception ignored) {}
        return v;
    }

    /**
     * Runs the blocking native open dialog on a new thread named VlastSkin-FileDialog, so the
     * calling thread is not held up. The chosen file becomes a base64 PNG data URL in the target
     * field and starts its preview load.
     */
    private void chooseFileForField(class_342 targetField, boolean isCape) {
        LOGGER.info("VlastSkin: opening file dialog (isCape={})", isCape);
        new Thread(() -> {
            try {
                String title = isCape ? "Выберите PNG плаща" : "Выберите PNG скина";
                String filePath;
                // The filter pattern is allocated on the LWJGL memory stack and is valid only
                // inside this try block, so the dialog call must stay inside it.
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer filters = stack.mallocPointer(1);
                    filters.put(stack.UTF8("*.png"));
                    filters.flip();
                    filePath = TinyFileDialogs.tinyfd_openFileDialog(title, null, filters, "PNG Files", false);
                }
                // Cancelling returns null or empty. Nothing changes and no message box is shown.
                if (filePath == null || filePath.isEmpty()) {
                    LOGGER.info("VlastSkin: file dialog cancelled");
                    return;
                }
                Path path = Path.of(filePath);
                byte[] bytes = Files.readAllBytes(path);
                if (!isPng(bytes)) {
                    LOGGER.warn("VlastSkin: selected file is not PNG");
                    TinyFileDialogs.tinyfd_messageBox("Ошибка", "Выбранный файл не PNG", "ok", "error", false);
                    return;
                }
                // Base64 output is four thirds of the input length rounded up, so a 3000-byte file
                // becomes 4000 characters before the prefix is added.
                String b64 = Base64.getEncoder().encodeToString(bytes);
                String dataUrl = "data:image/png;base64," + b64;
                // Обновляем на главном потоке
                class_310.method_1551().execute(() -> {
                    targetField.method_1852(dataUrl);
                    // Триггерим загрузку превью сразу
                    class_2960 tempId = isCape ? class_2960.method_60655("vlastskin", "preview_cape") : class_2960.method_60655("vlastskin", "preview_temp");
                    // The key is recorded before the load starts, so the next frame finds the
                    // field equal to it and does not start a second load of the same data URL.
                    if (isCape) {
                        lastPreviewCapeUrl = dataUrl;
                    } else {
                        lastPreviewUrl = dataUrl;
                    }
                    TextureLoader.loadSkinTextureAsync(dataUrl, tempId, isCape, () -> {
                        if (isCape) currentCapePreviewTexture = tempId; else currentPreviewTexture = tempId;
                    });
                });
            } catch (Throwable t) {
                // Any failure, including a read error, is only logged, and the field keeps its old
                // text.
                LOGGER.warn("VlastSkin: file dialog failed", t);
            }
        }, "VlastSkin-FileDialog").start();
    }

    private static boolean isPng(byte[] data) {
        // Needs at least 8 bytes and compares them with the fixed PNG file signature. The first
        // byte is masked with 0xFF because Java bytes are signed.
        if (data == null || data.length < 8) return false;
        return (data[0] & 0xFF) == 0x89 && data[1] == 0x50 && data[2] == 0x4E && data[3] == 0x47 &&
                data[4] == 0x0D && data[5] == 0x0A && data[6] == 0x1A && data[7] == 0x0A;
    }

    /**
     * Обработчик нажатия "Добавить в галерею"
     */
    private void onAddToGalleryClicked() {
        // Both fields are read once here. The name-screen callback later uses these captured
        // values, but reads selectedModel as it is when the callback runs.
        String input = this.skinUrlField.method_1882().trim();
        String cape = this.capeUrlField.method_1882().trim();

        if (input.isEmpty()) {
            System.err.println("[VlastSkin Gallery] Отмена добавления: поле URL/имя пусто");
            return;
        }

        System.out.println("[VlastSkin Gallery] Добавление скина в галерею: исходный ввод='" + input + "'" +
            (cape.isEmpty() ? "" : " с плащом"));

        // Проверяем, ник это или URL
        if (!isProbablyUrl(input)) {
            // Это ник игрока - нужно резолвить в URL
            final String playerName = input;
            System.out.println("[VlastSkin Gallery] Обнаружено имя игрока, резолвим: '" + playerName + "'");

            // On success, opens GalleryNameScreen with this screen and an empty initial string. In
            // its callback, an empty cape field is replaced by the resolved cape. On failure, only
            // an error line is printed and no screen opens.
            TextureLoader.resolvePlayerNameToSkinUrlAsync(playerName, (resolvedUrl, resolvedCape) -> {
                if (resolvedUrl != null && !resolvedUrl.isEmpty()) {
                    System.out.println("[VlastSkin Gallery] Имя резолвлено в URL: " + resolvedUrl);

                    // Открываем экран ввода имени для сохранения в галерею с УРЛ
                    class_310.method_1551().method_1507(new GalleryNameScreen(this, "", name -> {
                        // Создаем SkinData и сохраняем в галерею
                        SkinData data = new SkinData(resolvedUrl, "", selectedModel);
                        String capeToSave = cape;
                        if (capeToSave.isEmpty() && resolvedCape != null && !resolvedCape.isEmpty()) {
                            capeToSave = resolvedCape;
                        }
                        if (!capeToSave.isEmpty()) {
                            data.setCape(capeToSave);
                        }

                        // Сохраняем через ConfigManager
                        ConfigManager.saveToGallery(name, data);
                    }));
                } else {
                    System.err.println("[VlastSkin Gallery] Не удалось резолвить имя '" + playerName + "' в URL — отмена сохранения");
                }
            });
        } else {
            // Это уже URL - сохраняем напрямую
            class_310.method_1551().method_1507(new GalleryNameScreen(this, "", name -> {
                // Создаем SkinData и сохраняем в галерею
                SkinData data = new SkinData(input, "", selectedModel);
                if (!cape.isEmpty()) {
                    data.setCape(cape);
                }

                // Сохраняем через ConfigManager
                ConfigManager.saveToGallery(name, data);
            }));
        }
    }

    /**
     * Обработчик нажатия "Галерея"
     */
    private void onOpenGalleryClicked() {
        // The picker callback copies a valid entry into the fields, applies it locally and records
        // it, but sends nothing to the server. A null or invalid entry is ignored.
        class_310.method_1551().method_1507(new GalleryPickerScreen(this, entryName -> {
            // Получаем данные из галереи
            SkinData data = ConfigManager.getFromGallery(entryName);
            if (data != null && data.isValid()) {
                // Применяем данные
                String url = data.getTexture();
                // A null or empty model becomes "default".
                String model = (data.getModel() != null && !data.getModel().isEmpty()) ? data.getModel() : "default";
                String cape = data.getCape();

                // Вставить в поля UI
                skinUrlField.method_1852(url);
                selectedModel = model;
                // An entry without a cape leaves both the cape field and lastCapeUrl unchanged.
                if (cape != null && !cape.isEmpty()) {
                    capeUrlField.method_1852(cape);
                }

                // Локально применить
                ClientSkinManager.applyLocalSkin(url, model);
                if (cape != null && !cape.isEmpty()) {
                    ClientSkinManager.applyLocalCape(cape);
                }

                // Сохранить как последний использованный (модель тоже сохраняется)
                ConfigManager.rememberSelection(url, model, 20);
                if (cape != null && !cape.isEmpty()) {
                    ConfigManager.get().lastCapeUrl = cape;
                    ConfigManager.save();
                }

                // Принудительно обновить превью
                try {
                    // Clearing lastPreviewUrl while the skin field holds the new URL makes the
                    // next frame load the preview from it.
                    lastPreviewUrl = "";
                    currentPreviewTexture = class_2960.method_60655("vlastskin", "preview_temp");
                    TextureLoader.registerPlaceholder(currentPreviewTexture);
                } catch (Throwable ignored) {}

                // Обновить метку кнопки модели
                String modelLabel = "default".equals(selectedModel)
                    ? class_2561.method_43471("vlastskin.gui.model.steve").getString()
                    : class_2561.method_43471("vlastskin.gui.model.slim").getString();
                // The label follows selectedModel: any value other than "default" shows the slim
                // label.
                modelToggleButton.method_25355(class_2561.method_43470(modelLabel));
            }
        }));
    }

    /**
     * Clears both change-detection keys, points both ids back at the fixed preview ids and
     * re-registers placeholders there, all before the parent's close runs.
     */
    @Override
    public void method_25419() {
        // Сбрасываем состояние превью перед закрытием
        this.lastPreviewUrl = "";
        this.lastPreviewCapeUrl = "";
        this.currentPreviewTexture = class_2960.method_60655("vlastskin", "preview_temp");
        this.currentCapePreviewTexture = class_2960.method_60655("vlastskin", "preview_cape");

        // Очищаем превью текстуры в TextureLoader
        try {
            TextureLoader.registerPlaceholder(this.currentPreviewTexture);
            TextureLoader.registerPlaceholder(this.currentCapePreviewTexture);
        } catch (Throwable ignored) {}

        super.method_25419();
    }

    /**
     * Принудительно сбрасывает превью для обновления скина
     */
    public void forceRefreshPreview() {
        // The same reset as method_25419 but without closing. On the next frame, non-empty fields
        // no longer match the cleared keys, so fresh loads start.
        this.lastPreviewUrl = "";
        this.lastPreviewCapeUrl = "";
        this.currentPreviewTexture = class_2960.method_60655("vlastskin", "preview_temp");
        this.currentCapePreviewTexture = class_2960.method_60655("vlastskin", "preview_cape");

        // Перерегистрируем плейсхолдеры
        try {
            TextureLoader.registerPlaceholder(this.currentPreviewTexture);
            TextureLoader.registerPlaceholder(this.currentCapePreviewTexture);
        } catch (Throwable ignored) {}
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Фон уже нарисован в method_25394; базовый render вызывает этот метод ещё раз, а второй блюр за кадр бросает исключение
    }
}

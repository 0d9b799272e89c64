/*
 * Presents a form for adding a gallery skin or editing an existing one, with a live, rotatable
 * player-model preview. Initialisation builds the name, skin and cape fields, the file buttons,
 * the model toggle and the save and cancel buttons, then starts texture loads. On each frame,
 * rendering calls updatePreview, which reloads a preview texture only when the trimmed field text
 * differs from the last one loaded. Saving validates the form, writes a SkinData entry through
 * ConfigManager and returns to the parent screen; a player name is looked up asynchronously first.
 * The file dialog runs on its own thread and hands its result back to the client thread. The
 * layout arithmetic is repeated in init, render and click handling, and all three copies must stay
 * identical.
 */
package valdarel.vlastskin.client.gui;

import valdarel.vlastskin.client.config.ConfigManager;
import valdarel.vlastskin.client.ui.StyledButton;
import valdarel.vlastskin.client.util.TextureLoader;
import valdarel.vlastskin.skin.SkinData;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Экран редактирования скина.
 *
 * Позволяет создавать новый скин или редактировать существующий.
 * Включает поля для URL скина, плаща, имени и выбора модели.
 */
public class SkinEditScreen extends class_437 {
    /**
     * Shared logger; it is used only for warnings and informational messages about preview loads
     * and the file dialog.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("VlastSkin");

    /**
     * Screen to return to after save or cancel, or when the edited entry cannot be found.
     */
    private final class_437 parent;
    /**
     * Gallery key of the entry being edited. Null selects add mode, which changes the title, the
     * save label, the prefill source, and whether the duplicate-name check and rename removal
     * apply.
     */
    private final String originalName;

    private class_342 skinUrlField;
    private class_342 capeUrlField;
    private class_342 nameField;
    private StyledButton saveButton;
    private StyledButton cancelButton;
    private StyledButton modelToggleButton;
    private StyledButton chooseSkinFileButton;
    private StyledButton chooseCapeFileButton;

    /**
     * Toggling only produces "default" or "slim". At startup, though, it is copied verbatim from
     * the skin data or config, so any other stored string is kept until the first toggle.
     */
    private String selectedModel = "default"; // default or slim
    /**
     * Trimmed skin field text that was last sent for loading. updatePreview compares against it,
     * so its per-frame call starts a load only when the text changes; an empty field is never
     * loaded.
     */
    private String lastPreviewUrl = "";
    /**
     * Fixed identifier that every skin preview load targets, whether it comes from a URL, a
     * player-name lookup or a chosen file.
     */
    private class_2960 currentPreviewTexture = class_2960.method_60655("vlastskin", "preview_temp");
    /**
     * Same role as lastPreviewUrl, but for the cape field.
     */
    private String lastPreviewCapeUrl = "";
    /**
     * Fixed identifier that cape preview loads target, including capes resolved from a player
     * name.
     */
    private class_2960 currentCapePreviewTexture = class_2960.method_60655("vlastskin", "preview_cape");
    /**
     * Rotation passed to the model drawing. 180 is the starting value, and a right click on the
     * preview restores it.
     */
    private float previewYawDelta = 180f;
    /**
     * Passed to the model drawing together with yaw. Here it is only ever reset to zero, because
     * dragging changes yaw alone.
     */
    private float previewPitchDelta = 0f;
    /**
     * True between a left press inside the preview box and the next left release. While it is set,
     * left drags rotate the model instead of reaching the widgets.
     */
    private boolean draggingPreview = false;

    /**
     * Empty text means there is no error. Rendering shows the banner only when its string is
     * non-empty, and saveSkin sets it when validation fails.
     */
    private class_2561 errorMessage = class_2561.method_43473();

    /**
     * Конструктор для добавления нового скина.
     * @param parent родительский экран
     */
    public SkinEditScreen(class_437 parent) {
        // Add mode: the title comes from the add translation key and originalName stays null.
        super(class_2561.method_43471("vlastskin.gui.edit.title_add"));
        this.parent = parent;
        this.originalName = null; // null означает добавление нового
    }

    /**
     * Конструктор для редактирования существующего скина.
     * @param parent родительский экран
     * @param skinName имя редактируемого скина
     */
    public SkinEditScreen(class_437 parent, String skinName) {
        // Edit mode: the name is looked up in the gallery during initialisation, not here.
        super(class_2561.method_43471("vlastskin.gui.edit.title_edit"));
        this.parent = parent;
        this.originalName = skinName;
    }

    /**
     * Инициализация UI компонентов при открытии экрана.
     * Создает поля ввода и кнопки, запускает загрузку предпросмотра.
     */
    @Override
    protected void method_25426() {
        super.method_25426();

        SkinData existingData = null;
        // In edit mode the entry must exist and be valid. Otherwise the screen switches straight
        // back to the parent and no widgets are created.
        if (originalName != null) {
            existingData = ConfigManager.getFromGallery(originalName);
            if (existingData == null || !existingData.isValid()) {
                class_310.method_1551().method_1507(parent);
                return;
            }
        }

        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        // Form rows hang from layoutTop, which is 100 above the vertical centre but never above
        // y=50. A 480-high window gives 140; a 240-high window gives 50.
        int layoutTop = Math.max(50, centerY - 100);

        int margin = 24;
        // The preview box side is a quarter of the height, clamped to 100..160. A height of 480
        // gives 120, 240 gives 100, and 800 gives 160.
        int previewSize = Math.min(160, Math.max(100, this.field_22790 / 4));

        // At 540 pixels or wider the form sits on the left and the preview on the right; narrower
        // windows stack the preview below the form.
        boolean twoColumns = this.field_22789 >= 540;
        int leftX;
        int formWidth;

        if (twoColumns) {
            int previewX = this.field_22789 - margin - previewSize;
            leftX = margin;
            // The form fills the space left of the preview with a 16-pixel gap, but is never
            // narrower than 240. For width 854 and a 120 preview: previewX = 854 - 24 - 120 = 710,
            // and formWidth = 710 - 24 - 16 = 670.
            formWidth = Math.max(240, previewX - leftX - 16);
        } else {
            leftX = margin;
            // In a single column the form spans the width minus both margins, so a width of 427
            // gives 379.
            formWidth = this.field_22789 - margin * 2;
        }

        // Заранее регистрируем плейсхолдеры для предпросмотров
        try {
            // Registers both preview identifiers before any load targets them. Any throwable here
            // is swallowed so initialisation continues.
            TextureLoader.registerPlaceholder(class_2960.method_60655("vlastskin", "preview_temp"));
            TextureLoader.registerPlaceholder(class_2960.method_60655("vlastskin", "preview_cape"));
        } catch (Throwable ignored) {}

        // Инициализируем выбранную модель из данных скина или последней сохраненной модели
        if (existingData != null && existingData.getModel() != null && !existingData.getModel().isEmpty()) {
            // Model priority is the edited skin's own model, then the last model stored in the
            // config, and otherwise the "default" initial value.
            this.selectedModel = existingData.getModel();
        } else {
            String lastModel = ConfigManager.get().lastSkinModel;
            if (lastModel != null && !lastModel.isEmpty()) {
                this.selectedModel = lastModel;
            }
        }

        // The name row sits 20 below layoutTop. The skin and cape rows follow at 50 and 80, the
        // model toggle at 110, and save/cancel at 140, so rows are 30 pixels apart.
        this.nameField = new class_342(
                this.field_22793,
                leftX, layoutTop + 20,
                formWidth, 20,
                class_2561.method_43471("vlastskin.gui.edit.name")
        );
        this.nameField.method_47404(class_2561.method_43471("vlastskin.gui.edit.name_placeholder"));
        // Максимальная длина имени — 50 символов
        this.nameField.method_1880(50);
        // In edit mode the name is prefilled, so saving with an unchanged name skips the duplicate
        // check.
        if (originalName != null) {
            this.nameField.method_1852(originalName);
        }
        // Any edit clears a shown error, so the banner disappears once the user starts correcting
        // input. The skin and cape fields get the same listener.
        this.nameField.method_1863(text -> {
            if (!errorMessage.getString().isEmpty()) {
                errorMessage = class_2561.method_43473();
            }
        });
        this.method_37063(this.nameField);

        // The file button takes the rightmost 28 pixels of a form row, and the text field stops 4
        // pixels before it. With formWidth 670 the field is 638 wide and the button starts at
        // leftX + 642; the field is never narrower than 60.
        int fileButtonWidth = 28; // компактная кнопка выбора файла
        int gap = 4;
        // Поле ввода скина под именем
        this.skinUrlField = new class_342(
                this.field_22793,
                leftX, layoutTop + 50,
                Math.max(60, formWidth - fileButtonWidth - gap), 20,
                class_2561.method_43471("vlastskin.gui.edit.skin_url")
        );
        this.skinUrlField.method_47404(class_2561.method_43471("vlastskin.gui.edit.skin_url_placeholder"));
        this.skinUrlField.method_1880(Integer.MAX_VALUE); // позволяем длинные data URL
        if (originalName != null && existingData != null) {
            // Editing shows the stored texture string. Adding starts from the last skin URL saved
            // in the config, if there is one.
            this.skinUrlField.method_1852(existingData.getTexture());
        } else {
            String lastSkinUrl = ConfigManager.get().lastSkinUrl;
            if (lastSkinUrl != null && !lastSkinUrl.isEmpty()) {
                this.skinUrlField.method_1852(lastSkinUrl);
            }
        }
        this.skinUrlField.method_1863(text -> {
            if (!errorMessage.getString().isEmpty()) {
                errorMessage = class_2561.method_43473();
            }
        });
        this.method_37063(this.skinUrlField);

        // Кнопка выбора файла скина
        this.chooseSkinFileButton = new StyledButton(
                leftX + formWidth - fileButtonWidth, layoutTop + 50, fileButtonWidth, 20,
                class_2561.method_43471("vlastskin.gui.edit.file_button"),
                b -> chooseFileForField(skinUrlField, false),
                0xFF00BCD4,
                0xFF00E5FF,
                0x8000BCD4,
                0x8000E5FF,
                0x80008A9C,
                0x8000B8CC,
                0xFFE0F7FA,
                0xFFFFFFFF
        );
        this.method_37063(chooseSkinFileButton);

        // Поле ввода плаща
        this.capeUrlField = new class_342(
                this.field_22793,
                leftX, layoutTop + 80,
                Math.max(60, formWidth - fileButtonWidth - gap), 20,
                class_2561.method_43471("vlastskin.gui.edit.cape_url")
        );
        this.capeUrlField.method_47404(class_2561.method_43471("vlastskin.gui.edit.cape_url_placeholder"));
        this.capeUrlField.method_1880(Integer.MAX_VALUE); // позволяем длинные data URL
        if (originalName != null && existingData != null) {
            // A missing cape on the edited entry becomes an empty field rather than null, which
            // updatePreview and saveSkin treat as no cape.
            this.capeUrlField.method_1852(existingData.getCape() != null ? existingData.getCape() : "");
        } else {
            // Add mode prefills from the config's last cape URL, the same way as the skin field.
            String lastCapeUrl = ConfigManager.get().lastCapeUrl;
            if (lastCapeUrl != null && !lastCapeUrl.isEmpty()) {
                this.capeUrlField.method_1852(lastCapeUrl);
            }
        }
        this.capeUrlField.method_1863(text -> {
            if (!errorMessage.getString().isEmpty()) {
                errorMessage = class_2561.method_43473();
            }
        });
        this.method_37063(this.capeUrlField);

        // Кнопка выбора файла плаща
        this.chooseCapeFileButton = new StyledButton(
                leftX + formWidth - fileButtonWidth, layoutTop + 80, fileButtonWidth, 20,
                class_2561.method_43471("vlastskin.gui.edit.file_button"),
                b -> chooseFileForField(capeUrlField, true),
                0xFF00BCD4,
                0xFF00E5FF,
                0x8000BCD4,
                0x8000E5FF,
                0x80008A9C,
                0x8000B8CC,
                0xFFE0F7FA,
                0xFFFFFFFF
        );
        this.method_37063(chooseCapeFileButton);

        // Кнопка переключения модели
        this.modelToggleButton = new StyledButton(
                leftX, layoutTop + 110,
                120, 20,
                class_2561.method_43471(selectedModel.equals("slim") ? "vlastskin.gui.edit.model.slim" : "vlastskin.gui.edit.model.classic"),
                b -> toggleModel(),
                0xFFFF9800,
                0xFFFFB74D,
                0x80FF9800,
                0x80FFB74D,
                0x80E65100,
                0x80FF8F00,
                0xFFFFE0B2,
                0xFFFFFFFF
        );
        // Its label was chosen from selectedModel above, so the toggle starts in step with the
        // model taken from the entry or the config.
        this.method_37063(modelToggleButton);

        // The label reads "add" in add mode and "save" in edit mode; both run saveSkin.
        class_2561 saveButtonText = originalName != null ?
            class_2561.method_43471("vlastskin.gui.edit.save") :
            class_2561.method_43471("vlastskin.gui.edit.add");
        this.saveButton = new StyledButton(
                leftX, layoutTop + 140, 100, 20,
                saveButtonText,
                b -> saveSkin(),
                0xFF55FF55,
                0xFF66FF66,
                0x8055FF55,
                0x8066FF66,
                0x8033AA33,
                0x8044BB44,
                0xFFAAFFAA,
                0xFFFFFFFF
        );
        this.method_37063(saveButton);

        // Cancel switches back to the parent without writing anything to the gallery.
        this.cancelButton = new StyledButton(
                leftX + 110, layoutTop + 140, 100, 20,
                class_2561.method_43471("vlastskin.gui.edit.cancel"),
                b -> class_310.method_1551().method_1507(parent),
                0xFF3A7BC8,
                0xFF4A90E2,
                0x803A7BC8,
                0x804A90E2,
                0x801F2F47,
                0x8028445F,
                0xFFCCCCCC,
                0xFFFFFFFF
        );
        this.method_37063(cancelButton);

        // Инициализация превью скина во время добавления/редактирования
        this.updatePreview();

        // Загружаем текущие текстуры для предпросмотра в edit/add
        if (existingData != null && existingData.isValid()) {
            // Edit mode also loads the stored texture and cape directly, with no-op completion
            // callbacks. Each load has its own try block, so an exception from one does not stop
            // the other.
            String skinUrl = existingData.getTexture();
            String capeUrl = existingData.getCape();
            if (skinUrl != null && !skinUrl.isEmpty()) {
                try { TextureLoader.loadSkinTextureAsync(skinUrl, currentPreviewTexture, false, () -> {}); } catch (Exception e) { LOGGER.warn("Не удалось загрузить превью скина при инициализации: {}", e.getMessage()); }
            }
            if (capeUrl != null && !capeUrl.isEmpty()) {
                try { TextureLoader.loadSkinTextureAsync(capeUrl, currentCapePreviewTexture, true, () -> {}); } catch (Exception e) { LOGGER.warn("Не удалось загрузить превью плаща при инициализации: {}", e.getMessage()); }
            }
        }
    }

    /**
     * Переключает модель между default и slim.
     * Обновляет текст кнопки и запускает обновление предпросмотра.
     */
    private void toggleModel() {
        // Any value other than "slim" becomes "slim", so "default" toggles to "slim" and back to
        // "default".
        selectedModel = selectedModel.equals("slim") ? "default" : "slim";
        modelToggleButton.method_25355(class_2561.method_43471(selectedModel.equals("slim") ? "vlastskin.gui.edit.model.slim" : "vlastskin.gui.edit.model.classic"));
        // The reload happens only if field text changed; render reads the model flag directly when
        // drawing.
        updatePreview();
    }

    /**
     * Обновляет предпросмотр скина при изменении текстуры или модели.
     * Загружает текстуру асинхронно.
     */
    private void updatePreview() {
        // Both fields are trimmed, so leading or trailing spaces neither trigger a reload nor
        // reach the loader.
        String url = skinUrlField.method_1882().trim();
        String capeUrl = capeUrlField.method_1882().trim();
        // This runs every frame from render, so the text comparison is what keeps loads rare.
        // Typing "Steve" one key at a time can still start a lookup for "S", "St", "Ste", "Stev"
        // and "Steve", because each differs from the previous value.
        if (!url.isEmpty() && !url.equals(lastPreviewUrl)) {
            // The value is recorded before the load starts, so a failed load is not retried until
            // the text changes.
            lastPreviewUrl = url;
            try {
                // Text that isProbablyUrl accepts is loaded directly; anything else is treated as
                // a player name.
                if (isProbablyUrl(url)) {
                    TextureLoader.loadSkinTextureAsync(url, currentPreviewTexture, false, () -> {});
                } else {
                    // Ник игрока — резолвим URL скина и плаща
                    TextureLoader.resolvePlayerNameToSkinUrlAsync(url, (resolvedSkin, resolvedCape) -> {
                        // The lookup can return a skin, a cape, both or neither. Each non-empty
                        // result is loaded into its preview id, so a player's cape appears even
                        // when the cape field is empty.
                        if (resolvedSkin != null && !resolvedSkin.isEmpty()) {
                            TextureLoader.loadSkinTextureAsync(resolvedSkin, currentPreviewTexture, false, () -> {});
                        }
                        if (resolvedCape != null && !resolvedCape.isEmpty()) {
                            TextureLoader.loadSkinTextureAsync(resolvedCape, currentCapePreviewTexture, true, () -> {});
                        }
                    });
                }
            } catch (Exception e) {
                // This catches only what the loader calls throw before returning.
                LOGGER.warn("Не удалось загрузить превью скина: {}", e.getMessage());
            }
        }
        // Плащ: отдельно, чтобы не сбрасывался внутри блока скина
        if (!capeUrl.isEmpty() && !capeUrl.equals(lastPreviewCapeUrl)) {
            // The cape field is checked on its own. An explicit cape URL therefore loads even when
            // the skin field is unchanged or holds a player name, and it targets the same id as a
            // cape found through that name.
            lastPreviewCapeUrl = capeUrl;
            try {
                TextureLoader.loadSkinTextureAsync(capeUrl, currentCapePreviewTexture, true, () -> {});
            } catch (Exception e) {
                LOGGER.warn("Не удалось загрузить превью плаща: {}", e.getMessage());
            }
        }
    }

    /**
     * Сохраняет скин с валидацией данных.
     * Проверяет заполненность полей и уникальность имени.
     */
    private void saveSkin() {
        // All three values are trimmed before validation and storage.
        String name = nameField.method_1882().trim();
        String skinUrl = skinUrlField.method_1882().trim();
        String capeUrl = capeUrlField.method_1882().trim();

        // Очищаем предыдущее сообщение об ошибке
        errorMessage = class_2561.method_43473();

        // Валидация
        if (name.isEmpty()) {
            // Validation stops at the first failure, checking for an empty name, then an empty
            // skin field, then a duplicate name. The message stays until a field is edited or save
            // is pressed again.
            errorMessage = class_2561.method_43471("vlastskin.gui.edit.error.name_empty");
            return;
        }

        if (skinUrl.isEmpty()) {
            errorMessage = class_2561.method_43471("vlastskin.gui.edit.error.url_empty");
            return;
        }

        // Проверяем, не существует ли уже скин с таким именем
        // (кроме случая редактирования того же самого скина)
        if (originalName == null || !name.equals(originalName)) {
            // The duplicate check is skipped only when editing with an unchanged name, so renaming
            // onto another existing entry is refused.
            if (ConfigManager.isSkinNameExists(name)) {
                errorMessage = class_2561.method_43471("vlastskin.gui.edit.error.name_exists");
                return;
            }
        }

        // Если это URL - используем как есть, если имя игрока - резолвим в URL асинхронно
        if (isProbablyUrl(skinUrl)) {
            // A URL-like value is stored as typed, with the current model. The cape is set only
            // when its field is non-empty.
            SkinData skinData = new SkinData(skinUrl, "", selectedModel);
            if (!capeUrl.isEmpty()) {
                skinData.setCape(capeUrl);
            }
            // Удаляем скин со старым именем из галереи если имя было изменено (только вместе с сохранением нового)
            if (originalName != null && !name.equals(originalName)) {
                // On rename, the old entry is removed just before the new one is saved. Validation
                // failures return earlier, so they never remove the original.
                ConfigManager.removeFromGallery(originalName);
            }
            ConfigManager.saveToGallery(name, skinData);
            // The URL path finishes synchronously and returns to the parent at once.
            class_310.method_1551().method_1507(parent);
        } else {
            // For a player name, nothing is saved until the lookup completes. If it yields no
            // skin, the callback does nothing: the screen stays open and no error message is set.
            TextureLoader.resolvePlayerNameToSkinUrlAsync(skinUrl, (resolvedSkin, resolvedCape) -> {
                if (resolvedSkin != null && !resolvedSkin.isEmpty()) {
                    SkinData skinData = new SkinData(resolvedSkin, "", selectedModel);
                    // Если в поле плаща не задано, подставляем разрешённый плащ БЕЗ переопределения явного URL
                    String effectiveCape = capeUrl;
                    // An explicit cape field wins. If the field is empty and the lookup returns a
                    // cape URL, that URL is stored; if the field holds a value, the field value is
                    // stored.
                    if (effectiveCape.isEmpty() && resolvedCape != null && !resolvedCape.isEmpty()) {
                        effectiveCape = resolvedCape;
                    }
                    if (!effectiveCape.isEmpty()) {
                        skinData.setCape(effectiveCape);
                    }
                    if (originalName != null && !name.equals(originalName)) {
                        ConfigManager.removeFromGallery(originalName);
                    }
                    // The entry stores the resolved skin URL, not the name typed in the field.
                    ConfigManager.saveToGallery(name, skinData);
                    // Переходим на главный поток для смены экрана
                    class_310.method_1551().execute(() -> class_310.method_1551().method_1507(parent));
                }
            });
        }
    }

    /**
     * Проверяет, является ли строка URL.
     * Простая проверка по началу строки и наличию точки.
     * @param value проверяемая строка
     * @return true если строка похожа на URL
     */
    private boolean isProbablyUrl(String value) {
        // Any http, https or data prefix, or any dot anywhere, counts as a URL. So "Steve" is
        // treated as a player name, while "Steve.png" or "skins/steve.png" is treated as a URL.
        return value.startsWith("http://") || value.startsWith("https://") || value.startsWith("data:") || value.contains(".");
    }

    /**
     * Открывает системный диалог выбора файла PNG.
     * Читает файл в отдельном потоке и конвертирует в data URL.
     * @param target поле для записи результата
     * @param isCape true если выбирается плащ, false если скин
     */
    private void chooseFileForField(class_342 target, boolean isCape) {
        LOGGER.info("VlastSkin: opening file dialog (isCape={})", isCape);
        // The dialog and the file read run on a separate named thread. The native dialog call
        // blocks until the user closes it, and this keeps that wait off the calling thread.
        new Thread(() -> {
            try {
                String title = isCape
                        ? class_2561.method_43471("vlastskin.gui.edit.file_dialog.cape").getString()
                        : class_2561.method_43471("vlastskin.gui.edit.file_dialog.skin").getString();

                String selected;
                // The stack frame owns the filter buffer and the UTF-8 pattern string. Both are
                // released when the try block closes, which happens after the dialog has returned.
                try (org.lwjgl.system.MemoryStack stack = org.lwjgl.system.MemoryStack.stackPush()) {
                    org.lwjgl.PointerBuffer filters = stack.mallocPointer(1);
                    // One pattern is written and flip() limits the buffer to it, so the dialog
                    // gets a single "*.png" filter. The final false asks for a single file.
                    filters.put(stack.UTF8("*.png"));
                    filters.flip();
                    selected = org.lwjgl.util.tinyfd.TinyFileDialogs.tinyfd_openFileDialog(
                            title,
                            null,
                            filters,
                            "PNG Files",
                            false
                    );
                }

                // A null or empty result means the user cancelled, and nothing is changed.
                if (selected == null || selected.isEmpty()) {
                    LOGGER.info("VlastSkin: file dialog cancelled");
                    return; // отмена
                }

                Path path = Path.of(selected);
                // The whole file is read into memory. Its leading bytes, not its extension, decide
                // whether it is accepted.
                byte[] bytes = Files.readAllBytes(path);
                // A file without the PNG signature gets an error message box shown from this
                // thread, and the field is left untouched.
                if (!isPng(bytes)) {
                    LOGGER.warn("VlastSkin: selected file is not PNG");
                    String eTitle = class_2561.method_43471("vlastskin.gui.edit.file_dialog.error").getString();
                    String eMsg = class_2561.method_43471("vlastskin.gui.edit.file_dialog.not_png").getString();
                    org.lwjgl.util.tinyfd.TinyFileDialogs.tinyfd_messageBox(eTitle, eMsg, "ok", "error", false);
                    return;
                }

                // The bytes become a base64 data URL, which isProbablyUrl accepts through its
                // "data:" prefix, so saving stores the image inline.
                String b64 = java.util.Base64.getEncoder().encodeToString(bytes);
                String dataUrl = "data:image/png;base64," + b64;

                // Обновляем поле на главном потоке
                class_310.method_1551().execute(() -> {
                    target.method_1852(dataUrl);
                    // The load targets the same fixed preview id that updatePreview uses. Its
                    // completion callback records the data URL as last loaded, so after that the
                    // per-frame check does not load it again.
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
                // Any failure up to handing the result to the client thread is only logged, and
                // the field stays as it was.
                LOGGER.warn("VlastSkin: file dialog failed", t);
            }
        }, "VlastSkin-FileDialog").start();
    }

    /**
     * Проверяет сигнатуру PNG файла.
     * @param data байты файла
     * @return true если файл является PNG
     */
    private static boolean isPng(byte[] data) {
        // At least eight bytes are required; null or shorter input is rejected.
        if (data == null || data.length < 8) return false;
        // Compares the first eight bytes with the standard PNG file signature. The first byte is
        // masked because Java bytes are signed, and 0x89 would otherwise compare as negative.
        return (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G'
                && data[4] == 0x0D && data[5] == 0x0A && data[6] == 0x1A && data[7] == 0x0A;
    }

    /**
     * Отрисовка UI компонентов экрана.
     * Включает поля ввода, кнопки, превью модели и сообщения об ошибках.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The background is drawn first through the base implementation. If that throws an
        // IllegalStateException whose message mentions "blur", a translucent black fill covers the
        // screen instead; any other IllegalStateException propagates.
        try { super.method_25420(context, mouseX, mouseY, delta); } catch (IllegalStateException ise) {
            if (ise.getMessage() != null && ise.getMessage().contains("blur")) {
                context.method_25294(0, 0, this.field_22789, this.field_22790, 0x80000000);
            } else {
                throw ise;
            }
        }
        // The base render draws the widgets on top of the background.
        super.method_25394(context, mouseX, mouseY, delta);

        int centerX = this.field_22789 / 2;

        int centerY = this.field_22790 / 2;
        // Uses the same layoutTop formula as initialisation, so the title lines up with the form
        // rows.
        int layoutTop = Math.max(50, centerY - 100);

        // Заголовок с отступом
        int titleY = layoutTop - 20;
        // The title is centred 20 above the form's top, with the grey subtitle 14 below it.
        context.method_27534(this.field_22793, this.field_22785, centerX, titleY, 0xFFFFFF);

        // Подзаголовок
        class_2561 subtitle = originalName != null ?
            class_2561.method_43471("vlastskin.gui.edit.subtitle_edit_text") :
            class_2561.method_43471("vlastskin.gui.edit.subtitle_add_text");
        context.method_27534(this.field_22793, subtitle, centerX, titleY + 14, 0xAAAAAA);

        // Позиционирование превью в макете
        int margin = 24;
        // Copies the initialisation layout. The drawn preview box and the click test in mouse
        // handling both depend on these numbers.
        int previewSize = Math.min(160, Math.max(100, this.field_22790 / 4));
        boolean twoColumns = this.field_22789 >= 540;

        int previewX, previewY;
        if (twoColumns) {
            previewX = this.field_22789 - margin - previewSize;
            previewY = layoutTop + 10;
        } else {
            previewX = (this.field_22789 - previewSize) / 2;
            // In one column the box is centred horizontally, 200 below layoutTop and therefore
            // below the save/cancel row at +140.
            previewY = layoutTop + 200; // ниже строк формы
        }

        // Polls the fields every frame; the text comparison in updatePreview keeps this from
        // reloading on each call.
        updatePreview();
        // Предпросмотр через улучшенную отрисовку (GuiRenderUtils)
        try {
            int x0 = previewX;
            int y0 = previewY;
            int size = previewSize;
            // The model is anchored at the box's horizontal centre, 6 pixels below its bottom
            // edge, and scaled to half the box size. A 120 box at (710, 150) puts the anchor at
            // (770, 276) with scale 60.
            int centerXP = x0 + size / 2;
            int drawYP = y0 + size + 6;
            // Используем реальные текстуры для предпросмотра
            class_2960 previewTexture = currentPreviewTexture != null ? currentPreviewTexture : class_2960.method_60655("vlastskin", "preview_temp");
            class_2960 previewCapeTexture = currentCapePreviewTexture;
            // Any casing of "slim" selects the slim model for drawing.
            boolean slim = "slim".equalsIgnoreCase(selectedModel);
            float draw = size * 0.5f;
            // Any throwable from the model drawing or its label is swallowed, so the error banner
            // below still draws.
            GuiRenderUtils.drawPlayerModelPreview(
                context, centerXP, drawYP, (int) draw, previewYawDelta, previewPitchDelta,
                previewTexture, previewCapeTexture, slim
            );
            // Подпись
            context.method_27535(this.field_22793, class_2561.method_43471("vlastskin.gui.edit.preview"), x0, y0 - 2, 0xAAAAAA);
        } catch (Throwable t) {
            // молча
        }

        // Сообщение об ошибке внизу экрана
        if (!errorMessage.getString().isEmpty()) {
            // The error banner sits 40 above the bottom edge. Its translucent backdrop extends 5
            // above and 15 below the text position and is inset 20 from each side.
            int errorY = this.field_22790 - 40;
            context.method_25294(20, errorY-5, this.field_22789-20, errorY+15, 0x80000000);
            context.method_27534(this.field_22793, errorMessage, this.field_22789 / 2, errorY, 0xFF6666);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The base handler runs first so widgets still receive the click. A hit on the preview box
        // then overrides its return value.
        boolean handled = super.method_25402(mouseX, mouseY, button);
        // Пересчёт геометрии превью
        int centerY = this.field_22790 / 2;
        // Geometry repeated from render; if either copy changes alone, clicks and the drawn
        // preview drift apart.
        int layoutTop = Math.max(50, centerY - 100);
        int margin = 24;
        int previewSize = Math.min(160, Math.max(100, this.field_22790 / 4));
        boolean twoColumns = this.field_22789 >= 540;
        int previewX, previewY;
        if (twoColumns) {
            previewX = this.field_22789 - margin - previewSize;
            previewY = layoutTop + 10;
        } else {
            previewX = (this.field_22789 - previewSize) / 2;
            previewY = layoutTop + 200;
        }
        int x0 = previewX;
        int y0 = previewY;
        int size = previewSize;
        // A left press inside the box, edges included, starts a drag. For a 120 box at (710, 150)
        // this covers x 710..830 and y 150..270.
        if (button == 0 && mouseX >= x0 && mouseX <= x0 + size && mouseY >= y0 && mouseY <= y0 + size) {
            draggingPreview = true;
            return true;
        }
        // A right press inside the same box resets the rotation to the initial 180 and 0.
        if (button == 1 && mouseX >= x0 && mouseX <= x0 + size && mouseY >= y0 && mouseY <= y0 + size) {
            previewYawDelta = 180f; // исходный поворот превью
            previewPitchDelta = 0f;
            return true;
        }
        // Outside the box, the base handler's result is returned unchanged.
        return handled;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // While dragging, horizontal movement adds directly to yaw, so dragging 30 to the right
        // from 180 gives 210. Vertical movement is ignored, and yaw is never wrapped.
        if (draggingPreview && button == 0) {
            previewYawDelta += (float) deltaX;
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Only a left release ends the drag, and that release is consumed; other releases go to
        // the widgets.
        if (draggingPreview && button == 0) {
            draggingPreview = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Управление поведением паузы игры.
     * @return всегда false (игра не ставится на паузу)
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Left empty on purpose. The render method calls super.method_25420 explicitly, which bypasses
     * this override.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Фон уже нарисован в method_25394; базовый render вызывает этот метод ещё раз, а второй блюр за кадр бросает исключение
    }
}

/*
 * Shows the skins stored in the config gallery as a single row of six tiles per page, using at
 * most the first 100 names. Each tile has a rotating player preview, select and edit buttons, and
 * a delete cross. Initialisation reads the names, picks the active entry and its page, starts
 * texture loading with timed retries, and adds the add and close widgets. Each frame the render
 * method redraws everything and stores the hovered custom control's action in
 * currentClickableButton. The next left click runs that action, so clicks depend on the hover
 * state from the most recent render. Choosing a skin applies it locally, sends it, saves the
 * selection and calls onPick; a deletion rebuilds the screen by clearing the children and running
 * init again.
 */
package valdarel.vlastskin.client.gui;

import valdarel.vlastskin.client.config.ConfigManager;
import valdarel.vlastskin.client.skin.ClientSkinManager;
import valdarel.vlastskin.client.ui.StyledButton;
import valdarel.vlastskin.client.util.TextureLoader;
import valdarel.vlastskin.skin.SkinData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_155;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The parent is reopened by the close buttons and is passed to the editor and confirmation screens
 * that this screen opens.
 */
public class GalleryPickerScreen extends class_437 {
    private final class_437 parent;
    /**
     * Receives the gallery name after a skin has been applied; it may be null, and the apply path
     * checks for that before calling it.
     */
    private final Consumer<String> onPick;
    /**
     * Gallery names in display order. The list is reassigned on init and after a deletion and is
     * cut to 100 entries, so paging stops at page 17, since (100 + 5) / 6 = 17.
     */
    private List<String> names;
    // Кэш текстур скинов и плащей
    private final Map<String, class_2960> skinTextures = new HashMap<>();
    /**
     * A key is added by a load callback only after that texture has finished loading. A missing
     * key makes the preview show its placeholder, and for skins it also leads to another attempt.
     */
    private final Map<String, class_2960> capeTextures = new HashMap<>();
    // Счетчик попыток загрузки для каждого скина
    private final Map<String, Integer> loadAttempts = new HashMap<>();
    /**
     * Grows by twice the frame delta on every frame and is never wrapped. The preview yaw is 180
     * plus this value plus 15 degrees per column, so neighbouring tiles turn out of phase.
     */
    private float rotationYaw = 0;
    // Пагинация
    private int currentPage = 0;
    /**
     * Also serves as the column count, so one page is exactly one row. With 13 names there are (13
     * + 5) / 6 = 3 pages, and the last page holds one tile.
     */
    private static final int SKINS_PER_PAGE = 6;
    // Для отслеживания мыши
    private double mouseX = 0;
    /**
     * Cursor position from the last render or mouse event; drawButton, drawDeleteButton and the
     * paging code test it against inclusive bounds.
     */
    private double mouseY = 0;
    /**
     * Action under the cursor as found by the last render. It is cleared at the start of each
     * frame and after it runs, so an old action cannot fire on a later click.
     */
    private Runnable currentClickableButton = null;

    // Текущий активный скин
    private String currentActiveSkinName = null;

    // Список областей крестиков для рендеринга поверх всего
    private final List<CrossArea> crossAreas = new ArrayList<>();

    // Флаг совместимости версии
    private boolean isVersionSupported = true;
    /**
     * Split on newlines and drawn in red one line every 12 pixels from y 25, but only while
     * isVersionSupported is false.
     */
    private String versionWarningMessage = "";

    /**
     * Hit box and action for one delete cross. These are collected while the tiles are drawn and
     * painted after everything else, so the crosses sit on top and their hover test runs last.
     */
    private static class CrossArea {
        final int x, y, width, height;
        final Runnable onClick;

        CrossArea(int x, int y, int width, int height, Runnable onClick) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.onClick = onClick;
        }
    }

    /**
     * The version check runs once here rather than in init, so resizing or rebuilding the screen
     * does not repeat it.
     */
    public GalleryPickerScreen(class_437 parent, Consumer<String> onPick) {
        super(class_2561.method_43471("vlastskin.gui.gallery.title"));
        this.parent = parent;
        this.onPick = onPick;
        checkVersionCompatibility();
    }

    /**
     * Reads the version string from the client and, if that throws, from the shared game
     * constants, then logs it. When both lookups throw it logs that compatibility is assumed and
     * returns early. Every path leaves isVersionSupported true.
     */
    private void checkVersionCompatibility() {
        String currentVersion = null;

        // Пытаемся получить версию игры разными способами
        try {
            currentVersion = class_310.method_1551().method_1515();
        } catch (Exception e) {
            try {
                currentVersion = class_155.method_16673().method_48019();
            } catch (Exception e2) {
                // Если не можем определить версию, считаем что поддерживается
                currentVersion = "1.21.x";
                isVersionSupported = true;
                System.out.println("[VlastSkin] Не удалось определить версию игры, предполагаем совместимость");
                return;
            }
        }

        System.out.println("[VlastSkin] Текущая версия игры: " + currentVersion);

        isVersionSupported = true;
    }

    /**
     * Builds the widget set. It runs when the screen opens, on resize and after a deletion, each
     * time after the children have been cleared. Texture loading restarts for every valid listed
     * entry, which sets each attempt counter back to 0.
     */
    @Override
    protected void method_25426() {
        names = ConfigManager.listGalleryNames();
        // Проверяем сохранённый выбор из галереи (приоритет) или текущий активный скин
        String savedName = ConfigManager.getLastGallerySelectionName();

        // Если есть сохранённый выбор из галереи, используем его
        if (savedName != null && !savedName.isEmpty() && names.contains(savedName)) {
            // A stored gallery selection is used only if that name is still in the list. Otherwise
            // the name of the currently active skin is used, and that name may not be in the
            // gallery at all.
            currentActiveSkinName = savedName;
        } else {
            // Иначе берём имя текущего активного скина
            currentActiveSkinName = ConfigManager.getCurrentActiveSkinName();
        }

        // Устанавливаем страницу на ту, где находится активный скин
        if (currentActiveSkinName != null && names.contains(currentActiveSkinName)) {
            // Moves to the page that holds the active skin; for example, index 7 gives page 7 / 6
            // = 1, the second page. If the name is absent, the page keeps its earlier value.
            int skinIndex = names.indexOf(currentActiveSkinName);
            currentPage = skinIndex / SKINS_PER_PAGE;
        }

        int bh = 100;

        // With an empty gallery only the add and close buttons are created, 40 pixels above the
        // bottom instead of 60, and no textures are loaded.
        if (names.isEmpty()) {
            this.method_37063(new StyledButton(
                    20, this.field_22790 - 40, 120, 20,
                    class_2561.method_43471("vlastskin.gui.gallery.add_skin"),
                    b -> class_310.method_1551().method_1507(new SkinEditScreen(this)),
                    0xFF55FF55, 0xFF66FF66,
                    0x8055FF55, 0x8066FF66,
                    0x8033AA33, 0x8044BB44,
                    0xFFAAFFAA, 0xFFFFFFFF
            ));
            this.method_37063(new StyledButton(
                    field_22789 - 120, field_22790 - 40, 100, 20,
                    class_2561.method_43471("vlastskin.gui.close"),
                    b -> {
                        // Reopens the parent screen, or passes null when there is no parent.
                        if (parent != null) {
                            class_310.method_1551().method_1507(parent);
                        } else {
                            class_310.method_1551().method_1507(null);
                        }
                    },
                    0xFF3A7BC8, 0xFF4A90E2,
                    0x803A7BC8, 0x804A90E2,
                    0x801F2F47, 0x8028445F,
                    0xFFCCCCCC, 0xFFFFFFFF
            ));
            return;
        }

        // Ограничиваем общее количество скинов до 100
        if (names.size() > 100) {
            // Keeps the first 100 names and pulls the page back to the last one that still exists,
            // which is index (100 - 1) / 6 = 16.
            names = names.subList(0, 100);
            currentPage = Math.min(currentPage, (names.size() - 1) / SKINS_PER_PAGE);
        }

        // Предзагрузка текстур для всех скинов
        for (String name : names) {
            // Entries that are missing or fail isValid get no textures; the renderer skips them as
            // well.
            SkinData data = ConfigManager.getFromGallery(name);
            if (data != null && data.isValid()) {
                loadSkinTextures(name, data);
            }
        }

        // Кнопки действий
        this.method_37063(new StyledButton(
                20, this.field_22790 - 60, 120, 20,
                class_2561.method_43471("vlastskin.gui.gallery.add_skin"),
                b -> class_310.method_1551().method_1507(new SkinEditScreen(this)),
                0xFF55FF55, 0xFF66FF66,
                0x8055FF55, 0x8066FF66,
                0x8033AA33, 0x8044BB44,
                0xFFAAFFAA, 0xFFFFFFFF
        ));

        // The close button sits 120 pixels in from the right edge. Both action buttons are 60
        // pixels above the bottom, on the same row as the paging controls in the middle.
        this.method_37063(new StyledButton(
                field_22789 - 120, field_22790 - 60, 100, 20,
                class_2561.method_43471("vlastskin.gui.close"),
                b -> {
                    if (parent != null) {
                        class_310.method_1551().method_1507(parent);
                    } else {
                        class_310.method_1551().method_1507(null);
                    }
                },
                0xFF3A7BC8, 0xFF4A90E2,
                0x803A7BC8, 0x804A90E2,
                0x801F2F47, 0x8028445F,
                0xFFCCCCCC, 0xFFFFFFFF
        ));
    }

    /**
     * Starts a new load chain at attempt 0. It leaves any cached id in place, so an already loaded
     * preview stays visible while the reload runs.
     */
    private void loadSkinTextures(String name, SkinData data) {
        // Сброс счетчика попыток
        loadAttempts.put(name, 0);
        attemptLoadSkinTextures(name, data);
    }

    /**
     * Each attempt registers the skin, and the cape when one is set, under ids that end in the
     * attempt number, so a retry never reuses an earlier id; the second try, for example, uses the
     * suffix _1. After attempts 0, 1 and 2 the chain stops.
     */
    private void attemptLoadSkinTextures(String name, SkinData data) {
        int attempts = loadAttempts.getOrDefault(name, 0);

        // Ограничиваем количество попыток
        if (attempts >= 3) {
            return;
        }

        // Используем асинхронную загрузку с колбэком для скина
        class_2960 skinId = class_2960.method_60655("vlastskin", "gallery_skin_" + name.hashCode() + "_" + attempts);

        // The callback only stores the id. The preview is drawn once the map has the id and the
        // loader reports a texture larger than 1 by 1.
        TextureLoader.loadSkinTextureAsync(data.getTexture(), skinId, false, () -> {
            skinTextures.put(name, skinId);
        });

        // Загружаем плащ если есть
        if (data.getCape() != null && !data.getCape().isEmpty()) {
            // The cape load uses the same attempt suffix, but its result does not decide whether
            // another attempt is made.
            class_2960 capeId = class_2960.method_60655("vlastskin", "gallery_cape_" + name.hashCode() + "_" + attempts);
            TextureLoader.loadSkinTextureAsync(data.getCape(), capeId, true, () -> {
                capeTextures.put(name, capeId);
            });
        }

        // Проверяем через некоторое время, загрузились ли текстуры
        new Thread(() -> {
            // A short-lived thread waits 3 seconds and then hands the check to the client thread
            // through execute, so the counter update and any retry happen there. Only the skin map
            // is checked, so a missing cape on its own starts no retry.
            try {
                Thread.sleep(3000);
                class_310.method_1551().execute(() -> {
                    // The key appears as soon as the callback of any attempt fires, so a late
                    // callback from an earlier attempt also ends the chain.
                    if (!skinTextures.containsKey(name)) {
                        // Если не загрузились, пробуем снова
                        loadAttempts.put(name, attempts + 1);
                        attemptLoadSkinTextures(name, data);
                    }
                });
            } catch (InterruptedException e) {
                // Игнорируем
            }
        }, "VlastSkin-GalleryRetry").start();
    }

    /**
     * Draws the frame and also decides what the next click will do. Every custom button and cross
     * runs its hover test here, and the last hovered one drawn sets currentClickableButton.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.currentClickableButton = null;
        this.crossAreas.clear(); // Очищаем список crossAreas в начале рендеринга!

        // Защита от ошибки blur при отрисовке фона
        try {
            // Only an IllegalStateException whose message mentions blur is absorbed and replaced
            // by a half-transparent black fill; any other exception is rethrown.
            super.method_25420(context, mouseX, mouseY, delta);
        } catch (IllegalStateException e) {
            if (e.getMessage() != null && e.getMessage().contains("blur")) {
                // Ошибка blur - рисуем затемнённый фон вручную
                context.method_25294(0, 0, this.field_22789, this.field_22790, 0x80000000);
            } else {
                throw e;
            }
        }

        // Draws the widgets added in init before the title and tiles, so those are painted over
        // the widgets.
        super.method_25394(context, mouseX, mouseY, delta);

        // Заголовок
        context.method_27534(this.field_22793,
                class_2561.method_43471("vlastskin.gui.gallery.select_title"),
                this.field_22789 / 2, 4, 0xFFFFFF);

        // Показываем сообщение о совместимости версии
        if (!isVersionSupported) {
            String[] lines = versionWarningMessage.split("\n");
            int warningY = 25;
            for (String line : lines) {
                context.method_27534(this.field_22793,
                        class_2561.method_43470(line),
                        this.field_22789 / 2, warningY, 0xFF5555);
                warningY += 12;
            }
        }

        // Checked before any grid math, so an empty or missing list never reaches the page
        // arithmetic below.
        if (names == null || names.isEmpty()) {
            context.method_27534(this.field_22793,
                    class_2561.method_43471("vlastskin.gui.gallery.empty"),
                    this.field_22789 / 2, this.field_22790 / 2, 0xAAAAAA);
            return;
        }

        // Размеры сетки - 6 колонок
        int columns = SKINS_PER_PAGE; // 6 колонок
        int gap = 14;
        int previewSize = 48;

        // Увеличиваем размеры квадратиков
        int bw = 80;
        int bh = 100;

        // Центрируем сетку горизонтально и вертикально
        int totalWidth = columns * bw + (columns - 1) * gap;
        // Six 80-pixel tiles with five 14-pixel gaps take 550 pixels, so on a screen 854 pixels
        // wide the row starts at 427 - 275 = 152. On a screen 480 pixels tall the row top is
        // max(20, 190 - 20) = 170, and the floor of 20 keeps it below the title.
        int startX = this.field_22789 / 2 - totalWidth / 2;

        // Уменьшаем отступ сверху для лучшего центрирования
        int startY = Math.max(20, (this.field_22790 - bh) / 2 - 20);

        // Убеждаемся, что имена скинов не выходят за границы 100
        if (names.size() > 100) {
            names = names.subList(0, 100);
        }

        // Определяем какие скины показывать на текущей странице
        int startIndex = currentPage * SKINS_PER_PAGE;
        // Slice for the current page. On page index 2 with 13 names it covers indices 12 up to 13,
        // with the end excluded, so one tile is shown.
        int endIndex = Math.min(startIndex + SKINS_PER_PAGE, names.size());

        // Рисуем скины для текущей страницы
        List<String> visibleSkins = new ArrayList<>();
        // Invalid entries are dropped before layout, so the remaining tiles close up to the left
        // instead of leaving gaps.
        for (int i = startIndex; i < endIndex; i++) {
            String name = names.get(i);
            SkinData data = ConfigManager.getFromGallery(name);
            if (data != null && data.isValid()) {
                visibleSkins.add(name);
            }
        }

        for (int i = 0; i < visibleSkins.size(); i++) {
            String name = visibleSkins.get(i);
            SkinData data = ConfigManager.getFromGallery(name);
            if (data == null || !data.isValid()) continue;

            // Вычисляем позицию с учетом всех 6 колонок
            int x = startX + i * (bw + gap);
            // The column comes from the tile's index among the valid tiles on this page, not from
            // its index in the gallery.
            int y = startY;

            // Проверяем является ли этот скин текущим активным
            boolean isCurrentSkin = name.equals(currentActiveSkinName);

            // Фон квадратика
            context.method_25294(x, y, x + bw, y + bh, 0xFF1A1A1A);

            // Рамка (тонкая для фона)
            context.method_25294(x, y, x + bw, y + 1, 0xFF666666);
            // These four one-pixel strips make a grey edge inside the tile; the white highlight
            // for the active skin is drawn one pixel outside it.
            context.method_25294(x, y + bh - 1, x + bw, y + bh, 0xFF666666);
            context.method_25294(x, y, x + 1, y + bh, 0xFF666666);
            context.method_25294(x + bw - 1, y, x + bw, y + bh, 0xFF666666);

            // Рисуем белую рамку вокруг текущего скина
            if (isCurrentSkin) {
                // Внешняя белая рамка (толщина 1 пиксель)
                int borderColor = 0xFFFFFFFF;
                // Верхняя линия
                context.method_25294(x - 1, y - 1, x + bw + 1, y, borderColor);
                // Нижняя линия
                context.method_25294(x - 1, y + bh, x + bw + 1, y + bh + 1, borderColor);
                // Левая линия
                context.method_25294(x - 1, y - 1, x, y + bh + 1, borderColor);
                // Правая линия
                context.method_25294(x + bw, y - 1, x + bw + 1, y + bh + 1, borderColor);

            }

            // Название скина (центрировано)
            int titleX = x + bw / 2 - field_22793.method_1727(name) / 2;
            int titleColor = isCurrentSkin ? 0xFFFFFFFF : 0xFFFFFF;
            context.method_27535(this.field_22793,
                    class_2561.method_43470(name),
                    titleX, y + 8, titleColor);

            // Кнопки действий - чуть ниже
            if (isCurrentSkin) {
                // Если это текущий скин - показываем "Активный" и "Редактировать"
                drawButton(context, class_2561.method_43471("vlastskin.gui.gallery.active").getString(), x + bw / 2 - 30, y + bh + 5, 60, 20,
                        () -> {}, true);
                // The active tile gets an Active button with a no-op action and alwaysDisabled
                // set, so it is drawn greyed and never becomes the click target. Edit opens the
                // editor for this name on both branches.
                drawButton(context, class_2561.method_43471("vlastskin.gui.gallery.edit").getString(), x + bw / 2 - 30, y + bh + 30, 60, 20,
                        () -> editSkinFromGallery(name));
            } else {
                // Если это не текущий - показываем "Выбрать" и "Редактировать"
                drawButton(context, class_2561.method_43471("vlastskin.gui.gallery.select").getString(), x + bw / 2 - 30, y + bh + 5, 60, 20,
                        () -> applySkinFromGallery(name));
                // Select applies this skin. Both buttons are 60 pixels wide, centred under the
                // tile, at 5 and 30 pixels below its bottom edge.
                drawButton(context, class_2561.method_43471("vlastskin.gui.gallery.edit").getString(), x + bw / 2 - 30, y + bh + 30, 60, 20,
                        () -> editSkinFromGallery(name));
            }

            // Крестик 10x10 у правого верхнего угла квадратика
            crossAreas.add(new CrossArea(x + bw - 0, y - 2, 10, 10, () -> showDeleteConfirm(name)));

            // Рендерим игрока
            class_2960 skinId = skinTextures.get(name);
            // The cape id may be null. Whether the skin id exists decides which of three looks the
            // preview area gets.
            class_2960 capeId = capeTextures.get(name);
            // Any model value other than slim, including null, gives wide arms.
            boolean slimArms = "slim".equals(data.getModel());

            if (skinId != null) {
                try {
                    // Проверяем, что текстура уже загружена
                    boolean textureReady = true;
                    try {
                        int[] skinSz = TextureLoader.getTextureSize(skinId);
                        // A texture counts as ready only when the loader returns a two-element
                        // size with both sides above 1. A null array, any other shape or an
                        // exception counts as still loading.
                        textureReady = skinSz != null && skinSz.length == 2 && skinSz[0] > 1 && skinSz[1] > 1;
                    } catch (Throwable ignored) {
                        textureReady = false;
                    }

                    // The preview size is 48 * 0.6 = 28.8, which truncates to 28. Each column adds
                    // 15 degrees to the yaw.
                    if (textureReady) {
                        // Рендерим модель в центре квадратика (ниже, без пересечения с заголовком)
                        GuiRenderUtils.drawPlayerModelPreview(context, x + bw / 2, y + bh / 2 + 14,
                                (int) (previewSize * 0.6), 180.0F + rotationYaw + i * 15, 0.0F, skinId, capeId, slimArms);
                    } else {
                        // Показываем заглушку пока текстура загружается
                        int fallbackSize = (int) (previewSize * 0.6);
                        context.method_25294(x + bw / 2 - fallbackSize / 2, y + bh / 2 + 10 - fallbackSize / 2,
                                x + bw / 2 + fallbackSize / 2, y + bh / 2 + 10 + fallbackSize / 2, 0xFF444444);
                        context.method_27534(this.field_22793,
                                class_2561.method_43471("vlastskin.gui.gallery.loading"), x + bw / 2, y + bh / 2 + 10 - 4, 0xAAAAAA);
                    }
                } catch (Throwable renderError) {
                    // Если что-то пошло не так, показываем ошибку загрузки
                    int fallbackSize = (int) (previewSize * 0.6);
                    // If the size lookup or the preview throws, a lighter grey box with an error
                    // label is drawn in place of the model.
                    context.method_25294(x + bw / 2 - fallbackSize / 2, y + bh / 2 + 10 - fallbackSize / 2,
                            x + bw / 2 + fallbackSize / 2, y + bh / 2 + 10 + fallbackSize / 2, 0xFF666666);
                    context.method_27534(this.field_22793,
                            class_2561.method_43471("vlastskin.gui.gallery.error"), x + bw / 2, y + bh / 2 + 10 - 4, 0xFFFFFF);
                }
            } else {
                // Если текстуры еще не загружены, показываем заглушку
                int fallbackSize = (int) (previewSize * 0.6);
                // With no id yet, the darkest grey box is drawn with the loading label, centred 10
                // pixels below the middle of the tile like the other placeholders.
                context.method_25294(x + bw / 2 - fallbackSize / 2, y + bh / 2 + 10 - fallbackSize / 2,
                        x + bw / 2 + fallbackSize / 2, y + bh / 2 + 10 + fallbackSize / 2, 0xFF333333);
                context.method_27534(this.field_22793,
                        class_2561.method_43471("vlastskin.gui.gallery.loading"), x + bw / 2, y + bh / 2 + 10 - 4, 0xAAAAAA);
            }
        }

        // Advances once per frame, after all the tiles, so every tile in one frame uses the same
        // base angle.
        rotationYaw += delta * 2;

        // Рисуем кнопки навигации
        renderNavigationButtons(context, this.field_22789 / 2, field_22790 - 60);

        // Рендерим крестики ПОВЕРХ всего
        for (CrossArea area : crossAreas) {
            // The crosses are drawn after the tiles, buttons and paging controls, so they appear
            // on top. Their hover test runs last, so a hovered cross replaces any button action
            // set earlier in the same frame.
            drawDeleteButton(context, area.x, area.y, area.width, area.height, area.onClick);
        }
    }

    /**
     * Draws the previous arrow, the page counter and the next arrow. The click handler repeats the
     * same geometry (left at centre - 100, right at centre + 60, 40 by 20), so both must change
     * together. The counter box changes colour on hover but has no click action.
     */
    private void renderNavigationButtons(class_332 context, int centerX, int navY) {
        // Ceiling division: 12 names give (12 + 5) / 6 = 2 pages. The list is not empty here,
        // because render returns earlier when it is.
        int totalPages = (names.size() + SKINS_PER_PAGE - 1) / SKINS_PER_PAGE;
        boolean canGoLeft = currentPage > 0;
        boolean canGoRight = currentPage < totalPages - 1;

        int buttonWidth = 40;
        int buttonHeight = 20;

        // Левая кнопка
        int leftX = centerX - 100;
        int leftY = navY;
        boolean leftHovered = mouseX >= leftX && mouseX <= leftX + buttonWidth && mouseY >= leftY && mouseY <= leftY + buttonHeight;

        // A disabled arrow keeps its darker fill and border whether or not it is hovered.
        int leftColor = canGoLeft ? (leftHovered ? 0xFF555555 : 0xFF333333) : 0xFF222222;
        int leftBorder = canGoLeft ? (leftHovered ? 0xFFAAAAAA : 0xFF666666) : 0xFF444444;
        int leftTextColor = canGoLeft ? 0xFFFFFF : 0xFF888888;

        context.method_25294(leftX, leftY, leftX + buttonWidth, leftY + buttonHeight, leftColor);
        context.method_25294(leftX, leftY, leftX + buttonWidth, leftY + 1, leftBorder);
        context.method_25294(leftX, leftY + buttonHeight - 1, leftX + buttonWidth, leftY + buttonHeight, leftBorder);
        context.method_25294(leftX, leftY, leftX + 1, leftY + buttonHeight, leftBorder);
        context.method_25294(leftX + buttonWidth - 1, leftY, leftX + buttonWidth, leftY + buttonHeight, leftBorder);
        context.method_27534(this.field_22793, class_2561.method_43471("vlastskin.gui.gallery.prev_page"),
                leftX + buttonWidth / 2, leftY + buttonHeight / 2 - this.field_22793.field_2000 / 2, leftTextColor);

        // Центральная кнопка (текущая страница/всего)
        int pageX = centerX - 30;
        int pageY = navY;
        int pageWidth = 60;
        boolean pageHovered = mouseX >= pageX && mouseX <= pageX + pageWidth && mouseY >= pageY && mouseY <= pageY + buttonHeight;

        int pageColor = pageHovered ? 0xFF444444 : 0xFF333333;
        int pageBorder = pageHovered ? 0xFFAAAAAA : 0xFF666666;

        context.method_25294(pageX, pageY, pageX + pageWidth, pageY + buttonHeight, pageColor);
        context.method_25294(pageX, pageY, pageX + pageWidth, pageY + 1, pageBorder);
        context.method_25294(pageX, pageY + buttonHeight - 1, pageX + pageWidth, pageY + buttonHeight, pageBorder);
        context.method_25294(pageX, pageY, pageX + 1, pageY + buttonHeight, pageBorder);
        context.method_25294(pageX + pageWidth - 1, pageY, pageX + pageWidth, pageY + buttonHeight, pageBorder);
        // Shown one-based, so page index 0 of 3 pages reads 1/3.
        String pageText = (currentPage + 1) + "/" + totalPages;
        context.method_27534(this.field_22793, class_2561.method_43470(pageText),
                pageX + pageWidth / 2, pageY + buttonHeight / 2 - this.field_22793.field_2000 / 2, 0xFFFFFF);

        // Правая кнопка
        int rightX = centerX + 60;
        int rightY = navY;
        boolean rightHovered = mouseX >= rightX && mouseX <= rightX + buttonWidth && mouseY >= rightY && mouseY <= rightY + buttonHeight;

        int rightColor = canGoRight ? (rightHovered ? 0xFF555555 : 0xFF333333) : 0xFF222222;
        int rightBorder = canGoRight ? (rightHovered ? 0xFFAAAAAA : 0xFF666666) : 0xFF444444;
        int rightTextColor = canGoRight ? 0xFFFFFF : 0xFF888888;

        context.method_25294(rightX, rightY, rightX + buttonWidth, rightY + buttonHeight, rightColor);
        context.method_25294(rightX, rightY, rightX + buttonWidth, rightY + 1, rightBorder);
        context.method_25294(rightX, rightY + buttonHeight - 1, rightX + buttonWidth, rightY + buttonHeight, rightBorder);
        context.method_25294(rightX, rightY, rightX + 1, rightY + buttonHeight, rightBorder);
        context.method_25294(rightX + buttonWidth - 1, rightY, rightX + buttonWidth, rightY + buttonHeight, rightBorder);
        context.method_27534(this.field_22793, class_2561.method_43471("vlastskin.gui.gallery.next_page"),
                rightX + buttonWidth / 2, rightY + buttonHeight / 2 - this.field_22793.field_2000 / 2, rightTextColor);
    }

    /**
     * Applies the skin locally first, then sends its JSON form, then saves the choice and records
     * the gallery name, and finally reports the name to onPick.
     */
    private void applySkinFromGallery(String name) {
        // При неподдерживаемой версии игры скин не применяем
        if (!isVersionSupported) {
            System.out.println("[VlastSkin] Применение скина заблокировано - неподдерживаемая версия игры");
            return;
        }

        SkinData data = ConfigManager.getFromGallery(name);
        // Returns silently when the entry has been removed or is invalid.
        if (data == null || !data.isValid()) return;

        String url = data.getTexture();
        // A null or empty model falls back to default, and that value is what gets applied, sent
        // and remembered.
        String model = (data.getModel() != null && !data.getModel().isEmpty()) ? data.getModel() : "default";
        String capeUrl = data.getCape();

        // Сначала загружаем локально для предпросмотра
        ClientSkinManager.applyLocalSkin(url, model);
        ClientSkinManager.applyLocalCape(capeUrl);

        // Получаем скин в формате JSON
        SkinData skinData = new SkinData(url, "", model);
        // The object that is sent is built fresh from the url and model with an empty second
        // field; the cape is set only when it is not empty.
        if (capeUrl != null && !capeUrl.isEmpty()) {
            skinData.setCape(capeUrl);
        }
        String skinJson = skinData.toJson();

        // Отправляем обновление скина
        ClientSkinManager.sendSkinUpdate(skinJson);

        // Запоминаем выбор
        ConfigManager.rememberSelection(url, model, 20);
        // A null cape is stored as an empty string, and the config is saved right after.
        ConfigManager.get().lastCapeUrl = capeUrl != null ? capeUrl : "";
        ConfigManager.save();

        // Обновляем текущий активный скин
        this.currentActiveSkinName = name;
        // The highlight moves on the next frame without rebuilding any widgets, and the stored
        // name makes the next init select this tile.
        ConfigManager.setLastGallerySelectionName(name);

        // Вызываем колбэк для обновления текущего скина на превью
        if (onPick != null) {
            onPick.accept(name);
        }
    }

    private void editSkinFromGallery(String name) {
        // Opens the editor with this screen as its parent and the gallery name to edit.
        class_310.method_1551().method_1507(new SkinEditScreen(this, name));
    }

    private void showDeleteConfirm(String name) {
        // The entry is removed only through the confirmation screen's callback; this screen is
        // that screen's parent.
        class_310.method_1551().method_1507(new DeleteConfirmScreen(this, name, () -> deleteSkinFromGallery(name)));
    }

    /**
     * Removes the entry and its cached ids and attempt count, reloads the names, keeps the page
     * within range and rebuilds the widgets.
     */
    private void deleteSkinFromGallery(String name) {
        ConfigManager.removeFromGallery(name);

        // Удаляем из кэша текстур и сбрасываем попытки
        skinTextures.remove(name);
        capeTextures.remove(name);
        loadAttempts.remove(name);

        // Обновляем список и перерисовываем экран
        names = ConfigManager.listGalleryNames();

        // Если список пуст - сбрасываем страницу и устанавливаем currentActiveSkinName в null
        if (names == null || names.isEmpty()) {
            // An empty gallery also clears the stored selection name by setting it to an empty
            // string.
            currentPage = 0;
            currentActiveSkinName = null;
            ConfigManager.setLastGallerySelectionName("");
            // Перерисовываем экран
            this.method_37067();
            this.method_25426();
            return;
        }

        // Проверяем, не осталась ли текущая страница пустой после удаления
        int totalPages = (names.size() + SKINS_PER_PAGE - 1) / SKINS_PER_PAGE;
        // For example, deleting the only tile on page index 2 with 13 names leaves 12 names and 2
        // pages, so the page drops to index 1.
        if (currentPage >= totalPages) {
            currentPage = totalPages - 1;
        }

        // Проверяем, остались ли видимые скины на текущей странице
        int startIndex = currentPage * SKINS_PER_PAGE;
        int endIndex = Math.min(startIndex + SKINS_PER_PAGE, names.size());
        int remainingVisibleSkins = Math.max(0, endIndex - startIndex);

        // Если на текущей странице не осталось скинов, возвращаемся на первую страницу
        if (remainingVisibleSkins == 0) {
            currentPage = 0;
        }

        // Перерисовываем экран
        this.method_37067();
        // Clearing the children and running init again rebuilds the buttons and restarts texture
        // loading for the new list.
        this.method_25426();
    }

    /**
     * Clicks are tried in order: regular widgets first, then the custom action found by the last
     * render, then the paging arrows. Custom actions and paging react only to the left button.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;

        // Проверяем клики по кнопкам в первую очередь
        boolean handled = super.method_25402(mouseX, mouseY, button);

        if (handled) {
            // Cleared so that an action whose area lies under a widget cannot fire on a later
            // click.
            this.currentClickableButton = null;
            return true;
        }

        // Обрабатываем клики по нашим кастомным кнопкам
        if (button == 0 && currentClickableButton != null) {
            // The stored action comes from the hover test of the last render, so this click's
            // coordinates are not checked again before it runs.
            currentClickableButton.run();
            this.currentClickableButton = null;
            return true;
        }

        // Обработка кликов по кнопкам навигации
        if (button == 0) {
            // Центрируем кнопки навигации
            int centerX = this.field_22789 / 2;
            // Must match the positions used in renderNavigationButtons.
            int navY = this.field_22790 - 60;
            int buttonWidth = 40;
            int buttonHeight = 20;

            // Левая кнопка
            int leftX = centerX - 100;
            if (mouseX >= leftX && mouseX <= leftX + buttonWidth &&
                    mouseY >= navY && mouseY <= navY + buttonHeight &&
                    currentPage > 0) {
                currentPage--;
                return true;
            }

            // Правая кнопка
            int rightX = centerX + 60;
            // Falls back to one page when the list is empty, which keeps the right arrow inactive.
            int totalPages = (names != null && !names.isEmpty()) ? (names.size() + SKINS_PER_PAGE - 1) / SKINS_PER_PAGE : 1;
            if (mouseX >= rightX && mouseX <= rightX + buttonWidth &&
                    mouseY >= navY && mouseY <= navY + buttonHeight &&
                    currentPage < totalPages - 1) {
                currentPage++;
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drag and release only keep the cursor fields current before passing the event to the
        // base handler.
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        return super.method_25406(mouseX, mouseY, button);
    }

    private void drawButton(class_332 context, String text, int x, int y, int w, int h, Runnable action) {
        drawButton(context, text, x, y, w, h, action, false);
    }

    /**
     * Draws a bordered text button and, when it is hovered and enabled, claims
     * currentClickableButton; a later hovered control in the same frame replaces it. The hover
     * bounds are inclusive, so a cursor exactly on x + w still counts.
     */
    private void drawButton(class_332 context, String text, int x, int y, int w, int h, Runnable action, boolean alwaysDisabled) {
        boolean isHovered = !alwaysDisabled && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int color, borderColor, textColor;

        if (alwaysDisabled) {
            // Затемненная версия для текущего скина
            color = 0xFF2A2A2A;
            borderColor = 0xFF444444;
            textColor = 0xFF888888;
        } else {
            // Обычная или подсвеченная при наведении кнопка
            color = isHovered ? 0xFF555555 : 0xFF333333;
            borderColor = isHovered ? 0xFFAAAAAA : 0xFF666666;
            textColor = 0xFFFFFF;
        }

        context.method_25294(x, y, x + w, y + h, color);
        context.method_25294(x, y, x + w, y + 1, borderColor);
        context.method_25294(x, y + h - 1, x + w, y + h, borderColor);
        context.method_25294(x, y, x + 1, y + h, borderColor);
        context.method_25294(x + w - 1, y, x + w, y + h, borderColor);
        // The text is centred using its measured width and the font's line height.
        int textX = x + w / 2 - this.field_22793.method_1727(text) / 2;
        int textY = y + h / 2 - this.field_22793.field_2000 / 2;
        context.method_27535(this.field_22793, class_2561.method_43470(text), textX, textY, textColor);

        if (isHovered && !alwaysDisabled) {
            this.currentClickableButton = action;
        }
    }

    /**
     * Draws an X as two one-pixel diagonals inside the box, inset by 2. With a 10-pixel box they
     * run from x + 2 to x + 7, 6 pixels each. The whole box, not just the X, is the hover and
     * click area.
     */
    private void drawDeleteButton(class_332 context, int x, int y, int w, int h, Runnable action) {
        boolean isHovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;

        // Рисуем крестик вместо квадратной кнопки
        int crossColor = isHovered ? 0xFFFF6666 : 0xFFCC4444;

        // Улучшенный алгоритм рисования крестика
        int padding = 2;
        int startX = x + padding;
        int startY = y + padding;
        int endX = x + w - padding - 1;
        int endY = y + h - padding - 1;

        // Рисуем две диагонали
        for (int i = 0; i <= endX - startX; i++) {
            int lineX1 = startX + i;
            int lineY1 = startY + i;
            // Stops each diagonal at endY in case the box is wider than it is tall.
            if (lineY1 <= endY)
                context.method_25294(lineX1, lineY1, lineX1 + 1, lineY1 + 1, crossColor);

            int lineX2 = endX - i;
            int lineY2 = startY + i;
            if (lineY2 <= endY)
                context.method_25294(lineX2, lineY2, lineX2 + 1, lineY2 + 1, crossColor);
        }

        if (isHovered) {
            this.currentClickableButton = action;
        }
    }

    /**
     * A resize clears the children and runs init again, which reads the gallery again and restarts
     * texture loading.
     */
    @Override
    public void method_25410(class_310 client, int width, int height) {
        super.method_25410(client, width, height);
        this.method_37067();
        this.method_25426();
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Фон уже нарисован в method_25394; базовый render вызывает этот метод ещё раз, а второй блюр за кадр бросает исключение
    }
}

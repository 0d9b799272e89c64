/*
 * Extends class_442 with buttons and a layout editor that moves, resizes and hides them. Its init
 * injections add a quick-connect button, an info button, a layout-editor toggle with two
 * sub-buttons, a restyled skin-selection button and a one-time dependency warning, then place them
 * from VlastconnectConfig.INSTANCE.titleLayout. Its render injections share the editor state
 * (editorMode, the drag and resize fields, the undo and redo stacks and allEditable), draw the
 * editor overlay, commit drags, handle Ctrl+Z and Ctrl+Y, and re-apply saved or automatic layout
 * each frame. A separate render step draws a 3D skin preview above the skin button, using static
 * caches that outlive each screen instance.
 */
package valdarel.vlastconnect.mixin.client;

import valdarel.vlastconnect.client.ModMenuIntegration;
import valdarel.vlastconnect.client.VlastconnectConfig;
import valdarel.vlastconnect.client.WhitelistClient;
import valdarel.vlastconnect.client.ui.AnimatedStyledButton;
import valdarel.vlastconnect.client.ui.ServerInfoScreen;
import valdarel.vlastconnect.client.ui.StyledEditorButton;
import valdarel.vlastconnect.client.ui.StyledInfoButton;
import valdarel.vlastconnect.client.ui.StyledSkinButton;
import valdarel.vlastskin.client.config.ConfigManager;
import valdarel.vlastskin.client.gui.GalleryPickerScreen;
import valdarel.vlastskin.client.gui.GuiRenderUtils;
import valdarel.vlastskin.client.skin.ClientSkinManager;
import valdarel.vlastskin.client.util.TextureLoader;
import valdarel.vlastskin.skin.SkinData;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_412;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_4587;
import net.minecraft.class_639;
import net.minecraft.class_641;
import net.minecraft.class_642;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin onto class_442; each vlastconnect$-prefixed field below is per-screen-instance state,
 * apart from the static caches and the dependency-warning flag, which persist across re-created
 * screens.
 */
@Mixin(class_442.class)
public abstract class TitleScreenMixin extends class_437 {
    
    /**
     * Forwards the title to class_437 and holds no logic of its own; all behaviour comes from the
     * injected methods below.
     */
    protected TitleScreenMixin(class_2561 title) {
        super(title);
    }

    /**
     * Editor-mode switch flipped by the editor toggle and by the reset action; while true, the
     * overlay, the click interception and the drag-commit and hotkey hook are active, and the
     * per-frame sync stops repositioning widgets.
     */
    private boolean vlastconnect$editorMode = false;

    /**
     * Set once in addQuickConnect; the manual restore loop in init skips it, and a later block
     * re-anchors it next to the topmost matching singleplayer button.
     */
    private class_4185 vlastconnect$quickRef = null;

    /**
     * Pinned to the top-right corner both in init and every non-editor frame, so saved layout
     * entries for it are rewritten to that corner rather than read.
     */
    private class_4185 vlastconnect$infoRef = null;

    /**
     * May be set by three paths: the restyled replacement in addQuickConnect, the fallback button
     * in ensureSkinButton, or the label lookup in syncEditableBeforeRender.
     */
    private class_4185 vlastconnect$skinRef = null;

    /**
     * Widgets the editor can move, resize and hide; init resets it to the three refs, and
     * syncEditableBeforeRender rebuilds it in editor mode or grows it in AUTO mode and outside the
     * editor, so snapshots, overlays and hit tests iterate whatever it holds at that moment.
     */
    private final List<class_339> vlastconnect$allEditable = new ArrayList<>();
    /**
     * The editor toggle and its two sub-buttons are excluded from every editable scan so they can
     * never be dragged, hidden or saved into titleLayout.
     */
    private class_4185 vlastconnect$editorToggle = null;
    /**
     * Reset sub-button; clears the whole saved layout and re-runs init.
     */
    private class_4185 vlastconnect$resetBtn = null;
    /**
     * Second sub-button; opens the configuration screen or the config folder.
     */
    private class_4185 vlastconnect$folderBtn = null;
    /**
     * Set by drags, resizes and hides; read only when leaving the editor to decide whether the
     * full layout write-back runs, and cleared again on entry.
     */
    private boolean vlastconnect$hasChanges = false;    // Флаг для отслеживания изменений
    private float vlastconnect$previewRotationYaw = 0f;
    // === Unified async name→URL resolution and texture caching for preview ===
    private static final Set<String> vlastconnect$resolveInFlight = new HashSet<>();
    /**
     * Static cache from a bare player name to the skin URL it resolved to, filled by the async
     * callback and kept for the whole session; the in-flight set above it stops a second resolve
     * for the same name while one is pending.
     */
    private static final Map<String, String> vlastconnect$nameToResolvedUrl = new ConcurrentHashMap<>();
    /**
     * Maps each resolved URL to the texture id used for the preview; because the id is built from
     * the player UUID, different URLs for one player share the same id and each load overwrites
     * that texture.
     */
    private static final Map<String, class_2960> vlastconnect$urlToPreviewId = new ConcurrentHashMap<>();
    /**
     * URL of the last preview load, compared each frame so a new download starts only when the URL
     * or model changes.
     */
    private static String vlastconnect$lastPreviewUrl = "";
    /**
     * Model string of the last preview load, compared alongside lastPreviewUrl; stored as
     * "default" when the model is null on the gallery path.
     */
    private static String vlastconnect$lastPreviewModel = "";

    // Drag state
    private class_339 vlastconnect$dragTarget = null;
    /**
     * Cursor offset from the widget's left edge at press time, subtracted each frame so the widget
     * keeps its grip point instead of snapping its corner to the cursor.
     */
    private int vlastconnect$dragOffsetX = 0;
    /**
     * Vertical counterpart of dragOffsetX.
     */
    private int vlastconnect$dragOffsetY = 0;
    /**
     * Position at drag start; null means no drag is pending, and commitDragOnRelease only saves
     * when the release position differs from it.
     */
    private Integer vlastconnect$dragStartX = null;
    /**
     * Vertical counterpart of dragStartX, cleared together with it on release.
     */
    private Integer vlastconnect$dragStartY = null;

    // Resize state
    private class_339 vlastconnect$resizeTarget = null;
    /**
     * True from a click on a resize handle until the left button is seen released in
     * renderEditorOverlays, which then saves the width.
     */
    private boolean vlastconnect$resizing = false;
    /**
     * Mouse x at resize start; the new width is resizeStartWidth plus the cursor's horizontal
     * travel since this point.
     */
    private int vlastconnect$resizeStartMouseX = 0;
    /**
     * Widget width at resize start, the base the horizontal travel is added to.
     */
    private int vlastconnect$resizeStartWidth = 0;

    // Undo/Redo history
    private final Deque<Map<String, VlastconnectConfig.WidgetLayout>> vlastconnect$undo = new ArrayDeque<>();
    /**
     * Undo and redo stacks of layout snapshots keyed by widgetKey; each edit pushes the pre-edit
     * state onto undo and empties redo, and Ctrl+Z and Ctrl+Y move the current state between them
     * before applying the popped snapshot.
     */
    private final Deque<Map<String, VlastconnectConfig.WidgetLayout>> vlastconnect$redo = new ArrayDeque<>();
    
    // Key state tracking to avoid repeated actions on a single press
    private boolean vlastconnect$prevCtrlZ = false;
    /**
     * Previous-frame Ctrl+Z and Ctrl+Y states; an action fires only on the frame the combination
     * goes from released to held, so holding the keys undoes one step and not one per frame.
     */
    private boolean vlastconnect$prevCtrlY = false;

    /**
     * Static, so the missing-dependency screen appears at most once per game process even though
     * init runs again on every resize.
     */
    private static boolean vlastconnect$depsWarnShown = false;
    
    // Константы для проверок корректности размеров окна
    private static final int MIN_VALID_WIDTH = 320;
    /**
     * Together with the width limit above, the minimum size below which buttons are not created,
     * editor mode cannot be entered and layouts are neither snapshotted, applied nor saved.
     */
    private static final int MIN_VALID_HEIGHT = 240;
    
    /**
     * Проверка корректности размеров окна
     */
    private boolean vlastconnect$isWindowSizeValid() {
        // Uses field_22789 and field_22790 as the screen extents; for example 320 by 239 fails
        // because the second value is below 240.
        return this.field_22789 >= MIN_VALID_WIDTH && this.field_22790 >= MIN_VALID_HEIGHT;
    }
    
    /**
     * Ограничивает координату X рамками экрана с учетом ширины виджета
     */
    private int vlastconnect$clampX(int x, int widgetWidth) {
        // Keeps the whole widget inside the horizontal bounds; with field_22789 = 400 and width
        // 20, x = 395 becomes min(380, 395) = 380 and x = -5 becomes 0; a width below 1 is treated
        // as 1 so the upper bound never exceeds field_22789 - 1.
        return Math.max(0, Math.min(this.field_22789 - Math.max(1, widgetWidth), x));
    }
    
    /**
     * Ограничивает координату Y рамками экрана с учетом высоты виджета
     */
    private int vlastconnect$clampY(int y, int widgetHeight) {
        // Same bound as clampX on the vertical axis; with field_22790 = 240 and height 20, y = 300
        // becomes 220.
        return Math.max(0, Math.min(this.field_22790 - Math.max(1, widgetHeight), y));
    }
    
    /**
     * Runs after the original init, so every vanilla button already exists in the child list and
     * can be searched by label, hidden or repositioned. Builds the custom buttons in order
     * quick-connect, info, dependency check, editor trio, skin replacement, then rebuilds
     * allEditable and applies saved or automatic positions.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void vlastconnect$addQuickConnect(CallbackInfo ci) {
        // Проверяем, должна ли отображаться кнопка быстрого подключения
        if (!VlastconnectConfig.INSTANCE.showQuickConnectButton || !WhitelistClient.isAllowedCurrentPlayer()) {
            // Returning here skips every later step of this injection, so the info button, editor
            // buttons and skin restyling are not added either; ensureSkinButton is a separate
            // injection and still runs.
            return;
        }

        // The client instance is captured by the quick-connect and info callbacks, so a null here
        // would only fail later at click time; the method stops instead.
        class_310 client = class_310.method_1551();
        if (client == null) {
            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect] Отладка: MinecraftClient null в init TitleScreen");
            }
            return; // Раннее возвращение для защиты от null
        }
        
        // Проверяем корректность размеров окна перед созданием кнопок
        if (!vlastconnect$isWindowSizeValid()) {
            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect] Отладка: Окно слишком маленькое, пропускаем создание кнопок");
            }
            // A window smaller than 320 by 240 gets no custom buttons from this injection at all.
            return;
        }

        // Поиск кнопки Singleplayer для позиционирования рядом
        class_339 singleplayerBtn = null;
        // Chooses the button to sit beside by label; a label counts when it equals one of three
        // exact strings or contains the word Singleplayer, and among matches the topmost wins,
        // with ties broken by the smaller x.
        for (class_364 element : this.method_25396()) {
            if (element instanceof class_339 b) {
                // Ищем самую верхнюю (затем самую левую) кнопку синглплеера
                String btnText = b.method_25369() != null ? b.method_25369().getString() : "";
                if (btnText.equals("Singleplayer") || btnText.equals("Одиночная игра") || 
                    btnText.equals("menu.singleplayer") || btnText.contains("Singleplayer")) {
                    // For example two matches at y 100 and y 80 keep the one at 80; two matches
                    // both at y 80 keep the one with the smaller x.
                    if (singleplayerBtn == null || b.method_46427() < singleplayerBtn.method_46427() || 
                        (b.method_46427() == singleplayerBtn.method_46427() && b.method_46426() < singleplayerBtn.method_46426())) {
                        singleplayerBtn = b;
                    }
                }
            }
        }

        // Square size of the quick-connect button in both axes.
        int miniSize = 20;
        // Предварительные координаты; ниже они могут быть скорректированы
        int x;
        int quickY;

        if (singleplayerBtn != null) {
            // Располагаем рядом с кнопкой синглплеера
            x = singleplayerBtn.method_46426() + singleplayerBtn.method_25368() + 4;
            quickY = singleplayerBtn.method_46427();
        } else {
            // Fallback позиция если кнопка не найдена
            x = this.field_22789 / 2 - miniSize / 2;
            // Without a match the button is centred horizontally and placed a quarter of
            // field_22790 plus 48 down; with field_22790 = 240 that is y = 108.
            quickY = this.field_22790 / 4 + 48;
        }

        // X is clamped to the screen while Y is only kept non-negative here; the later
        // re-anchoring block clamps Y at both ends.
        x = vlastconnect$clampX(x, miniSize);
        if (quickY < 0) quickY = 0;
        
        // The click action looks up a saved server entry by the configured name, creates one if
        // absent, and starts a connection to its address.
        class_4185 quickButton = class_4185.method_46430(
            class_2561.method_43470("⚡"),
            button -> {
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect] Отладка: Нажата кнопка Быстрое подключение");
                }

                // A fresh class_641 is built per click and method_2981 is called on it before
                // scanning, so edits made elsewhere since the last click are seen.
                class_641 serverList = new class_641(client);
                serverList.method_2981();

                class_642 target = null;
                // Попытка найти запись по отображаемому имени
                for (int i = 0; i < serverList.method_2984(); i++) {
                    class_642 info = serverList.method_2982(i);
                    if (VlastconnectConfig.INSTANCE.autoAddedServerName.equals(info.field_3752)) {
                        target = info;
                        break;
                    }
                }

                if (target == null) {
                    // The new entry uses the configured name, the fixed address string and
                    // class_8678.field_45611; method_2988 and then method_2987 are called on the
                    // list so the entry exists before the connection starts.
                    target = new class_642(VlastconnectConfig.INSTANCE.autoAddedServerName, "mc.server.example", class_642.class_8678.field_45611);
                    serverList.method_2988(target, false);
                    serverList.method_2987();
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect] Отладка: Создана новая запись сервера - name=" + target.field_3752 + ", address=mc.server.example");
                    }
                } else if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect] Отладка: Используется существующая запись - name=" + target.field_3752 + ", address=" + target.field_3761);
                }

                // Подключаемся
                class_639 address = class_639.method_2950(target.field_3761);
                class_412.method_36877(this, client, address, target, false, null);
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect] Отладка: Запущено подключение к " + target.field_3761);
                }
            })
            .method_46434(x, quickY, miniSize, miniSize)
            .method_46431();
        // method_37063 registers the widget as a child of this screen; the same reference is kept
        // for layout and editor logic.
        this.method_37063(quickButton);
        vlastconnect$quickRef = quickButton;

        // Кнопка ИнфоЛамп в правом верхнем углу
        if (VlastconnectConfig.INSTANCE.showInfoLampButton) {
            // Info button is 95 by 18 and starts flush with the right edge at y 0.
            int lampWidth = 95;
            int lampHeight = 18;
            // Left edge = field_22789 - 95; with field_22789 = 854 this is 759, and clampX leaves
            // it unchanged because the widget fits.
            int lampX = this.field_22789 - lampWidth;
            int lampY = 0;
            lampX = vlastconnect$clampX(lampX, lampWidth);

            StyledInfoButton infoButton = new StyledInfoButton(
                    lampX, lampY,
                    lampWidth, lampHeight,
                    class_2561.method_43471("vlastconnect.button.info_lamp"),
                    b -> client.method_1507(new ServerInfoScreen(this))
            );

            this.method_37063(infoButton);
            vlastconnect$infoRef = infoButton;
        }

        // Проверка зависимостей: Mod Menu + Cloth Config
        try {
            // Both checks go through FabricLoader.isModLoaded with the ids "modmenu" and
            // "cloth-config2".
            boolean missingModMenu = !FabricLoader.getInstance().isModLoaded("modmenu");
            boolean missingCloth = !FabricLoader.getInstance().isModLoaded("cloth-config2");
            // The static flag is set before the warning screen opens, so the init run that follows
            // a resize or a return does not open it again.
            if (!vlastconnect$depsWarnShown && (missingModMenu || missingCloth)) {
                vlastconnect$depsWarnShown = true;
                // Captured so the OK button can set this same screen back as the current one
                // instead of building a new one.
                class_437 parent = this;
                // method_1507 swaps in an anonymous class_437; the rest of this init still runs
                // afterwards on this instance, so the buttons below exist when the user comes
                // back.
                class_310.method_1551().method_1507(new class_437(class_2561.method_43470("VlastConnect")) {
                    @Override
                    protected void method_25426() {
                        // OK button is 220 by 20, centred horizontally and 28 pixels below the
                        // vertical middle.
                        int w = 220;
                        int h = 20;
                        int x2 = this.field_22789 / 2 - w / 2;
                        int y2 = this.field_22790 / 2 + 28;
                        this.method_37063(class_4185.method_46430(class_2561.method_43470("OK"), b -> class_310.method_1551().method_1507(parent)).method_46434(x2, y2, w, h).method_46431());
                    }
                    @Override
                    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
                        // Fills the whole screen with a mostly opaque black before super renders
                        // children, so the OK button is drawn on top of the fill.
                        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xEE000000);
                        // The text lines are drawn after super, so they sit above both the fill
                        // and the button.
                        super.method_25394(ctx, mouseX, mouseY, delta);
                        int cx = this.field_22789 / 2, cy = this.field_22790 / 2 - 32;
                        ctx.method_27534(this.field_22793, class_2561.method_43471("vlastconnect.error.dependencies_missing"), cx, cy, 0xFFFFFFFF);
                        // Lines stack downward from 32 above the middle: the heading at cy, then
                        // one 12-pixel line per missing dependency starting 18 below, then the
                        // final hint 6 further; with both missing the hint lands at cy + 42.
                        int y2 = cy + 18;
                        if (missingModMenu) {
                            ctx.method_27534(this.field_22793, class_2561.method_43471("vlastconnect.error.requires_mod_menu"), cx, y2, 0xFFFFAAAA);
                            y2 += 12;
                        }
                        if (missingCloth) {
                            ctx.method_27534(this.field_22793, class_2561.method_43471("vlastconnect.error.requires_cloth_config"), cx, y2, 0xFFFFAAAA);
                            y2 += 12;
                        }
                        // Drawn at y2 + 6 so the last line has extra space after the dependency
                        // lines.
                        ctx.method_27534(this.field_22793, class_2561.method_43471("vlastconnect.error.install_dependencies"), cx, y2 + 6, 0xFFDDDDDD);
                    }
                });
            }
        } catch (Throwable ignored) {}

        // Кнопка 'Редактировать' с подменю в левом верхнем углу
        if (VlastconnectConfig.INSTANCE.showEditorButton) {
            // Toggle is 85 by 20 in the top-left corner; syncEditableBeforeRender pins it back to
            // 0, 0 on every non-editor frame.
            int editorBtnW = 85;
            int editorBtnH = 20;
            int editorX = 0;
            int editorY = 0;

            // method_37063 returns the widget it registered, which is stored and later used both
            // to relabel the toggle and to exclude it from editable scans.
            vlastconnect$editorToggle = this.method_37063(new StyledEditorButton(
                editorX, editorY, editorBtnW, editorBtnH,
                class_2561.method_43471("vlastconnect.button.edit_layout"),
                b -> {
                    // The flag is flipped first, so the branches below see the new mode.
                    vlastconnect$editorMode = !vlastconnect$editorMode;
                    if (vlastconnect$editorMode) {
                        // Entering with a window below the minimum size reverts the flip, restores
                        // the label and returns, so no snapshot is taken.
                        if (!vlastconnect$isWindowSizeValid()) {
                            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                System.out.println("[VlastConnect] Отладка: Окно слишком маленькое для сохранения позиций");
                            }
                            vlastconnect$editorMode = false; // Отключаем режим редактирования
                            vlastconnect$editorToggle.method_25355(class_2561.method_43471("vlastconnect.button.edit_layout"));
                            return;
                        }
                        
                        // Enter editor mode: сбрасываем изменения и сохраняем снимок состояния
                        vlastconnect$hasChanges = false; // Сбрасываем флаг изменений при входе в редактор
                        // hasChanges is cleared before the entry snapshot is pushed, so the first
                        // Ctrl+Z can restore the layout as it was when editing began.
                        vlastconnect$pushUndoSnapshot();
                        // Запускаем анимацию появления кнопок при входе в режим редактирования
                        if (vlastconnect$resetBtn != null && vlastconnect$resetBtn instanceof AnimatedStyledButton) {
                            ((AnimatedStyledButton) vlastconnect$resetBtn).startAnimation();
                        }
                        // Both sub-buttons start their appearing animation only if they are
                        // AnimatedStyledButton instances, which is the type created further down.
                        if (vlastconnect$folderBtn != null && vlastconnect$folderBtn instanceof AnimatedStyledButton) {
                            ((AnimatedStyledButton) vlastconnect$folderBtn).startAnimation();
                        }
                    } else {
                        // Exit editor mode: запускаем анимацию исчезновения кнопок
                        if (vlastconnect$resetBtn != null && vlastconnect$resetBtn instanceof AnimatedStyledButton) {
                            ((AnimatedStyledButton) vlastconnect$resetBtn).startClosingAnimation();
                        }
                        // The closing animation is started before the size check, so the
                        // sub-buttons begin hiding even when saving is skipped.
                        if (vlastconnect$folderBtn != null && vlastconnect$folderBtn instanceof AnimatedStyledButton) {
                            ((AnimatedStyledButton) vlastconnect$folderBtn).startClosingAnimation();
                        }
                        // Exit editor mode: только сохраняем если есть изменения
                        // Проверяем, корректны ли размеры окна перед сохранением
                        if (!vlastconnect$isWindowSizeValid()) {
                            // Leaving with a too-small window keeps whatever was moved on screen
                            // but writes nothing to titleLayout; the flag is reset and the method
                            // returns without relabelling via the common line at the end.
                            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                System.out.println("[VlastConnect] Отладка: Окно слишком маленькое для сохранения позиций при выходе из редактора");
                            }
                            // Все равно переключаем режим редактирования обратно, но не сохраняем позиции
                            vlastconnect$editorMode = false; // Отключаем режим редактирования
                            vlastconnect$editorToggle.method_25355(class_2561.method_43471("vlastconnect.button.edit_layout"));
                            return;
                        }
                        
                        // Redo history is dropped on exit so a later editor session cannot redo
                        // steps from an earlier one.
                        vlastconnect$redo.clear();
                        // Without a recorded drag, resize or hide, the exit leaves both
                        // titleLayout and layoutMode untouched.
                        if (vlastconnect$hasChanges) {
                            // Each editable widget gets a full layout record: absolute position,
                            // reference size, centre-column data and edge anchors with fractions,
                            // so it can be rebuilt at other sizes.
                            for (class_339 w : vlastconnect$allEditable) {
                                // widgetKey is the button's label text, so widgets sharing one
                                // label write to and read from the same entry.
                                String key = vlastconnect$widgetKey(w);
                                VlastconnectConfig.WidgetLayout wl = VlastconnectConfig.INSTANCE.titleLayout.get(key);
                                if (wl == null) {
                                    // A missing entry starts with the current position and
                                    // visible.
                                    wl = new VlastconnectConfig.WidgetLayout(w.method_46426(), w.method_46427(), false);
                                    VlastconnectConfig.INSTANCE.titleLayout.put(key, wl);
                                }
            
                                // нормализованные координаты считаем под текущее окно
                                int normalizedX = w.method_46426();
                                int normalizedY = w.method_46427();
                                // Absolute coordinates plus the size they were measured in; later
                                // restores scale from rw and rh when the window differs.
                                wl.x = normalizedX;
                                wl.y = normalizedY;
                                wl.rw = this.field_22789;
                                wl.rh = this.field_22790;
            
                                // center-anchored если по центру экрана
                                int widgetCenter = normalizedX + w.method_25368() / 2;
                                int screenCenter = this.field_22789 / 2;
                                // The tolerance is the larger of 24 pixels and a quarter of the
                                // widget width; for a 200-wide widget the centre may be up to 50
                                // pixels off the screen middle.
                                wl.cx = Math.abs(widgetCenter - screenCenter) <= Math.max(24, w.method_25368() / 4);
                                if (wl.cx) {
                                    // Base Y of the centre column, a quarter of field_22790 plus
                                    // 48, stored so restores can rebuild the column at other
                                    // heights.
                                    wl.by = Math.max(this.field_22790 / 4 + 48, 0);
                                    // индекс в центральной колонке
                                    List<class_339> central = new ArrayList<>();
                                    // Collects every editable widget that passes the same centring
                                    // test, including w itself, to find w's place in the column.
                                    for (class_339 c : vlastconnect$allEditable) {
                                        int cc = c.method_46426() + c.method_25368() / 2;
                                        if (Math.abs(cc - this.field_22789 / 2) <= Math.max(24, c.method_25368() / 4)) {
                                            central.add(c);
                                        }
                                    }
                                    // отсортируем по Y
                                    central.sort(Comparator.comparingInt(class_339::method_46427));
                                    // foundIndex starts at 0, so a widget missing from the list
                                    // would still get column index 0.
                                    int index = 0;
                                    int foundIndex = 0;
                                    // Row step is the widget height plus 4, never under 24; a
                                    // 20-high button gives 24 and a 30-high one gives 34.
                                    int step = Math.max(24, w.method_25364() + 4);
                                    // Counts positions in Y order; with centred widgets at y 100,
                                    // 124 and 148, the one at 148 gets ci = 2.
                                    for (class_339 c : central) {
                                        if (c == w) foundIndex = index;
                                        ++index;
                                    }
                                    // ci, by and bs together let a restore compute by + ci * bs
                                    // scaled to the new height.
                                    wl.ci = foundIndex;
                                    wl.bs = step;
                                }
            
                                // привязки
                                int distLeft = normalizedX;
                                // Distance from the widget's right edge to the screen's right
                                // edge; the nearer side becomes the anchor, with ties going to
                                // LEFT.
                                int distRight = this.field_22789 - (normalizedX + w.method_25368());
                                // For example x 300 and width 80 on a 400-wide screen gives
                                // distLeft 300 and distRight 20, so the widget is anchored RIGHT.
                                wl.ax = (distLeft <= distRight) ? "LEFT" : "RIGHT";
                                int distTop = normalizedY;
                                int distBottom = this.field_22790 - (normalizedY + w.method_25364());
                                wl.ay = (distTop <= distBottom) ? "TOP" : "BOTTOM";
            
                                // фракции
                                if ("LEFT".equals(wl.ax)) {
                                    // Fraction of the screen width measured from the anchored
                                    // side; LEFT uses x itself.
                                    wl.fx = (double) normalizedX / Math.max(1, this.field_22789);
                                } else {
                                    wl.fx = (double) distRight / Math.max(1, this.field_22789);
                                }
            
                                // Same choice vertically; ties go to TOP.
                                if ("TOP".equals(wl.ay)) {
                                    wl.fy = (double) normalizedY / Math.max(1, this.field_22790);
                                } else {
                                    wl.fy = (double) distBottom / Math.max(1, this.field_22790);
                                }
            
                                // Re-put even for existing entries so newly created ones are
                                // stored.
                                VlastconnectConfig.INSTANCE.titleLayout.put(key, wl);
                            }
                            // Saving switches the mode to MANUAL, which makes init and the
                            // per-frame sync restore from these entries instead of the automatic
                            // placement.
                            VlastconnectConfig.INSTANCE.layoutMode = VlastconnectConfig.LayoutMode.MANUAL;
                            // Writes the configuration once after all widgets are updated.
                            VlastconnectConfig.save();
                        }
                    }
                    // обновляем надпись кнопки
                    vlastconnect$editorToggle.method_25355(class_2561.method_43471(vlastconnect$editorMode ? "vlastconnect.button.exit_editor" : "vlastconnect.button.edit_layout"));
                })
            );

            // Подменю под кнопкой редактора
            int spacing = 4;
            // Sub-buttons are 85 by 18, stacked 4 pixels apart under the 20-high toggle: reset at
            // y 24, the second one at y 46.
            int subBtnW = 85;
            int subBtnH = 18;
            
            // Кнопки подменю
            AnimatedStyledButton resetBtn = new AnimatedStyledButton(
                editorX, editorY + editorBtnH + spacing,
                subBtnW, subBtnH,
                class_2561.method_43471("vlastconnect.button.reset_layout"),
                b -> {
                    // Reset empties every saved entry and returns to AUTO, so restores stop and
                    // the automatic placement takes over.
                    VlastconnectConfig.INSTANCE.titleLayout.clear();
                    VlastconnectConfig.INSTANCE.layoutMode = VlastconnectConfig.LayoutMode.AUTO;
                    // Unhides every widget child except the editor trio, including any the user
                    // had hidden with the x handle.
                    for (class_364 child : this.method_25396()) {
                        if (child instanceof class_339 w && w != vlastconnect$editorToggle && w != vlastconnect$resetBtn && w != vlastconnect$folderBtn) {
                            // This also sets the original skin button visible again, since it is a
                            // child too.
                            w.field_22764 = true;
                        }
                    }
                    // Saves before re-initialising so the re-run init reads the cleared layout.
                    VlastconnectConfig.save();
                    vlastconnect$editorMode = false;
                    // выходим из редактора и возвращаем надпись
                    if (vlastconnect$editorToggle != null) {
                        // The editor is left directly, without snapshots or a write-back of
                        // current positions.
                        vlastconnect$editorToggle.method_25355(class_2561.method_43471("vlastconnect.button.edit_layout"));
                    }
                    // Переинициализируем экран, чтобы все позиции из кода пересчитались «с нуля» под текущий размер окна
                    this.method_25423(class_310.method_1551(), this.field_22789, this.field_22790);
                }
            );
            // красные цвета для сброса
            resetBtn.setCustomColors(0xFFCC4444, 0xFFAA3333, 0xFF882222);
            // Stored for exclusion from editable scans and for the per-frame target updates.
            vlastconnect$resetBtn = this.method_37063(resetBtn);
            
            // Second sub-button sits one more row down at y 46.
            AnimatedStyledButton folderBtn = new AnimatedStyledButton(
                editorX, editorY + editorBtnH + spacing + subBtnH + spacing,
                subBtnW, subBtnH,
                class_2561.method_43471("vlastconnect.button.folder"),
                b -> {
                    // Если доступен Mod Menu — открываем экран конфигурации, иначе папку конфига
                    boolean hasModMenu = FabricLoader.getInstance().isModLoaded("modmenu");
                    // Opens the screen built by ModMenuIntegration.buildScreen with this screen
                    // passed in.
                    if (hasModMenu) {
                        class_310.method_1551().method_1507(
                            ModMenuIntegration.buildScreen(this)
                        );
                    } else {
                        try {
                            // Targets the vlastconnect subfolder of the Fabric config directory
                            // via class_156.method_668().method_672.
                            Path cfg = FabricLoader.getInstance().getConfigDir().resolve("vlastconnect");
                            // Any Throwable from this attempt falls through to the same call on
                            // the config directory itself.
                            class_156.method_668().method_672(cfg.toFile());
                        } catch (Throwable t) {
                            // Фоллбек, пытаемся открыть общую папку конфигурации
                            class_156.method_668().method_672(FabricLoader.getInstance().getConfigDir().toFile());
                        }
                    }
                }
            );
            // Three ARGB colours for the sub-button; the reset button above uses a different set.
            folderBtn.setCustomColors(0xFFFF8844, 0xFFCC6633, 0xFFAA4422); // оранжевые цвета для папки
            // Stored the same way as the reset button.
            vlastconnect$folderBtn = this.method_37063(folderBtn);
            
            // скрываем до входа в режим редактирования
            vlastconnect$resetBtn.field_22764 = false;
            // Both sub-buttons start hidden; entering the editor starts their animations and the
            // per-frame sync reveals them.
            vlastconnect$folderBtn.field_22764 = false;
        }

        // Замена кнопки выбора скина (VlastSkin) на стилизованную
        try {
            // The translated label serves both to find the existing skin button and as its
            // titleLayout key, because widgetKey returns label text.
            String skinLabel = class_2561.method_43471("key.vlastskin.skin_selection").getString();
            // Проверяем, должна ли отображаться кнопка (следуем настройке VlastSkin)
            boolean vlastskinShow = true;
            // Defaults to showing the button when the skin mod's configuration cannot be read.
            try {
                // Any Throwable from ConfigManager leaves the default of true in place.
                vlastskinShow = ConfigManager.get().showSkinButton;
            } catch (Throwable ignored) {}

            // Takes the first class_4185 child whose label matches; later matches are ignored.
            class_4185 existingSkinBtn = null;
            for (class_364 ch : this.method_25396()) {
                if (ch instanceof class_4185 bw) {
                    String msg = bw.method_25369() != null ? bw.method_25369().getString() : "";
                    // An exact match is required, so a label differing in any character is not
                    // treated as the skin button.
                    if (skinLabel.equals(msg)) {
                        existingSkinBtn = bw;
                        break;
                    }
                }
            }
            // Without a matching child nothing is replaced here; ensureSkinButton may still add
            // its own button.
            if (existingSkinBtn != null) {
                // Скрываем исходную кнопку
                existingSkinBtn.field_22764 = false;
                // Besides field_22764, field_22763 is set to false on the original, which then
                // stays in the child list.
                existingSkinBtn.field_22763 = false;
                
                // создаём стилизованную кнопку
                int skinBtnWidth = 96;
                // The styled button is 96 wide and at least 20 high, taking the original's height
                // when that is larger.
                int skinBtnHeight = Math.max(20, existingSkinBtn.method_25364());
                // Created at the original's position; the opening action builds
                // GalleryPickerScreen with this screen and null.
                StyledSkinButton styled = new StyledSkinButton(
                    existingSkinBtn.method_46426(),
                    existingSkinBtn.method_46427(),
                    skinBtnWidth,
                    skinBtnHeight,
                    class_2561.method_43471("key.vlastskin.skin_selection"),
                    b -> class_310.method_1551().method_1507(new GalleryPickerScreen(this, null))
                );
                // Visibility follows the skin mod setting read above.
                styled.field_22764 = vlastskinShow;
                // Added as a new child; the hidden original keeps its place in the child list.
                this.method_37063(styled);
                // From here on existingSkinBtn refers to the styled button, so the positioning and
                // skinRef below apply to it.
                existingSkinBtn = styled; // перенаправляем дальнейшую логику на новую стилизованную кнопку
                
                // --- Позиционирование ---
                int centerX = this.field_22789 / 2;
                // The loop below scans central widgets other than the skin and quick buttons for
                // the lowest bottom edge, starting from this base.
                int skinBaseY = this.field_22790 / 4 + 160;
                int lowestCentralY = skinBaseY;

                for (class_364 child : this.method_25396()) {
                    if (child instanceof class_339 w && w != existingSkinBtn && w != vlastconnect$quickRef) {
                        int widgetCenter = w.method_46426() + w.method_25368() / 2;
                        if (Math.abs(widgetCenter - centerX) < Math.max(24, w.method_25368() / 4)) {
                            if (w.method_46427() + w.method_25364() > lowestCentralY) {
                                lowestCentralY = w.method_46427() + w.method_25364();
                            }
                        }
                    }
                }

                // Placed 140 right of centre and a quarter of field_22790 plus 300 down; with
                // field_22790 = 480 that is y 420, and with 240 it is 360, which clampY cuts to
                // 220 for a 20-high button.
                int skinX = centerX + 140;
                int skinY = skinBaseY + 140;

                // In MANUAL mode an existing, visible entry with no reference size gets this
                // code-chosen Y stamped in and its anchors cleared, so later restores treat it as
                // an absolute position for the current size.
                if (VlastconnectConfig.INSTANCE.layoutMode == VlastconnectConfig.LayoutMode.MANUAL) {
                    VlastconnectConfig.WidgetLayout wl = VlastconnectConfig.INSTANCE.titleLayout.get(skinLabel);
                    // Only entries with rw of 0 or below are rewritten; entries that already
                    // record a window size keep their saved values.
                    if (wl != null && !wl.hidden && wl.rw <= 0) { // позиция из кода, только если сохранённой нет
                        wl.y = vlastconnect$clampY(skinY, skinBtnHeight);
                        wl.rw = this.field_22789;
                        wl.rh = this.field_22790;
                        // Null anchors and negative fractions mark the entry as not anchored, so
                        // restores fall back to scaling by rw and rh.
                        wl.ax = null; wl.ay = null; wl.fx = -1.0; wl.fy = -1.0; wl.cx = false;
                        // In every branch the widget itself gets the same clamped position; only
                        // the configuration write differs.
                        existingSkinBtn.method_46421(vlastconnect$clampX(skinX, skinBtnWidth));
                        existingSkinBtn.method_46419(vlastconnect$clampY(skinY, skinBtnHeight));
                        // Saved right away because the entry was changed.
                        VlastconnectConfig.save();
                    } else {
                        existingSkinBtn.method_46421(vlastconnect$clampX(skinX, skinBtnWidth));
                        existingSkinBtn.method_46419(vlastconnect$clampY(skinY, skinBtnHeight));
                    }
                } else {
                    existingSkinBtn.method_46421(vlastconnect$clampX(skinX, skinBtnWidth));
                    existingSkinBtn.method_46419(vlastconnect$clampY(skinY, skinBtnHeight));
                }
                // Becomes the skin widget for the editor, preview and per-frame sync.
                vlastconnect$skinRef = existingSkinBtn;
            }
        } catch (Throwable ignored) {
        }

        // Reset to just the custom refs in the order quick, info, skin; syncEditableBeforeRender
        // adds other widgets later.
        vlastconnect$allEditable.clear();
        if (vlastconnect$quickRef != null) vlastconnect$allEditable.add(vlastconnect$quickRef);
        if (vlastconnect$infoRef != null) vlastconnect$allEditable.add(vlastconnect$infoRef);
        if (vlastconnect$skinRef != null) vlastconnect$allEditable.add(vlastconnect$skinRef);

        // Применим сохранённые позиции в ручном режиме
        if (VlastconnectConfig.INSTANCE.layoutMode == VlastconnectConfig.LayoutMode.MANUAL) {
            // Saved positions are restored here only in MANUAL mode; the quick and info buttons
            // are skipped because they are re-anchored below.
            for (class_339 w : vlastconnect$allEditable) {
                if (w == vlastconnect$quickRef || w == vlastconnect$infoRef) continue;
                // No entry means the widget keeps the position set above.
                VlastconnectConfig.WidgetLayout wl = VlastconnectConfig.INSTANCE.titleLayout.get(vlastconnect$widgetKey(w));
                if (wl == null) {
                    continue;
                }
                // Four restore strategies are tried in order: centre column, edge fractions,
                // proportional scaling, then raw coordinates.
                int sx, sy;
                // 1) Якорь по горизонтали: центр экрана
                if (wl.cx && wl.rh > 0) {
                    // Centred entries are centred horizontally whatever their saved x was.
                    sx = this.field_22789 / 2 - w.method_25368() / 2;
                    // Vertical scale from the saved height; with rh 480 on a 240-high screen the
                    // scale is 0.5.
                    double scaleY = (double) this.field_22790 / Math.max(1, wl.rh);
                    sy = (int) Math.round(wl.y * scaleY);
                    // With a column index, Y is rebuilt from the scaled base and step; by 168, bs
                    // 24 and ci 2 at scale 0.5 give 84 + 2 * 12 = 108.
                    if (wl.ci >= 0 && wl.by > 0) {
                        int scaledBaseY = (int) Math.round(wl.by * scaleY);
                        // Without a saved step the default is the widget height plus 4, not less
                        // than 24, unscaled.
                        int step = (wl.bs > 0) ? (int) Math.round(wl.bs * scaleY) : Math.max(24, w.method_25364() + 4);
                        sy = scaledBaseY + wl.ci * step;
                    }
                } else if (wl.fx >= 0.0 && wl.fy >= 0.0 && wl.ax != null && wl.ay != null) {
                    // 2) Проценты и привязки ко всем четырём углам
                    if ("LEFT".equals(wl.ax)) {
                        // LEFT keeps the same fraction of the width from the left edge; fx 0.25 on
                        // an 800-wide screen gives x 200.
                        sx = (int) Math.round(wl.fx * this.field_22789);
                    } else {
                        // RIGHT
                        sx = this.field_22789 - (int) Math.round(wl.fx * this.field_22789) - w.method_25368();
                    }
                    // TOP works the same way vertically with fy.
                    if ("TOP".equals(wl.ay)) {
                        sy = (int) Math.round(wl.fy * this.field_22790);
                    } else {
                        // BOTTOM
                        sy = this.field_22790 - (int) Math.round(wl.fy * this.field_22790) - w.method_25364();
                    }
                } else if (wl.rw > 0 && wl.rh > 0) {
                    // 3) Плотное масштабирование под новое окно
                    double scaleX = (double) this.field_22789 / wl.rw;
                    double scaleY = (double) this.field_22790 / wl.rh;
                    sx = (int) Math.round(wl.x * scaleX);
                    sy = (int) Math.round(wl.y * scaleY);
                } else {
                    // 4) Абсолюты = фоллбек
                    sx = wl.x;
                    sy = wl.y;
                }
                // Применяем сохранённую ширину, если задана
                if (wl.w > 0 && w.method_25368() != wl.w) {
                    // A Throwable from method_25358 is swallowed and the old width kept.
                    try { int clampedWidth = Math.max(30, Math.min(this.field_22789 - 20, wl.w)); w.method_25358(clampedWidth); } catch (Throwable ignored) {}
                }
                // The computed position is then kept fully on screen.
                sx = vlastconnect$clampX(sx, w.method_25368());
                sy = vlastconnect$clampY(sy, w.method_25364());
                // Setters are called only when the position actually differs.
                if (w.method_46426() != sx || w.method_46427() != sy) {
                    w.method_46421(sx);
                    w.method_46419(sy);
                }
                // Уважаем hidden
                w.field_22764 = !wl.hidden;
            }
        }

        // Если нет сохранённой позиции ЭТОЙ кнопки или режим автоматический — ставим её справа от кнопки одиночной игры
        if (vlastconnect$quickRef != null && !vlastconnect$editorMode) {
            // Runs only when the quick button has no entry or the mode is AUTO, so a saved MANUAL
            // position for it survives.
            try {
                // Key is the quick button's label text, a single character.
                String quickKey = vlastconnect$widgetKey(vlastconnect$quickRef);
                VlastconnectConfig.WidgetLayout wl = VlastconnectConfig.INSTANCE.titleLayout.get(quickKey);
                if (wl == null || VlastconnectConfig.INSTANCE.layoutMode == VlastconnectConfig.LayoutMode.AUTO) {
                    // Ищем самую верхнюю кнопку 'Одиночной игры'
                    class_339 spBtn = null; int minY = Integer.MAX_VALUE;
                    // Searches again because the children may have changed since the first search,
                    // skipping the quick and info buttons themselves.
                    for (class_364 element : this.method_25396()) {
                        if (element instanceof class_339 b) {
                            if (b == vlastconnect$quickRef || b == vlastconnect$infoRef) continue;
                            String btnText = b.method_25369() != null ? b.method_25369().getString() : "";
                            // Same label tests as before, but only the strictly topmost match is
                            // kept; equal y values keep the first one found.
                            if (btnText.equals("Singleplayer") || btnText.equals("Одиночная игра") || 
                                btnText.equals("menu.singleplayer") || btnText.contains("Singleplayer")) {
                                if (b.method_46427() < minY) { 
                                    minY = b.method_46427(); 
                                    spBtn = b; 
                                }
                            }
                        }
                    }
                    
                    if (spBtn != null) {
                        // Same 20-pixel size and 4-pixel gap as the first placement.
                        int size = 20;
                        int newX = spBtn.method_46426() + spBtn.method_25368() + 4;
                        int newY = spBtn.method_46427();
                        
                        // Проверяем, в пределах ли экрана
                        int clampedX = vlastconnect$clampX(newX, size);
                        // Unlike the first placement, Y is clamped at the bottom too; y 230 on a
                        // 240-high screen becomes 220.
                        int clampedY = newY;
                        // Negative Y goes to 0.
                        if (newY < 0) clampedY = 0;
                        else if (newY + size > this.field_22790) clampedY = this.field_22790 - size;
                        
                        // Applied to the widget before the configuration is touched.
                        vlastconnect$quickRef.method_46421(clampedX);
                        vlastconnect$quickRef.method_46419(clampedY);
                        
                        // Если запись есть, обновляем её, иначе в автоматическом режиме создаем новую
                        if (wl != null) {
                            // An existing entry is overwritten with absolute coordinates for the
                            // current size.
                            wl.x = clampedX;
                            wl.y = clampedY;
                            wl.rw = this.field_22789;
                            wl.rh = this.field_22790;
                            // Clearing the centre flag, anchors and fractions makes restores scale
                            // this entry from rw and rh.
                            wl.cx = false; wl.fx = -1.0; wl.fy = -1.0; wl.ax = null; wl.ay = null;
                        } else if (VlastconnectConfig.INSTANCE.layoutMode == VlastconnectConfig.LayoutMode.AUTO) {
                            // A new entry is created only in AUTO mode; in MANUAL with no entry
                            // nothing is stored.
                            wl = new VlastconnectConfig.WidgetLayout(clampedX, clampedY, false);
                            // Only the in-memory map changes here; no save call follows in this
                            // block.
                            VlastconnectConfig.INSTANCE.titleLayout.put(quickKey, wl);
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        // ИнфоЛампа находится в крайнем правом углу вне режима редактирования
        if (vlastconnect$infoRef != null && !vlastconnect$editorMode) {
            // Key for the info button's entry; it is rewritten below but never read for
            // positioning.
            String infoKey = vlastconnect$widgetKey(vlastconnect$infoRef);
            VlastconnectConfig.WidgetLayout wl = VlastconnectConfig.INSTANCE.titleLayout.get(infoKey);

            // Определим позицию в правом углу
            int lampWidth = 95;
            int lampHeight = 18;
            // Flush with the right edge; the Y value stays fixed at 0.
            int lampX = this.field_22789 - lampWidth;
            int lampY = 0; // фиксирована на 0 Y позиции

            // Nothing happens when the button is already in place, so no configuration write
            // occurs then.
            if (vlastconnect$infoRef.method_46426() != lampX || vlastconnect$infoRef.method_46427() != lampY) {
                // Moves the button back to the corner after any other placement.
                vlastconnect$infoRef.method_46421(lampX);
                vlastconnect$infoRef.method_46419(lampY);
                // Убеждаемся, что размеры остаются постоянными
                if (vlastconnect$infoRef.method_25368() != lampWidth || vlastconnect$infoRef.method_25364() != lampHeight) {
                    // Size is forced back to 95 by 18 only if it differs; Throwables from the
                    // setters are swallowed.
                    try {
                        vlastconnect$infoRef.method_25358(lampWidth);
                        vlastconnect$infoRef.method_53533(lampHeight);
                    } catch (Throwable ignored) {}
                }

                // Обновляем сохранённые данные, если они есть, иначе в автоматическом режиме создаем новые
                if (wl != null) {
                    // The entry records the corner position as absolute coordinates for the
                    // current size.
                    wl.x = lampX;
                    wl.y = lampY;
                    wl.rw = this.field_22789;
                    wl.rh = this.field_22790;
                    // Anchors and fractions are cleared as for the quick button.
                    wl.cx = false; wl.fx = -1.0; wl.fy = -1.0; wl.ax = null; wl.ay = null;
                } else if (VlastconnectConfig.INSTANCE.layoutMode == VlastconnectConfig.LayoutMode.AUTO) {
                    // New entries again only in AUTO mode.
                    wl = new VlastconnectConfig.WidgetLayout(lampX, lampY, false);
                    VlastconnectConfig.INSTANCE.titleLayout.put(infoKey, wl);
                }
            }
        }

        // Если нет сохранённой позиции кнопки скинов или режим автоматический — выставляем её по вертикали
        if (vlastconnect$skinRef != null && !vlastconnect$editorMode) {
            // Repositions only the skin button's Y, and only when it has no entry or the mode is
            // AUTO.
            try {
                // Same translated label as the key used elsewhere for the skin button.
                String skinLabel = class_2561.method_43471("key.vlastskin.skin_selection").getString();
                VlastconnectConfig.WidgetLayout wl = VlastconnectConfig.INSTANCE.titleLayout.get(skinLabel);
                if (wl == null || VlastconnectConfig.INSTANCE.layoutMode == VlastconnectConfig.LayoutMode.AUTO) {
                    // centerX is computed but the X position of the skin button is left unchanged
                    // in this block.
                    int centerX = this.field_22789 / 2;
                    // Same base and offset as in the replacement step, so both places agree on the
                    // vertical position.
                    int skinBaseY = this.field_22790 / 4 + 160;
                    
                    int skinY = skinBaseY + 140;
                    int skinBtnHeight = Math.max(20, vlastconnect$skinRef.method_25364());
                    // Clamped with a height of at least 20, matching the replacement button's
                    // minimum.
                    int clampedY = vlastconnect$clampY(skinY, skinBtnHeight);
                    
                    // The layout is touched only when the button actually moves.
                    if (vlastconnect$skinRef.method_46427() != clampedY) {
                        vlastconnect$skinRef.method_46419(clampedY);
                        
                        // Если запись есть, обновляем её, иначе в автоматическом режиме создаем новую
                        if (wl != null) {
                            // Only Y and the reference size are stored; x in the entry keeps its
                            // previous value.
                            wl.y = clampedY;
                            wl.rw = this.field_22789; 
                            wl.rh = this.field_22790; 
                            wl.ax = null; 
                            wl.ay = null; 
                            wl.fx = -1.0; 
                            wl.fy = -1.0; 
                            wl.cx = false;
                        } else if (VlastconnectConfig.INSTANCE.layoutMode == VlastconnectConfig.LayoutMode.AUTO) {
                            // A new entry records the current X and the new Y, only in AUTO mode.
                            wl = new VlastconnectConfig.WidgetLayout(vlastconnect$skinRef.method_46426(), clampedY, false);
                            VlastconnectConfig.INSTANCE.titleLayout.put(skinLabel, wl);
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }
    }
    
    /**
     * Draws the editor overlay and advances drag and resize from the live mouse state each frame,
     * since a drag must keep following the cursor after it leaves the widget.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void vlastconnect$renderEditorOverlays(class_332 ctx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // Outside the editor this injection draws nothing and leaves drag and resize state
        // untouched.
        if (!vlastconnect$editorMode) return;

        // Palette
        final int green = 0xAA00FF00;
        final int blue = 0xAA0080FF;
        final int red = 0xAAFF3030;

        // Update drag and resize by checking global mouse button states in case pointer left the widget
        if (vlastconnect$dragTarget != null) {
            // The window handle from method_22683().method_4490() lets GLFW report the real button
            // state regardless of which widget has focus.
            long handle = class_310.method_1551().method_22683().method_4490();
            // The left button is polled rather than taken from release events, so a release
            // outside the widget is still seen.
            boolean lmbDown = GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
            // Only a visible target follows the cursor.
            if (lmbDown && vlastconnect$dragTarget.field_22764) {
                // Subtracting the stored grip offset keeps the widget under the same point of the
                // cursor.
                int newX = mouseX - vlastconnect$dragOffsetX;
                int newY = mouseY - vlastconnect$dragOffsetY;
                // Either shift key enables grid snapping.
                boolean shift = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                        || GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
                if (shift) {
                    int grid = 8;
                    // Rounds to the nearest multiple of 8; 13 becomes (13 + 4) / 8 * 8 = 16 and 11
                    // becomes 8.
                    newX = ((newX + grid / 2) / grid) * grid;
                    newY = ((newY + grid / 2) / grid) * grid;
                }
                // Ограничиваем позицию виджета в пределах границ экрана
                newX = vlastconnect$clampX(newX, vlastconnect$dragTarget.method_25368());
                newY = vlastconnect$clampY(newY, vlastconnect$dragTarget.method_25364());
                // Setters run and hasChanges is set only on real movement, so holding the button
                // still marks no change.
                if (vlastconnect$dragTarget.method_46426() != newX || vlastconnect$dragTarget.method_46427() != newY) {
                    vlastconnect$dragTarget.method_46421(newX);
                    vlastconnect$dragTarget.method_46419(newY);
                    vlastconnect$hasChanges = true; // Отмечаем, что есть изменения
                }
            } else if (lmbDown) {
                // Reached when the button is still held but the target has become hidden; the drag
                // is dropped, and commitDragOnRelease then has no target to save.
                vlastconnect$dragTarget = null; // отпускание кнопки сохраняет vlastconnect$commitDragOnRelease
            }
        }

        // Width follows the cursor while the left button is held and is saved once on release.
        if (vlastconnect$resizing && vlastconnect$resizeTarget != null) {
            long handle = class_310.method_1551().method_22683().method_4490();
            boolean lmbDown = GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
            // Held: recompute the width; released: commit it.
            if (lmbDown) {
                // Horizontal travel since the press; dragging 30 pixels right adds 30 to the start
                // width.
                int dx = mouseX - vlastconnect$resizeStartMouseX;
                // Room left before a 10-pixel gap at the right edge.
                int maxWidth = this.field_22789 - vlastconnect$resizeTarget.method_46426() - 10; // Ограничиваем ширину, чтобы не выходить за границы экрана
                // Width bounds: at least 30, at most the room left but never capped below 50; with
                // field_22789 400 and x 300, start width 80 plus 30 gives min(90, 110) = 90.
                int newW = Math.max(30, Math.min(Math.max(50, maxWidth), vlastconnect$resizeStartWidth + dx));
                if (vlastconnect$resizeTarget.method_25368() != newW) { 
                    // Throwables from method_25358 are swallowed; hasChanges is set either way.
                    try { vlastconnect$resizeTarget.method_25358(newW); } catch (Throwable ignored) {} 
                    vlastconnect$hasChanges = true; // Отмечаем, что есть изменения
                }
                // Убеждаемся, что позиция после изменения размера находится в пределах границ
                int clampedX = vlastconnect$clampX(vlastconnect$resizeTarget.method_46426(), newW);
                if (vlastconnect$resizeTarget.method_46426() != clampedX) {
                    vlastconnect$resizeTarget.method_46421(clampedX);
                }
            } else {
                // Завершаем изменение размера и сохраняем сразу
                String key = vlastconnect$widgetKey(vlastconnect$resizeTarget);
                // A new entry takes the current position and hidden set from the current
                // visibility.
                VlastconnectConfig.WidgetLayout wl = VlastconnectConfig.INSTANCE.titleLayout.getOrDefault(
                    key,
                    new VlastconnectConfig.WidgetLayout(vlastconnect$resizeTarget.method_46426(), vlastconnect$resizeTarget.method_46427(), !vlastconnect$resizeTarget.field_22764)
                );
    
                // Only the width field changes on an existing entry.
                wl.w = vlastconnect$resizeTarget.method_25368();
                VlastconnectConfig.INSTANCE.titleLayout.put(key, wl);
                // Written to disk immediately after each resize.
                VlastconnectConfig.save();
    
                // Clearing both fields ends the resize; the next click starts fresh.
                vlastconnect$resizing = false;
                vlastconnect$resizeTarget = null;
            }
        }

        // Draw outlines and handles
        for (class_339 w : vlastconnect$allEditable) {
            // Hidden widgets get no outline or handles, and mouseClicked skips them too.
            if (!w.field_22764) continue;
            // The handle positions below must match the hit boxes in mouseClicked exactly, or
            // visible handles would not react.
            int x = w.method_46426();
            int y = w.method_46427();
            int width = w.method_25368();
            int height = w.method_25364();
            // Hover uses the same half-open rectangle test as drag targeting.
            boolean hover = this.isPointInWidget(w, mouseX, mouseY);
            // Drag colour wins over hover colour.
            int color = (vlastconnect$dragTarget == w) ? red : hover ? blue : green;
            // A filled translucent rectangle over the widget marks it as editable.
            ctx.method_25294(x, y, x + width, y + height, color);
            
            // Ручка удаления 'x' над правым углом виджета
            int hx = x + width - 8;
            // The x handle sits 8 pixels above the widget's top-right area.
            int hy = y - 8;
            // If out of vertical bounds, move below the widget
            if (hy < 0) hy = y + height;
            // When the widget is within 8 pixels of the top, the handle moves just under the
            // widget.
            drawTextSafe(ctx, this.field_22793, "x", hx, hy, 0xFFFF6060, true);
            // Ручка изменения размера - правая сторона, переносим влево если выходит за ширину экрана
            int desiredRx = x + width + 3;
            // The resize arrow is vertically centred on the widget and placed 3 pixels past its
            // right edge.
            int ry = y + height / 2 - 4;
            int rx = desiredRx;
            boolean flippedLeft = false;
            // Within 10 pixels of the right edge the arrow goes to the widget's left side, clamped
            // to x 0.
            if (rx + 10 > this.field_22789) { // 10 — примерная ширина стрелки
                // Включаем на левой стороне виджета
                rx = Math.max(0, x - 10);
                // The flip result is set here but not read by the drawing below.
                flippedLeft = true;
            }
            // Drawn via drawTextSafe so the arrow glyph renders through whichever text method is
            // available.
            drawTextSafe(ctx, this.field_22793, "⤡", rx, ry, 0xFFFFC040, true);
        }
    }

    /**
     * Head injection: in editor mode a left click on a handle or widget is consumed here, so the
     * widget's own action does not fire while editing.
     */
    @Inject(method = "mouseClicked(DDI)Z", at = @At("HEAD"), cancellable = true)
    private void vlastconnect$mouseClicked(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        // Outside the editor clicks pass through to the original method.
        if (!vlastconnect$editorMode) return;
        // Only the left button is handled; others fall through to the original method.
        if (button != 0) return;

        // Skip editor buttons
        if (vlastconnect$editorToggle != null && this.isPointInWidget(vlastconnect$editorToggle, (int) mouseX, (int) mouseY)) return;
        // Clicks on the editor trio are left to the original handler so the buttons keep working
        // during editing.
        if (vlastconnect$resetBtn != null && this.isPointInWidget(vlastconnect$resetBtn, (int) mouseX, (int) mouseY)) return;
        if (vlastconnect$folderBtn != null && this.isPointInWidget(vlastconnect$folderBtn, (int) mouseX, (int) mouseY)) return;

        // Check handle clicks first (hide 'x', then resize)
        for (class_339 w : vlastconnect$allEditable) {
            // Hidden widgets cannot be clicked, so they cannot be un-hidden from the editor; the
            // reset button is what shows them again.
            if (!w.field_22764) continue;

            // Ручка удаления 'x' над правым углом виджета
            int hx = w.method_46426() + w.method_25368() - 8;
            // Same handle placement as in the overlay.
            int hy = w.method_46427() - 8;
            // If out of vertical bounds, move below the widget
            if (hy < 0) hy = w.method_46427() + w.method_25364();

            // Hit box spans from 2 before to 10 after the handle origin on both axes, inclusive, a
            // 13-pixel square.
            if (mouseX >= hx - 2 && mouseX <= hx + 10 && mouseY >= hy - 2 && mouseY <= hy + 10) {
                // Сохраняем снимок перед скрытием
                vlastconnect$pushUndoSnapshot();
                // The widget's label becomes the key for the hidden flag.
                String key = vlastconnect$widgetKey(w);
                // getOrDefault creates a visible entry at the current position when none exists;
                // it is then marked hidden.
                VlastconnectConfig.WidgetLayout wl = VlastconnectConfig.INSTANCE.titleLayout.getOrDefault(
                    key,
                    new VlastconnectConfig.WidgetLayout(w.method_46426(), w.method_46427(), false)
                );
                // Hidden is stored together with the position and reference size at hiding time.
                wl.hidden = true;
                wl.x = w.method_46426();
                wl.y = w.method_46427();
                wl.rw = this.field_22789;
                wl.rh = this.field_22790;
                VlastconnectConfig.INSTANCE.titleLayout.put(key, wl);
                // Saved right away, so the hide persists even if the editor is never left
                // normally.
                VlastconnectConfig.save();

                // The widget disappears immediately; syncEditableBeforeRender keeps it hidden from
                // the stored flag.
                w.field_22764 = false;
                vlastconnect$hasChanges = true; // Отмечаем, что есть изменения
                // Returning true and cancelling stops the original click handling for this event.
                cir.setReturnValue(true);
                cir.cancel();
                return;
            }

            // Ручка изменения размера - правая сторона, переносим влево если выходит за ширину экрана
            int desiredRx = w.method_46426() + w.method_25368() + 3;
            // Same placement as the overlay arrow, including the flip to the left side.
            int ry = w.method_46427() + w.method_25364() / 2 - 4;
            int rx = desiredRx;
            // Same 10-pixel flip rule as the overlay.
            if (rx + 10 > this.field_22789) {
                rx = Math.max(0, w.method_46426() - 10);
            }
            // The resize hit box reaches 12 pixels past the arrow origin, slightly larger than the
            // x handle's.
            if (mouseX >= rx - 2 && mouseX <= rx + 12 && mouseY >= ry - 2 && mouseY <= ry + 12) {
                // Сохраняем снимок перед изменением размера
                vlastconnect$pushUndoSnapshot();
                // The width itself changes in renderEditorOverlays each frame while the button is
                // held.
                vlastconnect$resizeTarget = w;
                vlastconnect$resizing = true;
                // The press position is the reference for all width changes in this resize.
                vlastconnect$resizeStartMouseX = (int) mouseX;
                // Start width that the cursor travel is added to.
                vlastconnect$resizeStartWidth = w.method_25368();
                // Consumed so the widget's own action does not fire.
                cir.setReturnValue(true);
                cir.cancel();
                return;
            }
        }

        // Check for drag start
        class_339 target = null;
        // The first visible widget in allEditable under the cursor is chosen, so list order
        // decides between overlapping widgets.
        for (class_339 w : vlastconnect$allEditable) {
            // Uses the half-open test, so a click on the right or bottom edge pixel misses.
            if (w.field_22764 && this.isPointInWidget(w, (int) mouseX, (int) mouseY)) {
                target = w; break;
            }
        }
        
        // Clicks on empty space fall through to the original handler.
        if (target != null) {
            // Сохраняем снимок перед перетаскиванием
            vlastconnect$pushUndoSnapshot();
            // Drag target set; position updates happen in renderEditorOverlays.
            vlastconnect$dragTarget = target;
            // Grip offset: clicking 5 pixels into a widget at x 100 from x 105 stores 5.
            vlastconnect$dragOffsetX = (int) mouseX - target.method_46426();
            vlastconnect$dragOffsetY = (int) mouseY - target.method_46427();
            // Start position is kept so a click without movement saves nothing.
            vlastconnect$dragStartX = target.method_46426();
            vlastconnect$dragStartY = target.method_46427();
            // Consumed so the widget's own action does not fire.
            cir.setReturnValue(true);
            cir.cancel();
            return;
        }
    }

    /**
     * Half-open rectangle test: a widget at x 10 of width 20 covers 10 through 29.
     */
    private boolean isPointInWidget(class_339 w, int mouseX, int mouseY) {
        return mouseX >= w.method_46426() && mouseX < w.method_46426() + w.method_25368() &&
                mouseY >= w.method_46427() && mouseY < w.method_46427() + w.method_25364();
    }

    /**
     * Draws a straight pixel line between two points with an integer error term, one pixel-sized
     * fill per step.
     */
    private void vlastconnect$drawLine(class_332 ctx, int x0, int y0, int x1, int y1, int argb) {
        // Absolute spans on each axis drive the step decisions.
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        // Error starts at dx - dy; for (0,0) to (3,1) it is 2.
        int err = dx - dy;
        int x = x0, y = y0;
        while (true) {
            // Each pixel is a 1-by-1 fill, and the end point is drawn before the loop stops.
            ctx.method_25294(x, y, x + 1, y + 1, argb);
            if (x == x1 && y == y1) break;
            // Doubled error is compared against both spans so either axis, or both on a diagonal
            // step, may advance.
            int e2 = 2 * err;
            // Steps x when the doubled error exceeds -dy; in the (3,1) example x advances on every
            // iteration.
            if (e2 > -dy) { err -= dy; x += sx; }
            // Steps y when the doubled error is below dx; in the example y moves once, giving
            // pixels (0,0), (1,0), (2,1), (3,1).
            if (e2 < dx) { err += dx; y += sy; }
        }
    }

    /**
     * Key for a widget's titleLayout entry and snapshot slot.
     */
    private String vlastconnect$widgetKey(class_339 w) {
        // Используем текст кнопки как стабильный ключ, иначе имя класса как запасной вариант
        String text = null;
        // Only class_4185 widgets are keyed by label text; any other widget falls through to its
        // class name.
        if (w instanceof class_4185 btn) {
            class_2561 msg = btn.method_25369();
            text = msg != null ? msg.getString() : null;
            // A blank label also falls back to the class name, so all such widgets of one class
            // share one entry.
            if (text != null && !text.isBlank()) return text;
        }
        // Fully qualified class name of the runtime type.
        return w.getClass().getName();
    }

    // Гарантируем наличие кнопки выбора скина, если она включена в настройках
    @Inject(method = "init", at = @At("TAIL"))
    private void vlastconnect$ensureSkinButton(CallbackInfo ci) {
        // Second init injection that adds a skin button when none exists with the translated
        // label. Skipped when the skin mod setting hides it or the window is below the minimum
        // size.
        try {
            // показывать ли кнопку в настройках (включено по умолчанию, если конфиг недоступен)
            boolean vlastskinShow = true;
            // Defaults to showing the button when the skin mod configuration cannot be read.
            try {
                // Any Throwable here keeps the default of true.
                vlastskinShow = ConfigManager.get().showSkinButton;
            } catch (Throwable ignored) {}
            // When the setting disables the button, no fallback is created.
            if (!vlastskinShow) return; // настройка вообще запрещает показывать кнопку
            
            // Проверяем корректность размеров окна перед созданием кнопки
            if (!vlastconnect$isWindowSizeValid()) return;
            // Same translated label as addQuickConnect uses to find and key the skin button.
            String skinLabel = class_2561.method_43471("key.vlastskin.skin_selection").getString();
            // The hidden original counts as present because it is still a child with the same
            // label, so this usually adds nothing after a successful replacement.
            boolean present = false;
            for (class_364 child : this.method_25396()) {
                if (child instanceof class_4185 bw) {
                    String msg = bw.method_25369() != null ? bw.method_25369().getString() : "";
                    if (skinLabel.equals(msg)) { present = true; break; }
                }
            }
            // Only when no child carries the label is a fallback added.
            if (!present) {
                // The fallback is 70 by 18, smaller than the 96-wide replacement.
                int w = 70, h = 18;
                int centerX = this.field_22789 / 2;
                // A quarter of field_22790 plus 48, the same base used for the centre column.
                int baseY = this.field_22790 / 4 + 48;
                // 140 right of centre; on an 854-wide screen that is x 567.
                int x = centerX + 140;
                // 28 below the base; with field_22790 = 480 that is y 196.
                int y = baseY + 28;
                    
                // The click opens GalleryPickerScreen the same way the replacement does.
                StyledSkinButton skinBtn = new StyledSkinButton(
                    vlastconnect$clampX(x, w),
                    vlastconnect$clampY(y, h),
                    w, h,
                    class_2561.method_43471("key.vlastskin.skin_selection"),
                    b -> class_310.method_1551().method_1507(new GalleryPickerScreen(this, null))
                );
                // Registered as a child so it draws and receives clicks.
                this.method_37063(skinBtn);
                // Picked up by allEditable on the next frame sync.
                vlastconnect$skinRef = skinBtn;
            }
        } catch (Throwable ignored) {}
    }

    // Рендерим превью скина над кнопкой скина
    @Inject(method = "render", at = @At("TAIL"))
    private void vlastconnect$renderSkinPreview(class_332 ctx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // Drawn only while the skin button exists and is visible.
        if (vlastconnect$skinRef == null || !vlastconnect$skinRef.field_22764) return;
        
        // Everything below is wrapped so no error from skin lookup or drawing reaches the screen's
        // render.
        try {
            // Client instance for player, session and texture lookups.
            class_310 client = class_310.method_1551();
            // Позиция контрольной точки кнопки (центр кнопки)
            int buttonCenterX = vlastconnect$skinRef.method_46426() + vlastconnect$skinRef.method_25368() / 2;
            int buttonTop = vlastconnect$skinRef.method_46427();
            
            // По центру кнопки
            int previewSize = 36;
            // Model centre x matches the skin button's horizontal centre.
            int previewX = buttonCenterX;
            // Anchor point 20 pixels above the button's top.
            int previewY = buttonTop - 20; // Чуть выше кнопки
            
            // Данные для 3D модели
            class_2960 skinTex = null;
            // Model flag passed to the preview renderer; false when nothing says otherwise.
            boolean slim = false;
            String playerName = null;
            UUID playerUuid = null;
            
            // Name shown under the player name, taken only from the gallery selection.
            String selectedSkinName = null; // Название активного скина из VlastSkin
            
            // With field_1724 set the skin comes from that entity; otherwise it comes from the
            // saved skin configuration.
            if (client.field_1724 != null) {
                // Пытаемся получить скин игрока
                try {
                    // method_5667 supplies the UUID used for the skin manager lookups.
                    playerUuid = client.field_1724.method_5667();
                    playerName = client.field_1724.method_5477().getString();
                    try {
                        // The skin mod's own texture is tried first.
                        skinTex = ClientSkinManager.getSkinTexture(playerUuid);
                        if (skinTex != null) {
                            // The model flag is read only when the skin manager returned a
                            // texture, so both come from the same source.
                            try { slim = ClientSkinManager.isSlim(playerUuid); } catch (Throwable ignored) { slim = false; }
                        }
                    } catch (Throwable ignored) {}
                    // Without a skin mod texture, the entity's own skin data is used instead.
                    if (skinTex == null) {
                        try {
                            // comp_1626 gives the texture and comp_1629 is compared with
                            // class_8685.class_7920.field_41122 to set the model flag.
                            skinTex = client.field_1724.method_52814().comp_1626();
                            // Any Throwable in this fallback leaves skinTex null, so no model is
                            // drawn.
                            slim = client.field_1724.method_52814().comp_1629() == net.minecraft.class_8685.class_7920.field_41122;
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
            } else {
                // Без игрока (в меню) показываем текущий активный скин пользователя сессии
                try {
                    // The session from method_1548 supplies the name when no entity is present.
                    if (client.method_1548() != null) {
                        // Получаем имя пользователя сессии
                        try {
                            // method_1676 gives the name string; null or empty leaves playerName
                            // and playerUuid unset.
                            String username = client.method_1548().method_1676();
                            if (username != null && !username.isEmpty()) {
                                playerName = username;
                                // Получаем оффлайн UUID из имени пользователя
                                try {
                                    // A name-based (type 3) UUID from the bytes of
                                    // "OfflinePlayer:" plus the name, so the same name always maps
                                    // to the same UUID and so to the same texture id.
                                    playerUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
                                } catch (Throwable ignored) {}
                            }
                        } catch (Throwable ignored) {}
                    }
                        
                    // Пытаемся получить текущий активный скин из VlastSkin
                    try {
                        // The last gallery selection drives both the displayed skin name and the
                        // texture.
                        String activeSkinName = ConfigManager.getLastGallerySelectionName();
                        if (activeSkinName != null && !activeSkinName.isEmpty()) {
                            selectedSkinName = activeSkinName;
                        }
                        
                        // A texture is built only when there is a selection and a UUID to derive
                        // the texture id from.
                        if (activeSkinName != null && !activeSkinName.isEmpty() && playerUuid != null) {
                            // The gallery entry must exist and report itself valid.
                            SkinData activeSkinData = ConfigManager.getFromGallery(activeSkinName);
                            // Invalid or missing entries leave skinTex null so the saved-skin
                            // fallback below runs.
                            if (activeSkinData != null && activeSkinData.isValid()) {
                                // The texture field may hold either a URL or a bare player name.
                                String activeSkinUrl = activeSkinData.getTexture();
                                if (activeSkinUrl != null && !activeSkinUrl.isEmpty()) {
                                    try {
                                        // Стабильный идентификатор текстуры превью на основе UUID
                                        class_2960 skinId = class_2960.method_60655("vlastskin", "skin_" + playerUuid.toString().replace("-", ""));
                                        
                                        // Если вместо URL указано имя игрока — асинхронно разрешаем его в URL скина
                                        String resolved = activeSkinUrl;
                                        // Treated as a name only when it has no scheme, slash,
                                        // backslash or colon and is entirely letters, digits and
                                        // underscores; "Steve_1" qualifies, while a value
                                        // containing "://" does not.
                                        boolean looksLikeName = !activeSkinUrl.contains("://") && !activeSkinUrl.contains("/") && !activeSkinUrl.contains("\\") && !activeSkinUrl.contains(":") && activeSkinUrl.matches("^[a-zA-Z0-9_]+$");
                                        // Names go through the resolve cache; any other value is
                                        // used as the URL directly.
                                        if (looksLikeName) {
                                            // A cached resolution replaces the name immediately.
                                            String cached = vlastconnect$nameToResolvedUrl.get(activeSkinUrl);
                                            // Until the callback fills the cache, resolved stays
                                            // the bare name and that string is used as the load
                                            // key for this frame.
                                            if (cached != null && !cached.isEmpty()) {
                                                resolved = cached;
                                            } else if (!vlastconnect$resolveInFlight.contains(activeSkinUrl)) {
                                                // Marked in flight before the async call, so later
                                                // frames do not start a second resolve.
                                                vlastconnect$resolveInFlight.add(activeSkinUrl);
                                                // The callback stores only non-empty URLs and always
                                                // clears the in-flight mark, so a failed lookup can
                                                // be retried on a later frame.
                                                TextureLoader.resolvePlayerNameToSkinUrlAsync(activeSkinUrl, (url, cape) -> {
                                                    if (url != null && !url.isEmpty()) {
                                                        vlastconnect$nameToResolvedUrl.put(activeSkinUrl, url);
                                                    }
                                                    // Removing the mark after a success is harmless,
                                                    // since the cache is checked first.
                                                    vlastconnect$resolveInFlight.remove(activeSkinUrl);
                                                });
                                            }
                                        }
                                        // Model string of the gallery entry, compared with the
                                        // last loaded model.
                                        String finalModel = activeSkinData.getModel();
                                        
                                        // Проверяем, нужно ли загружать текстуру
                                        boolean changed = !resolved.equals(vlastconnect$lastPreviewUrl)
                                                || !String.valueOf(finalModel).equals(String.valueOf(vlastconnect$lastPreviewModel));
                                        
                                        // Проверяем, есть ли идентификатор для этого URL
                                        class_2960 cachedId = vlastconnect$urlToPreviewId.get(resolved);
                                        // A URL with no id yet gets the UUID-based id and forces a
                                        // load.
                                        if (cachedId == null) {
                                            cachedId = skinId;
                                            vlastconnect$urlToPreviewId.put(resolved, cachedId);
                                            // A first sighting always counts as changed, even if
                                            // the URL equals the last loaded one.
                                            changed = true;
                                        }
                                        
                                        // Только при изменении начинаем загрузку новой текстуры
                                        if (changed) {
                                            // Очищаем старую текстуру для этого идентификатора
                                            try { class_310.method_1551().method_1531().method_4615(cachedId); } catch (Throwable ignored) {}
                                            // Ставим заглушку
                                            TextureLoader.registerPlaceholder(cachedId);
                                            
                                            // Обновляем информацию о последней загрузке
                                            vlastconnect$lastPreviewUrl = resolved;
                                            // A null model is recorded as "default".
                                            vlastconnect$lastPreviewModel = (finalModel == null) ? "default" : finalModel;
                                            
                                            // Starts the download into cachedId; the placeholder
                                            // stays until it completes, and the completion
                                            // callback does nothing.
                                            TextureLoader.loadSkinTextureAsync(
                                                resolved,
                                                cachedId,
                                                false,
                                                () -> {}
                                            );
                                        }
                                        
                                        // Используем текстуру из кэша
                                        skinTex = cachedId;
                                    } catch (Throwable ignored) {}
                                    
                                    // Получаем модель скина (тонкий или стандартный)
                                    String activeSkinModel = activeSkinData.getModel();
                                    // A non-empty model decides the flag: "slim" gives true and
                                    // any other value gives false.
                                    if (activeSkinModel != null && !activeSkinModel.isEmpty()) {
                                        // An empty or null model leaves the earlier false.
                                        slim = "slim".equals(activeSkinModel);
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // Если получение из VlastSkin не удалось, пробуем последний сохранённый скин ниже
                    }
                    
                    // Фоллбек на последний сохранённый скин из конфига VlastSkin
                    if (skinTex == null) {
                        // Falls back to the last applied skin stored in the skin mod's
                        // configuration when the gallery gave no texture.
                        try {
                            // Same URL-or-name handling as the gallery path.
                            String lastSkinUrl = ConfigManager.get().lastSkinUrl;
                            String lastModel = ConfigManager.get().lastSkinModel;
                            // Missing model defaults to "default" before comparison and storage.
                            if (lastModel == null || lastModel.isEmpty()) lastModel = "default";
                            
                            // As above, a UUID is needed to build the texture id.
                            if (lastSkinUrl != null && !lastSkinUrl.isEmpty() && playerUuid != null) {
                                String resolved2 = lastSkinUrl;
                                // Same name test as looksLikeName.
                                boolean looksLikeName2 = !lastSkinUrl.contains("://") && !lastSkinUrl.contains("/") && !lastSkinUrl.contains("\\") && !lastSkinUrl.contains(":") && lastSkinUrl.matches("^[a-zA-Z0-9_]+$");
                                if (looksLikeName2) {
                                    String cached2 = vlastconnect$nameToResolvedUrl.get(lastSkinUrl);
                                    if (cached2 != null && !cached2.isEmpty()) {
                                        resolved2 = cached2;
                                    } else if (!vlastconnect$resolveInFlight.contains(lastSkinUrl)) {
                                        vlastconnect$resolveInFlight.add(lastSkinUrl);
                                        TextureLoader.resolvePlayerNameToSkinUrlAsync(lastSkinUrl, (url, cape) -> {
                                            if (url != null && !url.isEmpty()) {
                                                vlastconnect$nameToResolvedUrl.put(lastSkinUrl, url);
                                            }
                                            vlastconnect$resolveInFlight.remove(lastSkinUrl);
                                        });
                                    }
                                }
                                // Same change test as the gallery path; the model is non-null here
                                // so the comparison is direct.
                                boolean changed2 = !resolved2.equals(vlastconnect$lastPreviewUrl)
                                        || !String.valueOf(lastModel).equals(String.valueOf(vlastconnect$lastPreviewModel));
                                // Shares the URL-to-id cache with the gallery path, so switching
                                // between the two reuses ids.
                                class_2960 existing = vlastconnect$urlToPreviewId.get(resolved2);
                                if (existing == null) {
                                    existing = class_2960.method_60655("vlastskin", "skin_" + playerUuid.toString().replace("-", ""));
                                    vlastconnect$urlToPreviewId.put(resolved2, existing);
                                    changed2 = true;
                                }
                                // A reload happens only on a URL or model change or a first
                                // sighting.
                                if (changed2) {
                                    // Releases the previous texture under that id via method_4615
                                    // before the placeholder is registered.
                                    try { class_310.method_1551().method_1531().method_4615(existing); } catch (Throwable ignored) {}
                                    TextureLoader.registerPlaceholder(existing);
                                    vlastconnect$lastPreviewUrl = resolved2;
                                    vlastconnect$lastPreviewModel = lastModel;
                                    TextureLoader.loadSkinTextureAsync(
                                        resolved2,
                                        existing,
                                        false,
                                        () -> {}
                                    );
                                }
                                // The id is used for drawing even while the download is pending.
                                skinTex = existing;
                                // "slim" selects the slim model; anything else the default.
                                if (lastModel != null) slim = "slim".equals(lastModel);
                            }
                        } catch (Throwable ignored) {}
                    }
                    
                    // Берём имя игрока из сессии, если его не получили ранее
                    if (playerName == null || playerName.isEmpty()) {
                        // Ensures a name is shown even when the skin lookups above failed.
                        try {
                            if (client.method_1548() != null) {
                                // Falls back to the session name.
                                playerName = client.method_1548().method_1676();
                            }
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
            }
            
            // Отображаем имя игрока над моделью
            int nameY = previewY - previewSize - 45;
            
            // Without a name, neither the name nor the skin name is drawn, but the model still is.
            if (playerName != null && !playerName.isEmpty()) {
                String displayName = playerName;
                
                // Ник игрока по центру над головой модели
                int nameWidth = this.field_22793.method_1727(displayName);
                // A 60-pixel name centred on x 400 starts at 370.
                int nameX = previewX - nameWidth / 2;
                
                // Drawn with a shadow in opaque white at previewY - 81, above the model.
                ctx.method_51439(this.field_22793, class_2561.method_43470(displayName), nameX, nameY, 0xFFFFFFFF, true);
                
                // Название активного скина ниже имени
                if (selectedSkinName != null && !selectedSkinName.isEmpty()) {
                    // Skin name sits 14 pixels below the player name.
                    int skinNameY = nameY + 14; // Чуть ниже имени игрока
                    // Drawn at three quarters of normal size.
                    float scale = 0.75f;
                    // Width is scaled to match the drawn size; 40 pixels become 30, so the text
                    // starts 15 left of centre.
                    int scaledSkinNameWidth = (int)(this.field_22793.method_1727(selectedSkinName) * scale); // размер в пикселях
                    int skinNameX = previewX - scaledSkinNameWidth / 2; // центрируем
                    
                    // применяем трансформу для масштабирования текста
                    class_4587 matrices = ctx.method_51448();
                    // The matrix is pushed so the translate and scale apply only to this text and
                    // are undone by the pop.
                    matrices.method_22903();
                    // Translation first, then scaling, so drawing at 0,0 lands exactly at
                    // skinNameX, skinNameY.
                    matrices.method_46416(skinNameX, skinNameY, 0);
                    // Scales x and y only.
                    matrices.method_22905(scale, scale, 1.0f);
                    ctx.method_51439(this.field_22793, class_2561.method_43470(selectedSkinName), 
                                          0, 0, 0xFF888888, true);
                    // Restores the matrix for the model drawn next.
                    matrices.method_22909();
                }
            }
        
        // The model is drawn only once some texture id has been obtained, which may still show a
        // placeholder.
        if (skinTex != null) {
            try {
                // Cursor offset from the model anchor drives where the head looks.
                float dx = mouseX - previewX, dy = mouseY - previewY;
                // Keeping only the low 30 bits of the millisecond clock bounds the value to about
                // 1073741 seconds, so the float keeps enough precision for the sway.
                float time = ((System.currentTimeMillis() & 0x3FFFFFFFL)) / 1000f;
                // The body faces 180 degrees and sways by up to 2 degrees each side, between 178
                // and 182.
                float bodyYaw = 180f + (float)Math.sin(time * 0.8f) * 2f; // лёгкое покачивание
                // Head yaw is a quarter of the horizontal offset, clamped to ±35; an offset of 100
                // gives 25 and 200 gives 35.
                float headYaw = Math.max(-35f, Math.min(35f, dx * 0.25f));
                // Head pitch is 0.22 of the vertical offset, clamped to ±25; an offset of 50 gives
                // 11.
                float headPitch = Math.max(-25f, Math.min(25f, dy * 0.22f));
                // Draws the model at the anchor with the computed angles, the chosen texture and
                // the model flag.
                GuiRenderUtils.drawPlayerModelPreviewLook(ctx, previewX, previewY, previewSize, bodyYaw, headYaw, headPitch, skinTex, null, slim);
            } catch (Throwable t) {
                // ошибка рендера модели игнорируется
            }
        }
        
        } catch (Throwable t) {
            // Ошибка превью скина не должна повредить рендер в целом - просто игнорируем её
        }
    }

    /**
     * Records positions, visibility and stored size fields of every editable widget, pushes them
     * onto the undo stack and clears redo; does nothing on a too-small window.
     */
    private void vlastconnect$pushUndoSnapshot() {
        // Проверяем корректность размеров окна перед сохранением снимка
        if (!vlastconnect$isWindowSizeValid()) return;
        
        // One fresh map per snapshot, so later edits to titleLayout do not change it.
        Map<String, VlastconnectConfig.WidgetLayout> snap = new HashMap<>();
        for (class_339 w : vlastconnect$allEditable) {
            String key = vlastconnect$widgetKey(w);
            // The config entry is read only for w, h and rot; position and visibility come from
            // the live widget.
            VlastconnectConfig.WidgetLayout wl = VlastconnectConfig.INSTANCE.titleLayout.getOrDefault(key, new VlastconnectConfig.WidgetLayout(w.method_46426(), w.method_46427(), !w.field_22764));
            // Текущие координаты виджета
            int normalizedX = w.method_46426();
            int normalizedY = w.method_46427();
            // Создаем копию с текущими координатами
            VlastconnectConfig.WidgetLayout copy = new VlastconnectConfig.WidgetLayout(normalizedX, normalizedY, !w.field_22764);
            // Stored sizes are floored at 0, so a negative value becomes "not set".
            copy.w = Math.max(0, wl.w);
            copy.h = Math.max(0, wl.h);
            copy.rot = wl.rot;
            // Widgets sharing a key overwrite each other here, so only the last one is kept.
            snap.put(key, copy);
        }
        // The newest snapshot sits on top, so Ctrl+Z returns to the most recent pre-edit state.
        vlastconnect$undo.push(snap);
        // A new edit makes any redo history stale.
        vlastconnect$redo.clear();
    }

    /**
     * Moves widgets back to a snapshot and writes the result into titleLayout so the saved file
     * matches the screen.
     */
    private void vlastconnect$applySnapshot(Map<String, VlastconnectConfig.WidgetLayout> snap) {
        // Null is ignored and nothing is saved.
        if (snap == null) return;
        
        // Проверяем корректность размеров окна перед применением снимка
        if (!vlastconnect$isWindowSizeValid()) {
            // On a too-small window the snapshot is skipped after being popped, so that undo step
            // is lost.
            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect] Отладка: Пропуск применения снимка - окно слишком маленькое");
            }
            return;
        }
        
        // Widgets with no entry in the snapshot keep their current state.
        for (class_339 w : vlastconnect$allEditable) {
            String key = vlastconnect$widgetKey(w);
            VlastconnectConfig.WidgetLayout wl = snap.get(key);
            if (wl != null) {
                // Snapshot coordinates are applied as is, without clamping to the current screen.
                w.method_46421(wl.x);
                w.method_46419(wl.y);
                // Visibility follows the stored hidden flag, so undoing a hide shows the widget
                // again.
                w.field_22764 = !wl.hidden;
                // A width of 0 means none was recorded, and the current width is kept.
                if (wl.w > 0) {
                    try { 
                        // Убедимся, что ширина в пределах разумных границ экрана
                        int clampedWidth = Math.max(30, Math.min(this.field_22789 - 20, wl.w));
                        w.method_25358(clampedWidth);
                    } catch (Throwable ignored) {}
                }
            }
        }
        // Сохраняем обратно в конфигурационный файл, чтобы избежать расхождений
        for (class_339 w : vlastconnect$allEditable) {
            // Every editable widget is written back, including those the snapshot did not mention.
            String key = vlastconnect$widgetKey(w);
            // Missing entries are created with the current state.
            VlastconnectConfig.WidgetLayout wl = VlastconnectConfig.INSTANCE.titleLayout.getOrDefault(key, new VlastconnectConfig.WidgetLayout(w.method_46426(), w.method_46427(), !w.field_22764));
            // Only position, hidden, width and reference size are set; anchors, fractions and
            // centre-column fields keep their previous values.
            wl.x = w.method_46426();
            wl.y = w.method_46427();
            wl.hidden = !w.field_22764;
            wl.w = w.method_25368();
            // Recording the current size makes the exact-size restore path reproduce these
            // coordinates.
            wl.rw = this.field_22789;
            wl.rh = this.field_22790;
            VlastconnectConfig.INSTANCE.titleLayout.put(key, wl);
        }
        // One save after all widgets are written.
        VlastconnectConfig.save();
    }

    /**
     * Commits a finished drag to titleLayout and handles Ctrl+Z and Ctrl+Y; runs only in editor
     * mode, at the end of each render.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void vlastconnect$commitDragOnRelease(class_332 ctx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // Outside the editor neither drags nor the undo keys are processed.
        if (!vlastconnect$editorMode) return;
        // Commit on mouse up (global LMB state)
        if (vlastconnect$dragTarget != null) {
            // Button state is polled through GLFW, as in renderEditorOverlays.
            long handle = class_310.method_1551().method_22683().method_4490();
            // Left button state decides whether the drag is still running.
            boolean lmbDown = GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
            // The commit happens on the first frame the button is seen released.
            if (!lmbDown) {
                // Copied to a local so the fields can be cleared at the end no matter what
                // happened.
                class_339 dragTarget = vlastconnect$dragTarget;
                // A null start position means no drag is pending, and nothing is saved.
                if (dragTarget != null && vlastconnect$dragStartX != null && vlastconnect$dragStartY != null) {
                    int curX = dragTarget.method_46426();
                    int curY = dragTarget.method_46427();
                    boolean visibleNow = dragTarget.field_22764;
                    String key = vlastconnect$widgetKey(dragTarget);
    
                    // A click without movement saves nothing.
                    if (curX != vlastconnect$dragStartX || curY != vlastconnect$dragStartY) {
                        // Проверяем корректность размеров окна перед сохранением позиций
                        if (!vlastconnect$isWindowSizeValid()) {
                            // On a too-small window the move is kept on screen but not saved.
                            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                System.out.println("[VlastConnect] Отладка: Пропуск сохранения позиции - окно слишком маленькое");
                            }
                        } else {
                            // Ограничиваем позицию виджета в пределах границ экрана перед сохранением
                            int normalizedX = vlastconnect$clampX(curX, dragTarget.method_25368());
                            // Clamped before saving, so stored coordinates are always on-screen
                            // for the recorded size.
                            int normalizedY = vlastconnect$clampY(curY, dragTarget.method_25364());
                            
                            // Missing entries are created from the final position and current
                            // visibility.
                            VlastconnectConfig.WidgetLayout wl = VlastconnectConfig.INSTANCE.titleLayout.getOrDefault(
                                key,
                                new VlastconnectConfig.WidgetLayout(normalizedX, normalizedY, !visibleNow)
                            );
    
                            // Absolute position, visibility, width and reference size are all
                            // refreshed.
                            wl.x = normalizedX;
                            wl.y = normalizedY;
                            wl.hidden = !visibleNow;
                            // The current width is saved too, so a width restored by undo is kept.
                            wl.w = dragTarget.method_25368();
                            // Records the size these coordinates belong to.
                            wl.rw = this.field_22789;
                            wl.rh = this.field_22790;
    
                            // Nearest horizontal edge becomes the anchor, as in the editor-exit
                            // save; ties go LEFT.
                            int distLeft = normalizedX;
                            int distRight = this.field_22789 - (normalizedX + dragTarget.method_25368());
                            // The centre-column fields are not recalculated here; they keep
                            // whatever the last exit save wrote.
                            wl.ax = (distLeft <= distRight) ? "LEFT" : "RIGHT";
                            int distTop = normalizedY;
                            int distBottom = this.field_22790 - (normalizedY + dragTarget.method_25364());
                            wl.ay = (distTop <= distBottom) ? "TOP" : "BOTTOM";
    
                            // Fraction measured from the anchored side, as in the exit save.
                            if ("LEFT".equals(wl.ax)) {
                                wl.fx = (double) normalizedX / Math.max(1, this.field_22789);
                            } else {
                                wl.fx = (double) distRight / Math.max(1, this.field_22789);
                            }
    
                            if ("TOP".equals(wl.ay)) {
                                wl.fy = (double) normalizedY / Math.max(1, this.field_22790);
                            } else {
                                wl.fy = (double) distBottom / Math.max(1, this.field_22790);
                            }
    
                            // The entry is put back so new entries are stored.
                            VlastconnectConfig.INSTANCE.titleLayout.put(key, wl);
                            // Немедленно сохраняем, чтобы гарантировать сохранение после перетаскивания
                            VlastconnectConfig.save();
                        }
                    }
    
                }
                // Drag state is cleared on release in every case, even when nothing was saved.
                vlastconnect$dragTarget = null;
                vlastconnect$dragStartX = null;
                vlastconnect$dragStartY = null;
            }
        }

        // Горячие клавиши Ctrl+Z и Ctrl+Y — реагируют на нажатие (без автоматического повтора)
        long window = class_310.method_1551().method_22683().method_4490();
        // Either Ctrl key counts.
        boolean ctrl = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
        // Raw key state; the previous-frame flags turn it into a single trigger per press.
        boolean zDown = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_Z) == GLFW.GLFW_PRESS;
        boolean yDown = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_Y) == GLFW.GLFW_PRESS;

        // Undo on edge press
        if (ctrl && zDown && !vlastconnect$prevCtrlZ && !vlastconnect$undo.isEmpty()) {
            // push current to redo
            Map<String, VlastconnectConfig.WidgetLayout> current = new HashMap<>();
            // Before undoing, the current state is captured so Ctrl+Y can return to it.
            for (class_339 w : vlastconnect$allEditable) {
                // Position and visibility come from the live widget.
                VlastconnectConfig.WidgetLayout cur = new VlastconnectConfig.WidgetLayout(w.method_46426(), w.method_46427(), !w.field_22764);
                // Сохраняем текущую ширину и высоту, если уже задана в конфигурационном файле
                VlastconnectConfig.WidgetLayout src = VlastconnectConfig.INSTANCE.titleLayout.get(vlastconnect$widgetKey(w));
                // Stored size fields are copied when an entry exists; otherwise the live width is
                // used.
                if (src != null) {
                    cur.w = Math.max(0, src.w);
                    cur.h = Math.max(0, src.h);
                    cur.rot = src.rot;
                } else {
                    // Without an entry the live width is recorded so redo restores it.
                    cur.w = w.method_25368();
                }
                // Same key as the snapshots, so entries line up when applied.
                current.put(vlastconnect$widgetKey(w), cur);
            }
            // The current state goes to redo before the pop.
            vlastconnect$redo.push(current);
            // The most recent pre-edit snapshot comes off the undo stack.
            Map<String, VlastconnectConfig.WidgetLayout> snap = vlastconnect$undo.pop();
            // Applying it also writes titleLayout and saves.
            vlastconnect$applySnapshot(snap);
        }

        // Redo on edge press
        if (ctrl && yDown && !vlastconnect$prevCtrlY && !vlastconnect$redo.isEmpty()) {
            // Mirror of undo: the current state goes onto the undo stack before the redo snapshot
            // is applied.
            Map<String, VlastconnectConfig.WidgetLayout> current = new HashMap<>();
            for (class_339 w : vlastconnect$allEditable) {
                VlastconnectConfig.WidgetLayout cur = new VlastconnectConfig.WidgetLayout(w.method_46426(), w.method_46427(), !w.field_22764);
                VlastconnectConfig.WidgetLayout src = VlastconnectConfig.INSTANCE.titleLayout.get(vlastconnect$widgetKey(w));
                if (src != null) {
                    cur.w = Math.max(0, src.w);
                    cur.h = Math.max(0, src.h);
                    cur.rot = src.rot;
                } else {
                    cur.w = w.method_25368();
                }
                current.put(vlastconnect$widgetKey(w), cur);
            }
            // Pushing onto undo here does not clear redo, so several redo steps can follow each
            // other.
            vlastconnect$undo.push(current);
            // Most recent undone state comes off the redo stack.
            Map<String, VlastconnectConfig.WidgetLayout> snap = vlastconnect$redo.pop();
            vlastconnect$applySnapshot(snap);
        }

        // Recorded every frame, so releasing either key re-arms its action.
        vlastconnect$prevCtrlZ = ctrl && zDown;
        // Same for Ctrl+Y.
        vlastconnect$prevCtrlY = ctrl && yDown;
    }

    /**
     * Head injection that prepares the frame: it rebuilds allEditable, syncs visibility from
     * titleLayout, re-derives anchors after large size changes, restores MANUAL positions, pins
     * the corner buttons and, outside the editor, arranges the vanilla buttons into a column and
     * bottom rows.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void vlastconnect$syncEditableBeforeRender(class_332 ctx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // В режиме редактирования или в автоматическом режиме регистрируем редактируемые виджеты
        if (vlastconnect$editorMode || VlastconnectConfig.INSTANCE.layoutMode == VlastconnectConfig.LayoutMode.AUTO) {
            // In editor mode the list is rebuilt from scratch each frame; in AUTO mode outside the
            // editor it only grows.
            if (vlastconnect$editorMode) {
                // Cleared so widgets removed from the screen leave the editor too.
                vlastconnect$allEditable.clear();
            }
            // Сначала регистрируем все виджеты кроме кнопок редакторского меню
            for (class_364 child : this.method_25396()) {
                // Every widget child except the editor trio becomes editable, including vanilla
                // buttons and the hidden original skin button.
                if (child instanceof class_339 w && w != vlastconnect$editorToggle && w != vlastconnect$resetBtn && w != vlastconnect$folderBtn) {
                    // The contains check prevents duplicates when the list is only extended.
                    if (!vlastconnect$allEditable.contains(w)) vlastconnect$allEditable.add(w);
                }
            }
            // The custom refs are added after the children, so among overlapping widgets the
            // vanilla ones are found first by click and hover tests.
            if (vlastconnect$quickRef != null && !vlastconnect$allEditable.contains(vlastconnect$quickRef)) {
                vlastconnect$allEditable.add(vlastconnect$quickRef);
            }
            if (vlastconnect$infoRef != null && !vlastconnect$allEditable.contains(vlastconnect$infoRef)) {
                vlastconnect$allEditable.add(vlastconnect$infoRef);
            }
            if (vlastconnect$skinRef != null && !vlastconnect$allEditable.contains(vlastconnect$skinRef)) {
                vlastconnect$allEditable.add(vlastconnect$skinRef);
            }

            // Если ссылки на кнопку скина ещё нет — попробуем найти её по метке
            if (vlastconnect$skinRef == null) {
                // When no skin ref exists yet, the first child with the translated label is
                // adopted.
                try {
                    // Same label as used by the init injections.
                    String skinLabel = class_2561.method_43471("key.vlastskin.skin_selection").getString();
                    for (class_364 child : this.method_25396()) {
                        if (child instanceof class_4185 bw) {
                            String msg = bw.method_25369() != null ? bw.method_25369().getString() : "";
                            // Only the first match is taken.
                            if (skinLabel.equals(msg)) { 
                                // The adopted button may be the hidden original if no replacement
                                // was made.
                                vlastconnect$skinRef = bw; 
                                if (!vlastconnect$allEditable.contains(bw)) vlastconnect$allEditable.add(bw); 
                                break; 
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // In editor mode visibility is taken from the stored hidden flags only; positions are
            // left to the user.
            if (vlastconnect$editorMode) {
                // синхронизация видимости из конфигурации
                for (class_339 w : vlastconnect$allEditable) {
                    // Widgets without an entry keep their current visibility.
                    String key = vlastconnect$widgetKey(w);
                    VlastconnectConfig.WidgetLayout wl = VlastconnectConfig.INSTANCE.titleLayout.get(key);
                    if (wl != null) {
                        // Stored hidden flags win over any visibility set by init.
                        w.field_22764 = !wl.hidden;
                    }
                }
            }
            // In editor mode the method ends here, so no saved layout, corner pinning or auto
            // arrangement moves widgets the user is dragging.
            if (vlastconnect$editorMode) {
                // В режиме редактирования не применяем сохранённые позиции
                return;
            }
        }
        // Применяем сохраненные положения, когда режим не редактирование
        
        // Проверяем корректность размеров окна перед применением сохранённых позиций
        if (!vlastconnect$isWindowSizeValid()) {
            // При слишком маленьком окне не применяем позиции, а лишь обновляем видимость
            for (class_339 w : vlastconnect$allEditable) {
                // On a too-small window only visibility is synced; positions and the auto
                // arrangement are skipped for the frame.
                String key = vlastconnect$widgetKey(w);
                VlastconnectConfig.WidgetLayout wl = VlastconnectConfig.INSTANCE.titleLayout.get(key);
                if (wl != null) {
                    w.field_22764 = !wl.hidden;
                }
            }
            // Nothing is saved in this case.
            return;
        }
    
        // Collects whether any entry was modified, so the configuration is saved at most once per
        // frame.
        boolean changed = false;
        // Every editable widget with an entry goes through the baseline, recalculation, visibility
        // and restore steps below.
        for (class_339 w : vlastconnect$allEditable) {
            String key = vlastconnect$widgetKey(w);
            VlastconnectConfig.WidgetLayout wl = VlastconnectConfig.INSTANCE.titleLayout.get(key);
            // Widgets without an entry are left to the automatic arrangement.
            if (wl == null) continue;
    
            // Если в конфигурации отсутствует информация rw/rh
            if (wl.rw <= 0 || wl.rh <= 0) {
                // Only the non-editor branch below is reached here, since editor mode has already
                // returned.
                if (vlastconnect$editorMode) {
                    boolean shouldBeVisible = !wl.hidden;
                    if (w.field_22764 != shouldBeVisible) {
                        w.field_22764 = shouldBeVisible;
                    }
                    continue;
                } else {
                    // Вне режима редактирования устанавливаем baseline rw/rh по текущему окну
                    wl.rw = this.field_22789;
                    // An entry without a reference size adopts the current size as its baseline,
                    // and the change is saved.
                    wl.rh = this.field_22790;
                    // Marks the configuration for saving at the end of the frame.
                    changed = true;
                }
            }
    
            // Пересчитываем привязки и фракции, если их нет или размер окна отличается от сохранённого более чем на 20%
            boolean needsRecalc = !vlastconnect$editorMode && (wl.ax == null || wl.ay == null || wl.fx < 0.0 || wl.fy < 0.0);
            // Besides missing anchors, a change of more than 20% in either dimension triggers
            // recalculation; 400 saved against 500 now gives 0.25.
            if (!needsRecalc && !vlastconnect$editorMode) {
                // Relative width change against the recorded width; the max(1, ...) guards against
                // dividing by zero.
                double widthRatio = Math.abs((double) this.field_22789 - wl.rw) / Math.max(1, wl.rw);
                double heightRatio = Math.abs((double) this.field_22790 - wl.rh) / Math.max(1, wl.rh);
                // Exactly 20% does not trigger.
                if (widthRatio > 0.20 || heightRatio > 0.20) needsRecalc = true;
            }
    
            // Recalculation turns stored absolute coordinates into edge fractions in the saved
            // frame, then back into absolute coordinates for the current size.
            if (needsRecalc) {
                // Stored coordinates are in the frame of rw and rh.
                int srcX = wl.x;
                int srcY = wl.y;
                // вычисляем расстояния от краёв в сохранённой системе координат
                int baseW = (wl.rw > 0) ? wl.rw : this.field_22789;
                // rw and rh are normally set by now; the current size is used if they are not.
                int baseH = (wl.rh > 0) ? wl.rh : this.field_22790;
                // Distances to the near edges in the saved frame decide the anchors.
                int distLeft = srcX;
                // Floored at 0, so a widget poking past the edge counts as touching it.
                int distRight = Math.max(0, baseW - (srcX + w.method_25368()));
                // Ties go LEFT, as in the other anchor calculations.
                wl.ax = (distLeft <= distRight) ? "LEFT" : "RIGHT";
                int distTop = srcY;
                int distBottom = Math.max(0, baseH - (srcY + w.method_25364()));
                wl.ay = (distTop <= distBottom) ? "TOP" : "BOTTOM";
                // fractions relative to base rw/rh
                if ("LEFT".equals(wl.ax)) {
                    // For example x 20 on a saved width of 400 gives fx 0.05.
                    wl.fx = (baseW > 0) ? ((double) srcX / baseW) : 0.0;
                } else {
                    wl.fx = (baseW > 0) ? ((double) distRight / baseW) : 0.0;
                }
                // Same for the vertical fraction.
                if ("TOP".equals(wl.ay)) {
                    wl.fy = (baseH > 0) ? ((double) srcY / baseH) : 0.0;
                } else {
                    wl.fy = (baseH > 0) ? ((double) distBottom / baseH) : 0.0;
                }
                // Координаты переводим в новый размер окна по привязкам, иначе ниже они применятся как абсолютные
                wl.x = "LEFT".equals(wl.ax) ? (int) Math.round(wl.fx * this.field_22789) : this.field_22789 - (int) Math.round(wl.fx * this.field_22789) - w.method_25368();
                // Coordinates are converted to the current size; with RIGHT, fx 0.05 and width 80
                // on 800, x becomes 800 - 40 - 80 = 680.
                wl.y = "TOP".equals(wl.ay) ? (int) Math.round(wl.fy * this.field_22790) : this.field_22790 - (int) Math.round(wl.fy * this.field_22790) - w.method_25364();
                // Recording the current size lets the exact-match restore below use the converted
                // coordinates directly.
                wl.rw = this.field_22789;
                wl.rh = this.field_22790;
                changed = true;
            }
            // Visibility follows the stored hidden flag outside the editor as well.
            boolean shouldBeVisible = !wl.hidden;
            if (w.field_22764 != shouldBeVisible) {
                w.field_22764 = shouldBeVisible;
            }
            // Вне режима редактирования, в ручном режиме, применяем сохранённые позиции
            if (!vlastconnect$editorMode && VlastconnectConfig.INSTANCE.layoutMode == VlastconnectConfig.LayoutMode.MANUAL) {
                // The dragged widget is skipped, though outside the editor no drag is running.
                if (w == vlastconnect$dragTarget) continue; // не трогаем перетаскиваемый виджет
                // Same restore order as in init, with an exact-size match checked first.
                int sx, sy;
                // On an exact size match the stored coordinates are used unchanged, with no
                // clamping.
                if (wl.rw > 0 && wl.rh > 0 && wl.rw == this.field_22789 && wl.rh == this.field_22790) {
                    // Точное совпадение с текущим размером окна, используем сохранённые координаты
                    sx = wl.x; sy = wl.y;
                } else if (wl.cx && wl.rh > 0) {
                    // Центр экрана: X по центру, Y по индексу в центральной колонке
                    sx = this.field_22789 / 2 - w.method_25368() / 2;
                    // Vertical scale between the stored and current height.
                    double scaleY = (double) this.field_22790 / Math.max(1, wl.rh);
                    sy = (int) Math.round(wl.y * scaleY);
                    // Column placement needs an index of 0 or more and a positive base.
                    if (wl.ci >= 0 && wl.by > 0) {
                        int scaledBaseY = (int) Math.round(wl.by * scaleY);
                        int step = (wl.bs > 0) ? (int) Math.round(wl.bs * scaleY) : Math.max(24, w.method_25364() + 4);
                        sy = scaledBaseY + wl.ci * step;
                    }
                } else if (wl.fx >= 0.0 && wl.fy >= 0.0 && wl.ax != null && wl.ay != null) {
                    // Привязка к любому из четырех углов
                    if ("LEFT".equals(wl.ax)) {
                        // Fractions count from the anchored edge, as in init.
                        sx = (int) Math.round(wl.fx * this.field_22789);
                    } else {
                        sx = this.field_22789 - (int) Math.round(wl.fx * this.field_22789) - w.method_25368();
                    }
                    if ("TOP".equals(wl.ay)) {
                        sy = (int) Math.round(wl.fy * this.field_22790);
                    } else {
                        sy = this.field_22790 - (int) Math.round(wl.fy * this.field_22790) - w.method_25364();
                    }
                } else if (wl.rw > 0 && wl.rh > 0) {
                    // плотное масштабирование для сохранения относительных расстояний от левого верхнего угла
                    double scaleX = (double) this.field_22789 / wl.rw;
                    // Plain proportional scaling is used when no anchors exist.
                    double scaleY = (double) this.field_22790 / wl.rh;
                    sx = (int) Math.round(wl.x * scaleX);
                    sy = (int) Math.round(wl.y * scaleY);
                } else {
                    // фоллбек абсолюты
                    sx = wl.x; sy = wl.y;
                }
                // Применяем ширину из конфигурации
                if (wl.w > 0 && w.method_25368() != wl.w) {
                    // Width limits match init: between 30 and field_22789 - 20.
                    try { 
                        // Убедимся, что ширина в пределах разумных границ экрана
                        int clampedWidth = Math.max(30, Math.min(this.field_22789 - 20, wl.w));
                        w.method_25358(clampedWidth);
                    } catch (Throwable ignored) {}
                }
                // Setters are called only when the position changes.
                if (w.method_46426() != sx || w.method_46427() != sy) {
                    w.method_46421(sx);
                    w.method_46419(sy);
                }
            }
        }
        // One save per frame at most, only when an entry changed.
        if (changed) VlastconnectConfig.save();
        // Ensure InfoLamp stays in the top-right corner in non-editor mode
        if (vlastconnect$infoRef != null && !vlastconnect$editorMode) {
            // Same corner size as at creation, without the width and height reset done in init.
            int lampWidth = 95;
            int lampHeight = 18;
            // Pinned to the right edge at y 0 every non-editor frame, overriding any saved
            // position.
            int lampX = this.field_22789 - lampWidth;
            int lampY = 0;

            // Setters run only when the position differs.
            if (vlastconnect$infoRef.method_46426() != lampX || vlastconnect$infoRef.method_46427() != lampY) {
                vlastconnect$infoRef.method_46421(lampX);
                vlastconnect$infoRef.method_46419(lampY);
            }
        }
        // Позиция кнопки редактора: верхний левый угол
        if (vlastconnect$editorToggle != null) {
            // Editor toggle is pinned to 0, 0 and forced visible, even if an earlier step hid it.
            int editorBtnW = 85;
            int editorBtnH = 20;
            int editorX = 0;
            int editorY = 0;
            
            // Forced visible so the editor stays reachable.
            if (!vlastconnect$editorToggle.field_22764) vlastconnect$editorToggle.field_22764 = true;
            // Setters run only when the position differs.
            if (vlastconnect$editorToggle.method_46426() != editorX || vlastconnect$editorToggle.method_46427() != editorY) {
                vlastconnect$editorToggle.method_46421(editorX);
                vlastconnect$editorToggle.method_46419(editorY);
            }

            // Кнопки сброса и папки под кнопкой редактора
            int spacing = 4, w = 85, h = 18;
            // Sub-buttons are stacked from the toggle's origin.
            int baseX = editorX, baseY = editorY;
            // Targets use h = 18 for the row below the toggle, so reset aims at y 22 and the
            // second sub-button at y 44.
            if (vlastconnect$resetBtn != null) {
                // Same x as the toggle.
                int rx = baseX;
                // 18 + 4 below the toggle's top.
                int ry = baseY + h + spacing;
                // Анимированная кнопка сама движется к цели
                if (vlastconnect$resetBtn instanceof AnimatedStyledButton) {
                    ((AnimatedStyledButton) vlastconnect$resetBtn).updateTarget(rx, ry);
                    // В режиме редактирования убедимся, что анимация появления запущена
                    if (vlastconnect$editorMode && !vlastconnect$resetBtn.field_22764) {
                        ((AnimatedStyledButton) vlastconnect$resetBtn).startAnimation();
                    }
                } else {
                    // Non-animated buttons are moved directly and shown only in editor mode.
                    if (vlastconnect$resetBtn.method_46426() != rx || vlastconnect$resetBtn.method_46427() != ry) {
                        vlastconnect$resetBtn.method_46421(rx);
                        vlastconnect$resetBtn.method_46419(ry);
                    }
                    // Visibility simply mirrors editor mode for the non-animated case.
                    vlastconnect$resetBtn.field_22764 = vlastconnect$editorMode;
                }
            }
            // Same handling for the second sub-button.
            if (vlastconnect$folderBtn != null) {
                // Same x as the toggle.
                int fx = baseX;
                // Two rows of 18 plus two gaps of 4 below the top: y 44.
                int fy = baseY + h + spacing + h + spacing; // разместить ниже кнопки сброса
                // Анимированная кнопка сама движется к цели
                if (vlastconnect$folderBtn instanceof AnimatedStyledButton) {
                    ((AnimatedStyledButton) vlastconnect$folderBtn).updateTarget(fx, fy);
                    // В режиме редактирования убедимся, что анимация появления запущена
                    if (vlastconnect$editorMode && !vlastconnect$folderBtn.field_22764) {
                        ((AnimatedStyledButton) vlastconnect$folderBtn).startAnimation();
                    }
                } else {
                    // Non-animated case moved directly.
                    if (vlastconnect$folderBtn.method_46426() != fx || vlastconnect$folderBtn.method_46427() != fy) {
                        vlastconnect$folderBtn.method_46421(fx);
                        vlastconnect$folderBtn.method_46419(fy);
                    }
                    // Visible only in editor mode.
                    vlastconnect$folderBtn.field_22764 = vlastconnect$editorMode;
                }
            }
        }

        // Вне режима редактирования автоматически раскладываем кнопки ванилы, чтобы они не пересекались
        if (!vlastconnect$editorMode) {
            // Соберем кнопки, которые примерно центрированы по экрану
            List<class_339> central = new ArrayList<>();
            // Options, quit, language and accessibility buttons are found by label and placed in a
            // row below the centre column.
            class_4185 optionsBtn = null, quitBtn = null, languageBtn = null, accessBtn = null;
            // Every class_4185 child other than the editor trio joins allEditable, even in MANUAL
            // mode.
            for (class_364 child : this.method_25396()) {
                // The trio is excluded here as well, so it never enters the automatic layout.
                if (child instanceof class_4185 bw && child != vlastconnect$editorToggle && child != vlastconnect$resetBtn && child != vlastconnect$folderBtn) {
                    // The contains check keeps the list free of duplicates.
                    if (!vlastconnect$allEditable.contains(child)) {
                        vlastconnect$allEditable.add(bw);
                    }
                }
            }
            // Classification loop: labelled utility buttons are pulled out, mods and realms
            // buttons are left for their own row, and the rest go into the centre column if
            // centred.
            for (class_339 w : vlastconnect$allEditable) {
                // Defensive skip for null entries.
                if (w == null) continue;
                // The trio can never become central or row members.
                if (w == vlastconnect$editorToggle || w == vlastconnect$resetBtn || w == vlastconnect$folderBtn) continue;
                // Label-based classification applies only to class_4185 widgets; others go
                // straight to the centring test.
                if (w instanceof class_4185 bw) {
                    // A missing message counts as an empty label.
                    String label = bw.method_25369() != null ? bw.method_25369().getString() : "";
                    // Lower-cased so the substring tests ignore case.
                    String low = label.toLowerCase();
                    // Substring tests mean a label like "Mod Options" is classed as options before
                    // the mods test runs.
                    boolean isOptions = low.contains("options") || low.contains("настрой") || low.contains("опци");
                    boolean isQuit = low.contains("quit") || low.contains("выйти") || low.contains("exit");
                    boolean isLanguage = low.contains("language") || low.contains("язык");
                    boolean isAccess = low.contains("accessibility") || low.contains("специальн") || low.contains("доступн");
                    boolean isMods = low.contains("mods") || low.contains("моды");
                    boolean isRealms = low.contains("realms") || low.contains("реалм");
                    // The first matching category wins, and the button is forced visible,
                    // overriding any hidden flag.
                    if (isOptions) { optionsBtn = bw; if (!bw.field_22764) bw.field_22764 = true; continue; }
                    if (isQuit) { quitBtn = bw; if (!bw.field_22764) bw.field_22764 = true; continue; }
                    if (isLanguage) { languageBtn = bw; if (!bw.field_22764) bw.field_22764 = true; continue; }
                    if (isAccess) { accessBtn = bw; if (!bw.field_22764) bw.field_22764 = true; continue; }
                    // моды и realms обрабатываются отдельно позже
                    if (isMods || isRealms) continue;
                }
                // Other widgets go through the same centring test as elsewhere.
                int widgetCenter = w.method_46426() + w.method_25368() / 2;
                // Centred widgets are forced visible and placed in the column, including any the
                // user had hidden.
                if (Math.abs(widgetCenter - this.field_22789 / 2) <= Math.max(24, w.method_25368() / 4)) {
                    if (!w.field_22764) w.field_22764 = true;
                    central.add(w);
                }
            }
            // With fewer than two central widgets no column is laid out.
            if (central.size() >= 2) {
                // выстраиваем центральные кнопки в одну вертикальную колонку
                central.sort(Comparator.comparingInt(class_339::method_46427));
                // The column keeps its current top and restacks everything below it.
                int minY = central.get(0).method_46427();
                // The step starts from the top widget's height plus 4, at least 24, and is refined
                // by estimateVerticalStep.
                int step = estimateVerticalStep(Math.max(24, central.get(0).method_25364() + 4));
                // Each widget is centred on this x.
                int centerX = this.field_22789 / 2;
                // Widgets go in their current Y order.
                for (int i = 0; i < central.size(); i++) {
                    class_339 w = central.get(i);
                    if (!w.field_22764) w.field_22764 = true;
                    int x = centerX - w.method_25368() / 2;
                    // With top 100 and step 24 the third widget lands at 148.
                    int y = minY + i * step;
                    // clamp to screen bounds
                    x = Math.max(0, Math.min(this.field_22789 - w.method_25368(), x));
                    // Rows that would run past the bottom are clamped and may overlap.
                    y = Math.max(0, Math.min(this.field_22790 - w.method_25364(), y));
                    // Setters run only when the position changes.
                    if (w.method_46426() != x || w.method_46427() != y) {
                        w.method_46421(x);
                        w.method_46419(y);
                    }
                }
            }

            // After the center column is anchored, find row candidates again using updated positions
            class_4185 modsBtn = null;
            // Both of these end up as the last visible match in list order.
            class_4185 realmsBtn = null;
            // Uses positions after the column layout.
            for (class_339 w : vlastconnect$allEditable) {
                if (w instanceof class_4185 bw && w.field_22764) {
                    String label = bw.method_25369() != null ? bw.method_25369().getString() : "";
                    String low = label.toLowerCase();
                    boolean isMods = low.contains("mods") || low.contains("моды");
                    boolean isRealms = low.contains("realms") || low.contains("реалм");
                    // A label matching both words sets both references to the same button.
                    if (isMods) modsBtn = bw;
                    if (isRealms) realmsBtn = bw;
                }
            }
            // Recompute nextRowYBelowCentral now that central column is known
            List<class_339> centralNow = new ArrayList<>();
            // Rebuilt after the column moved, so the next row is computed from final positions.
            for (class_339 w : vlastconnect$allEditable) {
                if (w == null) continue;
                // Hidden widgets do not count toward the column's bottom.
                if (!w.field_22764) continue; // скрытые (в настройках раскладки или исходная кнопка скина) не показываем
                int widgetCenter = w.method_46426() + w.method_25368() / 2;
                if (Math.abs(widgetCenter - this.field_22789 / 2) <= Math.max(24, w.method_25368() / 4)) {
                    centralNow.add(w);
                }
            }
            // Sorted so the last element is the lowest.
            centralNow.sort(Comparator.comparingInt(class_339::method_46427));
            // The next row starts 10 below the lowest central widget but no lower than field_22790
            // - 100; with the last widget at y 148, 20 high, on a 480-high screen that is 178;
            // with no central widgets it is half of field_22790, at least 50.
            int nextRowYBelowCentral = centralNow.isEmpty() ? Math.max(50, this.field_22790 / 2) : Math.min(this.field_22790 - 100, centralNow.get(centralNow.size() - 1).method_46427() + centralNow.get(centralNow.size() - 1).method_25364() + 10);

            // A mods or realms row, when present, sits first, and the options row goes below it.
            if (modsBtn != null || realmsBtn != null) {
                // Kept at least 20 above the bottom.
                int rowYMods = Math.min(this.field_22790 - 20, nextRowYBelowCentral);
                // Gap between the two row buttons.
                int spacing = 6; // gap between mods and realms
                int sideMargin = 12; // left/right screen safety margin
                // Row width minus both 12-pixel margins; 400 gives 376.
                int availableRowWidth = Math.max(0, this.field_22789 - sideMargin * 2);
                int modsRowHeight = 20; // standard row height used when no visible buttons

                // Target width per button, but clamp so the pair always fits the screen
                int desiredEach = 97;
                // With both buttons, each gets up to 97 pixels, shrunk to fit half the row but
                // never below 60.
                if (modsBtn != null && realmsBtn != null) {
                    // With 376 available, (376 - 6) / 2 = 185, so 97 is used.
                    int maxEach = Math.max(60, (availableRowWidth - spacing) / 2);
                    // The smaller of 97 and the fitted width.
                    int targetEach = Math.min(desiredEach, maxEach);
                    try { modsBtn.method_25358(targetEach); } catch (Throwable ignored) {}
                    try { realmsBtn.method_25358(targetEach); } catch (Throwable ignored) {}
                    // Total row width, 200 in the example.
                    int total = targetEach + spacing + targetEach;
                    // Centred and clamped into the margins; on a 400-wide screen left is max(12,
                    // min(188, 100)) = 100.
                    int left = Math.max(sideMargin, Math.min(this.field_22789 - sideMargin - total, this.field_22789 / 2 - total / 2));
                    modsBtn.method_46421(left);
                    modsBtn.method_46419(rowYMods);
                    // The second button follows after the gap, at 203 here, but never past the
                    // right margin.
                    realmsBtn.method_46421(Math.min(this.field_22789 - sideMargin - targetEach, left + targetEach + spacing));
                    realmsBtn.method_46419(rowYMods);
                    // The taller of the two sets how far down the next row begins.
                    modsRowHeight = Math.max(modsBtn.method_25364(), realmsBtn.method_25364());
                } else {
                    // With one button it is centred alone at up to 97 pixels.
                    class_4185 single = modsBtn != null ? modsBtn : realmsBtn;
                    // Never wider than the available row.
                    int targetW = Math.min(desiredEach, availableRowWidth);
                    try { single.method_25358(targetW); } catch (Throwable ignored) {}
                    // Centre position, then clamped into the margins.
                    int cx = this.field_22789 / 2 - targetW / 2;
                    single.method_46421(Math.max(sideMargin, Math.min(this.field_22789 - sideMargin - targetW, cx)));
                    single.method_46419(rowYMods);
                    // The next row starts below this button's height.
                    modsRowHeight = single.method_25364();
                }

                // Now place options/quit/language/accessibility
                if (optionsBtn != null && quitBtn != null) {
                    // Both buttons are forced visible and field_22763 is set to true.
                    optionsBtn.field_22764 = true; optionsBtn.field_22763 = true;
                    quitBtn.field_22764 = true; quitBtn.field_22763 = true;
                    // Row Y is one gap below the mods row, kept at least 20 from the top and 20
                    // above the bottom.
                    int rowY = Math.max(20, Math.min(this.field_22790 - Math.max(optionsBtn.method_25364(), quitBtn.method_25364()) - 20, rowYMods + modsRowHeight + spacing));
                    int spacing2 = 6;
                    // Total width of options, gap and quit keeps their current widths.
                    int total = optionsBtn.method_25368() + spacing2 + quitBtn.method_25368();
                    // Centred with a 10-pixel margin each side.
                    int leftX = Math.max(10, Math.min(this.field_22789 - total - 10, this.field_22789 / 2 - total / 2));
                    optionsBtn.method_46421(leftX);
                    optionsBtn.method_46419(rowY);
                    // Quit follows options after the gap, pulled left if it would cross the right
                    // margin.
                    int quitX = Math.min(this.field_22789 - quitBtn.method_25368() - 10, leftX + optionsBtn.method_25368() + spacing2);
                    quitBtn.method_46421(quitX);
                    quitBtn.method_46419(rowY);
                    if (languageBtn != null) {
                        languageBtn.field_22764 = true; languageBtn.field_22763 = true;
                        // Language goes left of options, not past x 10, so it may overlap options
                        // on narrow screens.
                        int langX = Math.max(10, leftX - spacing2 - languageBtn.method_25368());
                        int langY = rowY;
                        languageBtn.method_46421(langX);
                        languageBtn.method_46419(langY);
                    }
                    if (accessBtn != null) {
                        accessBtn.field_22764 = true; accessBtn.field_22763 = true;
                        // Accessibility goes right of quit, pulled left at the right margin.
                        int accX = Math.min(this.field_22789 - accessBtn.method_25368() - 10, quitX + quitBtn.method_25368() + spacing2);
                        int accY = rowY;
                        accessBtn.method_46421(accX);
                        accessBtn.method_46419(accY);
                    }
                }
            } else if (optionsBtn != null && quitBtn != null) {
                // Without a mods or realms row, options and quit start directly at
                // nextRowYBelowCentral with the same placement rules.
                optionsBtn.field_22764 = true; optionsBtn.field_22763 = true;
                quitBtn.field_22764 = true; quitBtn.field_22763 = true;
                // Same bounds as above, using the row below the column as the start.
                int rowY = Math.max(20, Math.min(this.field_22790 - Math.max(optionsBtn.method_25364(), quitBtn.method_25364()) - 20, nextRowYBelowCentral));
                int spacing2 = 6;
                int total = optionsBtn.method_25368() + spacing2 + quitBtn.method_25368();
                int leftX = Math.max(10, Math.min(this.field_22789 - total - 10, this.field_22789 / 2 - total / 2));
                optionsBtn.method_46421(leftX);
                optionsBtn.method_46419(rowY);
                int quitX = Math.min(this.field_22789 - quitBtn.method_25368() - 10, leftX + optionsBtn.method_25368() + spacing2);
                quitBtn.method_46421(quitX);
                quitBtn.method_46419(rowY);
                if (languageBtn != null) {
                    languageBtn.field_22764 = true; languageBtn.field_22763 = true;
                    int langX = Math.max(10, leftX - spacing2 - languageBtn.method_25368());
                    int langY = rowY;
                    languageBtn.method_46421(langX);
                    languageBtn.method_46419(langY);
                }
                if (accessBtn != null) {
                    accessBtn.field_22764 = true; accessBtn.field_22763 = true;
                    int accX = Math.min(this.field_22789 - accessBtn.method_25368() - 10, quitX + quitBtn.method_25368() + spacing2);
                    int accY = rowY;
                    accessBtn.method_46421(accX);
                    accessBtn.method_46419(accY);
                }
            }
        }
    }

    /**
     * Picks a row step for the centre column from the smallest existing gap that is at least
     * defaultStep, limited to defaultStep + 8 and to 64.
     */
    private int estimateVerticalStep(int defaultStep) {
        // Prefer the smallest gap (not less than defaultStep) between consecutive central buttons
        int maxAllowed = Math.min(64, defaultStep + 8);
        // The lower bound equals defaultStep, so the result is never below it.
        int minAllowed = defaultStep;
        // Scans every widget child, not just allEditable, with the same centring test.
        List<class_339> central = new ArrayList<>();
        int centerX = this.field_22789 / 2;
        for (class_364 e : this.method_25396()) {
            if (e instanceof class_339 w) {
                int widgetCenter = w.method_46426() + w.method_25368() / 2;
                if (Math.abs(widgetCenter - centerX) <= Math.max(24, w.method_25368() / 4)) {
                    central.add(w);
                }
            }
        }
        // Sorted by Y so consecutive pairs give the gaps.
        central.sort(Comparator.comparingInt(class_339::method_46427));
        int best = Integer.MAX_VALUE;
        // Gaps below defaultStep, such as overlapping widgets, are ignored.
        for (int i = 1; i < central.size(); i++) {
            int dy = central.get(i).method_46427() - central.get(i - 1).method_46427();
            // With defaultStep 24 and gaps 24 and 48, best is 24.
            if (dy >= defaultStep && dy < best) best = dy;
        }
        // With no qualifying gap the default is used.
        int step = best == Integer.MAX_VALUE ? defaultStep : best;
        // clamp
        if (step < minAllowed) step = minAllowed;
        // A best gap of 40 with defaultStep 24 is capped at 32.
        if (step > maxAllowed) step = maxAllowed;
        return step;
    }

    /**
     * Finds the Y nearest preferredY where a widget of the given size fits without crossing other
     * widgets in the same horizontal span, searching outward and then top to bottom.
     */
    private int findNearestFreeY(int x, int preferredY, int width, int height, int step, int padding) {
        // Top limit is the padding itself.
        int minY = Math.max(padding, 0 + padding);
        // Highest allowed top, never below the padding.
        int maxY = Math.max(padding, this.field_22790 - height - padding);
    
        // Собираем заблокированные интервалы по y, учитывая другие виджеты в той же колонке
        List<int[]> blocked = collectBlockedIntervals(x, width, padding);
        // Объединяем перекрывающиеся интервалы
        blocked.sort(Comparator.comparingInt(a -> a[0]));
        // Intervals sorted by start are merged when they overlap, so [10,40] and [30,60] become
        // [10,60]; touching intervals such as [10,40] and [40,50] stay separate.
        List<int[]> merged = new ArrayList<>();
        for (int[] c : blocked) {
            // A new interval starts only when it begins after the last merged end.
            if (merged.isEmpty() || c[0] > merged.get(merged.size() - 1)[1]) {
                merged.add(new int[] { c[0], c[1] });
            } else {
                int[] last = merged.get(merged.size() - 1);
                last[1] = Math.max(last[1], c[1]);
            }
        }
    
        // A Y fits when the top is at least minY, the top does not exceed maxY, and the span
        // misses every merged interval.
        IntPredicate fitsAt = y -> {
            int top = y;
            int bottom = y + height;
            // Bottom bound expressed as bottom > maxY + height, which means the top may not exceed
            // maxY.
            if (top < minY || bottom > maxY + height) return false;
            for (int[] iv : merged) {
                // Strict comparisons, so touching an interval edge still counts as fitting.
                if (bottom > iv[0] && top < iv[1]) return false;
            }
            return true;
        };
    
        // The preferred Y is returned unchanged when it fits.
        if (fitsAt.test(preferredY)) return preferredY;
    
        // Ищем ближайшие свободные позиции вверх/вниз в пределах максимального смещения
        int maxDelta = Math.max(step * 3, 200);
        // Tries one pixel up, then one down, growing until a fit or a distance of max(3 * step,
        // 200).
        for (int delta = 1; delta <= maxDelta; delta++) {
            int up = preferredY - delta;
            // Upward candidates stop at minY.
            if (up >= minY && fitsAt.test(up)) return up;
            int down = preferredY + delta;
            // Downward candidates stop at maxY.
            if (down <= maxY && fitsAt.test(down)) return down;
        }
    
        // Последний проход
        for (int y = minY; y <= maxY; y++) {
            // Full top-to-bottom scan as a last resort.
            if (fitsAt.test(y)) return y;
        }
    
        // Иначе предпочтительная позиция, ограниченная рамками
        return Math.max(minY, Math.min(preferredY, maxY));
    }
    
    /**
     * Returns vertical intervals occupied by every widget child whose padded horizontal span
     * overlaps the padded span starting at x.
     */
    private List<int[]> collectBlockedIntervals(int x, int width, int padding) {
        // Padding widens both spans, so widgets closer than twice the padding count as
        // overlapping.
        int left = x - padding;
        int right = x + width + padding;
        List<int[]> intervals = new ArrayList<>();
    
        for (class_364 e : this.method_25396()) {
            if (!(e instanceof class_339 other)) continue;
            int oLeft = other.method_46426() - padding;
            int oRight = other.method_46426() + other.method_25368() + padding;
            // Strict overlap test; widgets only touching after padding are not collected.
            if (left < oRight && right > oLeft) {
                int top = other.method_46427() - padding;
                int bottom = other.method_46427() + other.method_25364() + padding;
                // Intervals are padded vertically and cut to the range 0 to field_22790.
                intervals.add(new int[] { Math.max(0, top), Math.min(this.field_22790, bottom) });
            }
        }
        // May include the widget being placed if it is already a child.
        return intervals;
    }

    /**
     * Reports whether a rectangle padded on all sides overlaps no widget child's unpadded bounds.
     */
    private boolean isFreeRect(int x, int y, int w, int h, int padding) {
        int left = x - padding;
        int top = y - padding;
        int right = x + w + padding;
        int bottom = y + h + padding;
        
        // Every widget child is checked, including the one being placed if present.
        for (class_364 e : this.method_25396()) {
            if (e instanceof class_339 other) {
                int oLeft = other.method_46426();
                int oTop = other.method_46427();
                int oRight = oLeft + other.method_25368();
                int oBottom = oTop + other.method_25364();
                // Strict overlap on both axes, so a rectangle sharing only an edge counts as free.
                if (left < oRight && right > oLeft && top < oBottom && bottom > oTop) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Draws a string through method_51439 and falls back to other text methods when that call
     * raises NoSuchMethodError.
     */
    private static void drawTextSafe(class_332 context, class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        // Literal text, not a translation key.
        class_2561 textObj = class_2561.method_43470(text);
        // Only NoSuchMethodError triggers the fallbacks; other errors propagate to the caller.
        try {
            // Пытаемся сначала вызвать основной метод с флагом тени
            context.method_51439(textRenderer, textObj, x, y, color, shadow);
        } catch (NoSuchMethodError e1) {
            // First fallback: method_27535 with shadow requested, or a reflected drawText
            // otherwise.
            try {
                // Запасной вариант
                if (shadow) {
                    // With shadow requested, method_27535 is used with the same arguments.
                    context.method_27535(textRenderer, textObj, x, y, color);
                } else {
                    // Метода без тени нет – пытаемся через reflection
                    try {
                        // Looks up a public method named drawText with text renderer, text and
                        // three ints.
                        Method drawTextMethod = context.getClass().getMethod("drawText", class_327.class, class_2561.class, int.class, int.class, int.class);
                        // Invoked with the same arguments; any exception falls back to
                        // method_27535.
                        drawTextMethod.invoke(context, textRenderer, textObj, x, y, color);
                    } catch (Exception e3) {
                        // Если и это не сработало – используем метод с тенью как фоллбэк
                        context.method_27535(textRenderer, textObj, x, y, color);
                    }
                }
            } catch (NoSuchMethodError e2) {
                // Если ничего не сработало – пытаемся использовать рефлексию напрямую
                try {
                    // Second fallback scans all public methods of the context's class.
                    Method[] methods = context.getClass().getMethods();
                    for (Method method : methods) {
                        // Any method whose name contains drawText and takes at least five
                        // parameters is tried; one with more than five fails on invoke and the
                        // loop moves on.
                        if (method.getName().contains("drawText") && method.getParameterCount() >= 5) {
                            try {
                                // The first successful call ends the method.
                                method.invoke(context, textRenderer, textObj, x, y, color);
                                return;
                            } catch (Exception e4) {
                                continue; // Пробуем следующий метод
                            }
                        }
                    }
                    // Если рефлексия не сработала, просто выводим ошибку
                    System.err.println("[VlastConnect] Не удалось найти совместимый метод рендеринга текста в TitleScreenMixin");
                } catch (Exception e5) {
                    // Errors from the scan itself are only printed to standard error, so text
                    // drawing failures never stop rendering.
                    System.err.println("[VlastConnect] Критическая ошибка рендеринга текста в TitleScreenMixin: " + e5.getMessage());
                }
            }
        }
    }

}

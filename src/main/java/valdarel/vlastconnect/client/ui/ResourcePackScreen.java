/*
 * Builds a screen that lets the player download or update the server resource pack, cancel a
 * running download, and toggle two persisted auto-apply and auto-download settings. The
 * constructor starts an asynchronous fetch of the server pack info, and method_25426 lays out the
 * widgets according to whether a pack is already installed. Every tick, method_25394 and the
 * button handlers read the shared download progress from VlastResourcePackManager: the tick
 * switches button labels and enablement, and render draws version, size, percent, bytes and a bar.
 * The fields startY, buttonHeight and gap are shared so render can place the progress block below
 * the widgets.
 */
package valdarel.vlastconnect.client.ui;

import valdarel.vlastconnect.client.VlastResourcePackManager;
import valdarel.vlastconnect.client.VlastconnectConfig;
import valdarel.vlastconnect.client.WhitelistClient;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The installed state is read once, when the screen is built, because the download button's label
 * and action are fixed at layout; method_25393 replaces the whole screen when that state changes.
 */
public class ResourcePackScreen extends class_437 {
    private final class_437 parent;
    private StyledCheckboxWidget autoDownloadCheckbox;
    private StyledCheckboxWidget autoApplyCheckbox;
    private class_4185 downloadButton;
    private class_4185 cancelButton;
    /**
     * Only the update handler and method_25393 change isCheckingUpdate; while it is set, the tick
     * keeps the button disabled and labelled as checking, not as update.
     */
    private boolean isInstalled = false;
    private boolean isCheckingUpdate = false;
    /**
     * startY, buttonHeight and gap start at zero and get their real values only in method_25426;
     * render reads them to compute where the progress block begins.
     */
    private int startY = 0;
    private int buttonHeight = 20;
    private int gap = 8;
    /**
     * Stays null until the asynchronous fetch completes; render shows a loading line until then.
     */
    private VlastResourcePackManager.ResourcePackInfo serverPackInfo = null;

    public ResourcePackScreen(class_437 parent) {
        super(class_2561.method_43471("vlastconnect.screen.resourcepack.title"));
        this.parent = parent;
        this.isInstalled = VlastResourcePackManager.isResourcePackInstalled();
        
        // Получаем информацию о пакете с сервера асинхронно
        CompletableFuture.runAsync(() -> {
            // The fetch runs on a CompletableFuture worker. The field itself is assigned inside
            // client.execute so the write happens through the client's executor, not on the
            // worker. If method_1551 returns null, the result is dropped and the screen keeps
            // showing the loading text.
            VlastResourcePackManager.ResourcePackInfo info = VlastResourcePackManager.getServerResourcePackInfo();
            class_310 client = class_310.method_1551();
            if (client != null) {
                client.execute(() -> {
                    this.serverPackInfo = info;
                });
            }
        });
    }

    @Override
    protected void method_25426() {
        // Обновляем информацию о вайтлисте при открытии экрана
        WhitelistClient.refreshAsync();

        // Every widget shares the same x, so the column is centred. For example, with a width of
        // 320, x = 160 - 100 = 60.
        int buttonWidth = 200;
        buttonHeight = 20;
        gap = 8;

        int x = this.field_22789 / 2 - buttonWidth / 2;
        // With a height of 240, startY = 60. Cancel then sits at 88, auto-apply at 121 and
        // auto-download at 146.
        startY = this.field_22790 / 2 - 60;

        // Кнопка скачивания/обновления
        if (isInstalled) {
            downloadButton = this.method_37063(new StyledButton(
                    x, startY, buttonWidth, buttonHeight,
                    class_2561.method_43471("vlastconnect.button.update_resourcepack"),
                    b -> {
                        // Non-whitelisted players get a no-op click. Note that refreshAsync above
                        // may not have finished yet when the first click arrives.
                        if (!WhitelistClient.isAllowedCurrentPlayer()) return;
                        // isCheckingUpdate is set before the check starts so the next tick does
                        // not reset the label to update while the request is in flight.
                        isCheckingUpdate = true;
                        downloadButton.field_22763 = false;
                        downloadButton.method_25355(class_2561.method_43471("vlastconnect.button.checking_update"));
                        
                        VlastResourcePackManager.checkForUpdatesAsync(hasUpdate -> {
                            isCheckingUpdate = false;
                            // When an update exists, the download starts and the tick then follows
                            // progress.isDownloading. Otherwise, the up-to-date text is written
                            // into the shared progress status so render shows it in its final
                            // branch, and the button is re-enabled with its normal label.
                            if (hasUpdate) {
                                VlastResourcePackManager.downloadResourcePackAsync(true);
                            } else {
                                // Обновлений нет
                                VlastResourcePackManager.DownloadProgress progress = VlastResourcePackManager.getDownloadProgress();
                                progress.status = class_2561.method_43471("vlastconnect.screen.resourcepack.up_to_date").getString();
                                progress.isDownloading = false;
                                downloadButton.field_22763 = true;
                                downloadButton.method_25355(class_2561.method_43471("vlastconnect.button.update_resourcepack"));
                            }
                        });
                    },
                    0xFF00BCD4, 0xFF00E5FF, 0x8000BCD4, 0x8000E5FF, 0x80008A9C, 0x8000B8CC, 0xFFE0F7FA, 0xFFFFFFFF
            ));
        } else {
            downloadButton = this.method_37063(new StyledButton(
                    x, startY, buttonWidth, buttonHeight,
                    class_2561.method_43471("vlastconnect.button.download_resourcepack"),
                    b -> {
                        if (!WhitelistClient.isAllowedCurrentPlayer()) return;
                        VlastResourcePackManager.downloadResourcePackAsync(true);
                    },
                    0xFF55FF55, 0xFF66FF66, 0x8055FF55, 0x8066FF66, 0x8033AA33, 0x8044BB44, 0xFFAAFFAA, 0xFFFFFFFF
            ));
        }

        // Кнопка отмены (только во время загрузки)
        int cancelY = startY + buttonHeight + gap;
        // The cancel button is created for both layouts. Its handler only forwards to
        // cancelDownload while a download is marked as running, so a click after completion does
        // nothing.
        cancelButton = this.method_37063(new StyledButton(
                x, cancelY, buttonWidth, buttonHeight,
                class_2561.method_43471("vlastconnect.button.cancel_resourcepack"),
                b -> {
                    if (VlastResourcePackManager.getDownloadProgress().isDownloading) {
                        VlastResourcePackManager.cancelDownload();
                    }
                },
                0xFFFF5555, 0xFFFF6666, 0x80FF5555, 0x80FF6666, 0x80AA3333, 0x80BB4444, 0xFFFFAAAA, 0xFFFFFFFF
        ));
        // The cancel button starts hidden; method_25393 sets field_22764 again on every tick from
        // the download state.
        cancelButton.field_22764 = false;

        // Чекбокс автоприменения
        int autoApplyY = cancelY + buttonHeight + gap + 5;
        // The anonymous subclass reads isChecked() only after super.onPress() has run, then saves
        // the config on every press. The setting therefore persists immediately, not when the
        // screen closes.
        autoApplyCheckbox = new StyledCheckboxWidget(
                x, autoApplyY, buttonWidth, 18,
                class_2561.method_43471("vlastconnect.checkbox.auto_apply_resourcepack"),
                VlastconnectConfig.INSTANCE.autoApplyResourcePack
        ) {
            @Override
            public void onPress() {
                super.onPress();
                VlastconnectConfig.INSTANCE.autoApplyResourcePack = isChecked();
                VlastconnectConfig.save();
            }
        };
        this.method_37063(autoApplyCheckbox);

        // Чекбокс автоматического скачивания
        int autoDownloadY = autoApplyY + 25;
        autoDownloadCheckbox = new StyledCheckboxWidget(
                x, autoDownloadY, buttonWidth, 18,
                class_2561.method_43471("vlastconnect.checkbox.auto_download_resourcepack"),
                VlastconnectConfig.INSTANCE.autoDownloadResourcePack
        ) {
            @Override
            public void onPress() {
                super.onPress();
                VlastconnectConfig.INSTANCE.autoDownloadResourcePack = isChecked();
                VlastconnectConfig.save();
            }
        };
        this.method_37063(autoDownloadCheckbox);

        // Кнопка "Назад"
        int backY = this.field_22790 - buttonHeight - gap;
        this.method_37063(new StyledButton(
                x, backY, buttonWidth, buttonHeight,
                class_2561.method_43471("gui.back"),
                b -> this.field_22787.method_1507(parent),
                0xFF3A7BC8, 0xFF4A90E2, 0x803A7BC8, 0x804A90E2, 0x801F2F47, 0x8028445F, 0xFFCCCCCC, 0xFFFFFFFF
        ));
    }

    @Override
    public void method_25393() {
        super.method_25393();

        // Проверяем, изменился ли статус установки
        boolean currentlyInstalled = VlastResourcePackManager.isResourcePackInstalled();
        // The install state can flip after a download finishes. Rebuilding the screen is the only
        // way the button switches between download and update, and the return skips touching the
        // old screen's buttons. The new instance starts its own server info fetch.
        if (currentlyInstalled != isInstalled) {
            isInstalled = currentlyInstalled;
            // Пересоздаем экран для обновления кнопок
            this.field_22787.method_1507(new ResourcePackScreen(parent));
            return;
        }

        // Обновляем состояние кнопок на основе прогресса
        VlastResourcePackManager.DownloadProgress progress = VlastResourcePackManager.getDownloadProgress();
        // Priority order: a running download wins over an update check, which wins over idle.
        // Labels are set every tick, so a label written by a click handler lasts only until the
        // next tick.
        if (progress.isDownloading) {
            downloadButton.field_22763 = false;
            downloadButton.method_25355(class_2561.method_43471("vlastconnect.button.downloading"));
            cancelButton.field_22764 = true;
            cancelButton.field_22763 = true;
        } else if (isCheckingUpdate) {
            downloadButton.field_22763 = false;
            downloadButton.method_25355(class_2561.method_43471("vlastconnect.button.checking_update"));
            cancelButton.field_22764 = false;
        } else {
            // When idle, the button is enabled only for whitelisted players. This is re-evaluated
            // each tick, so it follows the result of the refresh started in method_25426.
            downloadButton.field_22763 = WhitelistClient.isAllowedCurrentPlayer();
            cancelButton.field_22764 = false;
            // Обновляем текст кнопки в зависимости от состояния
            if (isInstalled) {
                downloadButton.method_25355(class_2561.method_43471("vlastconnect.button.update_resourcepack"));
            } else {
                downloadButton.method_25355(class_2561.method_43471("vlastconnect.button.download_resourcepack"));
            }
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The superclass's method_25420 is called directly here, because this class's own override
        // of it is empty.
        super.method_25420(context, mouseX, mouseY, delta);
        super.method_25394(context, mouseX, mouseY, delta);

        // Заголовок
        int titleX = this.field_22789 / 2;
        int titleY = 20;
        // Every text line is centred by subtracting half its method_27525 width from the screen
        // midpoint.
        drawTextSafe(context, this.field_22793, this.field_22785,
                titleX - this.field_22793.method_27525(this.field_22785) / 2, titleY,
                0xFFFFFF, true);

        // Информация о пакете с сервера
        int infoY = titleY + 25;
        int infoX = this.field_22789 / 2;

        if (serverPackInfo != null) {
            // Показываем информацию о версии
            class_2561 versionText = class_2561.method_43469("vlastconnect.screen.resourcepack.version", serverPackInfo.getFormattedDate());
            drawTextSafe(context, this.field_22793, versionText,
                    infoX - this.field_22793.method_27525(versionText) / 2, infoY,
                    0xFF55FF55, true);
            infoY += 15;

            // Дата обновления
            class_2561 updateDateText = class_2561.method_43469("vlastconnect.screen.resourcepack.update_date", serverPackInfo.getFormattedDate());
            drawTextSafe(context, this.field_22793, updateDateText,
                    infoX - this.field_22793.method_27525(updateDateText) / 2, infoY,
                    0xFFAAAAAA, true);
            infoY += 15;

            // Размер
            class_2561 sizeText = class_2561.method_43469("vlastconnect.screen.resourcepack.size", serverPackInfo.getFormattedSize());
            drawTextSafe(context, this.field_22793, sizeText,
                    infoX - this.field_22793.method_27525(sizeText) / 2, infoY,
                    0xFFAAAAAA, true);
            // The gap after the info block is 20 pixels. The loading branch adds 40 instead, so
            // both cases push progressStartY by a similar amount.
            infoY += 20;
        } else {
            // Загрузка информации
            class_2561 loadingText = class_2561.method_43471("vlastconnect.screen.resourcepack.loading_info");
            drawTextSafe(context, this.field_22793, loadingText,
                    infoX - this.field_22793.method_27525(loadingText) / 2, infoY,
                    0xFFAAAAAA, true);
            infoY += 40;
        }

        // Прогресс загрузки или статус
        VlastResourcePackManager.DownloadProgress progress = VlastResourcePackManager.getDownloadProgress();
        // Начинаем прогресс после чекбоксов и кнопок
        int progressStartY = Math.max(infoY, startY + buttonHeight + gap + 5 + 25 + 25 + 20);
        int progressY = progressStartY;
        int progressX = this.field_22789 / 2;

        if (progress.isDownloading) {
            // Статус загрузки
            class_2561 statusText = class_2561.method_43470(progress.status);
            drawTextSafe(context, this.field_22793, statusText,
                    progressX - this.field_22793.method_27525(statusText) / 2, progressY,
                    0xFFFFFF, true);
            progressY += 15;

            // Процент загрузки
            if (progress.totalBytes > 0) {
                double percent = (double) progress.downloadedBytes / progress.totalBytes * 100;
                String percentStr = String.format("%.1f%%", percent);
                class_2561 percentText = class_2561.method_43470(percentStr);
                drawTextSafe(context, this.field_22793, percentText,
                        progressX - this.field_22793.method_27525(percentText) / 2, progressY,
                        0x55FF55, true);
                progressY += 15;

                // Байты загружено
                String downloadedStr = formatBytes(progress.downloadedBytes);
                String totalStr = formatBytes(progress.totalBytes);
                String progressStr = downloadedStr + " / " + totalStr;
                class_2561 progressText = class_2561.method_43470(progressStr);
                drawTextSafe(context, this.field_22793, progressText,
                        progressX - this.field_22793.method_27525(progressText) / 2, progressY,
                        0xAAAAAA, true);
                progressY += 20;

                // Полоса прогресса
                int barWidth = 200;
                int barHeight = 10;
                int barX = progressX - barWidth / 2;
                int barY = progressY;

                // Фон полосы
                context.method_25294(barX - 1, barY - 1, barX + barWidth + 1, barY + barHeight + 1, 0xFF000000);
                context.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF555555);

                // Заполненная часть
                int filledWidth = (int) (barWidth * ((double) progress.downloadedBytes / progress.totalBytes));
                context.method_25294(barX, barY, barX + filledWidth, barY + barHeight, 0xFF55FF55);
            } else if (progress.downloadedBytes > 0) {
                // Если неизвестен общий размер, показываем просто скачанное
                String downloadedStr = formatBytes(progress.downloadedBytes);
                class_2561 downloadedText = class_2561.method_43469("vlastconnect.screen.resourcepack.downloaded", downloadedStr);
                drawTextSafe(context, this.field_22793, downloadedText,
                        progressX - this.field_22793.method_27525(downloadedText) / 2, progressY,
                        0xAAAAAA, true);
            }
        } else if (progress.error != null) {
            // Ошибка
            class_2561 errorText = class_2561.method_43469("vlastconnect.screen.resourcepack.error", progress.error.getMessage());
            drawTextSafe(context, this.field_22793, errorText,
                    progressX - this.field_22793.method_27525(errorText) / 2, progressY,
                    0xFF5555, true);
        } else if (!progress.status.isEmpty() && !progress.isDownloading) {
            // Статус завершения (например, "Обновлений нет")
            class_2561 statusText = class_2561.method_43470(progress.status);
            drawTextSafe(context, this.field_22793, statusText,
                    progressX - this.field_22793.method_27525(statusText) / 2, progressY,
                    0x55FF55, true);
        }
    }

    /**
     * Thresholds are powers of 1024, and the result has two decimals above bytes. For example,
     * 1536 gives "1.50 КБ" and 1023 gives "1023 Б". The GB threshold 1024³ = 1073741824 still fits
     * in an int, so the comparison with the long does not overflow.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " Б";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.2f КБ", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.2f МБ", bytes / (1024.0 * 1024.0));
        } else {
            return String.format("%.2f ГБ", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }

    /**
     * Безопасно отрисовывает текст, пробуя различные методы по очереди
     */
    private static void drawTextSafe(class_332 context, class_327 textRenderer, class_2561 text, 
                                     int x, int y, int color, boolean shadow) {
        // Each fallback catches only NoSuchMethodError or reflection failures, so other runtime
        // errors from the first call still propagate. Every caller in this file passes shadow =
        // true, so the reflective drawText branch is not reached from here.
        try {
            // Пытаемся использовать метод с флагом тени
            context.method_51439(textRenderer, text, x, y, color, shadow);
        } catch (NoSuchMethodError e) {
            // Если метод не найден, пытаемся использовать другой
            try {
                if (shadow) {
                    context.method_27535(textRenderer, text, x, y, color);
                } else {
                    // Пытаемся использовать drawText через рефлексию
                    try {
                        Method drawTextMethod = context.getClass().getMethod("drawText",
                                class_327.class, class_2561.class, int.class, int.class, int.class);
                        drawTextMethod.invoke(context, textRenderer, text, x, y, color);
                    } catch (Exception ex) {
                        // Если не получилось, используем отрисовку с тенью как fallback
                        context.method_27535(textRenderer, text, x, y, color);
                    }
                }
            } catch (NoSuchMethodError ex) {
                // Если и это не сработало, пытаемся использовать рефлексию для поиска любого подходящего метода
                try {
                    // The scan invokes any public method whose name contains drawText and has at
                    // least five parameters, always with the same five arguments. A method with a
                    // different signature throws, and the loop moves on to the next one. If
                    // nothing succeeds, a warning is printed on every such draw, and the text is
                    // skipped.
                    Method[] methods = context.getClass().getMethods();
                    for (Method m : methods) {
                        if (m.getName().contains("drawText") && m.getParameterCount() >= 5) {
                            try {
                                // Пытаемся вызвать найденный метод
                                m.invoke(context, textRenderer, text, x, y, color);
                                return; // Успешно вызвали
                            } catch (Exception invokeEx) {
                                // Продолжаем поиск
                            }
                        }
                    }
                    // Если ничего не получилось, выводим предупреждение
                    System.err.println("[VlastConnect] Не удалось найти совместимый метод рендеринга текста");
                } catch (Exception reflectionEx) {
                    System.err.println("[VlastConnect] Критическая ошибка рендеринга текста: " + reflectionEx.getMessage());
                }
            }
        }
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Фон уже нарисован в method_25394; базовый render вызывает этот метод ещё раз, а второй блюр за кадр бросает исключение
    }
}

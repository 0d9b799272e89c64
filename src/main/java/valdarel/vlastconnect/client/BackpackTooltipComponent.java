package valdarel.vlastconnect.client;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4597;
import net.minecraft.class_5684;

import org.joml.Matrix4f;

/**
 * Кастомный tooltip-компонент для отображения содержимого рюкзака/ящика.
 * Отображает предметы в сетке N×M.
 */
public class BackpackTooltipComponent implements class_5684 {
    private static final class_2960 SLOT_TEXTURE =
            class_2960.method_60655("vlastconnect", "textures/gui/slot.png");

    private final List<class_1799> items;
    private final class_1799[] slots; // Опционально: точная раскладка по слотам
    private final boolean awaiting;
    private final int cols;
    private final int rows;

    // Константы для 18x18
    private final int slotWidth = 18;
    private final int slotHeight = 20;
    private final int slotXOffset = 2; // offset for item position
    private final int slotYOffset = 2;

    /**
     * The grid size is fixed here and never changes. A non-null slot array always gives a 9×6 grid
     * of 54 cells, whatever its length, and the items list is then not drawn.
     */
    public BackpackTooltipComponent(BackpackTooltipData data) {
        this.items = data.items();
        this.slots = data.slots();
        this.awaiting = data.awaiting();

        // Если предоставлен массив слотов — строим полную сетку 9x6 всегда (54)
        if (this.slots != null) {
            this.cols = 9;
            this.rows = 6;
        } else {
            // Determine grid size
            int count = items.size();
            // With no items and nothing awaited, a 3×2 placeholder reserves room for the "Пустой"
            // label (56×63 px). Zero items while awaiting falls through to a 1×1 grid, but the
            // awaiting branch overrides the size anyway.
            if (count == 0 && !awaiting) {
                // Empty backpack: show 3x2 placeholder
                this.cols = 3;
                this.rows = 2;
            } else {
                // Calculate grid: at most 9 columns
                int computedCols = Math.max(1, Math.min(9, count));
                // Ceiling division, so a partial last row still counts. For example, 5 items give
                // 5 columns and 1 row.
                int computedRows = Math.max(1, (count + computedCols - 1) / computedCols);

                // If many items, use 9 columns
                if (count > 9) {
                    computedCols = 9;
                    computedRows = Math.max(1, (count + 8) / 9);
                }

                this.cols = computedCols;
                this.rows = computedRows;
            }
        }
    }

    @Override
    public int method_32661() {
        // While awaiting, the grid size is ignored and the height is a fixed 20 px for the loading
        // text.
        if (awaiting) {
            // Высота для текста "Загрузка..."
            return 20;
        }
        // Row pitch is slotHeight (20). For example, 2 rows give 2*20+3 = 43 px.
        return rows * slotHeight + 3;
    }

    @Override
    public int method_32664(class_327 textRenderer) {
        if (awaiting) {
            // Ширина текста + отступы
            return textRenderer.method_1727("Загрузка...") + 8;
        }
        // For example, 3 columns give 3*18+2 = 56 px.
        return cols * slotWidth + 2;
    }

    // Также переопределяем метод, который используется в разных версиях
    public int method_32661(class_327 textRenderer) {
        return this.method_32661();
    }

    @Override
    public void method_32666(class_327 textRenderer, int x, int y, class_332 context) {
        if (awaiting) {
            // Отображаем сообщение "Загрузка..."
            String msg = "Загрузка...";
            int tw = textRenderer.method_1727(msg);
            class_2561 titleText = class_2561.method_43470(msg);
            // Центрируем по ширине и высоте
            int textX = x + (this.method_32664(textRenderer) - tw) / 2;
            int textY = y + (this.method_32661() - textRenderer.field_2000) / 2;
            drawTextSafe(context, textRenderer, titleText, textX, textY, 0xFFFFFFFF, true);
            return;
        }

        // Сначала рисуем все слоты (плашки) — это фон сетки
        for (int slotY = 0; slotY < rows; slotY++) {
            for (int slotX = 0; slotX < cols; slotX++) {
                // Slots start 1 px in and items 2 px in, so each item sits 1 px inside its slot.
                // The texture is 18 px tall on a 20 px row pitch, which leaves a 2 px gap between
                // rows.
                int slotXPos = x + slotX * slotWidth + 1;
                int slotYPos = y + slotY * slotHeight + 1;

                // Always render slot texture (empty or filled)
                context.method_25290(SLOT_TEXTURE, slotXPos, slotYPos, 0.0F, 0.0F, slotWidth, slotWidth, slotWidth, slotWidth);
            }
        }

        // Если предоставлены точные слоты — рисуем предметы по индексам слотов
        if (slots != null) {
            // Row-major over 9 columns, so slot 10 lands at row 1, column 1. Indices at 54 or
            // above are ignored.
            for (int slot = 0; slot < slots.length && slot < 9 * 6; slot++) {
                int r = slot / 9;
                int c = slot % 9;
                if (r >= rows) continue;

                int itemX = x + slotXOffset + c * slotWidth;
                int itemY = y + slotYOffset + r * slotHeight;

                class_1799 item = slots[slot];
                // Null and empty entries leave the bare slot background.
                if (item == null || item.method_7960()) continue;

                context.method_51427(item, itemX, itemY);
                context.method_51431(textRenderer, item, itemX, itemY);
            }
        } else {
            // Если список пустой — показываем "Пустой"
            if (items.isEmpty()) {
                String emptyMsg = "Пустой";
                int tw = textRenderer.method_1727(emptyMsg);
                // Центрируем по ширине и высоте
                int textX = x + (this.method_32664(textRenderer) - tw) / 2;
                int textY = y + (this.method_32661() - textRenderer.field_2000) / 2;
                drawTextSafe(context, textRenderer, class_2561.method_43470(emptyMsg), textX, textY, 0xFF888888, true);
            } else {
                // Рисуем предметы с учётом колонок
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        // Row-major over the computed column count. The last row may be partial,
                        // so indices past the list end are skipped.
                        int index = r * cols + c;
                        if (index >= items.size()) continue;

                        int itemX = x + slotXOffset + c * slotWidth;
                        int itemY = y + slotYOffset + r * slotHeight;

                        class_1799 item = items.get(index);
                        if (item == null || item.method_7960()) continue;

                        // Рисуем предмет и его оверлей (через стандартный метод)
                        context.method_51427(item, itemX, itemY);
                        context.method_51431(textRenderer, item, itemX, itemY);
                    }
                }
            }
        }
    }

    /**
     * Draws nothing; all output comes from method_32666.
     */
    @Override
    public void method_32665(class_327 textRenderer, int x, int y, Matrix4f matrix, class_4597.class_4598 vertexConsumers) {
    }

    /**
     * Tries the direct call first and falls back only on NoSuchMethodError. The reflective scan
     * passes exactly five arguments, so candidates with other signatures throw and the next one is
     * tried. If every attempt fails, the text is skipped with a stderr line and the tooltip still
     * renders.
     */
    private static void drawTextSafe(class_332 context, class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        try {
            // Если есть совместимый метод — вызовем его (без рефлексии)
            context.method_51439(textRenderer, text, x, y, color, shadow);
        } catch (NoSuchMethodError e1) {
            // Если такого метода нет — попытка через альтернативы
            try {
                if (shadow) {
                    // Если shadow - используем метод с тенью
                    context.method_27535(textRenderer, text, x, y, color);
                } else {
                    // Попытка использовать метод без тени через рефлексию
                    try {
                        // This lookup uses the runtime name "drawText". If it is absent, text is
                        // drawn with the shadow method even though no shadow was requested.
                        Method drawTextMethod = context.getClass().getMethod("drawText", class_327.class, class_2561.class, int.class, int.class, int.class);
                        drawTextMethod.invoke(context, textRenderer, text, x, y, color);
                    } catch (Exception e3) {
                        // Если и это не работает - используем base метод
                        context.method_27535(textRenderer, text, x, y, color);
                    }
                }
            } catch (NoSuchMethodError e2) {
                // Если и шадоу версия не работает - пробуем рефлексию
                try {
                    Method[] methods = context.getClass().getMethods();
                    for (Method method : methods) {
                        if (method.getName().contains("drawText") && method.getParameterCount() >= 5) {
                            try {
                                method.invoke(context, textRenderer, text, x, y, color);
                                return;
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    // Если ничего не сработало - логируем ошибку
                    System.err.println("[VlastConnect] Не удалось найти совместимый метод рендеринга текста");
                } catch (Exception e3) {
                    // Пишем ошибку в лог и продолжаем
                    System.err.println("[VlastConnect] Критическая ошибка рендеринга текста: " + e3.getMessage());
                }
            }
        }
    }

}

package valdarel.vlastconnect.client;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_5632;

/**
 * Данные для кастомного tooltip отображения рюкзака/ящика.
 * Содержит список предметов и, опционально, раскладку по слотам.
 */
public record BackpackTooltipData(List<class_1799> items, class_1799[] slots, boolean awaiting) implements class_5632 {

    /**
     * Builds data without a slot layout. The null slots make the component lay items out from the
     * list.
     */
    public BackpackTooltipData(List<class_1799> items, boolean awaiting) {
        this(items, null, awaiting);
    }
}

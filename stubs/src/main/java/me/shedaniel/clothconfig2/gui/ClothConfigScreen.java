// Замена Cloth Config: экран настроек — кнопка на вкладку, строка на настройку (переключатель, текст, число в границах,
// перебор вариантов), Save отдаёт все значения их потребителям и вызывает сохранение, Cancel ничего не сохраняет.
package me.shedaniel.clothconfig2.gui;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import java.util.List;

public class ClothConfigScreen extends class_437 {
    private final class_437 parent;
    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;
    private int selected;
    private class_4185 saveButton;

    public ClothConfigScreen(class_437 parent, class_2561 title, List<ConfigCategory> categories, Runnable savingRunnable) {
        super(title);
        this.parent = parent;
        this.categories = categories;
        this.savingRunnable = savingRunnable;
    }

    @Override
    protected void method_25426() {
        // Tabs shrink to share the screen width, at most 110 each, where real Cloth Config scrolls
        // an overflowing tab row.
        int tabW = Math.min(110, (field_22789 - 20) / Math.max(1, categories.size()));
        for (int i = 0; i < categories.size(); i++) {
            int index = i;
            method_37063(class_4185.method_46430(categories.get(i).name, b -> {
                selected = index;
                method_25423(field_22787, field_22789, field_22790);
            }).method_46434(10 + i * tabW, 24, tabW - 2, 20).method_46431()).field_22763 = i != selected;
        }
        List<AbstractConfigListEntry<?>> entries = categories.isEmpty() ? List.of() : categories.get(selected).entries;
        // Rows sit at fixed 22-pixel steps with no scrolling, where real Cloth Config shows
        // entries in a scrolling list.
        for (int i = 0; i < entries.size(); i++) addRow(entries.get(i), 50 + i * 22);
        saveButton = method_37063(class_4185.method_46430(class_2561.method_43470("Save"), b -> save())
                .method_46434(field_22789 / 2 + 4, field_22790 - 26, 120, 20).method_46431());
        // Cancel returns to the parent at once, even after edits; real Cloth Config asks for
        // confirmation before discarding changes.
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> field_22787.method_1507(parent))
                .method_46434(field_22789 / 2 - 124, field_22790 - 26, 120, 20).method_46431());
        refreshSave();
    }

    @SuppressWarnings("unchecked")
    private void addRow(AbstractConfigListEntry<?> entry, int y) {
        int x = field_22789 / 2 + 10;
        switch (entry.kind) {
            case TOGGLE -> {
                AbstractConfigListEntry<Boolean> e = (AbstractConfigListEntry<Boolean>) entry;
                method_37063(class_4185.method_46430(yesNo(e.value), b -> {
                    e.value = !e.value;
                    b.method_25355(yesNo(e.value));
                }).method_46434(x, y, 150, 20).method_46431());
            }
            case ENUM -> {
                AbstractConfigListEntry<Enum<?>> e = (AbstractConfigListEntry<Enum<?>>) entry;
                method_37063(class_4185.method_46430(class_2561.method_43470(e.value.name()), b -> {
                    Object[] values = e.enumClass.getEnumConstants();
                    e.value = (Enum<?>) values[(e.value.ordinal() + 1) % values.length];
                    b.method_25355(class_2561.method_43470(e.value.name()));
                }).method_46434(x, y, 150, 20).method_46431());
            }
            case TEXT, INT -> {
                class_342 field = new class_342(field_22793, x, y, 150, 20, entry.name);
                field.method_1880(512);
                field.method_1852(String.valueOf(entry.value));
                field.method_1863(text -> {
                    if (entry.kind == AbstractConfigListEntry.Kind.TEXT) ((AbstractConfigListEntry<String>) entry).value = text;
                    else ((AbstractConfigListEntry<Integer>) entry).value = parseInRange(text, entry);
                    refreshSave();
                });
                method_37063(field);
            }
        }
    }

    private static class_2561 yesNo(boolean value) {
        return class_2561.method_43470(value ? "Yes" : "No");
    }

    /** Число в границах min..max, иначе null (такую настройку сохранить нельзя). */
    private static Integer parseInRange(String text, AbstractConfigListEntry<?> entry) {
        try {
            int v = Integer.parseInt(text.trim());
            if (entry.min != null && v < entry.min || entry.max != null && v > entry.max) return null;
            return v;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean valid() {
        for (ConfigCategory category : categories) {
            for (AbstractConfigListEntry<?> entry : category.entries) if (entry.value == null) return false;
        }
        return true;
    }

    private void refreshSave() {
        if (saveButton != null) saveButton.field_22763 = valid();
    }

    private void save() {
        if (!valid()) return;
        for (ConfigCategory category : categories) category.entries.forEach(AbstractConfigListEntry::save);
        if (savingRunnable != null) savingRunnable.run();
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 8, 0xFFFFFF);
        List<AbstractConfigListEntry<?>> entries = categories.isEmpty() ? List.of() : categories.get(selected).entries;
        for (int i = 0; i < entries.size(); i++) {
            AbstractConfigListEntry<?> entry = entries.get(i);
            context.method_27535(field_22793, entry.name, 20, 56 + i * 22, entry.value == null ? 0xFF5555 : 0xE0E0E0);
        }
    }
}

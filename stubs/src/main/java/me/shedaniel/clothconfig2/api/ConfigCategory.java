// Замена Cloth Config: вкладка настроек.
package me.shedaniel.clothconfig2.api;

import net.minecraft.class_2561;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloth Config declares this as an interface.
 */
public class ConfigCategory {
    public final class_2561 name;
    public final List<AbstractConfigListEntry<?>> entries = new ArrayList<>();

    ConfigCategory(class_2561 name) {
        this.name = name;
    }

    public ConfigCategory addEntry(AbstractConfigListEntry<?> entry) {
        entries.add(entry);
        return this;
    }
}

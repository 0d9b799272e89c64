// Стенд-ин Minecraft: ResourcePackManager; пакеты — vanilla и файлы/папки из resourcepacks/ (id file/<имя>).
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_3283 {
    private final File directory;
    private final Map<String, class_3288> profiles = new LinkedHashMap<>();
    private final List<String> enabled = new ArrayList<>(List.of("vanilla"));

    public class_3283(File directory) {
        this.directory = directory;
        method_14445();
    }

    public void method_14445() {
        profiles.clear();
        profiles.put("vanilla", new class_3288("vanilla", class_2561.method_43470("Default")));
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                // Any folder or .zip is listed, while Minecraft skips packs whose metadata cannot
                // be read.
                if (f.isDirectory() || f.getName().endsWith(".zip")) {
                    profiles.put("file/" + f.getName(), new class_3288("file/" + f.getName(), class_2561.method_43470(f.getName())));
                }
            }
        }
        enabled.removeIf(id -> !profiles.containsKey(id));
    }

    public Collection<class_3288> method_14441() {
        return new ArrayList<>(profiles.values());
    }

    public Collection<class_3288> method_14444() {
        List<class_3288> list = new ArrayList<>();
        for (String id : enabled) list.add(profiles.get(id));
        return list;
    }

    public void method_14447(Collection<String> ids) {
        // Vanilla is dropped unless listed, while Minecraft keeps its required vanilla pack
        // enabled.
        enabled.clear();
        for (String id : ids) if (profiles.containsKey(id)) enabled.add(id);
    }
}

// Стенд-ин Minecraft: ClientWorld (игроки, которых видит клиент, и реестры мира).
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_638 {
    private final List<class_742> players = new CopyOnWriteArrayList<>();
    private final class_5455 registries = new class_5455();

    public class_5455 method_30349() {
        return registries;
    }

    public List<class_742> method_18456() {
        return players;
    }
}

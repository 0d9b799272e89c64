// Стенд-ин Minecraft: CookieStorage (куки для передачи при подключении).
package net.minecraft;

import java.util.Map;

public record class_9112(Map<class_2960, byte[]> comp_2203) {
}

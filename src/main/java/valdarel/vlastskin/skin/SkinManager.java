/*
 * Stores raw skin strings and separate default-skin strings per player UUID in two static maps,
 * without parsing their content. Lookups return "" for unknown players. generateSkinIdentifier
 * derives a per-player name under the "vlastskin" namespace.
 */
package valdarel.vlastskin.skin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2960;

public class SkinManager {
    private static final Map<UUID, String> playerSkins = new HashMap<>();
    private static final Map<UUID, String> defaultSkins = new HashMap<>();
    
    public static void setPlayerSkin(UUID playerUuid, String skinData) {
        playerSkins.put(playerUuid, skinData);
    }
    
    public static String getPlayerSkin(UUID playerUuid) {
        return playerSkins.getOrDefault(playerUuid, "");
    }
    
    public static void removePlayerSkin(UUID playerUuid) {
        playerSkins.remove(playerUuid);
    }
    
    public static boolean hasCustomSkin(UUID playerUuid) {
        // True only when an entry exists and is non-empty, so setting "" counts as no custom skin.
        return playerSkins.containsKey(playerUuid) && !playerSkins.get(playerUuid).isEmpty();
    }
    
    public static void setDefaultSkin(UUID playerUuid, String defaultSkin) {
        defaultSkins.put(playerUuid, defaultSkin);
    }
    
    public static String getDefaultSkin(UUID playerUuid) {
        return defaultSkins.getOrDefault(playerUuid, "");
    }
    
    /**
     * Empties custom and default skins in one call.
     */
    public static void clearAllSkins() {
        playerSkins.clear();
        defaultSkins.clear();
    }
    
    public static class_2960 generateSkinIdentifier(UUID playerUuid) {
        // Dashes are stripped so the path holds only the 32 hex digits. For example,
        // 123e4567-e89b-12d3-a456-426614174000 gives "skin_123e4567e89b12d3a456426614174000".
        return class_2960.method_60655("vlastskin", "skin_" + playerUuid.toString().replace("-", ""));
    }
}

/*
 * Keeps an in-memory skin record for each player UUID. Incoming skin JSON is split into three
 * static maps (texture URL, model, cape), and JSON is rebuilt from those maps when it is read.
 * Because getPlayerSkin builds a new SkinData, the signature that came in is not kept and comes
 * back as an empty string. Every method shares the three maps, so removal and clearing touch all
 * of them together and a model or cape never outlives its URL.
 */
package valdarel.vlastskin.plugin;

import valdarel.vlastskin.skin.SkinData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginIntegration {
    private static final Logger LOGGER = LoggerFactory.getLogger("VlastSkin-PluginIntegration");
    
    /**
     * Whether a key is present here decides whether getAllPlayerSkins reports the player; the
     * model and cape maps are only read alongside it.
     */
    private static final Map<UUID, String> playerSkins = new HashMap<>();
    private static final Map<UUID, String> skinModels = new HashMap<>();
    private static final Map<UUID, String> playerCapes = new HashMap<>();
    
    public static void savePlayerSkin(UUID playerUuid, String skinData) {
        LOGGER.info("Saving skin for player: {}", playerUuid);
        
        try {
            SkinData data = SkinData.fromJson(skinData);
            String url = data.getTexture();
            String model = data.getModel();
            String cape = data.getCape();
            
            // A null URL leaves any earlier URL in place. Empty or unparseable input still gives
            // texture "" from fromJson, and that "" is stored and later read as no skin.
            if (url != null) {
                playerSkins.put(playerUuid, url);
            }
            
            if (model != null) {
                skinModels.put(playerUuid, model);
            }
            
            // Unlike URL and model, an absent or empty cape removes the previous one, so each save
            // fully replaces the cape.
            if (cape != null && !cape.isEmpty()) {
                playerCapes.put(playerUuid, cape);
            } else {
                playerCapes.remove(playerUuid);
            }
            
            LOGGER.info("Skin saved - URL: {}, Model: {}, Cape: {}", 
                url, model, cape);
        } catch (Exception e) {
            LOGGER.error("Failed to parse skin data for {}: {}", playerUuid, e.getMessage());
        }
    }
    
    public static String getPlayerSkin(UUID playerUuid) {
        String url = playerSkins.get(playerUuid);
        // A player saved without a model reads back as "default".
        String model = skinModels.getOrDefault(playerUuid, "default");
        String cape = playerCapes.get(playerUuid);
        
        // Returns null both for unknown players and for a stored empty URL. For example, after
        // saving "" the player has a map entry but still gets null here.
        if (url != null && !url.isEmpty()) {
            SkinData data = new SkinData(url, "", model);
            if (cape != null && !cape.isEmpty()) {
                data.setCape(cape);
            }
            return data.toJson();
        }
        return null;
    }
    
    public static Map<UUID, String> getAllPlayerSkins() {
        Map<UUID, String> allSkins = new HashMap<>();
        // Only players with a URL entry are visited, and any whose rebuilt JSON is null are left
        // out of the returned copy.
        for (UUID playerUuid : playerSkins.keySet()) {
            String skinData = getPlayerSkin(playerUuid);
            if (skinData != null) {
                allSkins.put(playerUuid, skinData);
            }
        }
        return allSkins;
    }
    
    public static void removePlayerSkin(UUID playerUuid) {
        LOGGER.info("Removing skin for player: {}", playerUuid);
        playerSkins.remove(playerUuid);
        skinModels.remove(playerUuid);
        playerCapes.remove(playerUuid);
    }
    
    public static boolean hasCustomSkin(UUID playerUuid) {
        return playerSkins.containsKey(playerUuid) && playerSkins.get(playerUuid) != null && !playerSkins.get(playerUuid).isEmpty();
    }
    
    public static void clearAllSkins() {
        LOGGER.info("Clearing all skins");
        playerSkins.clear();
        skinModels.clear();
        playerCapes.clear();
    }
}

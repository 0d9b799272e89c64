/*
 * Sets up the server side of skin syncing: it registers payload codecs in both directions, the
 * network handlers and the skin command. On join, a player's UUID is placed in
 * pendingJoinProcessing with a 60-tick countdown. Each end-of-tick pass counts the entry down and,
 * once it reaches zero, sends the joiner every other stored skin from PluginIntegration and
 * broadcasts the joiner's own skin. Entries for players who have gone offline are dropped in the
 * tick loop, and on server stop the map and the plugin skins are cleared.
 */
package valdarel.vlastskin;

import valdarel.vlastskin.command.SkinCommand;
import valdarel.vlastskin.network.NetworkManager;
import valdarel.vlastskin.network.SkinPacket;
import valdarel.vlastskin.network.payload.SkinRequestPayload;
import valdarel.vlastskin.network.payload.SkinResponsePayload;
import valdarel.vlastskin.network.payload.SkinUpdateC2SPayload;
import valdarel.vlastskin.network.payload.SkinUpdatePayload;
import valdarel.vlastskin.plugin.PluginIntegration;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;

public class Vlastskin implements ModInitializer {
    
    // Map to track players who just joined and need delayed processing
    private static final Map<UUID, Integer> pendingJoinProcessing = new ConcurrentHashMap<>();
    
    @Override
    public void onInitialize() {
        System.out.println("[VlastSkin Server] Initializing VlastSkin mod for Minecraft 1.21+...");
        
        // Failures are logged, not rethrown, so initialization goes on; a registration that throws
        // leaves the remaining ones in this block unregistered.
        try {
            // Register C2S payload types
            PayloadTypeRegistry.playC2S().register(SkinRequestPayload.ID, SkinRequestPayload.CODEC);
            PayloadTypeRegistry.playC2S().register(SkinUpdateC2SPayload.ID, SkinUpdateC2SPayload.CODEC);
            PayloadTypeRegistry.playC2S().register(SkinUpdatePayload.ID, SkinUpdatePayload.CODEC);
            PayloadTypeRegistry.playS2C().register(SkinUpdatePayload.ID, SkinUpdatePayload.CODEC);
            PayloadTypeRegistry.playS2C().register(SkinResponsePayload.ID, SkinResponsePayload.CODEC);
            System.out.println("[VlastSkin Server] Успешно зарегистрированы C2S payload типы");
        } catch (Exception e) {
            System.err.println("[VlastSkin Server] Ошибка при регистрации C2S payload типов: " + e.getMessage());
            e.printStackTrace();
        }
        
        try {
            // Kept in its own try so handler registration is still attempted if payload
            // registration failed.
            NetworkManager.registerServerHandlers();
            System.out.println("[VlastSkin Server] Успешно зарегистрированы серверные обработчики");
        } catch (Exception e) {
            System.err.println("[VlastSkin Server] Ошибка при регистрации серверных обработчиков: " + e.getMessage());
            e.printStackTrace();
        }
        
        // Register commands
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            SkinCommand.register(dispatcher, registryAccess);
        });
        
        // Register server lifecycle events
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Clears the stored skins and pending joins so that nothing carries over to a later
            // server start in the same process.
            PluginIntegration.clearAllSkins();
            pendingJoinProcessing.clear();
        });
        
        // Register server tick event to handle delayed join processing
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (pendingJoinProcessing.isEmpty()) {
                return;
            }
            
            for (UUID uuid : pendingJoinProcessing.keySet()) {
                // The default of 0 would treat an entry that vanished mid-loop as due now.
                int ticksLeft = pendingJoinProcessing.getOrDefault(uuid, 0);
                
                // Check if player is still online
                if (server.method_3760().method_14602(uuid) == null) {
                    pendingJoinProcessing.remove(uuid);
                    continue;
                }
                
                // With 60 stored at join, ticks 1–60 count it down to 0 and tick 61 does the sync,
                // about 3 s at 20 ticks per second.
                if (ticksLeft <= 0) {
                    // Time to send skins
                    class_3222 joiningPlayer = server.method_3760().method_14602(uuid);
                    if (joiningPlayer != null) {
                        System.out.println("[VlastSkin Server] Executing delayed join logic for " + joiningPlayer.method_5477().getString());
                        
                        // Send all existing skins to the new player
                        int sentCount = 0;
                        Map<UUID, String> allSkins = PluginIntegration.getAllPlayerSkins();
                        for (Map.Entry<UUID, String> entry : allSkins.entrySet()) {
                            // The joiner's own entry is skipped, so sentCount counts only other
                            // players' skins.
                            if (!entry.getKey().equals(uuid)) {
                                NetworkManager.sendSkinResponse(joiningPlayer, entry.getKey(), entry.getValue());
                                sentCount++;
                            }
                        }
                        System.out.println("[VlastSkin Server] Sent " + sentCount + " existing skins to new player");
                        
                        // Broadcast the joining player's own skin to everyone else if they have one
                        String selfSkin = PluginIntegration.getPlayerSkin(uuid);
                        // A null or empty stored skin means there is nothing to broadcast for the
                        // joiner.
                        if (selfSkin != null && !selfSkin.isEmpty()) {
                            SkinPacket.broadcastSkinUpdate(joiningPlayer, selfSkin);
                        }
                    }
                    // Removed whether or not the player was found, so each join is processed only
                    // once.
                    pendingJoinProcessing.remove(uuid);
                } else {
                    pendingJoinProcessing.put(uuid, ticksLeft - 1);
                }
            }
        });
        
        // Register Player Join event to schedule sending existing skins (DELAYED)
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            System.out.println("[VlastSkin Server] ===== PLAYER JOIN EVENT TRIGGERED =====");
            System.out.println("[VlastSkin Server] Player " + handler.field_14140.method_5477().getString() + " joined the server");
            System.out.println("[VlastSkin Server] Player UUID: " + handler.field_14140.method_5667());
            
            // Delay of 60 ticks (3 seconds)
            pendingJoinProcessing.put(handler.field_14140.method_5667(), 60);
            System.out.println("[VlastSkin Server] Scheduled skin sync for player in 3 seconds");
        });
        
        // Player Disconnect handler (no action)
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
        });
    }
}

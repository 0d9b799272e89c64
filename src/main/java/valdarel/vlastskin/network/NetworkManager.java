/*
 * Registers the server's receivers for the three skin payloads and answers skin requests. Each
 * receiver logs on arrival, then hands its real work to the server's execute, so lookups, saves
 * and broadcasts run there and not in the receiver callback. Requests read stored data through
 * PluginIntegration and reply with sendSkinResponse. Both update payloads store the data under the
 * sender's own UUID and pass it to SkinPacket.broadcastSkinUpdate. registerServerHandlers must run
 * before any of these payloads can be handled.
 */
package valdarel.vlastskin.network;

import valdarel.vlastskin.network.payload.SkinRequestPayload;
import valdarel.vlastskin.network.payload.SkinResponsePayload;
import valdarel.vlastskin.network.payload.SkinUpdateC2SPayload;
import valdarel.vlastskin.network.payload.SkinUpdatePayload;
import valdarel.vlastskin.plugin.PluginIntegration;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;

public class NetworkManager {

    /**
     * Each receiver is keyed by a payload type's ID constant, so a packet reaches a lambda here
     * only if its type's ID matches.
     */
    public static void registerServerHandlers() {
        System.out.println("[VlastSkin Server] Registering server network handlers...");
        ServerPlayNetworking.registerGlobalReceiver(SkinRequestPayload.ID, (payload, context) -> {
            System.out.println("[VlastSkin Server] ===== SKIN REQUEST RECEIVED =====");
            class_3222 player = context.player();
            UUID requestedPlayer = payload.requestedPlayer();
            System.out.println("[VlastSkin Server] Received skin request from " + player.method_5477().getString() + " for player " + requestedPlayer);
            
            // The deferred task captures player and requestedPlayer; the lookup and the reply
            // happen only after this receiver has returned.
            player.method_5682().execute(() -> {
                System.out.println("[VlastSkin Server] Processing skin request for " + requestedPlayer);
                String skinData = PluginIntegration.getPlayerSkin(requestedPlayer);
                // Null or empty data sends nothing, so the requester gets no response at all for a
                // player without stored skin data.
                if (skinData != null && !skinData.isEmpty()) {
                    System.out.println("[VlastSkin Server] Sending skin data to " + player.method_5477().getString() + " (data length: " + skinData.length() + ")");
                    sendSkinResponse(player, requestedPlayer, skinData);
                } else {
                    System.out.println("[VlastSkin Server] No skin data found for " + requestedPlayer);
                }
            });
        });
        
        ServerPlayNetworking.registerGlobalReceiver(SkinUpdateC2SPayload.ID, (payload, context) -> {
            System.out.println("[VlastSkin Server] ===== SKIN UPDATE RECEIVED =====");
            class_3222 player = context.player();
            String skinData = payload.skinData();
            System.out.println("[VlastSkin Server] Received skin update from " + player.method_5477().getString() + " (data length: " + skinData.length() + ")");
            
            player.method_5682().execute(() -> {
                System.out.println("[VlastSkin Server] Storing skin data for player " + player.method_5477().getString());
                // Store skin data via PluginIntegration
                PluginIntegration.savePlayerSkin(player.method_5667(), skinData);
                
                // Broadcast to all other players
                System.out.println("[VlastSkin Server] Player " + player.method_5477().getString() + " updated skin, broadcasting to " + (player.method_5682().method_3760().method_14571().size() - 1) + " other players");
                SkinPacket.broadcastSkinUpdate(player, skinData);
            });
        });

        // Server receives SkinUpdatePayload with UUID and broadcasts it as SkinUpdatePayload
        ServerPlayNetworking.registerGlobalReceiver(SkinUpdatePayload.ID, (payload, context) -> {
            System.out.println("[VlastSkin Server] ===== SKIN UPDATE WITH UUID RECEIVED =====");
            class_3222 player = context.player();
            UUID playerUuid = payload.playerUuid();
            String skinData = payload.skinData();
            System.out.println("[VlastSkin Server] Received skin update from " + player.method_5477().getString() + " for UUID " + playerUuid + " (data length: " + skinData.length() + ")");

            player.method_5682().execute(() -> {
                System.out.println("[VlastSkin Server] Storing skin data for player " + player.method_5477().getString() + " (UUID: " + playerUuid + ")");
                // The payload's playerUuid is only logged. Storage, like the broadcast below, uses
                // the sender's UUID, so a client cannot store data under another player's UUID
                // through this payload.
                PluginIntegration.savePlayerSkin(player.method_5667(), skinData);

                System.out.println("[VlastSkin Server] Player " + player.method_5477().getString() + " updated skin, broadcasting to " + (player.method_5682().method_3760().method_14571().size() - 1) + " other players");
                // broadcast uses the sender's UUID regardless of client-supplied value
                SkinPacket.broadcastSkinUpdate(player, skinData);
            });
        });
    }

    // Send skin response to a specific player
    public static void sendSkinResponse(class_3222 player, UUID targetPlayer, String skinData) {
        System.out.println("[VlastSkin Server] Sending skin response to " + player.method_5477().getString() + " for player " + targetPlayer);
        try {
            ServerPlayNetworking.send(player, new SkinResponsePayload(targetPlayer, skinData));
            System.out.println("[VlastSkin Server] Skin response sent successfully");
        } catch (Exception e) {
            System.err.println("[VlastSkin Server] Failed to send skin response: " + e.getMessage());
        }
    }
}

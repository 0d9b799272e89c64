/*
 * Sends skin updates as SkinUpdatePayload packets, either to one given player or to every online
 * player except the sender. NetworkManager's update receivers call the broadcast after storing the
 * new data.
 */
package valdarel.vlastskin.network;

import valdarel.vlastskin.network.payload.SkinUpdatePayload;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;

public class SkinPacket {

    /**
     * Has no exception handling, so send failures reach the caller; targetPlayer names whose skin
     * it is, and player is the recipient.
     */
    public static void sendSkinUpdate(class_3222 player, UUID targetPlayer, String skinData) {
        ServerPlayNetworking.send(player, new SkinUpdatePayload(targetPlayer, skinData));
    }

    public static void broadcastSkinUpdate(class_3222 sender, String skinData) {
        // Built once with the sender's UUID and reused for every recipient.
        SkinUpdatePayload payload = new SkinUpdatePayload(sender.method_5667(), skinData);
        int sentCount = 0;
        System.out.println("[VlastSkin Server] Broadcasting skin update from " + sender.method_5477().getString() + " to all other players");

        for (class_3222 player : sender.method_5682().method_3760().method_14571()) {
            // Players are compared by UUID so the sender is skipped and does not receive its own
            // update.
            if (!player.method_5667().equals(sender.method_5667())) {
                // A failed send is logged and the loop goes on. sentCount counts only successes:
                // with 4 online and one failure it ends at 2.
                try {
                    ServerPlayNetworking.send(player, payload);
                    sentCount++;
                    System.out.println("[VlastSkin Server] Sent skin update to " + player.method_5477().getString());
                } catch (Exception e) {
                    System.err.println("[VlastSkin Server] Failed to send skin update to " + player.method_5477().getString() + ": " + e.getMessage());
                }
            }
        }
        
        System.out.println("[VlastSkin Server] Total sent: " + sentCount + " skin updates");
    }
}

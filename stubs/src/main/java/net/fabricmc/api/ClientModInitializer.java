// Стенд-ин Fabric Loader: точка входа "client" мода.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}

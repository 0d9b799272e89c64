// Стенд-ин Fabric Loader: точка входа "main" мода.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}

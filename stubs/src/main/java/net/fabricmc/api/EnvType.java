// Стенд-ин Fabric Loader: сторона (клиент или сервер).
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}

// Стенд-ин Fabric API: отправитель ответных пакетов (передаётся в события подключения).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}

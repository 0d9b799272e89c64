// Стенд-ин Brigadier: сообщение с текстом.
package com.mojang.brigadier;

public interface Message {
    String getString();
}

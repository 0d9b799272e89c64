// Стенд-ин Minecraft: LanguageManager (язык один: en_us).
package net.minecraft;

public class class_1076 {
}

// Стенд-ин Blaze3D: RenderSystem (запоминает текстуры шейдера по слотам).
package com.mojang.blaze3d.systems;

import net.minecraft.class_2960;

public final class RenderSystem {
    private static final class_2960[] SHADER_TEXTURES = new class_2960[12];

    /**
     * Out-of-range slots throw here; Blaze3D silently ignores them.
     */
    public static void setShaderTexture(int slot, class_2960 texture) {
        SHADER_TEXTURES[slot] = texture;
    }

    public static class_2960 getShaderTexture(int slot) {
        return SHADER_TEXTURES[slot];
    }
}

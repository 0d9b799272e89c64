// Стенд-ин Minecraft: Window, настоящее окно GLFW. С DISPLAY кадр (картинка Java2D) копируется в него через OpenGL;
// без DISPLAY окно создаётся на платформе GLFW Null и ничего не показывает.
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import static org.lwjgl.glfw.GLFW.*;

public final class class_1041 {
    private final long handle;
    private final boolean visible;
    /**
     * The size is fixed at 854x480, whereas vanilla takes its initial size from launch settings
     * and follows resizes. The scaled sizes here therefore never change.
     */
    private final int width = 854;
    private final int height = 480;
    private final class_315 options;
    final java.util.Set<Integer> heldKeys = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public class_1041(class_310 client) {
        String display = System.getenv("DISPLAY");
        visible = display != null && !display.isEmpty();
        options = client.field_1690;
        if (!visible) glfwInitHint(GLFW_PLATFORM, GLFW_PLATFORM_NULL);
        if (!glfwInit()) throw new IllegalStateException("GLFW не запускается");
        glfwDefaultWindowHints();
        if (!visible) glfwWindowHint(GLFW_CLIENT_API, GLFW_NO_API);
        glfwWindowHint(GLFW_RESIZABLE, GLFW_FALSE);
        handle = glfwCreateWindow(width, height, "Minecraft 1.21", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("Окно GLFW не создаётся");
        if (visible) {
            glfwMakeContextCurrent(handle);
            GL.createCapabilities();
        }
        glfwSetKeyCallback(handle, (w, key, scancode, action, mods) -> client.onKey(key, scancode, action, mods));
        glfwSetCharCallback(handle, (w, codepoint) -> client.onChar(codepoint));
        glfwSetMouseButtonCallback(handle, (w, button, action, mods) -> client.onMouseButton(button, action));
        glfwSetCursorPosCallback(handle, (w, x, y) -> client.onCursorPos(x, y));
        glfwSetScrollCallback(handle, (w, h, v) -> client.onScroll(h, v));
    }

    public long method_4490() {
        return handle;
    }

    public int method_4480() {
        return width;
    }

    public int method_4507() {
        return height;
    }

    /** Масштаб GUI, как в ванили: наибольший, при котором остаётся не меньше 320x240, но не больше guiScale. */
    public int method_4495() {
        int scale = 1;
        int guiScale = options.method_42474().method_41753();
        while (scale != guiScale && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        return scale;
    }

    public int method_4486() {
        return width / method_4495();
    }

    public int method_4502() {
        return height / method_4495();
    }

    /** Зажата ли клавиша: по состоянию окна GLFW или по пришедшим в окно нажатиям, ещё не отпущенным. */
    public boolean isKeyDown(int key) {
        return glfwGetKey(handle, key) == GLFW_PRESS || heldKeys.contains(key);
    }

    public boolean method_4498() {
        return false;
    }

    public boolean shouldClose() {
        return glfwWindowShouldClose(handle);
    }

    public void pollEvents() {
        glfwPollEvents();
    }

    public void present(BufferedImage frame) {
        if (!visible) return;
        int[] pixels = ((DataBufferInt) frame.getRaster().getDataBuffer()).getData();
        GL11.glRasterPos2f(-1, 1);
        GL11.glPixelZoom(1, -1);
        GL11.glDrawPixels(frame.getWidth(), frame.getHeight(), GL12.GL_BGRA, GL11.GL_UNSIGNED_BYTE, pixels);
        glfwSwapBuffers(handle);
    }

    /**
     * Only destroys the window, whereas vanilla also frees the window callbacks and terminates
     * GLFW.
     */
    public void close() {
        GLFW.glfwDestroyWindow(handle);
    }
}

// Стенд-ин Minecraft: Identifier (пространство имён и путь).
package net.minecraft;

public final class class_2960 {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static class_2960 method_60655(String namespace, String path) {
        // Neither part is checked here, unlike Minecraft, which throws InvalidIdentifierException
        // for characters outside the allowed sets.
        return new class_2960(namespace, path);
    }

    /** Разбор "namespace:path" (без namespace — minecraft); null, если символы недопустимы. */
    public static class_2960 method_12829(String id) {
        int colon = id.indexOf(':');
        String namespace = colon >= 0 ? id.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? id.substring(colon + 1) : id;
        if (!namespace.matches("[a-z0-9_.-]*") || !path.matches("[a-z0-9/._-]*")) return null;
        return new class_2960(namespace.isEmpty() ? "minecraft" : namespace, path);
    }

    /** Identifier.of("namespace:path"); недопустимые символы — ошибка, как в ванили. */
    public static class_2960 method_60654(String id) {
        class_2960 parsed = method_12829(id);
        // Minecraft throws InvalidIdentifierException here, not IllegalArgumentException.
        if (parsed == null) throw new IllegalArgumentException("Non [a-z0-9/._-] character in identifier: " + id);
        return parsed;
    }

    public String method_12836() {
        return namespace;
    }

    public String method_12832() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}

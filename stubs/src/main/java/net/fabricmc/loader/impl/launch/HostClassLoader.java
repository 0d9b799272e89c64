// Стенд-ин загрузчика классов Fabric Loader (Knot): системный загрузчик, который грузит классы игры,
// модов и API-заглушек сам (child-first), пропуская байты через преобразователь (Mixin), остальное отдаёт родителю.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

public class HostClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final String[] CHILD_FIRST = {
            "net.minecraft.", "valdarel.", "net.fabricmc.", "com.mojang.blaze3d.", "com.terraformersmc.", "me.shedaniel."
    };

    /** Преобразователь байтов класса (Mixin); generate даёт синтетические классы Mixin (или null). */
    public interface Transformer {
        byte[] transform(String name, byte[] bytes);

        byte[] generate(String name);
    }

    public static volatile Transformer transformer;
    private static boolean mixinStarted;

    public HostClassLoader(ClassLoader parent) {
        super(parent);
    }

    static boolean isChildFirst(String name) {
        if (name.startsWith("net.fabricmc.loader.impl.launch.")) return false;
        for (String prefix : CHILD_FIRST) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isChildFirst(name)) return super.loadClass(name, resolve);
        synchronized (HostClassLoader.class) {
            // Mixin starts here on the first child-first lookup, whereas Fabric's Knot loader
            // starts it during launch, before any game class loads.
            if (!mixinStarted) {
                mixinStarted = true;
                MixinBootstrapHost.start(this);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = define(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private Class<?> define(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = getParent().getResource(path);
        Transformer t = transformer;
        if (url == null) {
            byte[] generated = t != null ? t.generate(name) : null;
            if (generated == null) throw new ClassNotFoundException(name);
            return defineClass(name, generated, 0, generated.length);
        }
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (t != null) bytes = t.transform(name, bytes);
        CodeSource source = null;
        try {
            String s = url.toString();
            String root = s.startsWith("jar:") ? s.substring(4, s.indexOf("!/")) : s.substring(0, s.length() - path.length());
            source = new CodeSource(new URL(root), (Certificate[]) null);
        } catch (Exception ignored) {
        }
        return defineClass(name, bytes, 0, bytes.length, new ProtectionDomain(source, null, this, null));
    }
}

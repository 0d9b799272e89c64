// Стенд-ин запуска Mixin из Fabric Loader: конфиги из fabric.mod.json, сторона CLIENT, фаза DEFAULT,
// затем преобразователь ставится в HostClassLoader.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

final class MixinBootstrapHost {
    static void start(HostClassLoader loader) {
        MixinBootstrap.init();
        // Reads only the one fabric.mod.json found through the parent loader, whereas Fabric
        // collects mixin configs from the metadata of every loaded mod.
        try (Reader reader = new InputStreamReader(loader.getParent().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
            if (mod.has("mixins")) mod.getAsJsonArray("mixins").forEach(config -> Mixins.addConfiguration(config.getAsString()));
            // The side is fixed to CLIENT, whereas Fabric picks CLIENT or SERVER from the
            // environment being launched.
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (Exception e) {
            throw new IllegalStateException("Mixin не запускается", e);
        }
        IMixinTransformer transformer = MixinServiceHost.transformerFactory.createTransformer();
        HostClassLoader.transformer = new HostClassLoader.Transformer() {
            @Override
            public byte[] transform(String name, byte[] bytes) {
                return transformer.transformClassBytes(name, name, bytes);
            }

            @Override
            public byte[] generate(String name) {
                return transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            }
        };
    }
}

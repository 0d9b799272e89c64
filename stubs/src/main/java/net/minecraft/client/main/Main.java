// Стенд-ин запуска Minecraft с Fabric Loader: --gameDir и --username; точки входа main и client из fabric.mod.json,
// CLIENT_STARTED, главное меню, затем 20 тиков в секунду. С -Dfabric-api.datagen запускает только генераторы данных.
package net.minecraft.client.main;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.server.MinecraftServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Main {
    public static void main(String[] args) {
        if (System.getProperty("fabric-api.datagen") != null) {
            runDatagen(Path.of(System.getProperty("fabric-api.datagen.output-dir", "src/main/generated")));
            System.exit(0);
        }
        boot(args).run();
        System.exit(0);
    }

    public static class_310 boot(String... args) {
        String gameDir = ".";
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = args[++i];
            else if (args[i].equals("--username")) username = args[++i];
        }
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(Path.of(gameDir));
        loader.getConfigDir().toFile().mkdirs();
        // Neither Minecraft nor Fabric does this: when vlastconnect.host is set, an in-process
        // game server opens on fixed port 25446 before any entry point runs.
        if (System.getProperty("vlastconnect.host") != null) MinecraftServer.startGameServer(System.getProperty("vlastconnect.host"), 25446);
        class_310 client = new class_310(loader.getGameDir().toFile(), username);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        // Настоящий старт игры идёт секунды: фоновые потоки точек входа успевают закончиться до CLIENT_STARTED (ждём не больше 5 с)
        long deadline = System.currentTimeMillis() + 5000;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // All threads share one 5 s deadline, each join waits at least 1 ms, and only
            // non-daemon threads started by the entry points are waited for.
            if (before.contains(t) || t.isDaemon()) continue;
            try {
                t.join(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        client.method_1507(null);
        return client;
    }

    public static List<FabricDataGenerator> runDatagen(Path outputDir) {
        List<FabricDataGenerator> generators = new ArrayList<>();
        for (DataGeneratorEntrypoint entrypoint : FabricLoader.getInstance().getEntrypoints("fabric-datagen", DataGeneratorEntrypoint.class)) {
            FabricDataGenerator generator = new FabricDataGenerator(FabricLoader.getInstance().getModId(), outputDir);
            entrypoint.onInitializeDataGenerator(generator);
            generators.add(generator);
        }
        return generators;
    }
}

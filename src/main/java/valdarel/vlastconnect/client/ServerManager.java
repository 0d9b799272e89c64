/*
 * Adds, removes and probes the Vlast entries in the game's server list, choosing which address to
 * add by timing raw TCP connects. addVlastServer loads the list and stops if an entry already
 * matches by name or known address. Otherwise it hands the list to a background task that calls
 * findBestServer, which pings the fixed addresses in parallel, keeps the fastest reachable one and
 * swaps the bare-IP host for a domain. removeVlastServer drops matching entries, and
 * checkAllServersPing prints every result plus the pick. Matching depends on the exact strings in
 * SERVER_ADDRESSES and PREFERRED_DOMAINS.
 */
package valdarel.vlastconnect.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;
import net.minecraft.class_641;
import net.minecraft.class_642;

public class ServerManager {
    /**
     * The name comes from config autoAddedServerName, and null or empty falls back to "Vlast". It
     * is read on every call, so a config change affects later matching and naming.
     */
    private static String getServerName() {
        return VlastconnectConfig.INSTANCE.autoAddedServerName != null && !VlastconnectConfig.INSTANCE.autoAddedServerName.isEmpty() 
            ? VlastconnectConfig.INSTANCE.autoAddedServerName 
            : "Vlast";
    }
    
    // Список серверов Vlast, лучший выбирается по пингу
    private static final String[] SERVER_ADDRESSES = {
        "node.game.example:25446",
        System.getProperty("vlastconnect.host", "203.0.113.10") + ":25446"
    };
    
    // Домены: замена голого IP и вариант по умолчанию, если все серверы недоступны
    private static final String[] PREFERRED_DOMAINS = {
        "play.game.example",
        "mc.game.example"
    };
    
    /**
     * Immutable result of one connect attempt; ping is elapsed milliseconds, or Long.MAX_VALUE for
     * the placeholder used when a task has not finished.
     */
    public static class ServerPingInfo {
        public final String address;
        public final int port;
        public final long ping;
        public final boolean isOnline;
        
        public ServerPingInfo(String address, int port, long ping, boolean isOnline) {
            this.address = address;
            this.port = port;
            this.ping = ping;
            this.isOnline = isOnline;
        }
        
        public String getFullAddress() {
            // Ports 25565 and 0 are left out of the text. Example: node.game.example on port 25446
            // gives "node.game.example:25446", which matches its SERVER_ADDRESSES entry, while a
            // domain result rebuilt with port 0 gives just the domain.
            if (port != 25565 && port != 0) {
                return address + ":" + port;
            }
            return address;
        }
    }
    
    /**
     * Public wrapper so other classes can test an address against the same exact-string lists.
     */
    public static boolean isVlastAddress(String address) {
        return isVlastServer(address);
    }
    
    public static void addVlastServer() {
        // Nothing is added unless WhitelistClient allows the current player, yet the command still
        // sends its chat message.
        if (!WhitelistClient.isAllowedCurrentPlayer()) {
            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect] Пропуск добавления сервера: игрок не в whitelist");
            }
            return;
        }
        
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        
        try {
            // A fresh class_641 is built from the client, and method_2981 is called before any
            // entry is read; the background task later changes this same object.
            class_641 serverList = new class_641(client);
            serverList.method_2981();
            
            boolean vlastServerExists = false;
            
            for (int i = 0; i < serverList.method_2984(); i++) {
                class_642 serverInfo = serverList.method_2982(i);
                // An entry counts as Vlast if field_3752 equals the configured name or field_3761
                // equals a known address exactly; an address with another port or letter case does
                // not match.
                if (getServerName().equals(serverInfo.field_3752) || isVlastServer(serverInfo.field_3761)) {
                    vlastServerExists = true;
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect] Сервер Vlast уже существует: " + serverInfo.field_3761);
                    }
                    break;
                }
            }
            
            if (!vlastServerExists) {
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect] Проверяем пинг серверов Vlast...");
                }
                
                // Пингуем серверы в отдельном потоке
                CompletableFuture.runAsync(() -> {
                    // findBestServer can wait up to 15 seconds, plus 10 more for domains, so it
                    // runs on the common pool rather than on the caller's thread.
                    try {
                        ServerPingInfo bestServer = findBestServer();
                        if (bestServer != null) {
                            // The entry uses getFullAddress, so a node.game.example winner keeps
                            // ":25446" and a swapped-in domain has no port.
                            class_642 vlastServer = new class_642(getServerName(), bestServer.getFullAddress(), class_642.class_8678.field_45611);
                            serverList.method_2988(vlastServer, false);
                            serverList.method_2987();
                            System.out.println("[VlastConnect] ✅ Добавлен лучший сервер: " + bestServer.getFullAddress() + " (пинг: " + bestServer.ping + "мс)");
                        } else {
                            // Если все серверы недоступны, добавляем первый домен как fallback
                            class_642 vlastServer = new class_642(getServerName(), PREFERRED_DOMAINS[0], class_642.class_8678.field_45611);
                            // When nothing answered, the first domain is added anyway, so an entry
                            // is still created even if every ping failed.
                            serverList.method_2988(vlastServer, false);
                            serverList.method_2987();
                            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                System.out.println("[VlastConnect] ❌ Все серверы Vlast недоступны, добавлен по умолчанию: " + PREFERRED_DOMAINS[0]);
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions here are only printed, because the caller has already
                        // returned and nothing reaches chat.
                        System.err.println("[VlastConnect] Ошибка при проверке серверов: " + e.getMessage());
                    }
                });
            } else {
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect] Сервер Vlast уже существует в списке серверов.");
                }
            }
        } catch (Exception e) {
            System.err.println("[VlastConnect] Ошибка при добавлении сервера: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Uses exact, case-sensitive comparison; a null address gives false because equals is called
     * on the array strings.
     */
    private static boolean isVlastServer(String address) {
        // Проверяем IP адреса
        for (String serverAddr : SERVER_ADDRESSES) {
            if (serverAddr.equals(address)) {
                return true;
            }
        }
        // Проверяем домены
        for (String domain : PREFERRED_DOMAINS) {
            if (domain.equals(address)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the fastest reachable SERVER_ADDRESSES result, replaced by a domain result when the
     * bare-IP host wins, or null when none answered in time.
     */
    private static ServerPingInfo findBestServer() {
        // Сначала проверяем IP адреса
        List<CompletableFuture<ServerPingInfo>> pingTasks = new ArrayList<>();
        
        for (String serverAddr : SERVER_ADDRESSES) {
            // Each entry is split on ":", and a missing port becomes 0, which pingServer maps to
            // 25446. Example: "node.game.example:25446" gives host "node.game.example" and port
            // 25446.
            String[] parts = serverAddr.split(":");
            String address = parts[0];
            int port = parts.length > 1 ? Integer.parseInt(parts[1]) : 0; // 0 = дефолтный порт
            
            pingTasks.add(CompletableFuture.supplyAsync(() -> pingServer(address, port)));
        }
        
        // Ждем все пинги с таймаутом 15 секунд
        try {
            CompletableFuture<Void> allTasks = CompletableFuture.allOf(pingTasks.toArray(new CompletableFuture[0]));
            // A timeout or failure only prints a message; tasks still running are read below as
            // unfinished.
            allTasks.get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            System.err.println("[VlastConnect] Таймаут при проверке серверов: " + e.getMessage());
        }
        
        // Находим лучший сервер среди IP адресов
        ServerPingInfo bestServer = null;
        long bestPing = Long.MAX_VALUE;
        
        for (CompletableFuture<ServerPingInfo> task : pingTasks) {
            try {
                // getNow returns the Long.MAX_VALUE placeholder for an unfinished task, and its
                // isOnline=false keeps it out. Example: results of 80 ms online and 40 ms offline
                // pick the 80 ms one.
                ServerPingInfo serverInfo = task.getNow(new ServerPingInfo("", 0, Long.MAX_VALUE, false));
                if (serverInfo.isOnline && serverInfo.ping < bestPing) {
                    bestPing = serverInfo.ping;
                    bestServer = serverInfo;
                }
            } catch (Exception e) {
                // Задача завершилась с ошибкой, пропускаем
            }
        }
        
        // Если лучшим оказался голый IP, пробуем заменить его доменом
        if (bestServer != null && bestServer.address.equals(System.getProperty("vlastconnect.host", "203.0.113.10"))) {
            List<CompletableFuture<ServerPingInfo>> domainPingTasks = new ArrayList<>();
            
            for (String domain : PREFERRED_DOMAINS) {
                domainPingTasks.add(CompletableFuture.supplyAsync(() -> pingServer(domain, 0)));
            }
            
            try {
                CompletableFuture<Void> allDomainTasks = CompletableFuture.allOf(domainPingTasks.toArray(new CompletableFuture[0]));
                // This wait equals pingServer's own 10 second connect timeout, so a domain that
                // uses the full timeout may still be unfinished here.
                allDomainTasks.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                System.err.println("[VlastConnect] Таймаут при проверке доменов: " + e.getMessage());
            }
            
            ServerPingInfo bestDomain = null;
            long bestDomainPing = Long.MAX_VALUE;
            
            for (CompletableFuture<ServerPingInfo> task : domainPingTasks) {
                try {
                    ServerPingInfo serverInfo = task.getNow(new ServerPingInfo("", 0, Long.MAX_VALUE, false));
                    // Online status is not checked here: a failed attempt still reports its
                    // elapsed time, so the lowest time wins even if that attempt failed, and its
                    // isOnline is carried over. Only unfinished placeholders are skipped.
                    if (serverInfo.ping < bestDomainPing) {
                        bestDomainPing = serverInfo.ping;
                        bestDomain = serverInfo;
                    }
                } catch (Exception e) {
                    // Задача завершилась с ошибкой, пропускаем
                }
            }
            
            if (bestDomain != null) {
                // Возвращаем домен вместо IP
                bestServer = new ServerPingInfo(bestDomain.address, 0, bestDomain.ping, bestDomain.isOnline);
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect] Выбран доменный адрес вместо IP: " + bestDomain.address + " (доступен: " + bestDomain.isOnline + ")");
                }
            } else {
                // Если домены тоже недоступны, возвращаем первый домен по умолчанию
                bestServer = new ServerPingInfo(PREFERRED_DOMAINS[0], 0, Long.MAX_VALUE, false);
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect] Домены недоступны, выбран по умолчанию: " + PREFERRED_DOMAINS[0]);
                }
            }
        }
            
        return bestServer;
    }
    
    /**
     * Times a plain TCP connect rather than a game-protocol ping, and resolving the host in the
     * InetSocketAddress constructor counts toward it. A failed connect returns a result instead of
     * throwing.
     */
    private static ServerPingInfo pingServer(String address, int port) {
        long startTime = System.currentTimeMillis();
        
        try (Socket socket = new Socket()) {
            InetSocketAddress socketAddress;
            if (port == 0) {
                // Port 0 means the default, which here is 25446 and not 25565.
                socketAddress = new InetSocketAddress(address, 25446);
            } else {
                socketAddress = new InetSocketAddress(address, port);
            }
            
            // Таймаут подключения 10 секунд
            socket.connect(socketAddress, 10000);
            
            long ping = System.currentTimeMillis() - startTime;
            // By this point socketAddress always has a nonzero port, so a success result stores
            // the real port and never 0.
            int resolvedPort = socketAddress.getPort() != 0 ? socketAddress.getPort() : 25446;
            
            String displayAddress = resolvedPort == 25565 ? address : address + ":" + resolvedPort;
            System.out.println("[VlastConnect] ✅ " + displayAddress + " - пинг: " + ping + "мс");
            
            return new ServerPingInfo(address, resolvedPort, ping, true);
            
        } catch (IOException e) {
            long ping = System.currentTimeMillis() - startTime;
            String displayAddress = (port == 25565 || port == 0) ? address : address + ":" + port;
            System.out.println("[VlastConnect] ❌ " + displayAddress + " - недоступен (" + ping + "мс) - " + e.getMessage());
            
            // A failure result keeps the port as it was passed, which is 0 for domains.
            return new ServerPingInfo(address, port, ping, false);
        }
    }
    
    public static void removeVlastServer() {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        
        try {
            class_641 serverList = new class_641(client);
            serverList.method_2981();
            
            int removedCount = 0;
            // Iterating from the end keeps lower indices valid after a removal. Example: with
            // three entries where 0 and 2 match, index 2 goes first and index 0 still points to
            // the right entry.
            for (int i = serverList.method_2984() - 1; i >= 0; i--) {
                class_642 serverInfo = serverList.method_2982(i);
                if (getServerName().equals(serverInfo.field_3752) || isVlastServer(serverInfo.field_3761)) {
                    serverList.method_2983(serverList.method_2982(i));
                    removedCount++;
                    System.out.println("[VlastConnect] Удален сервер: " + serverInfo.field_3761);
                }
            }
            
            if (removedCount > 0) {
                serverList.method_2987();
                System.out.println("[VlastConnect] Удалено серверов Vlast: " + removedCount);
            } else {
                System.out.println("[VlastConnect] Серверы Vlast не найдены в списке.");
            }
        } catch (Exception e) {
            System.err.println("[VlastConnect] Ошибка при удалении сервера: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    // Метод для проверки пинга всех серверов
    public static void checkAllServersPing() {
        System.out.println("[VlastConnect] Проверяем пинг всех серверов Vlast...");
        
        // Each address is pinged in turn, and then findBestServer pings them all again to name the
        // pick, so one run can span several connect timeouts.
        CompletableFuture.runAsync(() -> {
            // Проверяем IP адреса
            for (String serverAddr : SERVER_ADDRESSES) {
                String[] parts = serverAddr.split(":");
                String address = parts[0];
                int port = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                
                ServerPingInfo info = pingServer(address, port);
                if (info.isOnline) {
                    System.out.println("[VlastConnect] ✅ " + info.getFullAddress() + " - пинг: " + info.ping + "мс");
                } else {
                    System.out.println("[VlastConnect] ❌ " + info.getFullAddress() + " - недоступен");
                }
            }
            
            // Проверяем домены
            for (String domain : PREFERRED_DOMAINS) {
                // Domains use port 0, so getFullAddress shows them without a port.
                ServerPingInfo info = pingServer(domain, 0);
                if (info.isOnline) {
                    System.out.println("[VlastConnect] ✅ " + info.getFullAddress() + " - пинг: " + info.ping + "мс");
                } else {
                    System.out.println("[VlastConnect] ❌ " + info.getFullAddress() + " - недоступен");
                }
            }
            
            // Показываем лучший сервер
            ServerPingInfo bestServer = findBestServer();
            // findBestServer returns a domain result whenever the IP step found a winner, so null
            // here means no fixed address was reachable in time.
            if (bestServer != null) {
                System.out.println("[VlastConnect] 🏆 Лучший сервер: " + bestServer.getFullAddress() + " (пинг: " + bestServer.ping + "мс)");
            } else {
                System.out.println("[VlastConnect] 🏆 Лучший сервер (по умолчанию): " + PREFERRED_DOMAINS[0]);
            }
        });
    }
}

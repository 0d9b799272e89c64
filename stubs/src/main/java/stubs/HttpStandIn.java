// Стенд-ин внешних HTTP-сервисов (Vlast API, Modrinth, профили, сессии и скины Mojang): отдаёт файлы из папки.
// GET: файл по пути запроса (query не учитывается) с Content-Length, 404 если его нет.
// POST: JSON из тела дописывается в JSON-массив в этом файле.
// Запуск отдельно: java -cp ... stubs.HttpStandIn <папка> <порт>
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class HttpStandIn implements AutoCloseable {
    private final HttpServer server;
    private final Path root;

    public HttpStandIn(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        HttpStandIn stub = new HttpStandIn(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("[HTTP stand-in] " + stub.baseUrl() + " <- " + stub.root);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root)) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonArray array = Files.isRegularFile(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonArray() : new JsonArray();
                array.add(JsonParser.parseString(body));
                Files.createDirectories(file.getParent());
                Files.writeString(file, array.toString());
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

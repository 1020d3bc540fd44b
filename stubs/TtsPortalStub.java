/*
 * Stand-in for the paid speech portal that TtsSynthesizerApp talks to; not part of the program.
 * It answers the same two requests on 127.0.0.1, speaking the text with Debian's espeak-ng and
 * encoding it with lame. Only the program's free account "FREE" is accepted.
 *
 * Run: java stubs/TtsPortalStub.java [port]   (default port 8090)
 * Then start the program with -Dtts.api.url=http://127.0.0.1:<port>/tts/convert
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each request to /tts/convert writes its text to a uniquely named file in one temporary
 * directory, turns it into WAV and then MP3, deletes the text and WAV files, and answers with JSON
 * whose audio link is served by the /audio/ handler from that same directory. Failures still
 * return HTTP status 200, and the error shows only in the JSON code field.
 */
public class TtsPortalStub {

    private static final AtomicInteger COUNTER = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path audioDir = Files.createTempDirectory("tts-portal-stub");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tts/convert", exchange -> convert(exchange, audioDir, port));
        server.createContext("/audio/", exchange -> audio(exchange, audioDir));
        server.start();
        System.out.println("TTS portal stand-in on http://127.0.0.1:" + port + "/tts/convert, audio in " + audioDir);
    }

    private static void convert(HttpExchange exchange, Path audioDir, int port) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String text = query.getOrDefault("text", "");
        if (!"FREE".equals(query.get("accessKey"))) {
            sendJson(exchange, "{\"code\": 401, \"message\": \"账号无效或未购买\"}");
            return;
        }
        if (text.isBlank()) {
            sendJson(exchange, "{\"code\": 400, \"message\": \"文本不能为空\"}");
            return;
        }

        String name = "tts-" + System.currentTimeMillis() + "-" + COUNTER.incrementAndGet();
        Path textFile = audioDir.resolve(name + ".txt");
        Path wav = audioDir.resolve(name + ".wav");
        Path mp3 = audioDir.resolve(name + ".mp3");
        Files.writeString(textFile, text);
        String voice = query.get("language") + "+" + query.get("speaker");
        try {
            if (run("espeak-ng", "-v", voice, "-w", wav.toString(), "-f", textFile.toString()) != 0) {
                sendJson(exchange, "{\"code\": 500, \"message\": \"不支持的语言或朗读者\"}");
                return;
            }
            if (run("lame", "--quiet", wav.toString(), mp3.toString()) != 0) {
                sendJson(exchange, "{\"code\": 500, \"message\": \"MP3 编码失败\"}");
                return;
            }
        } finally {
            Files.deleteIfExists(textFile);
            Files.deleteIfExists(wav);
        }
        sendJson(exchange, "{\"code\": 0, \"audio\": \"http://127.0.0.1:" + port + "/audio/" + name + ".mp3\"}");
    }

    private static void audio(HttpExchange exchange, Path audioDir) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/audio/".length());
        Path file = audioDir.resolve(name);
        if (!name.matches("[\\w-]+\\.mp3") || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        send(exchange, Files.readAllBytes(file));
    }

    private static int run(String... command) throws IOException {
        try {
            return new ProcessBuilder(command).inheritIO().start().waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

package com.Welbetix.playerconsole;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import standin.StandInServer;

/**
 * The stand-in server in a temporary folder, with the plug-in loaded from the test classpath on a
 * free web.port, and an HTTP client that carries the session cookie once signed in.
 */
class PanelHarness {
    final Path folder;
    final Path dataFolder;
    final int port;
    StandInServer server;
    String session;
    private final HttpClient http = HttpClient.newHttpClient();

    /** A server folder with the sample players.yml and the plug-in's config.yml, changed by pairs of (old text, new text). */
    PanelHarness(String... configChanges) throws IOException {
        folder = Files.createTempDirectory("standin");
        dataFolder = Files.createDirectories(folder.resolve("plugins/PlayerCONSOLE"));
        Files.copy(Path.of("stubs/players.yml"), folder.resolve("players.yml"));
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        String config;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("port: 9590", "port: " + port);
        }
        for (int i = 0; i < configChanges.length; i += 2) config = config.replace(configChanges[i], configChanges[i + 1]);
        Files.writeString(dataFolder.resolve("config.yml"), config);
    }

    /** Starts a stand-in server in the folder, as a server start or restart does. */
    PanelHarness start() throws Exception {
        server = new StandInServer(folder.toFile());
        ClassLoader loader = getClass().getClassLoader();
        server.loadPlugin(loader, loader.getResource("plugin.yml"));
        server.start();
        return this;
    }

    void stop() throws InterruptedException {
        server.shutdown();
        server.awaitStop();
    }

    PanelHarness signIn() throws Exception {
        HttpResponse<String> response = post("/login", "username", "admin", "password", "password123");
        session = response.headers().firstValue("Set-Cookie").orElseThrow().replaceAll("^session=([^;]*).*$", "$1");
        return this;
    }

    /** Runs a console command on the server's main thread, as typed on its console. */
    void command(String commandLine) {
        server.getScheduler().runTask(null, () -> server.dispatchCommand(server.getConsoleSender(), commandLine));
    }

    String log() throws IOException { return Files.readString(folder.resolve("logs/latest.log")); }

    HttpResponse<String> get(String path) throws Exception {
        return send(request(path).GET());
    }

    /** A POST of form fields given as name, value pairs. */
    HttpResponse<String> post(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            if (form.length() > 0) form.append("&");
            form.append(fields[i]).append("=").append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        return send(request(path).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
    }

    HttpResponse<String> postBytes(String path, byte[] body) throws Exception {
        return send(request(path).POST(HttpRequest.BodyPublishers.ofByteArray(body)));
    }

    private HttpRequest.Builder request(String path) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        return session != null ? builder.header("Cookie", "session=" + session) : builder;
    }

    private HttpResponse<String> send(HttpRequest.Builder builder) throws Exception {
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A jar holding the given plugin.yml, or no plugin.yml when it is null. */
    static byte[] jar(String pluginYml) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(new ZipEntry(pluginYml != null ? "plugin.yml" : "readme.txt"));
            jar.write(String.valueOf(pluginYml).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Waits up to 15 seconds for the condition. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /** The log text, or "" while it can't be read, for conditions. */
    String logNow() {
        try { return log(); } catch (IOException e) { return ""; }
    }
}

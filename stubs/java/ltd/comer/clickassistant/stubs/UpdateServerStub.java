package ltd.comer.clickassistant.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the vendor's update and action server, which can't be had here. It listens on
 * this machine's loopback address and serves:
 * - /app/jump/update-android.txt: version and description (its settings), the apk's url on this
 *   server and action_md5, the MD5 of the actions list it serves;
 * - any other path: the file of that path under its root folder (stubs/server), else 404.
 */
public class UpdateServerStub {
    public static final Path ROOT = Paths.get("stubs", "server");
    private final HttpServer mServer;
    public int version;
    public String description;

    public UpdateServerStub(int version, String description) throws IOException {
        this.version = version;
        this.description = description;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** e.g. http://127.0.0.1:40123, the base that ActionManager.SERVER takes */
    public String address() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String updateUrl() {
        return address() + "/app/jump/update-android.txt";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.equals("/app/jump/update-android.txt")) {
            JsonObject update = new JsonObject();
            update.addProperty("version", version);
            update.addProperty("description", description);
            update.addProperty("url", address() + "/app/update.apk");
            update.addProperty("action_md5", md5(Files.readAllBytes(ROOT.resolve("app/jump/actions-android.json"))));
            body = update.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = ROOT.resolve(path.substring(1)).normalize();
            if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

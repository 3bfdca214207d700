/*
 * Stand-in for the firmware release server (a host this machine can't reach). It listens on
 * 127.0.0.1 and answers GET /releases/latest with the latest-release JSON that Firmware.fetch reads,
 * computed from the version and chips it was started with. Point Firmware.LATEST_URL at url().
 *
 *   java stubs/hosts/standin/ReleaseServer.java <port> <version> [chip ...]
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ReleaseServer implements AutoCloseable {
    private final HttpServer server;

    private ReleaseServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on the given port (0: any free one) with the release {@code version}. */
    public static ReleaseServer start(int port, String version, String... chips) throws IOException {
        HttpServer s = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String tag = "v" + version;
        StringBuilder assets = new StringBuilder();
        for (String chip : chips) {
            if (assets.length() > 0) assets.append(',');
            assets.append("{\"name\":\"WLED_").append(version).append('_').append(chip)
                    .append(".bin\"}");
        }
        String body = "{\"tag_name\":\"" + tag + "\",\"prerelease\":false,\"draft\":false,"
                + "\"assets\":[" + assets + "]}";
        s.createContext("/releases/latest", x -> {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "application/json");
            x.sendResponseHeaders(200, out.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(out);
            }
        });
        s.start();
        return new ReleaseServer(s);
    }

    /** The address to put in Firmware.LATEST_URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/releases/latest";
    }

    @Override public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String[] chips = new String[Math.max(0, args.length - 2)];
        System.arraycopy(args, 2, chips, 0, chips.length);
        System.out.println(start(Integer.parseInt(args[0]), args[1], chips).url());
    }
}

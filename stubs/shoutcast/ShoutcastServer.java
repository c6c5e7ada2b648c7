// Stand-in: a station's Shoutcast server for this machine (see README, "Stand-ins").
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for a station's Shoutcast server, on loopback only. {@code /stream} sends silent MPEG
 * audio until the client goes, counting it as a listener meanwhile; {@code /7.html} reports the
 * real figures: {@code current,1,peak,max,unique,bitrate,songtitle}.
 * Run: {@code java shoutcast.ShoutcastServer <port> <song title> <bitrate> <max listeners>}.
 */
public class ShoutcastServer {

    /** One silent MPEG-1 layer III frame (128 kbit/s, 44.1 kHz): a header, then zeros. */
    private static final byte[] FRAME = new byte[417];
    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
    }

    private final String songTitle;
    private final int bitrate;
    private final int maxListeners;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final Set<InetAddress> uniqueAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public ShoutcastServer(int port, String songTitle, int bitrate, int maxListeners) throws IOException {
        this.songTitle = songTitle;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port bound, useful when constructed with port 0. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized void connected(InetAddress address) {
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueAddresses.add(address);
    }

    private synchronized void disconnected() {
        currentListeners--;
    }

    private synchronized String figures() {
        return currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + uniqueAddresses.size() + "," + bitrate + "," + songTitle;
    }

    private void stream(HttpExchange exchange) throws IOException {
        connected(exchange.getRemoteAddress().getAddress());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(FRAME);
                out.write(FRAME);
                out.flush();
                Thread.sleep(52); // two frames last about that long; a gone client fails the next writes
            }
        } catch (IOException | InterruptedException gone) {
            // client went away or the server stopped
        } finally {
            disconnected();
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        byte[] body = ("<html><body>" + figures() + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new ShoutcastServer(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3])).start();
    }
}

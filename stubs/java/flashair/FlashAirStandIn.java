/*
 * Stand-in for a FlashAir camera, a device that can't be had here: a card's web server on
 * 127.0.0.1 serving a folder of JPEGs as the card's DCIM folder.
 *
 *   java -cp target/classes flashair.FlashAirStandIn <folder> [port]
 *
 * Port left out or 0 is chosen free; the port in use is printed. Point the app at it with the
 * FlashAir "app name" setting (access-point mode) or the station IP (station mode)
 * "127.0.0.1:<port>".
 *
 *   GET /command.cgi?op=120            the card id: 32 hex characters
 *   GET /command.cgi?op=100&DIR=<dir>  "WLANSD_FILELIST" line, then one line per entry of <dir>:
 *                                      <dir>,<name>,<size>,<attribute>,<date>,<time>
 *                                      (attribute 16 folder, 32 file; date and time FAT-packed)
 *   GET /thumbnail.cgi?<path>          the JPEG scaled to at most 160 pixels wide
 *   GET /<path>                        the file
 * <dir> and <path> start with DCIM (a leading "/" is allowed); DCIM is the given folder. Anything
 * else is 404. Files added to the folder show in the next listing.
 */
package flashair;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import javax.imageio.ImageIO;

public class FlashAirStandIn {

    private final File dcim;
    private final HttpServer server;
    private final String cardId;

    public FlashAirStandIn(File folder, int port) throws IOException {
        dcim = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        cardId = md5Hex(dcim.getPath());
    }

    public FlashAirStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The host the app's settings take: "127.0.0.1:port". */
    public String host() {
        return "127.0.0.1:" + port();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = null;
        try {
            if (path.equals("/command.cgi") && query != null) {
                String op = param(query, "op");
                if ("120".equals(op)) {
                    body = cardId.getBytes(StandardCharsets.US_ASCII);
                } else if ("100".equals(op)) {
                    body = listing(param(query, "DIR"));
                }
            } else if (path.equals("/thumbnail.cgi") && query != null) {
                File file = resolve(URLDecoder.decode(query, "UTF-8"));
                if (file != null && file.isFile()) {
                    body = thumbnail(file);
                }
            } else {
                File file = resolve(URLDecoder.decode(path, "UTF-8"));
                if (file != null && file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                }
            }
        } catch (IOException e) {
            body = null;
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private byte[] listing(String dir) {
        File folder = dir == null ? null : resolve(dir);
        if (folder == null || !folder.isDirectory()) {
            return null;
        }
        String name = dir.startsWith("/") ? dir : "/" + dir;
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        StringBuilder text = new StringBuilder("WLANSD_FILELIST\r\n");
        File[] entries = folder.listFiles();
        Arrays.sort(entries);
        for (File entry : entries) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(entry.lastModified());
            int date = ((time.get(Calendar.YEAR) - 1980) << 9) | ((time.get(Calendar.MONTH) + 1) << 5)
                    | time.get(Calendar.DAY_OF_MONTH);
            int clock = (time.get(Calendar.HOUR_OF_DAY) << 11) | (time.get(Calendar.MINUTE) << 5)
                    | (time.get(Calendar.SECOND) / 2);
            text.append(name).append(',').append(entry.getName()).append(',')
                    .append(entry.isDirectory() ? 0 : entry.length()).append(',')
                    .append(entry.isDirectory() ? 16 : 32).append(',')
                    .append(date).append(',').append(clock).append("\r\n");
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A card path ("DCIM/100/a.jpg", "/DCIM") as a file under the folder, or null. */
    private File resolve(String cardPath) {
        String p = cardPath.startsWith("/") ? cardPath.substring(1) : cardPath;
        if (!(p.equals("DCIM") || p.startsWith("DCIM/"))) {
            return null;
        }
        try {
            File file = new File(dcim, p.substring(4)).getCanonicalFile();
            return file.getPath().startsWith(dcim.getPath()) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] thumbnail(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            return null;
        }
        int width = Math.min(160, image.getWidth());
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    private static String param(String query, String key) throws IOException {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: FlashAirStandIn <folder> [port]");
            System.exit(2);
        }
        FlashAirStandIn card = new FlashAirStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).start();
        System.out.println("FlashAir stand-in on " + card.host() + " serving " + card.dcim + " as DCIM");
    }
}

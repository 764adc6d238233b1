/*
 * Stand-in for a GoPro camera, a device that can't be had here: the camera's web server on
 * 127.0.0.1 serving a folder of files as its DCIM folder, behind its password.
 *
 *   java -cp target/classes gopro.GoProStandIn <folder> [port] [password]
 *
 * Port left out or 0 is chosen free; the port in use is printed. The password left out is
 * "goprohero", GoProCameraAPI's own. Point GoProCameraAPI at it with setHostName("127.0.0.1:<port>").
 *
 *   GET /bacpac/se?t=<password>         the state: 31 bytes, byte 15 is 1 when on, 0 when off
 *   GET /bacpac/PW?t=<password>&p=%01   switches the camera on (it starts off); empty reply
 *   GET /videos/DCIM/<dir>              an HTML listing of <dir>: one <a class="link"> per entry,
 *                                       its href the name, with a trailing "/" for a folder
 *   GET /videos/DCIM/<path>             the file
 * A wrong or missing password is 403. Repeated slashes count as one; DCIM is the given folder.
 * Anything else is 404. Files added to the folder show in the next listing.
 */
package gopro;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class GoProStandIn {

    private static final String DCIM = "/videos/DCIM";

    private final File dcim;
    private final String password;
    private final HttpServer server;
    private boolean on;

    public GoProStandIn(File folder, String password, int port) throws IOException {
        dcim = folder.getCanonicalFile();
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public GoProStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The host GoProCameraAPI.setHostName takes: "127.0.0.1:port". */
    public String host() {
        return "127.0.0.1:" + port();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        String query = ex.getRequestURI().getRawQuery();
        int status = 200;
        byte[] body = null;
        String type = null;
        if (path.startsWith("/bacpac/")) {
            if (query == null || !password.equals(param(query, "t"))) {
                status = 403;
            } else if (path.equals("/bacpac/se")) {
                body = new byte[31];
                body[15] = (byte) (on ? 1 : 0);
            } else if (path.equals("/bacpac/PW") && "\u0001".equals(param(query, "p"))) {
                on = true;
                body = new byte[0];
            }
        } else if (path.equals(DCIM) || path.startsWith(DCIM + "/")) {
            File file = resolve(path.substring(DCIM.length()));
            if (file != null && file.isDirectory()) {
                body = listing(file);
                type = "text/html; charset=UTF-8";
            } else if (file != null && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(status == 200 ? 404 : status, -1);
        } else {
            if (type != null) {
                ex.getResponseHeaders().set("Content-Type", type);
            }
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private byte[] listing(File folder) {
        StringBuilder html = new StringBuilder("<html><body>\n");
        if (!folder.equals(dcim)) {
            html.append("<a href=\"../\">Parent Directory</a>\n");
        }
        File[] entries = folder.listFiles();
        Arrays.sort(entries);
        for (File entry : entries) {
            String name = entry.getName() + (entry.isDirectory() ? "/" : "");
            html.append("<a class=\"link\" href=\"").append(name).append("\">").append(name).append("</a>\n");
        }
        return html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A path below DCIM ("", "/100GOPRO", "/100GOPRO/a.JPG") as a file under the folder, or null. */
    private File resolve(String dcimPath) {
        try {
            File file = new File(dcim, dcimPath).getCanonicalFile();
            return file.getPath().startsWith(dcim.getPath()) ? file : null;
        } catch (IOException e) {
            return null;
        }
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

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: GoProStandIn <folder> [port] [password]");
            System.exit(2);
        }
        GoProStandIn camera = new GoProStandIn(new File(args[0]), args.length > 2 ? args[2] : "goprohero",
                args.length > 1 ? Integer.parseInt(args[1]) : 0).start();
        System.out.println("GoPro stand-in on " + camera.host() + " serving " + camera.dcim + " as DCIM");
    }
}

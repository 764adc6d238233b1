// Replacement for the app's GR4 server, which can't be had here (protocol in the class comment).
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the app's GR4 server, which can't be had here: the server side of the GR4
 * client (stubs/native/gr4coms.c, the replacement of the native library gr4coms that
 * galdeto.asign.gr4coms.GR4JNIWrapper loads). It listens on 127.0.0.1 and keeps everything in
 * memory: the video meta it is sent, the files, and the video clip requests queued for a user.
 *
 * Protocol: one line per message ending in '\n', fields separated by a tab, text fields
 * percent-encoded (URLEncoder/URLDecoder, UTF-8); DATA is followed by its n bytes.
 * <pre>
 * client -> server                          server -> client
 * LOGIN user password deviceid capability   LOGIN status: 7 ok, 1 bad credentials, 5 user expired,
 *                                             6 already logged in from another device (a login
 *                                             from the same device takes the user's connection over)
 * META signature signLanguage fileSize frameCount fps width height addedTime 0 priority
 *      storyboardHash storyboardType storyboardSize storyboardWidth storyboardHeight rows columns
 *      padding hasLocation latitude longitude accuracy altitude speed direction locationTime fileName
 *                                           META code signature storyboardHash idOriginal idStoryboard:
 *                                             1 new, 2 already held (same ids), 3 no signature or storyboard hash
 * CLIPMETA clipId md5 size                  CLIPMETA code clipId: 1 ok, 2 clip already held,
 *                                             4 no such request for this user
 * FILE serverId size name                   FILE code serverId offset: 2 accepted, send from offset
 *                                             (the bytes already held), 1 rejected (not a storyboard
 *                                             or a clip with accepted meta of this user)
 * DATA serverId n, then n bytes
 * END serverId                              STORED serverId ok: 1 when all size bytes are held
 * CLIPREPLY clipId response                 (1 taken; 4 orphaned: the request is dropped)
 *                                           CLIP clipId originalServerId startMs endMs: a clip
 *                                             request, sent at queueing and at each login until answered
 * QUEUECLIP user originalServerId startMs endMs   QUEUED clipId (the admin call through the socket)
 * </pre>
 * Every message but LOGIN and QUEUECLIP needs a login on the connection; anything else closes it.
 */
public class Gr4Server {

    public interface Accounts {
        boolean passwordMatches(String user, String password);

        boolean isExpired(String user);
    }

    /** A video whose meta the server holds. */
    public static class Video {
        public String user, signature, storyboardHash, fileName;
        /** Set by a caption PUT to the REST API; null until then. */
        public volatile String caption;
        public long fileSize, storyboardSize, serverIdOriginal, serverIdStoryboard;
    }

    /** A video clip request queued for a user. */
    public static class Clip {
        public long id, originalServerId, startMs, endMs;
        public String user;
        public boolean answered;
        /** Set by the clip meta; null until then. */
        public String md5;
        public long size = -1;
    }

    private static class Upload {
        long size;
        boolean complete;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    private final int port;
    private final Accounts accounts;
    private ServerSocket serverSocket;
    private long nextId = 1000;
    private final Map<String, Video> videos = new HashMap<>();
    private final Map<Long, Clip> clips = new HashMap<>();
    private final Map<Long, Upload> uploads = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();

    /** Port 0 takes a free one. */
    public Gr4Server(int port, Accounts accounts) {
        this.port = port;
        this.accounts = accounts;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Session session = new Session(serverSocket.accept());
                    synchronized (this) {
                        if (serverSocket.isClosed()) {
                            session.socket.close();
                            return;
                        }
                        sessions.add(session);
                    }
                    Thread t = new Thread(session, "Gr4Server session");
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }, "Gr4Server");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        List<Session> open;
        synchronized (this) {
            serverSocket.close();
            open = new ArrayList<>(sessions);
        }
        for (Session session : open) {
            session.close();
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Queues a request for a clip of the video the server knows as originalServerId, and sends it
     * to the user at once when logged in. Returns the request's id.
     */
    public long queueClipRequest(String user, long originalServerId, long startMs, long endMs) {
        Clip clip = new Clip();
        Session to;
        synchronized (this) {
            clip.id = nextId++;
            clip.user = user;
            clip.originalServerId = originalServerId;
            clip.startMs = startMs;
            clip.endMs = endMs;
            clips.put(clip.id, clip);
            to = sessionOf(user);
        }
        if (to != null) {
            to.send(clipLine(clip));
        }
        return clip.id;
    }

    public synchronized Video video(String signature) {
        for (Video video : videos.values()) {
            if (video.signature.equals(signature)) {
                return video;
            }
        }
        return null;
    }

    /** The clip request, or null when there is none (never queued, or answered as orphaned). */
    public synchronized Clip clip(long id) {
        return clips.get(id);
    }

    /** The bytes of a file held whole, or null. */
    public synchronized byte[] file(long serverId) {
        Upload upload = uploads.get(serverId);
        return upload != null && upload.complete ? upload.bytes.toByteArray() : null;
    }

    private Session sessionOf(String user) {
        for (Session session : sessions) {
            if (user.equals(session.user)) {
                return session;
            }
        }
        return null;
    }

    private static String clipLine(Clip clip) {
        return "CLIP\t" + clip.id + "\t" + clip.originalServerId + "\t" + clip.startMs + "\t" + clip.endMs;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private class Session implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        /** The logged-in user, or null, and the device id of the login. */
        private volatile String user;
        private String device;
        private final Map<Long, Upload> receiving = new HashMap<>();

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                String line;
                while ((line = readLine(in)) != null && handle(line.split("\t", -1), in)) {
                }
            } catch (IOException | RuntimeException e) {
                // the connection ends
            } finally {
                close();
            }
        }

        private boolean handle(String[] f, DataInputStream in) throws IOException {
            if (f[0].equals("LOGIN") && f.length >= 5) {
                login(decode(f[1]), decode(f[2]), decode(f[3]));
                return true;
            }
            if (f[0].equals("QUEUECLIP") && f.length >= 5) {
                send("QUEUED\t" + queueClipRequest(decode(f[1]), Long.parseLong(f[2]), Long.parseLong(f[3]), Long.parseLong(f[4])));
                return true;
            }
            if (user == null) {
                return false;
            }
            switch (f[0]) {
                case "META":
                    if (f.length < 28) return false;
                    send(meta(f));
                    return true;
                case "CLIPMETA":
                    if (f.length < 4) return false;
                    send("CLIPMETA\t" + clipMeta(Long.parseLong(f[1]), decode(f[2]), Long.parseLong(f[3])) + "\t" + f[1]);
                    return true;
                case "CLIPREPLY":
                    if (f.length < 3) return false;
                    clipReply(Long.parseLong(f[1]), Integer.parseInt(f[2]));
                    return true;
                case "FILE":
                    if (f.length < 3) return false;
                    send(fileRequest(Long.parseLong(f[1]), Long.parseLong(f[2])));
                    return true;
                case "DATA": {
                    if (f.length < 3) return false;
                    Upload upload = receiving.get(Long.parseLong(f[1]));
                    byte[] data = new byte[Integer.parseInt(f[2])];
                    in.readFully(data);
                    if (upload == null) return false;
                    synchronized (Gr4Server.this) {
                        upload.bytes.write(data, 0, data.length);
                    }
                    return true;
                }
                case "END":
                    if (f.length < 2) return false;
                    send("STORED\t" + f[1] + "\t" + (end(Long.parseLong(f[1])) ? 1 : 0));
                    return true;
                default:
                    return false;
            }
        }

        private void login(String name, String password, String device) {
            int status;
            synchronized (Gr4Server.this) {
                Session other = sessionOf(name);
                if (!accounts.passwordMatches(name, password)) {
                    status = 1;
                } else if (accounts.isExpired(name)) {
                    status = 5;
                } else if (other != null && other != this && !other.device.equals(device)) {
                    status = 6;
                } else {
                    status = 7;
                    if (other != null && other != this) {
                        other.close();
                    }
                }
                user = status == 7 ? name : null;
                this.device = device;
            }
            send("LOGIN\t" + status);
            if (status == 7) {
                List<Clip> waiting = new ArrayList<>();
                synchronized (Gr4Server.this) {
                    for (Clip clip : clips.values()) {
                        if (clip.user.equals(name) && !clip.answered) {
                            waiting.add(clip);
                        }
                    }
                }
                for (Clip clip : waiting) {
                    send(clipLine(clip));
                }
            }
        }

        private String meta(String[] f) {
            String signature = decode(f[1]);
            String storyboardHash = decode(f[11]);
            int code;
            Video video;
            synchronized (Gr4Server.this) {
                video = videos.get(user + "\t" + signature);
                if (signature.isEmpty() || storyboardHash.isEmpty()) {
                    code = 3;
                    video = new Video();
                } else if (video != null) {
                    code = 2;
                } else {
                    code = 1;
                    video = new Video();
                    video.user = user;
                    video.signature = signature;
                    video.fileSize = Long.parseLong(f[3]);
                    video.storyboardHash = storyboardHash;
                    video.storyboardSize = Long.parseLong(f[13]);
                    video.fileName = decode(f[27]);
                    video.serverIdOriginal = nextId++;
                    video.serverIdStoryboard = nextId++;
                    videos.put(user + "\t" + signature, video);
                }
            }
            return "META\t" + code + "\t" + encode(signature) + "\t" + encode(storyboardHash) + "\t"
                    + video.serverIdOriginal + "\t" + video.serverIdStoryboard;
        }

        private int clipMeta(long id, String md5, long size) {
            synchronized (Gr4Server.this) {
                Clip clip = clips.get(id);
                if (clip == null || !clip.user.equals(user)) {
                    return 4;
                }
                if (Gr4Server.this.file(id) != null) {
                    return 2;
                }
                clip.answered = true;
                clip.md5 = md5;
                clip.size = size;
                return 1;
            }
        }

        private void clipReply(long id, int response) {
            synchronized (Gr4Server.this) {
                Clip clip = clips.get(id);
                if (clip == null || !clip.user.equals(user)) {
                    return;
                }
                if (response == 4) {
                    clips.remove(id);
                } else if (response == 1) {
                    clip.answered = true;
                }
            }
        }

        private String fileRequest(long id, long size) {
            synchronized (Gr4Server.this) {
                boolean wanted = false;
                for (Video video : videos.values()) {
                    wanted |= video.serverIdStoryboard == id && video.user.equals(user);
                }
                Clip clip = clips.get(id);
                wanted |= clip != null && clip.user.equals(user) && clip.md5 != null;
                if (!wanted || size < 0) {
                    return "FILE\t1\t" + id + "\t0";
                }
                Upload upload = uploads.get(id);
                if (upload == null || upload.size != size) {
                    upload = new Upload();
                    upload.size = size;
                    uploads.put(id, upload);
                }
                receiving.put(id, upload);
                return "FILE\t2\t" + id + "\t" + (upload.complete ? size : upload.bytes.size());
            }
        }

        private boolean end(long id) {
            synchronized (Gr4Server.this) {
                Upload upload = receiving.remove(id);
                if (upload == null) {
                    return false;
                }
                if (upload.bytes.size() == upload.size) {
                    upload.complete = true;
                } else if (upload.bytes.size() > upload.size) {
                    upload.bytes.reset();
                }
                return upload.complete;
            }
        }

        synchronized void send(String line) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            synchronized (Gr4Server.this) {
                sessions.remove(this);
                user = null;
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** A line without its '\n', or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return null;
            }
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }
}

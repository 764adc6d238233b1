/*
 * Replacement for the ASIGN server (REST API, registration, forms page and TCP transfer
 * protocol), which can't be had here. Plain HTTP and plain TCP on 127.0.0.1, data held in memory.
 *
 *   java -cp target/classes:$(cat target/cp.txt) stubserver.AsignServer [httpPort] [transferPort] [gr4Port]
 *   (target/cp.txt: the runtime class path, made as the README says)
 *
 * Ports left out or 0 are chosen free; the ports in use are printed. Point the app's settings at
 * it: UserPreferences host "127.0.0.1", transfer protocol "http", https port = HTTP port, port =
 * transfer port, GR4 port = GR4 port. Tests: new AsignServer(0, 0, 0).start() ... stop().
 *
 * Users: stubserver.Users (hash = MD5 hex, lowercase, of the password). Every REST request is
 * checked with Basic auth "user:plain password": unknown user or wrong password 401, expired
 * user 403. Every TCP message is checked with "_auth:user;hash".
 *
 * HTTP port, REST (replies to 2xx are {"data":{...}}; dates "yyyy-MM-dd HH:mm:ss.SSS" UTC):
 *   GET  /api/missions.json?active=true           {"missions":[mission]} (active = not ended)
 *   GET  /api/users/mission.json                   {"mission":mission or null}
 *   GET  /api/users/me.json                        {"user":{name,email,phone,active_mission,
 *                                                   mission_name,meta:{"UAV-Pilot":{flight_status}}}}
 *   PUT  /api/users/me.json {"User":{active_mission?, meta?}}  {"user":…, "startMission":bool when
 *        active_mission was sent}: false (mission unchanged) when the mission's userLimit is
 *        reached by other users, which the client turns into 423; unknown mission 404.
 *   GET  /api/photos.json?mission_id&limit&offset&updated_since|updated_until  {"photos":[photo]},
 *        newest update first; mission_id "null" = photos sent while on no mission.
 *   PUT  /api/photos/{sig}/priorityBySignature/{0-4}.json, …/captionBySignature/{percent-encoded}.json,
 *        …/categoryBySignature/{categoryId}.json   {"photo":photo}; a caption for a video the GR4
 *        port holds (Gr4Server.Video.caption)   {"video":{"signature","caption"}}
 *   PUT  /api/observations/{sig}/locationBySignature.json {"longitude","latitude"}
 *   PUT  /api/observations/{sig}/filesBySignature/audioCaption.json  raw audio body
 *        (photo or track; unknown signature 404, someone else's 403)
 *   POST /api/observations.json {"Observation":{…signature…}}  {"observation":{"id":"<n>"}}
 *   POST /api/observations/{id}/locations.json {"Locations":[…]}, /api/observations/{id}.json
 *        {"Observation":{"stopped"}}   (unknown id 404)
 *   POST /api/messages.json {"Message":{…}}        {"message":{"id"}}
 *   POST /api/applications.json {"Application":{…}}  {"application":{…}} (kept per id)
 *   POST /api/direct_messages[thread].json {"DirectMessage":{to_user,…}} (unknown to_user 404),
 *   GET  /api/direct_messages[thread].json         {"direct_messages":[…]} sent by or to the user
 *   GET  /api/geoalarms.json {"geoalarms":[zone]}, GET /api/categories.json {"categories":[…]}
 *   mission = {id,name,description,startTime,endTime,userLimit,area}; photo = {id,signature,
 *   userName,created,updated,caption,priority,categoryName,locationLatitude,locationLongitude,
 *   thumbnailUrl,previewUrl,observationUrl}; the URLs are GET /files/{photoId}/preview (no auth).
 * HTTP port, other pages (no Basic auth):
 *   POST /register  form username,password,key=MD5hex(username+"+"+password),device,phone:
 *        200 creates the user; 400/409 with the reason as text.
 *   POST /register/verify  form username,password,key: 200 if they match, else 401 (403 expired).
 *   POST|GET /ping.php: 200 "pong".
 *   GET  /assessment_forms/overview?user&pass=<hash>&key=MD5hex(user+"+"+hash): HTML page, 401 else.
 * HTTP port, admin (form fields in the query or a form body; loopback only, no auth):
 *   POST /admin/users username,password[,phone]     POST /admin/users/expire username[,expired=false]
 *   POST /admin/requests signature,type=org|reg[,x,y,w,h,quality]  queues a request; "id=<n>"
 *   POST /admin/missions name[,description,startTime,endTime,userLimit,area]   "id=<n>"
 *   POST /admin/categories name[,description]  "id=<n>";  POST /admin/geoalarms <zone JSON>  "id=<n>"
 *
 * Transfer port, TCP: one message per connection. Request: name line, "key:value" lines (value =
 * text after the first colon), blank line, then exactly "_body" bytes; each line ends with CRLF, so a
 * value may hold LF. Reply: name line, "key:value" lines, blank line; then the server closes.
 *   ListRequests              -> ListRequestsResponse, one line per pending request of that user:
 *                                "<id>:<id>,org,<sig>" or "<id>:<id>,reg,<sig>,x,y,w,h,quality"
 *   PhotoPreview (hash=signature, size,width,height,caption,time,make,model,latitude,…,preSize,
 *                 preHash,preWidth,preHeight,format,_body=preview)   -> OK (stored or replaced)
 *   PhotoRegion (request,x,y,width,height,quality,hash,_body=JPEG)   -> OK; request -1 = manual
 *                 region, hash = photo signature; else hash = MD5 of the JPEG, request fulfilled
 *   PhotoOriginal (request,hash=signature,size,_body=original)       -> OK, request fulfilled
 *   Refusals are "Error" with "reason:" BadCredentials, UserExpired, UnknownPhoto, NotOwner,
 *   UnknownRequest, HashMismatch, UnknownMessage or BadMessage.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsignServer {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private final Users users = new Users();
    private final Gson gson = new Gson();

    private int httpPort;
    private int transferPort;
    private int gr4Port;
    private Gr4Server gr4;
    private HttpServer http;
    private ServerSocket transfer;
    private ExecutorService workers;

    // What the server holds; guarded by "this".
    private long nextId = 1;
    private final List<Photo> photos = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private final List<Track> tracks = new ArrayList<>();
    private final Map<String, JsonObject> missions = new LinkedHashMap<>();
    private final Map<String, JsonObject> categories = new LinkedHashMap<>();
    private final List<JsonObject> geoAlarms = new ArrayList<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final List<JsonObject> directMessages = new ArrayList<>();
    private final Map<String, JsonObject> applications = new LinkedHashMap<>();

    static class Photo {
        long id;
        String signature;
        String owner;
        String missionId;
        Map<String, String> headers = new LinkedHashMap<>();
        byte[] preview;
        byte[] original;
        byte[] audioCaption;
        List<Map<String, Object>> regions = new ArrayList<>();
        String caption;
        String priority = "0";
        String categoryName;
        double latitude;
        double longitude;
        long created;
        long updated;
    }

    static class Request {
        int id;
        String owner;
        String signature;
        String line;
    }

    static class Track {
        long id;
        String signature;
        String owner;
        JsonObject observation;
        JsonArray locations = new JsonArray();
        double latitude;
        double longitude;
        byte[] audioCaption;
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Ports of 0 are chosen free when started. */
    public AsignServer(int httpPort, int transferPort, int gr4Port) {
        this.httpPort = httpPort;
        this.transferPort = transferPort;
        this.gr4Port = gr4Port;
    }

    public static void main(String[] args) throws IOException {
        int[] ports = new int[3];
        for (int i = 0; i < args.length && i < 3; i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        AsignServer server = new AsignServer(ports[0], ports[1], ports[2]).start();
        System.out.println("http port " + server.httpPort());
        System.out.println("transfer port " + server.transferPort());
        System.out.println("gr4 port " + server.gr4Port());
    }

    public AsignServer start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        workers = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handleHttp);
        http.setExecutor(workers);
        http.start();
        httpPort = http.getAddress().getPort();

        transfer = new ServerSocket(transferPort, 50, loopback);
        transferPort = transfer.getLocalPort();
        Thread acceptor = new Thread(this::acceptTransfers, "transfer-accept");
        acceptor.setDaemon(true);
        acceptor.start();

        gr4 = new Gr4Server(gr4Port, users);
        gr4.start();
        gr4Port = gr4.getPort();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        try {
            if (transfer != null) {
                transfer.close();
            }
        } catch (IOException ignored) {
        }
        if (workers != null) {
            workers.shutdownNow();
        }
        try {
            if (gr4 != null) {
                gr4.stop();
            }
        } catch (IOException ignored) {
        }
    }

    public Gr4Server gr4() {
        return gr4;
    }

    public int httpPort() {
        return httpPort;
    }

    public int transferPort() {
        return transferPort;
    }

    public int gr4Port() {
        return gr4Port;
    }

    public Users users() {
        return users;
    }

    // ---------------------------------------------------------------- admin

    /** Queues an original ("org") request for a photo held; returns its id, or -1 if unknown. */
    public synchronized int queueOriginalRequest(String signature) {
        Photo photo = photo(signature);
        if (photo == null) {
            return -1;
        }
        return queue(photo, "org," + signature);
    }

    /** Queues a region ("reg") request for a photo held; returns its id, or -1 if unknown. */
    public synchronized int queueRegionRequest(String signature, int x, int y, int width, int height, int quality) {
        Photo photo = photo(signature);
        if (photo == null) {
            return -1;
        }
        return queue(photo, "reg," + signature + "," + x + "," + y + "," + width + "," + height + "," + quality);
    }

    private int queue(Photo photo, String rest) {
        Request request = new Request();
        request.id = (int) nextId++;
        request.owner = photo.owner;
        request.signature = photo.signature;
        request.line = request.id + "," + rest;
        requests.add(request);
        return request.id;
    }

    public synchronized long addMission(String name, String description, String startTime, String endTime,
                                        int userLimit, String area) {
        JsonObject mission = new JsonObject();
        String id = String.valueOf(nextId++);
        mission.addProperty("id", id);
        mission.addProperty("name", name);
        mission.addProperty("description", description);
        mission.addProperty("startTime", startTime);
        mission.addProperty("endTime", endTime);
        mission.addProperty("userLimit", String.valueOf(userLimit));
        mission.addProperty("area", area);
        missions.put(id, mission);
        return Long.parseLong(id);
    }

    public synchronized long addCategory(String name, String description) {
        JsonObject category = new JsonObject();
        String id = String.valueOf(nextId++);
        category.addProperty("id", id);
        category.addProperty("name", name);
        category.addProperty("description", description);
        categories.put(id, category);
        return Long.parseLong(id);
    }

    /** Holds a geo alarm zone as given (GeoAlarmZone JSON), with "id" set to a new one. */
    public synchronized long addGeoAlarm(JsonObject zone) {
        long id = nextId++;
        zone.addProperty("id", id);
        geoAlarms.add(zone);
        return id;
    }

    /** Holds a JPEG sent by owner on a mission, last updated at the given time; returns its id. */
    public synchronized long addPhoto(String owner, String missionId, long updated, double latitude,
                                      double longitude, byte[] jpeg) {
        Photo photo = new Photo();
        photo.id = nextId++;
        photo.signature = Users.md5Hex(owner + photo.id);
        photo.owner = owner;
        photo.missionId = missionId;
        photo.preview = jpeg;
        photo.created = updated;
        photo.updated = updated;
        photo.latitude = latitude;
        photo.longitude = longitude;
        photos.add(photo);
        return photo.id;
    }

    // ---------------------------------------------------------------- HTTP

    private void handleHttp(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/api/")) {
                reply = api(method, path.substring(5), query, body,
                        exchange.getRequestHeaders().getFirst("Authorization"));
            } else if (path.equals("/register")) {
                reply = register(form(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/register/verify")) {
                reply = verify(form(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/ping.php")) {
                reply = text(200, "pong");
            } else if (path.equals("/assessment_forms/overview")) {
                reply = forms(query);
            } else if (path.startsWith("/files/")) {
                reply = file(path);
            } else if (path.startsWith("/admin/")) {
                query.putAll(form(new String(body, StandardCharsets.UTF_8)));
                reply = admin(path.substring(7), query, body);
            } else {
                reply = text(404, "Not found");
            }
        } catch (RuntimeException e) {
            reply = text(400, "Bad request: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply api(String method, String path, Map<String, String> query, byte[] body, String authorization) {
        String[] credentials = basicAuth(authorization);
        if (credentials == null || !users.passwordMatches(credentials[0], credentials[1])) {
            return text(401, "Bad credentials");
        }
        String user = credentials[0];
        if (users.isExpired(user)) {
            return text(403, "Account expired");
        }
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = decode(parts[i].replace("+", "%2B"));
        }
        String last = parts[parts.length - 1];
        if (!last.endsWith(".json")) {
            return text(404, "Not found");
        }
        parts[parts.length - 1] = last.substring(0, last.length() - 5);
        String route = method + " " + parts[0] + "/" + parts.length;
        JsonObject json = parseJsonOrNull(body);

        synchronized (this) {
            switch (route) {
                case "GET missions/1":
                    return data("missions", missionList("true".equals(query.get("active"))));
                case "GET users/2":
                    if (parts[1].equals("me")) {
                        return data("user", userJson(users.account(user)));
                    } else if (parts[1].equals("mission")) {
                        JsonObject mission = missions.get(users.account(user).activeMission);
                        return data("mission", mission == null ? JsonNull.INSTANCE : mission);
                    }
                    break;
                case "PUT users/2":
                    if (parts[1].equals("me")) {
                        return updateUser(users.account(user), json);
                    }
                    break;
                case "GET photos/1":
                    return data("photos", photoList(query));
                case "PUT photos/4":
                    return updatePhoto(user, parts[1], parts[2], parts[3]);
                case "PUT observations/3":
                    if (parts[2].equals("locationBySignature")) {
                        return updateLocation(user, parts[1], json);
                    }
                    break;
                case "PUT observations/4":
                    if (parts[2].equals("filesBySignature") && parts[3].equals("audioCaption")) {
                        return putAudioCaption(user, parts[1], body);
                    }
                    break;
                case "POST observations/1":
                    return createTrack(user, json);
                case "POST observations/2":
                    return finishTrack(user, parts[1], json);
                case "POST observations/3":
                    if (parts[2].equals("locations")) {
                        return addTrackLocations(user, parts[1], json);
                    }
                    break;
                case "POST messages/1":
                    return postMessage(user, json);
                case "POST applications/1":
                    return registerApplication(user, json);
                case "GET geoalarms/1":
                    return data("geoalarms", array(geoAlarms));
                case "GET categories/1":
                    return data("categories", array(categories.values()));
                default:
                    if (parts.length == 1 && parts[0].startsWith("direct_messages")) {
                        String thread = parts[0].substring("direct_messages".length());
                        if (method.equals("POST")) {
                            return postDirectMessage(user, thread, json);
                        } else if (method.equals("GET")) {
                            return listDirectMessages(user, thread);
                        }
                    }
            }
        }
        return text(404, "Not found");
    }

    private JsonArray missionList(boolean activeOnly) {
        JsonArray list = new JsonArray();
        for (JsonObject mission : missions.values()) {
            if (!activeOnly || !isEnded(mission)) {
                list.add(mission);
            }
        }
        return list;
    }

    private boolean isEnded(JsonObject mission) {
        try {
            Date end = parseDate(string(mission, "endTime"));
            return end != null && end.before(new Date());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private JsonObject userJson(Users.Account account) {
        JsonObject json = new JsonObject();
        json.addProperty("name", account.name);
        json.addProperty("email", account.email);
        json.addProperty("phone", account.phone);
        json.addProperty("active_mission", account.activeMission);
        JsonObject mission = missions.get(account.activeMission);
        json.addProperty("mission_name", mission == null ? null : string(mission, "name"));
        JsonObject pilot = new JsonObject();
        pilot.addProperty("flight_status", account.flightStatus);
        JsonObject meta = new JsonObject();
        meta.add("UAV-Pilot", pilot);
        json.add("meta", meta);
        return json;
    }

    private Reply updateUser(Users.Account account, JsonObject json) {
        JsonObject changes = json == null ? null : json.getAsJsonObject("User");
        if (changes == null) {
            return text(400, "Missing User");
        }
        JsonObject result = new JsonObject();
        if (changes.has("active_mission")) {
            String missionId = changes.get("active_mission").isJsonNull() ? "" : changes.get("active_mission").getAsString();
            if (missionId.isEmpty()) {
                account.activeMission = null;
            } else {
                JsonObject mission = missions.get(missionId);
                if (mission == null) {
                    return text(404, "Unknown mission");
                }
                boolean start = missionId.equals(account.activeMission) || !isEnded(mission) && hasRoom(mission, account);
                if (start) {
                    account.activeMission = missionId;
                }
                result.addProperty("startMission", start);
            }
        }
        if (changes.has("meta")) {
            JsonObject pilot = changes.getAsJsonObject("meta").getAsJsonObject("UAV-Pilot");
            if (pilot != null && pilot.has("flight_status")) {
                account.flightStatus = pilot.get("flight_status").getAsInt();
            }
        }
        result.add("user", userJson(account));
        return data(result);
    }

    private boolean hasRoom(JsonObject mission, Users.Account joining) {
        String limitText = string(mission, "userLimit");
        int limit = limitText == null || limitText.isEmpty() ? 0 : Integer.parseInt(limitText);
        if (limit <= 0) {
            return true;
        }
        int onMission = 0;
        for (Users.Account account : users.all()) {
            if (account != joining && string(mission, "id").equals(account.activeMission)) {
                onMission++;
            }
        }
        return onMission < limit;
    }

    private JsonArray photoList(Map<String, String> query) {
        String missionId = query.get("mission_id");
        Date since = parseDate(query.get("updated_since"));
        Date until = parseDate(query.get("updated_until"));
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        List<Photo> found = new ArrayList<>();
        for (Photo photo : photos) {
            boolean sameMission = missionId == null
                    || (photo.missionId == null ? "null".equals(missionId) : photo.missionId.equals(missionId));
            if (sameMission && photo.preview != null
                    && (since == null || photo.updated > since.getTime())
                    && (until == null || photo.updated < until.getTime())) {
                found.add(photo);
            }
        }
        found.sort((a, b) -> Long.compare(b.updated, a.updated));
        JsonArray list = new JsonArray();
        for (int i = offset; i < found.size() && list.size() < limit; i++) {
            list.add(photoJson(found.get(i)));
        }
        return list;
    }

    private JsonObject photoJson(Photo photo) {
        JsonObject json = new JsonObject();
        json.addProperty("id", photo.id);
        json.addProperty("signature", photo.signature);
        json.addProperty("userName", photo.owner);
        json.addProperty("created", formatDate(photo.created));
        json.addProperty("updated", formatDate(photo.updated));
        json.addProperty("caption", photo.caption);
        json.addProperty("priority", photo.priority);
        json.addProperty("categoryName", photo.categoryName);
        json.addProperty("locationLatitude", photo.latitude);
        json.addProperty("locationLongitude", photo.longitude);
        String url = "http://127.0.0.1:" + httpPort + "/files/" + photo.id + "/preview";
        json.addProperty("thumbnailUrl", url);
        json.addProperty("previewUrl", url);
        json.addProperty("observationUrl", url);
        return json;
    }

    private Reply updatePhoto(String user, String signature, String field, String value) {
        Photo photo = photo(signature);
        Gr4Server.Video video = photo == null ? gr4.video(signature) : null;
        if (video != null && video.user.equals(user) && field.equals("captionBySignature")) {
            // a video sent to the GR4 port takes its caption here
            video.caption = value;
            JsonObject json = new JsonObject();
            json.addProperty("signature", signature);
            json.addProperty("caption", value);
            return data("video", json);
        }
        if (photo == null) {
            return text(404, "Unknown photo");
        }
        if (!photo.owner.equals(user)) {
            return text(403, "Not your photo");
        }
        switch (field) {
            case "priorityBySignature":
                if (!value.matches("[0-4]")) {
                    return text(400, "Unknown priority");
                }
                photo.priority = value;
                break;
            case "captionBySignature":
                photo.caption = value;
                break;
            case "categoryBySignature":
                JsonObject category = categories.get(value);
                if (category == null) {
                    return text(404, "Unknown category");
                }
                photo.categoryName = string(category, "name");
                break;
            default:
                return text(404, "Not found");
        }
        photo.updated = System.currentTimeMillis();
        return data("photo", photoJson(photo));
    }

    private Reply updateLocation(String user, String signature, JsonObject json) {
        if (json == null || !json.has("latitude") || !json.has("longitude")) {
            return text(400, "Missing latitude or longitude");
        }
        Photo photo = photo(signature);
        Track track = photo == null ? trackBySignature(signature) : null;
        String owner = photo != null ? photo.owner : track != null ? track.owner : null;
        if (owner == null) {
            return text(404, "Unknown observation");
        } else if (!owner.equals(user)) {
            return text(403, "Not your observation");
        }
        double latitude = json.get("latitude").getAsDouble();
        double longitude = json.get("longitude").getAsDouble();
        if (photo != null) {
            photo.latitude = latitude;
            photo.longitude = longitude;
            photo.updated = System.currentTimeMillis();
        } else {
            track.latitude = latitude;
            track.longitude = longitude;
        }
        JsonObject result = new JsonObject();
        result.addProperty("signature", signature);
        result.addProperty("latitude", latitude);
        result.addProperty("longitude", longitude);
        return data("observation", result);
    }

    private Reply putAudioCaption(String user, String signature, byte[] body) {
        Photo photo = photo(signature);
        Track track = photo == null ? trackBySignature(signature) : null;
        String owner = photo != null ? photo.owner : track != null ? track.owner : null;
        if (owner == null) {
            return text(404, "Unknown observation");
        } else if (!owner.equals(user)) {
            return text(403, "Not your observation");
        } else if (body.length == 0) {
            return text(400, "Empty audio caption");
        }
        if (photo != null) {
            photo.audioCaption = body;
            photo.updated = System.currentTimeMillis();
        } else {
            track.audioCaption = body;
        }
        JsonObject result = new JsonObject();
        result.addProperty("signature", signature);
        result.addProperty("audioCaptionSize", body.length);
        return data("observation", result);
    }

    private Reply createTrack(String user, JsonObject json) {
        JsonObject observation = json == null ? null : json.getAsJsonObject("Observation");
        String signature = observation == null ? null : string(observation, "signature");
        if (signature == null || signature.isEmpty()) {
            return text(400, "Missing Observation.signature");
        }
        Track track = trackBySignature(signature);
        if (track != null && !track.owner.equals(user)) {
            return text(403, "Not your observation");
        } else if (track == null) {
            track = new Track();
            track.id = nextId++;
            track.signature = signature;
            track.owner = user;
            tracks.add(track);
        }
        track.observation = observation;
        return data("observation", trackJson(track));
    }

    private Reply addTrackLocations(String user, String id, JsonObject json) {
        Track track = trackById(id);
        if (track == null) {
            return text(404, "Unknown observation");
        } else if (!track.owner.equals(user)) {
            return text(403, "Not your observation");
        } else if (json == null || !json.has("Locations")) {
            return text(400, "Missing Locations");
        }
        track.locations.addAll(json.getAsJsonArray("Locations"));
        return data("observation", trackJson(track));
    }

    private Reply finishTrack(String user, String id, JsonObject json) {
        Track track = trackById(id);
        JsonObject observation = json == null ? null : json.getAsJsonObject("Observation");
        if (track == null) {
            return text(404, "Unknown observation");
        } else if (!track.owner.equals(user)) {
            return text(403, "Not your observation");
        } else if (observation == null || !observation.has("stopped")) {
            return text(400, "Missing Observation.stopped");
        }
        track.observation.add("stopped", observation.get("stopped"));
        return data("observation", trackJson(track));
    }

    private JsonObject trackJson(Track track) {
        JsonObject json = track.observation.deepCopy();
        json.addProperty("id", String.valueOf(track.id));
        json.addProperty("userName", track.owner);
        json.addProperty("locationCount", track.locations.size());
        return json;
    }

    private Reply postMessage(String user, JsonObject json) {
        JsonObject message = json == null ? null : json.getAsJsonObject("Message");
        if (message == null || !message.has("meta")) {
            return text(400, "Missing Message");
        }
        message = message.deepCopy();
        message.addProperty("id", String.valueOf(nextId++));
        message.addProperty("userName", user);
        messages.add(message);
        return data("message", message);
    }

    private Reply registerApplication(String user, JsonObject json) {
        JsonObject application = json == null ? null : json.getAsJsonObject("Application");
        String id = application == null ? null : string(application, "id");
        if (id == null || id.isEmpty()) {
            return text(400, "Missing Application.id");
        }
        application = application.deepCopy();
        application.addProperty("userName", user);
        applications.put(id, application);
        return data("application", application);
    }

    private Reply postDirectMessage(String user, String thread, JsonObject json) {
        JsonObject message = json == null ? null : json.getAsJsonObject("DirectMessage");
        if (message == null || !message.has("content")) {
            return text(400, "Missing DirectMessage");
        }
        JsonElement to = message.get("to_user");
        if (to != null && !to.isJsonNull() && !users.exists(to.getAsString())) {
            return text(404, "Unknown to_user");
        }
        message = message.deepCopy();
        String id = String.valueOf(nextId++);
        message.addProperty("id", id);
        message.addProperty("from_user", user);
        message.addProperty("thread", thread.isEmpty() ? id : thread);
        message.addProperty("sent", formatDate(System.currentTimeMillis()));
        directMessages.add(message);
        return data("direct_message", message);
    }

    private Reply listDirectMessages(String user, String thread) {
        JsonArray list = new JsonArray();
        for (JsonObject message : directMessages) {
            JsonElement to = message.get("to_user");
            boolean mine = user.equals(string(message, "from_user"))
                    || to != null && !to.isJsonNull() && user.equals(to.getAsString());
            if (mine && (thread.isEmpty() || thread.equals(string(message, "thread")))) {
                list.add(message);
            }
        }
        return data("direct_messages", list);
    }

    private Reply register(Map<String, String> form) {
        String user = form.get("username");
        String password = form.get("password");
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            return text(400, "Username and password are required");
        } else if (!Users.md5Hex(user + "+" + password).equals(form.get("key"))) {
            return text(400, "Invalid registration key");
        } else if (!users.add(user, password)) {
            return text(409, "Username " + user + " is already taken");
        }
        Users.Account account = users.account(user);
        account.phone = form.containsKey("phone") ? form.get("phone") : "";
        return text(200, "Account " + user + " created");
    }

    private Reply verify(Map<String, String> form) {
        String user = form.get("username");
        String password = form.get("password");
        if (user == null || password == null || !Users.md5Hex(user + "+" + password).equals(form.get("key"))
                || !users.passwordMatches(user, password)) {
            return text(401, "Bad credentials");
        } else if (users.isExpired(user)) {
            return text(403, "Account expired");
        }
        return text(200, "OK");
    }

    private Reply forms(Map<String, String> query) {
        String user = query.get("user");
        String hash = query.get("pass");
        if (user == null || hash == null || !Users.md5Hex(user + "+" + hash).equals(query.get("key"))
                || !users.hashedPasswordMatches(user, hash) || users.isExpired(user)) {
            return new Reply(401, "text/html; charset=utf-8", "<html><body><p>Not signed in</p></body></html>");
        }
        StringBuilder page = new StringBuilder("<html><head><title>Assessment forms</title></head><body>");
        page.append("<h1>Assessment forms</h1><p>Signed in as ").append(escape(user)).append("</p><ul>");
        synchronized (this) {
            for (Photo photo : photos) {
                if (photo.owner.equals(user)) {
                    page.append("<li>").append(escape(photo.signature)).append(": ")
                            .append(escape(String.valueOf(photo.caption))).append("</li>");
                }
            }
        }
        page.append("</ul></body></html>");
        return new Reply(200, "text/html; charset=utf-8", page.toString());
    }

    private synchronized Reply file(String path) {
        Matcher matcher = Pattern.compile("/files/(\\d+)/preview").matcher(path);
        if (matcher.matches()) {
            for (Photo photo : photos) {
                if (photo.id == Long.parseLong(matcher.group(1)) && photo.preview != null) {
                    String format = photo.headers.get("format");
                    return new Reply(200, "WEBP".equals(format) ? "image/webp" : "image/jpeg", photo.preview);
                }
            }
        }
        return text(404, "Not found");
    }

    private Reply admin(String path, Map<String, String> form, byte[] body) {
        switch (path) {
            case "users":
                if (!users.add(form.get("username"), form.get("password"))) {
                    return text(409, "User exists or fields missing");
                }
                if (form.containsKey("phone")) {
                    users.account(form.get("username")).phone = form.get("phone");
                }
                return text(200, "OK");
            case "users/expire":
                return users.setExpired(form.get("username"), !"false".equals(form.get("expired")))
                        ? text(200, "OK") : text(404, "Unknown user");
            case "requests":
                String signature = form.get("signature");
                int id = "org".equals(form.get("type")) ? queueOriginalRequest(signature)
                        : queueRegionRequest(signature, number(form, "x", 0), number(form, "y", 0),
                        number(form, "w", 0), number(form, "h", 0), number(form, "quality", 80));
                return id < 0 ? text(404, "Unknown photo") : text(200, "id=" + id);
            case "missions":
                return text(200, "id=" + addMission(form.get("name"), form.get("description"), form.get("startTime"),
                        form.get("endTime"), number(form, "userLimit", 0), form.get("area")));
            case "categories":
                return text(200, "id=" + addCategory(form.get("name"), form.get("description")));
            case "geoalarms":
                return text(200, "id=" + addGeoAlarm(parseObject(body)));
            default:
                return text(404, "Not found");
        }
    }

    /** What the server holds, as JSON (photo bytes as sizes and MD5s). */
    public synchronized JsonObject state() {
        JsonObject state = new JsonObject();
        JsonArray photoList = new JsonArray();
        for (Photo photo : photos) {
            JsonObject json = photoJson(photo);
            json.add("headers", gson.toJsonTree(photo.headers));
            json.addProperty("missionId", photo.missionId);
            json.add("preview", bytesJson(photo.preview));
            json.add("original", bytesJson(photo.original));
            json.add("audioCaption", bytesJson(photo.audioCaption));
            JsonArray regions = new JsonArray();
            for (Map<String, Object> region : photo.regions) {
                JsonObject r = new JsonObject();
                for (Map.Entry<String, Object> entry : region.entrySet()) {
                    r.add(entry.getKey(), entry.getValue() instanceof byte[]
                            ? bytesJson((byte[]) entry.getValue()) : gson.toJsonTree(entry.getValue()));
                }
                regions.add(r);
            }
            json.add("regions", regions);
            photoList.add(json);
        }
        state.add("photos", photoList);
        JsonArray pending = new JsonArray();
        for (Request request : requests) {
            pending.add(request.owner + ":" + request.line);
        }
        state.add("requests", pending);
        JsonArray trackList = new JsonArray();
        for (Track track : tracks) {
            JsonObject json = trackJson(track);
            json.add("locations", track.locations);
            trackList.add(json);
        }
        state.add("tracks", trackList);
        state.add("messages", array(messages));
        state.add("directMessages", array(directMessages));
        state.add("applications", array(applications.values()));
        JsonArray userList = new JsonArray();
        for (Users.Account account : users.all()) {
            JsonObject json = userJson(account);
            json.addProperty("expired", account.expired);
            userList.add(json);
        }
        state.add("users", userList);
        return state;
    }

    private JsonElement bytesJson(byte[] data) {
        if (data == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject json = new JsonObject();
        json.addProperty("size", data.length);
        json.addProperty("md5", Users.md5Hex(data));
        return json;
    }

    // ---------------------------------------------------------------- TCP transfer

    private void acceptTransfers() {
        while (!transfer.isClosed()) {
            try {
                Socket socket = transfer.accept();
                workers.execute(() -> serveTransfer(socket));
            } catch (IOException e) {
                // closed by stop()
            } catch (RuntimeException e) {
                // executor shut down by stop()
            }
        }
    }

    private void serveTransfer(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String name = readLine(in);
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    throw new IOException("Bad header line: " + line);
                }
                headers.put(line.substring(0, colon), line.substring(colon + 1));
            }
            byte[] body = new byte[0];
            if (headers.containsKey("_body")) {
                body = new byte[Integer.parseInt(headers.get("_body").trim())];
                int read = 0;
                while (read < body.length) {
                    int n = in.read(body, read, body.length - read);
                    if (n < 0) {
                        throw new EOFException("Body ended after " + read + " of " + body.length + " bytes");
                    }
                    read += n;
                }
            }
            OutputStream out = s.getOutputStream();
            out.write(transferReply(name, headers, body).getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException | NumberFormatException e) {
            // A broken message gets no reply; the client sees a network error.
        }
    }

    /** Reads a line ended by CRLF, the client's terminator (a lone LF, as in a caption, stays), as UTF-8; EOF before it is an error. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int last = -1, b = in.read(); !(last == '\r' && b == '\n'); last = b, b = in.read()) {
            if (b < 0) {
                throw new EOFException();
            }
            line.write(b);
        }
        return new String(line.toByteArray(), 0, line.size() - 1, StandardCharsets.UTF_8);
    }

    synchronized String transferReply(String name, Map<String, String> headers, byte[] body) {
        String auth = headers.get("_auth");
        int semicolon = auth == null ? -1 : auth.lastIndexOf(';');
        String user = semicolon < 0 ? null : auth.substring(0, semicolon);
        if (user == null || !users.hashedPasswordMatches(user, auth.substring(semicolon + 1))) {
            return error("BadCredentials");
        } else if (users.isExpired(user)) {
            return error("UserExpired");
        }
        switch (name) {
            case "ListRequests":
                StringBuilder reply = new StringBuilder("ListRequestsResponse\r\n");
                for (Request request : requests) {
                    if (request.owner.equals(user)) {
                        reply.append(request.id).append(':').append(request.line).append("\r\n");
                    }
                }
                return reply.append("\r\n").toString();
            case "PhotoPreview":
                return receivePreview(user, headers, body);
            case "PhotoRegion":
            case "PhotoOriginal":
                return receiveRequested(user, name, headers, body);
            default:
                return error("UnknownMessage");
        }
    }

    private String receivePreview(String user, Map<String, String> headers, byte[] body) {
        String signature = headers.get("hash");
        if (signature == null || signature.isEmpty() || body.length == 0) {
            return error("BadMessage");
        }
        Photo photo = photo(signature);
        if (photo != null && !photo.owner.equals(user)) {
            return error("NotOwner");
        } else if (photo == null) {
            photo = new Photo();
            photo.id = nextId++;
            photo.signature = signature;
            photo.owner = user;
            photos.add(photo);
        }
        photo.missionId = users.account(user).activeMission;
        photo.headers = new LinkedHashMap<>(headers);
        photo.headers.remove("_auth");
        photo.preview = body;
        photo.caption = headers.get("caption");
        photo.created = headers.containsKey("time") ? Long.parseLong(headers.get("time")) : System.currentTimeMillis();
        if (headers.containsKey("latitude") && headers.containsKey("longitude")) {
            photo.latitude = Double.parseDouble(headers.get("latitude"));
            photo.longitude = Double.parseDouble(headers.get("longitude"));
        }
        photo.updated = System.currentTimeMillis();
        return "OK\r\n\r\n";
    }

    private String receiveRequested(String user, String name, Map<String, String> headers, byte[] body) {
        int requestId = headers.containsKey("request") ? Integer.parseInt(headers.get("request")) : -1;
        boolean region = name.equals("PhotoRegion");
        Request request = null;
        for (Request pending : requests) {
            if (pending.id == requestId && pending.owner.equals(user)) {
                request = pending;
            }
        }
        boolean manualRegion = region && requestId == -1;
        if (!manualRegion && (request == null || request.line.contains(",reg,") != region)) {
            return error("UnknownRequest");
        }
        String hash = headers.get("hash");
        Photo photo = photo(manualRegion || !region ? hash : request.signature);
        if (photo == null || request != null && !photo.signature.equals(request.signature)) {
            return error("UnknownPhoto");
        } else if (!photo.owner.equals(user)) {
            return error("NotOwner");
        } else if (body.length == 0 || region && !manualRegion && !Users.md5Hex(body).equals(hash)) {
            return error("HashMismatch");
        }
        if (region) {
            Map<String, Object> stored = new LinkedHashMap<>();
            for (String key : new String[]{"request", "x", "y", "width", "height", "quality"}) {
                stored.put(key, headers.get(key));
            }
            stored.put("jpeg", body);
            photo.regions.add(stored);
        } else {
            photo.original = body;
        }
        requests.remove(request);
        photo.updated = System.currentTimeMillis();
        return "OK\r\n\r\n";
    }

    private static String error(String reason) {
        return "Error\r\nreason:" + reason + "\r\n\r\n";
    }

    // ---------------------------------------------------------------- helpers

    private Photo photo(String signature) {
        for (Photo photo : photos) {
            if (photo.signature.equals(signature)) {
                return photo;
            }
        }
        return null;
    }

    private Track trackBySignature(String signature) {
        for (Track track : tracks) {
            if (track.signature.equals(signature)) {
                return track;
            }
        }
        return null;
    }

    private Track trackById(String id) {
        for (Track track : tracks) {
            if (String.valueOf(track.id).equals(id)) {
                return track;
            }
        }
        return null;
    }

    private static JsonArray array(Collection<JsonObject> objects) {
        JsonArray array = new JsonArray();
        for (JsonObject object : objects) {
            array.add(object);
        }
        return array;
    }

    private Reply data(String key, JsonElement value) {
        JsonObject inner = new JsonObject();
        inner.add(key, value);
        return data(inner);
    }

    private Reply data(JsonObject inner) {
        JsonObject outer = new JsonObject();
        outer.add("data", inner);
        return new Reply(200, "application/json; charset=utf-8", outer.toString());
    }

    private static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text);
    }

    private static String[] basicAuth(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static JsonObject parseObject(byte[] body) {
        JsonElement element = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("Body is not a JSON object");
        }
        return element.getAsJsonObject();
    }

    /** The body as a JSON object, or null when it is empty or not one (e.g. audio bytes). */
    private static JsonObject parseJsonOrNull(byte[] body) {
        try {
            return body.length == 0 ? null : parseObject(body);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
        }
        return fields;
    }

    /** Form decoding: "+" is a space, as the client's URLEncoder writes it. */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int number(Map<String, String> form, String key, int fallback) {
        String value = form.get(key);
        return value == null || value.isEmpty() ? fallback : (int) Double.parseDouble(value);
    }

    private static String formatDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static Date parseDate(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date " + text);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

// Stand-in for the app's backend server (not available here); see the class comment.
package in.pelverix.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the app's backend server, which can't be had. It serves every path of the app's
 * ApiService on 127.0.0.1 and keeps its state in memory, starting from seed.json beside it.
 * Uploaded files are kept in a temporary folder and served under /uploads/; the seeded ones (the
 * resources' and PYQs' placeholder documents, the recording's silent audio) are copied there from
 * files/ beside seed.json at start.
 *
 * Three outside services are plain stand-ins here: the mail service (each sign-in code is printed
 * on the console, and {@link #lastCodeSentTo} reads the same inbox), the AI processing of
 * recordings (new uploads stay "pending"), and the payment gateway (an order is paid once the app
 * reports a payment id for it).
 *
 * Run it alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=in.pelverix.stubs.backend.BackendServer [-Dbackend.port=8080]
 */
public class BackendServer {

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long CODE_LIFETIME_MINUTES = 10;
    private static final Set<String> STAFF_ROLES = Set.of("instructor", "mentor");
    private static final Set<String> MEETING_STATUSES =
            Set.of("pending", "approved", "confirmed", "accepted", "rejected", "cancelled", "completed");
    private static final Set<String> PROFILE_FIELDS = Set.of("name", "phone", "student_class", "stream",
            "location", "bio", "education", "experience", "qualifications");

    private final HttpServer server;
    private final Path storage;
    private final JsonObject settings;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, PendingCode> codes = new HashMap<>();
    private final Map<String, String> inbox = new HashMap<>();
    private final List<JsonObject> promotions = new ArrayList<>();
    private final List<JsonObject> pyqs = new ArrayList<>();
    private final List<JsonObject> resources = new ArrayList<>();
    private final List<JsonObject> testScores = new ArrayList<>();
    private final List<JsonObject> recordings = new ArrayList<>();
    private final List<JsonObject> meetings = new ArrayList<>();
    private final List<JsonObject> homework = new ArrayList<>();
    private final List<JsonObject> activities = new ArrayList<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final Map<String, JsonArray> availability = new HashMap<>();
    private final Map<String, Boolean> notifications = new HashMap<>();
    private final Map<String, JsonObject> progress = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private int nextId = 100; // above the ids seed.json uses

    private static final class PendingCode {
        final String code;
        final String role;
        final LocalDateTime expires;

        PendingCode(String code, String role) {
            this.code = code;
            this.role = role;
            this.expires = LocalDateTime.now().plusMinutes(CODE_LIFETIME_MINUTES);
        }
    }

    private interface Handler {
        JsonElement handle(Request request) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(path.replaceAll("\\{\\w+}", "([^/]+)"));
            this.handler = handler;
        }
    }

    /** A request with its path parameters and its JSON or multipart body. */
    private static final class Request {
        final Matcher path;
        final JsonObject json;
        final Map<String, String> fields = new HashMap<>();
        final List<Multipart.FilePart> files = new ArrayList<>();

        Request(HttpExchange exchange, Matcher path) throws IOException {
            this.path = path;
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                Multipart.parse(body, type, fields, files);
                json = new JsonObject();
            } else if (body.length > 0) {
                JsonElement parsed = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonElement.class);
                json = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            } else {
                json = new JsonObject();
            }
        }

        String param(int group) {
            return path.group(group);
        }

        /** A JSON field, or else a multipart text field; null when absent or JSON null. */
        String text(String name) {
            JsonElement value = json.get(name);
            if (value != null && !value.isJsonNull()) return value.getAsString();
            return fields.get(name);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("backend.port", 8080);
        BackendServer backend = start(port);
        System.out.println("Backend stand-in listening on " + backend.baseUrl());
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    private BackendServer(int port) throws IOException {
        storage = Files.createTempDirectory("pelverix-backend");
        JsonObject seed;
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            seed = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        settings = seed.getAsJsonObject("settings");
        for (JsonElement user : seed.getAsJsonArray("users")) {
            JsonObject record = user.getAsJsonObject();
            users.put(key(str(record, "email")), record);
        }
        addAll(promotions, seed, "promotions");
        addAll(pyqs, seed, "pyqs");
        addAll(resources, seed, "resources");
        addAll(testScores, seed, "test_scores");
        addAll(recordings, seed, "recordings");
        for (JsonObject item : resources) copySeedFile(str(item, "file_path"));
        for (JsonObject item : recordings) copySeedFile(str(item, "file_path"));
        for (JsonObject item : pyqs) copySeedFile("pyq/" + str(item, "name"));
        for (JsonObject score : testScores) {
            score.addProperty("percentage", 100.0 * score.get("score").getAsInt() / score.get("max_score").getAsInt());
        }
        registerRoutes();

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The mail stand-in's inbox: the last sign-in code sent to this address, or null. */
    public synchronized String lastCodeSentTo(String email) {
        return inbox.get(key(email));
    }

    private void copySeedFile(String relative) throws IOException {
        if (relative == null) return;
        try (InputStream in = BackendServer.class.getResourceAsStream("files/" + relative)) {
            if (in == null) return;
            Path target = storage.resolve(relative);
            Files.createDirectories(target.getParent());
            Files.copy(in, target);
        }
    }

    private static void addAll(List<JsonObject> list, JsonObject seed, String name) {
        for (JsonElement element : seed.getAsJsonArray(name)) list.add(element.getAsJsonObject());
    }

    private void registerRoutes() {
        route("POST", "/api/auth/send-otp", this::sendOtp);
        route("POST", "/api/auth/resend-otp", this::resendOtp);
        route("POST", "/api/auth/verify-otp", this::verifyOtp);
        route("GET", "/api/users/profile/{email}", this::getProfile);
        route("POST", "/api/users/profile", this::updateProfile);
        route("GET", "/api/users/notifications/{email}", this::getNotifications);
        route("POST", "/api/users/notifications", this::setNotifications);
        route("GET", "/api/promotions", r -> list(promotions));
        route("GET", "/api/meetings/instructors", r -> instructors());
        route("POST", "/api/meetings/request", this::requestMeeting);
        route("GET", "/api/meetings/student/{email}", r -> list(filter(meetings, "student_id", r.param(1))));
        route("GET", "/api/meetings/instructor/availability/{email}", this::getAvailability);
        route("POST", "/api/meetings/instructor/availability/bulk", this::saveAvailability);
        route("GET", "/api/meetings/instructor/{email}", r -> list(filter(meetings, "instructor_id", r.param(1))));
        route("PUT", "/api/meetings/status/{id}", this::respondToMeeting);
        route("GET", "/api/recordings/student/{email}", r -> list(filter(recordings, "email", r.param(1))));
        route("GET", "/api/recordings/limits/{email}", r -> recordingLimit(r.param(1)));
        route("POST", "/api/recordings/upload", this::uploadRecording);
        route("DELETE", "/api/recordings/{id}", this::deleteRecording);
        route("GET", "/api/resources/pyq/list", r -> list(pyqs));
        route("GET", "/api/resources", r -> list(resources));
        route("POST", "/api/resources/delete", this::deleteResource);
        route("POST", "/api/resources", this::createResource);
        route("GET", "/api/homework/by-student/{email}", r -> list(filter(homework, "student_email", r.param(1))));
        route("GET", "/api/homework/by-instructor/{email}", r -> list(filter(homework, "instructor_email", r.param(1))));
        route("POST", "/api/homework/upload", this::uploadHomework);
        route("GET", "/api/instructor/stats/{email}", r -> instructorStats(r.param(1)));
        route("GET", "/api/test-scores/by-instructor/{email}", r -> list(filter(testScores, "instructor_email", r.param(1))));
        route("GET", "/api/payments/config", r -> data(paymentConfig()));
        route("POST", "/api/payments/create-order", this::createOrder);
        route("POST", "/api/payments/verify-payment", this::verifyPayment);
        route("GET", "/api/study/journey/progress/{email}", r -> data(progress.getOrDefault(key(r.param(1)), new JsonObject())));
        route("POST", "/api/study/journey/progress", this::saveProgress);
        route("POST", "/api/study/activity", this::recordActivity);
        route("GET", "/api/study/activity/{email}", this::activityHistory);
        route("GET", "/api/study/stats/{email}", r -> studyStats(r.param(1)));
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/uploads/")) {
                serveFile(exchange, path.substring(1));
                return;
            }
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/api/resources/pyq/download/")) {
                serveFile(exchange, "pyq/" + path.substring("/api/resources/pyq/download/".length()));
                return;
            }
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/api/resources/download/")) {
                downloadResource(exchange, path.substring("/api/resources/download/".length()));
                return;
            }
            for (Route route : routes) {
                Matcher matcher = route.pattern.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    send(exchange, 200, route.handler.handle(new Request(exchange, matcher)));
                    return;
                }
            }
            send(exchange, 404, fail("No such path: " + path));
        } catch (RuntimeException e) {
            send(exchange, 400, fail("Bad request: " + e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String relative) throws IOException {
        Path file = storage.resolve(relative).normalize();
        if (!file.startsWith(storage) || !Files.isRegularFile(file)) {
            send(exchange, 404, fail("No such file"));
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    /** The resource's file, or else a redirect to its link (a video's, say). */
    private void downloadResource(HttpExchange exchange, String id) throws IOException {
        JsonObject resource = resources.stream().filter(r -> id.equals(str(r, "id"))).findFirst().orElse(null);
        if (resource != null && str(resource, "file_path") != null) {
            serveFile(exchange, str(resource, "file_path"));
        } else if (resource != null && !blank(str(resource, "link"))) {
            exchange.getResponseHeaders().set("Location", str(resource, "link"));
            exchange.sendResponseHeaders(302, -1);
        } else {
            send(exchange, 404, fail("No such resource file"));
        }
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // --- replies ---

    private static JsonObject ok(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("message", message);
        return reply;
    }

    private static JsonObject fail(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("message", message);
        return reply;
    }

    private static JsonObject data(JsonElement data) {
        JsonObject reply = ok(null);
        reply.add("data", data);
        return reply;
    }

    private static JsonObject list(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return data(array);
    }

    private static List<JsonObject> filter(List<JsonObject> items, String field, String email) {
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject item : items) {
            if (key(email).equals(key(str(item, field)))) matching.add(item);
        }
        return matching;
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String str(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private String newId(String prefix) {
        return prefix + "-" + (nextId++);
    }

    /** To the millisecond, so entries made one after another sort by time. */
    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"));
    }

    /** The user as the app may see it: everything but the access code and ratings. */
    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("access_code");
        copy.remove("ratings");
        return copy;
    }

    private String store(String folder, Multipart.FilePart file) throws IOException {
        String name = UUID.randomUUID().toString().substring(0, 8) + "-" + Path.of(file.filename).getFileName();
        Path target = storage.resolve("uploads").resolve(folder).resolve(name);
        Files.createDirectories(target.getParent());
        Files.write(target, file.content);
        return "uploads/" + folder + "/" + name;
    }

    // --- auth ---

    /**
     * Students may sign in with any address (a new one becomes a student at verification). An
     * instructor, mentor or admin needs an account of that role and its access code.
     */
    private JsonElement sendOtp(Request request) {
        String email = key(request.text("email"));
        String role = key(request.text("role"));
        if (email.isEmpty() || !email.contains("@")) return fail("Please enter a valid email");
        JsonObject user = users.get(email);
        if (role.isEmpty() || role.equals("student")) {
            String held = user == null ? "" : key(str(user, "role"));
            if (!held.isEmpty() && !held.equals("student")) return fail("This account is not a student account");
            role = "student";
        } else if (STAFF_ROLES.contains(role) || role.equals("admin")) {
            String held = user == null ? "" : key(str(user, "role"));
            boolean roleMatches = role.equals("admin") ? held.equals("admin") : STAFF_ROLES.contains(held);
            if (!roleMatches || !Objects.equals(str(user, "access_code"), request.text("roleCode"))) {
                return fail("Invalid access code for this account");
            }
        } else {
            return fail("Unknown role: " + role);
        }
        mail(email, role);
        return ok("Verification code sent to " + email);
    }

    private JsonElement resendOtp(Request request) {
        String email = key(request.text("email"));
        PendingCode pending = codes.get(email);
        if (pending == null) return fail("Please request a code first");
        mail(email, pending.role);
        return ok("A new code has been sent to " + email);
    }

    private void mail(String email, String role) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codes.put(email, new PendingCode(code, role));
        inbox.put(email, code);
        System.out.println("[mail stand-in] sign-in code for " + email + ": " + code);
    }

    private JsonElement verifyOtp(Request request) {
        String email = key(request.text("email"));
        PendingCode pending = codes.get(email);
        if (pending == null || pending.expires.isBefore(LocalDateTime.now())) {
            return fail("The code has expired. Please request a new one");
        }
        if (!pending.code.equals(request.text("otp"))) return fail("Invalid OTP");
        codes.remove(email);
        JsonObject user = users.computeIfAbsent(email, e -> {
            JsonObject created = new JsonObject();
            created.addProperty("email", e);
            created.addProperty("role", pending.role);
            created.addProperty("plan", "free");
            return created;
        });
        // The sign-in reply carries the account only; the profile read has the rest.
        JsonObject account = new JsonObject();
        for (String field : new String[]{"email", "name", "role"}) {
            if (user.has(field)) account.add(field, user.get(field));
        }
        JsonObject reply = ok("Login successful");
        reply.addProperty("token", UUID.randomUUID().toString());
        reply.add("user", account);
        return reply;
    }

    // --- users ---

    private JsonElement getProfile(Request request) {
        JsonObject user = users.get(key(request.param(1)));
        if (user == null) return fail("User not found");
        JsonObject reply = ok(null);
        reply.add("user", publicUser(user));
        return reply;
    }

    /**
     * Updates the profile fields that are present. A new address becomes a student account, as a
     * sign-up does. A multipart request may carry a photo as profileImage.
     */
    private JsonElement updateProfile(Request request) throws IOException {
        String email = key(request.text("email"));
        if (email.isEmpty()) return fail("Email is required");
        if (request.text("name") != null && blank(request.text("name"))) return fail("Name cannot be empty");
        JsonObject user = users.get(email);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("email", email);
            user.addProperty("role", "student");
            user.addProperty("plan", "free");
            users.put(email, user);
        }
        for (String field : PROFILE_FIELDS) {
            String value = request.text(field);
            if (value != null) user.addProperty(field, value.trim());
        }
        JsonObject reply = ok("Profile updated");
        for (Multipart.FilePart file : request.files) {
            if (file.name.equals("profileImage")) {
                user.addProperty("avatar", store("avatars", file));
                reply.addProperty("avatar", str(user, "avatar"));
            }
        }
        reply.add("user", publicUser(user));
        return reply;
    }

    private JsonElement getNotifications(Request request) {
        String email = key(request.param(1));
        JsonObject data = new JsonObject();
        data.addProperty("email", email);
        data.addProperty("enabled", notifications.getOrDefault(email, true));
        return data(data);
    }

    private JsonElement setNotifications(Request request) {
        String email = key(request.text("email"));
        if (!users.containsKey(email)) return fail("User not found");
        notifications.put(email, Boolean.parseBoolean(request.text("enabled")));
        return ok("Notification preference saved");
    }

    // --- meetings ---

    private JsonElement instructors() {
        List<JsonObject> staff = new ArrayList<>();
        for (JsonObject user : users.values()) {
            if (STAFF_ROLES.contains(key(str(user, "role")))) staff.add(publicUser(user));
        }
        return list(staff);
    }

    private JsonElement requestMeeting(Request request) {
        JsonObject instructor = users.get(key(request.text("instructorId")));
        if (instructor == null || !STAFF_ROLES.contains(key(str(instructor, "role")))) return fail("Unknown instructor");
        if (!users.containsKey(key(request.text("studentId")))) return fail("Unknown student");
        for (String field : new String[]{"topic", "requestedDate", "requestedTime"}) {
            if (blank(request.text(field))) return fail("Topic, date and time are required");
        }
        JsonObject meeting = new JsonObject();
        meeting.addProperty("id", newId("meeting"));
        meeting.addProperty("student_id", key(request.text("studentId")));
        meeting.addProperty("instructor_id", key(request.text("instructorId")));
        meeting.addProperty("topic", request.text("topic").trim());
        meeting.addProperty("status", "pending");
        meeting.addProperty("requested_date", request.text("requestedDate"));
        meeting.addProperty("requested_time", request.text("requestedTime"));
        meetings.add(meeting);
        return ok("Meeting requested");
    }

    /** An approval confirms the date and time (the requested ones unless given) and opens a room. */
    private JsonElement respondToMeeting(Request request) {
        JsonObject meeting = meetings.stream().filter(m -> request.param(1).equals(str(m, "id"))).findFirst().orElse(null);
        if (meeting == null) return fail("Meeting not found");
        String status = key(request.text("status"));
        if (!MEETING_STATUSES.contains(status)) return fail("Unknown status: " + status);
        meeting.addProperty("status", status);
        if (Set.of("approved", "confirmed", "accepted").contains(status)) {
            String date = request.text("confirmedDate");
            String time = request.text("confirmedTime");
            meeting.addProperty("confirmed_date", date != null ? date : str(meeting, "requested_date"));
            meeting.addProperty("confirmed_time", time != null ? time : str(meeting, "requested_time"));
            String room = "pelverix-" + str(meeting, "id") + "-" + UUID.randomUUID().toString().substring(0, 6);
            meeting.addProperty("jitsi_room", room);
            meeting.addProperty("jitsi_join_link", "https://meet.jit.si/" + room);
        }
        return ok("Meeting " + status);
    }

    private JsonElement getAvailability(Request request) {
        return data(availability.getOrDefault(key(request.param(1)), new JsonArray()));
    }

    /** Takes {"instructor_id", "availability": {"monday": ["09:00-17:00"], ...}} and replaces the week. */
    private JsonElement saveAvailability(Request request) {
        String email = key(request.text("instructor_id"));
        if (!users.containsKey(email)) return fail("Unknown instructor");
        JsonArray slots = new JsonArray();
        JsonObject week = request.json.getAsJsonObject("availability");
        for (Map.Entry<String, JsonElement> day : week.entrySet()) {
            for (JsonElement range : day.getValue().getAsJsonArray()) {
                String[] times = range.getAsString().split("-");
                if (times.length != 2) return fail("Bad time range: " + range.getAsString());
                JsonObject slot = new JsonObject();
                slot.addProperty("day", day.getKey());
                slot.addProperty("start_time", times[0]);
                slot.addProperty("end_time", times[1]);
                slots.add(slot);
            }
        }
        availability.put(email, slots);
        return ok("Availability saved");
    }

    // --- recordings ---

    private JsonObject recordingLimit(String email) {
        int limit = settings.get("recording_limit").getAsInt();
        int used = filter(recordings, "email", email).size();
        if (used >= limit) return fail("Recording limit reached (" + used + " of " + limit + ")");
        return ok(used + " of " + limit + " recordings used");
    }

    private JsonElement uploadRecording(Request request) throws IOException {
        String email = key(request.text("email"));
        String subject = request.text("subject");
        String chapter = request.text("chapter");
        if (!users.containsKey(email)) return fail("Unknown student");
        if (blank(subject) || blank(chapter) || request.files.isEmpty()) return fail("Subject, chapter and file are required");
        JsonObject limit = recordingLimit(email);
        if (!limit.get("success").getAsBoolean()) return limit;

        int lecture = 1;
        for (JsonObject rec : filter(recordings, "email", email)) {
            if (subject.equals(str(rec, "subject")) && chapter.equals(str(rec, "chapter"))) {
                lecture = Math.max(lecture, rec.get("lecture_number").getAsInt() + 1);
            }
        }
        Multipart.FilePart file = request.files.get(0);
        LocalDateTime now = LocalDateTime.now();
        JsonObject rec = new JsonObject();
        rec.addProperty("id", newId("rec"));
        rec.addProperty("email", email);
        rec.addProperty("subject", subject);
        rec.addProperty("chapter", chapter);
        rec.addProperty("lecture_number", lecture);
        rec.addProperty("file_name", file.filename);
        rec.addProperty("file_size", file.content.length);
        rec.addProperty("created_date", now.toLocalDate().toString());
        rec.addProperty("created_time", now.format(DateTimeFormatter.ofPattern("HH:mm")));
        rec.addProperty("file_path", store("recordings", file));
        rec.addProperty("processing_status", "pending");
        recordings.add(rec);
        return ok("Lecture " + lecture + " uploaded");
    }

    private JsonElement deleteRecording(Request request) throws IOException {
        JsonObject rec = recordings.stream().filter(r -> request.param(1).equals(str(r, "id"))).findFirst().orElse(null);
        if (rec == null) return fail("Recording not found");
        recordings.remove(rec);
        Files.deleteIfExists(storage.resolve(str(rec, "file_path")));
        return ok("Recording deleted");
    }

    // --- resources and homework ---

    private JsonElement createResource(Request request) {
        String title = request.text("title");
        if (blank(title)) return fail("Title is required");
        JsonObject resource = new JsonObject();
        resource.addProperty("id", newId("res"));
        resource.addProperty("title", title.trim());
        resource.addProperty("original_name", title.trim());
        for (String field : new String[]{"description", "category", "subject", "link", "instructor_name", "instructor_email"}) {
            if (!blank(request.text(field))) resource.addProperty(field, request.text(field).trim());
        }
        resource.addProperty("uploaded_at", now());
        resources.add(resource);
        return ok("Resource created");
    }

    private JsonElement deleteResource(Request request) {
        String id = request.text("id");
        boolean removed = resources.removeIf(r -> str(r, "id").equals(id));
        return removed ? ok("Resource deleted") : fail("Resource not found");
    }

    /** Each uploaded file becomes one submission; the app opens its file_path on this server. */
    private JsonElement uploadHomework(Request request) throws IOException {
        String topic = request.text("topic");
        JsonObject instructor = users.get(key(request.text("instructor_email")));
        if (blank(topic)) return fail("Topic is required");
        if (instructor == null || !STAFF_ROLES.contains(key(str(instructor, "role")))) return fail("Unknown instructor");
        if (request.files.isEmpty()) return fail("Please attach at least one file");
        for (Multipart.FilePart file : request.files) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", newId("hw"));
            entry.addProperty("topic", topic.trim());
            entry.addProperty("original_name", file.filename);
            entry.addProperty("file_path", store("homework", file));
            entry.addProperty("size", file.content.length);
            entry.addProperty("student_email", key(request.text("student_email")));
            entry.addProperty("student_name", request.text("student_name"));
            entry.addProperty("instructor_email", key(request.text("instructor_email")));
            entry.addProperty("submitted_at", now());
            homework.add(entry);
        }
        return ok("Homework submitted");
    }

    /**
     * Students: everyone with a meeting, homework or test score for the instructor. Hours: the
     * approved meetings at the set meeting length. Rating: the mean of the seeded ratings.
     */
    private JsonElement instructorStats(String email) {
        JsonObject instructor = users.get(key(email));
        if (instructor == null) return fail("Unknown instructor");
        Set<String> students = new HashSet<>();
        int approvedMeetings = 0;
        for (JsonObject meeting : filter(meetings, "instructor_id", email)) {
            students.add(str(meeting, "student_id"));
            if (Set.of("approved", "confirmed", "accepted", "completed").contains(str(meeting, "status"))) approvedMeetings++;
        }
        filter(homework, "instructor_email", email).forEach(h -> students.add(str(h, "student_email")));
        filter(testScores, "instructor_email", email).forEach(s -> students.add(key(str(s, "student_email"))));

        double rating = 0;
        JsonArray ratings = instructor.has("ratings") ? instructor.getAsJsonArray("ratings") : new JsonArray();
        for (JsonElement r : ratings) rating += r.getAsDouble();
        JsonObject stats = new JsonObject();
        stats.addProperty("total_students", students.size());
        stats.addProperty("total_hours", approvedMeetings * settings.get("meeting_minutes").getAsInt() / 60);
        stats.addProperty("average_rating", ratings.size() == 0 ? 0 : Math.round(rating / ratings.size() * 10) / 10.0);
        return data(stats);
    }

    // --- payments ---

    private JsonObject paymentConfig() {
        JsonObject config = new JsonObject();
        config.addProperty("key_id", str(settings, "gateway_key"));
        return config;
    }

    private JsonElement createOrder(Request request) {
        String email = key(request.text("email"));
        String plan = key(request.text("plan"));
        JsonObject prices = settings.getAsJsonObject("prices");
        if (!users.containsKey(email)) return fail("User not found");
        if (!prices.has(plan)) return fail("Unknown plan: " + plan);
        JsonObject order = new JsonObject();
        order.addProperty("order_id", newId("order"));
        order.addProperty("amount", prices.get(plan).getAsInt() * 100);
        order.addProperty("plan", plan);
        order.addProperty("email", email);
        order.addProperty("status", "created");
        orders.add(order);
        JsonObject reply = ok("Order created");
        JsonObject data = paymentConfig();
        data.addProperty("order_id", str(order, "order_id"));
        data.addProperty("amount", order.get("amount").getAsInt());
        reply.add("data", data);
        return reply;
    }

    /** The gateway stand-in: an order of this user with a payment id counts as paid. */
    private JsonElement verifyPayment(Request request) {
        String email = key(request.text("email"));
        JsonObject order = orders.stream()
                .filter(o -> str(o, "order_id").equals(request.text("order_id")) && str(o, "email").equals(email))
                .findFirst().orElse(null);
        if (order == null) return fail("Order not found");
        if (blank(request.text("payment_id"))) return fail("Payment not completed");
        order.addProperty("status", "paid");
        users.get(email).addProperty("plan", str(order, "plan"));
        return ok("Payment verified");
    }

    // --- study ---

    /** Stores {"email", "subject", "chapter", "progress": {...}} under subject, then chapter. */
    private JsonElement saveProgress(Request request) {
        String email = key(request.text("email"));
        String subject = request.text("subject");
        String chapter = request.text("chapter");
        if (!users.containsKey(email)) return fail("User not found");
        if (blank(subject) || blank(chapter) || !request.json.has("progress")) return fail("Subject, chapter and progress are required");
        JsonObject journey = progress.computeIfAbsent(email, e -> new JsonObject());
        if (!journey.has(subject)) journey.add(subject, new JsonObject());
        journey.getAsJsonObject(subject).add(chapter, request.json.getAsJsonObject("progress"));
        return ok("Progress saved");
    }

    private JsonElement recordActivity(Request request) {
        String email = key(request.text("email"));
        if (!users.containsKey(email)) return fail("User not found");
        JsonObject activity = new JsonObject();
        activity.addProperty("id", newId("act"));
        activity.addProperty("email", email);
        activity.addProperty("category", request.text("category"));
        activity.addProperty("subject_name", request.text("subjectName"));
        activity.addProperty("minutes_spent", request.json.has("minutesSpent") ? request.json.get("minutesSpent").getAsInt() : 0);
        activity.addProperty("questions_solved", request.json.has("questionsSolved") ? request.json.get("questionsSolved").getAsInt() : 0);
        activity.addProperty("timestamp", now());
        activities.add(activity);
        return ok("Activity recorded");
    }

    private JsonElement activityHistory(Request request) {
        List<JsonObject> history = filter(activities, "email", request.param(1));
        history.sort(Comparator.comparing((JsonObject a) -> str(a, "timestamp")).reversed());
        return list(history);
    }

    private JsonElement studyStats(String email) {
        int totalMinutes = 0, totalQuestions = 0, todayMinutes = 0, todayQuestions = 0;
        String today = LocalDate.now().toString();
        for (JsonObject activity : filter(activities, "email", email)) {
            int minutes = activity.get("minutes_spent").getAsInt();
            int questions = activity.get("questions_solved").getAsInt();
            totalMinutes += minutes;
            totalQuestions += questions;
            if (str(activity, "timestamp").startsWith(today)) {
                todayMinutes += minutes;
                todayQuestions += questions;
            }
        }
        JsonObject totals = new JsonObject();
        totals.addProperty("total_minutes", totalMinutes);
        totals.addProperty("total_questions", totalQuestions);
        JsonObject todayStats = new JsonObject();
        todayStats.addProperty("minutes", todayMinutes);
        todayStats.addProperty("questions", todayQuestions);
        JsonObject stats = new JsonObject();
        stats.add("today", todayStats);
        stats.add("totals", totals);
        return data(stats);
    }
}

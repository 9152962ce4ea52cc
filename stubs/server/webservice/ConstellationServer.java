/*
 * Stand-in for the reader's web service, which cannot be had here: a small working replacement on
 * the JDK's HTTP server. It reads its users, books and settings from the files in data/ beside it,
 * keeps sessions, annotations, quiz results and usage events in memory, and computes every answer
 * from what it holds. Start it with the command in the README; tests start it in-process.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class ConstellationServer {
    private static final Pattern QUIZ_DATA = Pattern.compile("<\\!\\[CDATA\\[(.*?).data = (.*)\\/\\* ]]>");

    private final ObjectMapper mapper = new ObjectMapper();
    private final File dataDir;
    private final Properties settings = new Properties();
    private final PrivateKey privateKey;

    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Map<String, ObjectNode>> annotations = new HashMap<String, Map<String, ObjectNode>>();
    private final Map<String, Map<Integer, ObjectNode>> results = new HashMap<String, Map<Integer, ObjectNode>>();
    private final Map<String, List<JsonNode>> events = new HashMap<String, List<JsonNode>>();
    private long revision = 0;
    private HttpServer http;

    private static class Session {
        final String username;
        long lastSeen = System.currentTimeMillis();

        Session(String username) {
            this.username = username;
        }
    }

    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Reads the data folder; the given settings replace those of its settings file.
     */
    public ConstellationServer(File dataDir, Properties overrides) throws Exception {
        this.dataDir = dataDir;
        try (InputStream in = new FileInputStream(new File(dataDir, "settings.properties"))) {
            settings.load(in);
        }
        settings.putAll(overrides);
        byte[] key = Base64.getMimeDecoder().decode(read(new File(dataDir, "private_key.txt")));
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
    }

    public static void main(String[] args) throws Exception {
        ConstellationServer server = new ConstellationServer(new File(args.length > 0 ? args[0] : "stubs/server/data"), new Properties());
        server.start();
        System.out.println("Serving on " + server.setting("baseUrl"));
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(setting("port"))), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The usage events a user has posted, oldest first.
     */
    public synchronized List<JsonNode> events(String username) {
        List<JsonNode> posted = events.get(lower(username));
        return posted == null ? new ArrayList<JsonNode>() : new ArrayList<JsonNode>(posted);
    }

    private String setting(String key) {
        return settings.getProperty(key);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = lower(exchange.getRequestURI().getPath()).substring(1).split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (method.equals("POST") && path.length == 2 && path[0].equals("authenticationservice.svc") && path[1].equals("authenticatedusers")) {
                sendJson(exchange, authenticate(exchange));
            } else if (method.equals("GET") && path.length == 2 && path[0].equals("covers")) {
                send(exchange, 200, "image/png", Files.readAllBytes(new File(dataDir, "covers/" + book(path[1]).get("BookCode").getTextValue() + ".png").toPath()));
            } else if (method.equals("GET") && path.length == 1 && path[0].equals("forgot")) {
                send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(new File(dataDir, "forgot.html").toPath()));
            } else if (method.equals("GET") && path.length == 2 && path[0].equals("books")) {
                send(exchange, 200, "application/zip", zip(book(path[1])));
            } else {
                String username = authorize(exchange);
                if (method.equals("GET") && path.length == 3 && path[0].equals("books") && path[2].equals("info")) {
                    ObjectNode info = mapper.createObjectNode();
                    info.put("FileSize", zip(book(path[1])).length);
                    sendJson(exchange, info);
                } else if (method.equals("GET") && path.length == 4 && path[0].equals("userservice.svc") && path[3].equals("context")) {
                    sendJson(exchange, context(path[2], query.get("appversion")));
                } else if (method.equals("POST") && path.length == 4 && path[0].equals("userservice.svc") && path[3].equals("annotations")) {
                    sendJson(exchange, syncAnnotations(username, query, body(exchange)));
                } else if (method.equals("POST") && path.length == 4 && path[0].equals("userservice.svc") && path[3].equals("diagnostics")) {
                    sendJson(exchange, syncResults(username, query, body(exchange)));
                } else if (method.equals("POST") && path.length == 2 && path[0].equals("usereventsservice.svc") && path[1].equals("events")) {
                    storeEvents(username, body(exchange));
                    send(exchange, 200, "text/plain", "OK".getBytes("UTF-8"));
                } else {
                    throw new Failure(404, "No such resource: " + exchange.getRequestURI().getPath());
                }
            }
        } catch (Failure failure) {
            send(exchange, failure.status, "text/plain; charset=utf-8", failure.getMessage().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e.getMessage()).getBytes("UTF-8"));
        }
    }

    /**
     * Checks the client and its request hash, decrypts the credentials and checks them, then
     * opens a session.
     */
    private JsonNode authenticate(HttpExchange exchange) throws Exception {
        String clientId = exchange.getRequestHeaders().getFirst("Clientid");
        String userId = exchange.getRequestHeaders().getFirst("Userid");
        if (!setting("clientId").equals(clientId) || userId == null) {
            throw new Failure(400, "Unknown client.");
        }
        String inner = sha256(clientId + "-" + setting("sharedKey"));
        if (!sha256(lower(clientId + userId + inner)).equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Requesthash"))) {
            throw new Failure(401, "The request hash is not valid.");
        }
        JsonNode request = mapper.readTree(body(exchange));
        JsonNode encrypted = request.has("EncryptedCredentials") ? request.get("EncryptedCredentials") : request.get("authorizationCredentials");
        if (encrypted == null || encrypted.getTextValue() == null || encrypted.getTextValue().trim().isEmpty()) {
            throw new Failure(400, "No credentials were sent.");
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] plain;
        try {
            plain = cipher.doFinal(Base64.getMimeDecoder().decode(encrypted.getTextValue()));
        } catch (Exception e) {
            throw new Failure(400, "The credentials could not be read.");
        }
        Map<String, String> credentials = new HashMap<String, String>();
        Iterator<Map.Entry<String, JsonNode>> fields = mapper.readTree(new String(plain, "UTF-8")).getFields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            credentials.put(lower(field.getKey()), field.getValue().getTextValue());
        }
        JsonNode user = find("users.json", "UserDefinedId", userId);
        if (user == null || !userId.equalsIgnoreCase(credentials.get("userid"))
                || !sha256(String.valueOf(credentials.get("password"))).equalsIgnoreCase(user.get("PasswordHash").getTextValue())) {
            throw new Failure(401, "The username or password is incorrect.");
        }
        if (user.get("Locked").getBooleanValue()) {
            throw new Failure(401, setting("accountLockedMessage"));
        }
        if (atSessionLimit(userId)) {
            throw new Failure(401, setting("sessionLimitMessage"));
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(lower(userId)));
        ObjectNode response = mapper.createObjectNode();
        response.put("Value", token);
        return response;
    }

    /**
     * The user whose live session the Userid and Authtoken headers name. A bad or expired token
     * gets 401, with the session-limit text when the user cannot open another session.
     */
    private String authorize(HttpExchange exchange) throws Failure {
        String userId = lower(exchange.getRequestHeaders().getFirst("Userid"));
        Session session = sessions.get(exchange.getRequestHeaders().getFirst("Authtoken"));
        if (session == null || !session.username.equals(userId) || !isLive(session)) {
            if (userId != null && atSessionLimit(userId)) {
                throw new Failure(401, setting("sessionLimitMessage"));
            }
            throw new Failure(401, "The session has expired. Please log in again.");
        }
        session.lastSeen = System.currentTimeMillis();
        return session.username;
    }

    private boolean isLive(Session session) {
        return System.currentTimeMillis() - session.lastSeen < Long.parseLong(setting("sessionLifetimeSeconds")) * 1000;
    }

    /**
     * Whether the user has as many live sessions as maximumSessions allows; 0 sets no limit.
     */
    private boolean atSessionLimit(String username) {
        int limit = Integer.parseInt(setting("maximumSessions"));
        return limit > 0 && liveSessions(username) >= limit;
    }

    private int liveSessions(String username) {
        int live = 0;
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            Session session = it.next();
            if (!isLive(session)) {
                it.remove();
            } else if (session.username.equals(lower(username))) {
                live++;
            }
        }
        return live;
    }

    /**
     * The user, the user's books with links back to this server, and whether this app version
     * must be upgraded.
     */
    private JsonNode context(String username, String appVersion) throws IOException, Failure {
        JsonNode user = find("users.json", "UserDefinedId", username);
        if (user == null) {
            throw new Failure(500, "The userDefinedId, " + username + ", did not match any valid users.");
        }
        ObjectNode context = mapper.createObjectNode();
        ObjectNode contextUser = context.putObject("User");
        for (String field : new String[] {"Id", "UserDefinedId", "FirstName", "LastName", "EmailAddress", "AvatarUrl", "Role"}) {
            contextUser.put(field, user.get(field));
        }
        ArrayNode contextBooks = context.putArray("Books");
        for (JsonNode code : user.get("Books")) {
            ObjectNode book = copy(book(code.getTextValue()));
            String bookCode = book.get("BookCode").getTextValue();
            book.remove("Folder");
            book.put("ImageLink", setting("baseUrl") + "/covers/" + bookCode + "?width=replaceWidth&height=replaceHeight");
            book.put("MobileBookDownloadLink", setting("baseUrl") + "/books/" + bookCode);
            contextBooks.add(book);
        }
        ObjectNode mustUpgrade = context.putArray("Settings").addObject();
        mustUpgrade.put("Key", "MustUpgrade");
        mustUpgrade.put("Value", String.valueOf(compareVersions(appVersion, setting("minimumAppVersion")) < 0));
        return context;
    }

    /**
     * Applies the posted annotations (event 1 deletes) and answers every annotation of the user
     * and book changed after lastSyncTime, the posted ones included.
     */
    private JsonNode syncAnnotations(String username, Map<String, String> query, byte[] body) throws Exception {
        Map<String, ObjectNode> stored = stored(annotations, username + "/" + lower(book(query.get("bookcode")).get("BookCode").getTextValue()));
        for (JsonNode posted : mapper.readTree(new String(body, "UTF-8"))) {
            ObjectNode annotation = copy(posted);
            annotation.put("revision", ++revision);
            stored.put(annotation.get("AnnotationGuid").getTextValue(), annotation);
        }
        long since = Long.parseLong(query.get("lastsynctime"));
        ObjectNode response = mapper.createObjectNode();
        ArrayNode addedUpdated = response.putArray("AddedUpdatedAnnotations");
        ArrayNode deleted = response.putArray("DeletedAnnotations");
        for (ObjectNode annotation : stored.values()) {
            if (annotation.get("revision").getLongValue() > since) {
                ObjectNode sent = copy(annotation);
                sent.remove("revision");
                sent.put("dirty", false);
                (sent.get("AnnotationEvent").getLongValue() == 1 ? deleted : addedUpdated).add(sent);
            }
        }
        response.put("ServerSyncTime", revision);
        return response;
    }

    /**
     * Stores each posted result under its quiz, keeping the latest graded one, grades its answers
     * against the quiz in the book, and answers the results changed after lastSyncTime.
     */
    private JsonNode syncResults(String username, Map<String, String> query, byte[] body) throws Exception {
        JsonNode book = book(query.get("bookcode"));
        Map<Integer, ObjectNode> stored = stored(results, username + "/" + lower(book.get("BookCode").getTextValue()));
        for (JsonNode posted : mapper.readTree(new String(body, "ISO-8859-1"))) {
            int quizId = posted.get("quizId").getIntValue();
            ObjectNode previous = stored.get(quizId);
            if (previous != null && previous.get("gradedDate").getLongValue() >= posted.get("gradedDate").getLongValue()) {
                continue;
            }
            ObjectNode result = copy(posted);
            JsonNode quiz = quiz(book, quizId);
            if (quiz == null) {
                throw new Failure(400, "Quiz " + quizId + " is not in book " + book.get("BookCode").getTextValue() + ".");
            }
            result.put("totalQuestions", quiz.get("Questions").size());
            result.put("correctQuestions", correctAnswers(quiz, result.get("answers")));
            result.remove("correctPercentage");
            result.put("revision", ++revision);
            stored.put(quizId, result);
        }
        long since = Long.parseLong(query.get("lastsynctime"));
        ObjectNode response = mapper.createObjectNode();
        ArrayNode changed = response.putArray("Results");
        for (ObjectNode result : stored.values()) {
            if (result.get("revision").getLongValue() > since) {
                ObjectNode sent = copy(result);
                sent.remove("revision");
                changed.add(sent);
            }
        }
        response.put("ServerSyncTime", revision);
        return response;
    }

    private void storeEvents(String username, byte[] body) throws Exception {
        JsonNode posted = mapper.readTree(new String(body, "ISO-8859-1"));
        if (posted == null || !posted.isArray()) {
            throw new Failure(400, "The events must be a JSON array.");
        }
        for (JsonNode event : posted) {
            if (!event.isObject()) {
                throw new Failure(400, "Each event must be a JSON object.");
            }
        }
        List<JsonNode> userEvents = events.get(username);
        if (userEvents == null) {
            userEvents = new ArrayList<JsonNode>();
            events.put(username, userEvents);
        }
        for (JsonNode event : posted) {
            userEvents.add(event);
        }
    }

    /**
     * The quiz with this id, read from the book's quiz sections.
     */
    private JsonNode quiz(JsonNode book, int quizId) throws IOException {
        File[] files = new File(dataDir, book.get("Folder").getTextValue()).listFiles();
        for (File file : files) {
            if (file.getName().contains("___Diagnostic")) {
                for (String line : new String(Files.readAllBytes(file.toPath()), "UTF-8").split("\n")) {
                    Matcher matcher = QUIZ_DATA.matcher(line);
                    if (matcher.find()) {
                        JsonNode quiz = mapper.readValue(matcher.group(2), JsonNode.class);
                        if (quiz.get("Id").getIntValue() == quizId) {
                            return quiz;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A question is answered correctly when the chosen choices are exactly its correct ones.
     */
    private int correctAnswers(JsonNode quiz, JsonNode answers) {
        int correct = 0;
        for (JsonNode question : quiz.get("Questions")) {
            Set<String> right = new HashSet<String>();
            for (JsonNode choice : question.get("Answers")) {
                if (choice.get("IsCorrect").getBooleanValue()) {
                    right.add(choice.get("Id").asText());
                }
            }
            Set<String> chosen = new HashSet<String>();
            JsonNode answer = answers == null ? null : answers.get(question.get("Id").asText());
            if (answer != null) {
                for (JsonNode choice : answer) {
                    chosen.add(choice.asText());
                }
            }
            if (chosen.equals(right)) {
                correct++;
            }
        }
        return correct;
    }

    private JsonNode book(String code) throws IOException, Failure {
        JsonNode book = find("books.json", "BookCode", code);
        if (book == null) {
            throw new Failure(404, "Book " + code + " was not found.");
        }
        return book;
    }

    /**
     * The entry of the data file whose field has this value, ignoring case. The file is read on
     * every call, so edits to it take effect at once.
     */
    private JsonNode find(String file, String field, String value) throws IOException {
        for (JsonNode entry : mapper.readTree(new File(dataDir, file))) {
            if (entry.get(field).getTextValue().equalsIgnoreCase(value)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The book's folder as a flat archive.
     */
    private byte[] zip(JsonNode book) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : new File(dataDir, book.get("Folder").getTextValue()).listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private ObjectNode copy(JsonNode node) {
        ObjectNode copy = mapper.createObjectNode();
        copy.putAll((ObjectNode) node);
        return copy;
    }

    private static <K, V> Map<K, V> stored(Map<String, Map<K, V>> store, String key) {
        Map<K, V> values = store.get(key);
        if (values == null) {
            values = new LinkedHashMap<K, V>();
            store.put(key, values);
        }
        return values;
    }

    private static int compareVersions(String version, String minimum) {
        String[] a = String.valueOf(version).split("\\.");
        String[] b = minimum.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].replaceAll("\\D", "0")) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(lower(keyValue[0]), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, length);
        }
        return bytes.toByteArray();
    }

    private void sendJson(HttpExchange exchange, JsonNode json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", mapper.writeValueAsBytes(json));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static String sha256(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static String lower(String value) {
        return value == null ? null : value.toLowerCase(Locale.US);
    }
}

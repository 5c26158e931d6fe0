/*
 * Backend stand-in for the texting app (stubs/server).
 *
 * The app's own server and its Auth0 tenant cannot be had, so this small server replaces both on
 * localhost. It is written from the app's callers (webclient2/queries/*API.java, the Kotlin SDK
 * controllers, the Auth0.Android 1.29 calls) and does the real work: password login with session
 * keys, Auth0 password-realm login, refresh-token renewal and web login (authorize + PKCE code
 * exchange) issuing JWTs (HS256 access tokens that carry the claim "https://valdetec.com/mobileApiBase",
 * RS256 ID tokens); sent messages are stored and come back in conversation lists, conversation/get
 * and session/update (pending changes once, then the quoted string "null"); contacts and groups saved are returned
 * later; unread counts are counted; uploads are stored and served; push registrations are kept;
 * translation is computed from the input with the seeded word lists; plain pages stand in for the
 * business's web site (terms of use, privacy policy).
 *
 * State lives in memory and is seeded from stubs/server/seed.json (logins with passwords, lines,
 * operators, contacts, groups, capabilities, templates, custom-field labels, languages).
 *
 * Use:   new BackendServer(Path.of("stubs/server/seed.json")).start(18080)   ...   stop()
 *        or   java stubserver.BackendServer [port] [seed.json]        (port defaults to 18080)
 * It binds the loopback address only. The app's base URLs are derived from the Host header of the
 * login request, so the app reaches it through whatever host name its resources use (localhost).
 *
 * Classes: BackendServer (HTTP plumbing, routing), AuthRoutes (password login, SSO check, Auth0
 * stand-in, JWTs), ApiRoutes (the app's JSON API and the Kotlin SDK endpoints), Store (state).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class BackendServer {

    private static final Logger LOG = Logger.getLogger(BackendServer.class.getName());
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** A handler for one route. */
    interface Route {
        void handle(Req req) throws Exception;
    }

    /** Thrown by handlers to answer with a status and a JSON body. */
    static final class HttpError extends RuntimeException {
        final int status;
        final JsonElement body;

        HttpError(int status, JsonElement body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    private final Store store;
    private final AuthRoutes auth;
    private final List<Object[]> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer(Path seedFile) throws IOException {
        this.store = new Store(seedFile);
        auth = new AuthRoutes(store);
        auth.register(this);
        new ApiRoutes(store, auth).register(this);
        // The business's web site cannot be had: the pages the settings screen links to.
        route("GET", "terms", req -> sitePage(req, "Terms of Use"));
        route("GET", "privacy", req -> sitePage(req, "Privacy Policy"));
    }

    private static void sitePage(Req req, String title) throws IOException {
        req.raw(200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>This is the backend stand-in's page in place of the web site's.</p></body></html>");
    }

    /** Seeds from stubs/server/seed.json below the working directory (the project root). */
    public BackendServer() throws IOException {
        this(Path.of("stubs", "server", "seed.json"));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        BackendServer server = args.length > 1 ? new BackendServer(Path.of(args[1])) : new BackendServer();
        server.start(port);
        LOG.info("Backend stand-in listening on http://localhost:" + server.port() + "/");
    }

    /** Listens on the loopback address; port 0 picks a free port (see port()). */
    public synchronized BackendServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * A text from the number to the line, as the phone network would deliver it. Returns the new
     * message id; devices on the line get it with their next session/update.
     */
    public long deliverInbound(long lineUserId, String fromNumber, String body) {
        synchronized (store) {
            String number = Store.normalize(fromNumber);
            return store.store(lineUserId, store.conversationFor(lineUserId, List.of(number)), number, body,
                    true, 0, null, List.of()).id;
        }
    }

    /** The storage keys of the attachments of the line's messages, oldest message first. */
    public List<String> attachmentKeys(long lineUserId) {
        synchronized (store) {
            return store.messages.values().stream().filter(m -> m.line == lineUserId)
                    .flatMap(m -> m.attachmentIds.stream()).map(id -> store.attachments.get(id).storageKey)
                    .collect(Collectors.toList());
        }
    }

    /** The mime type and bytes uploaded under the storage key (hostedContent/save/verbose), or null. */
    public Map.Entry<String, byte[]> hostedContent(String storageKey) {
        synchronized (store) {
            Store.Hosted h = store.hosted.get(storageKey);
            return h == null ? null : Map.entry(h.mimeType, h.data);
        }
    }

    /**
     * The line's messages as message/get answers them (body, address, read, deleted, type), plus
     * "recipients": the numbers of the conversation's contacts; oldest first.
     */
    public List<JsonObject> messages(long lineUserId) {
        synchronized (store) {
            return store.messages.values().stream().filter(m -> m.line == lineUserId).map(m -> {
                JsonObject o = store.messageJson(m);
                JsonArray recipients = new JsonArray();
                store.conversations.get(m.fingerprint).contactIds.forEach(id -> recipients.add(store.contacts.get(id).mobileNumber));
                o.add("recipients", recipients);
                return o;
            }).collect(Collectors.toList());
        }
    }

    /** Task ids of the line's scheduled messages the server still holds. */
    public List<String> scheduledTasks(long lineUserId) {
        synchronized (store) {
            return store.tasks.values().stream().filter(t -> t.line == lineUserId)
                    .map(t -> t.taskId).collect(Collectors.toList());
        }
    }

    /** While set, every send (messaging/send, group sends, message/send) is refused as the carrier would. */
    public void refuseSends(boolean refuse) {
        synchronized (store) {
            store.refuseSends = refuse;
        }
    }

    /** While set, translate requests fail as they would while the translation service is down. */
    public void translatorDown(boolean down) {
        synchronized (store) {
            store.translatorDown = down;
        }
    }

    /** While set, translate requests get no answer yet, as over a slow network; clearing it lets them answer. */
    public void holdTranslations(boolean hold) {
        synchronized (store) {
            store.translationsHeld = hold;
            store.notifyAll();
        }
    }

    /** The next push/unregister is refused (503), as while the push service is briefly away. */
    public void refuseNextPushUnregister() {
        synchronized (store) {
            store.refuseNextPushUnregister = true;
        }
    }

    /** Signs every device out: access tokens issued so far stop verifying and refresh tokens are refused. */
    public void revokeTokens() {
        synchronized (store) {
            auth.revokeTokens();
        }
    }

    /** A picture message from the number to the line: the content is hosted and attached to it. */
    public long deliverInbound(long lineUserId, String fromNumber, String body, String mimeType, byte[] content) {
        synchronized (store) {
            Store.Hosted h = new Store.Hosted();
            h.data = content;
            h.mimeType = mimeType;
            String key = java.util.UUID.randomUUID().toString();
            store.hosted.put(key, h);
            String number = Store.normalize(fromNumber);
            return store.store(lineUserId, store.conversationFor(lineUserId, List.of(number)), number, body,
                    true, 0, null, List.of(key)).id;
        }
    }

    /** Push registration ids recorded for the line (push/register, app/install). */
    public List<String> pushRegistrations(long lineUserId) {
        synchronized (store) {
            return store.pushRegistrations.values().stream().filter(p -> p.line == lineUserId)
                    .map(p -> p.regId).collect(Collectors.toList());
        }
    }

    /**
     * The data push the backend has Firebase send to the line's registered devices for a new
     * message: its id and conversation, the sender's number and contact name (absent if none), the text.
     */
    public Map<String, String> push(long messageId) {
        synchronized (store) {
            Store.Message m = store.messages.get(messageId);
            Store.Contact c = store.contacts.get(m.contactId);
            Map<String, String> data = new LinkedHashMap<>();
            data.put("messageId", String.valueOf(m.id));
            data.put("fingerprint", m.fingerprint);
            data.put("mobileNumber", m.mobileNumber);
            if (c != null && c.firstName != null) {
                data.put("name", (c.firstName + " " + (c.lastName == null ? "" : c.lastName)).trim());
            }
            data.put("body", m.body);
            return data;
        }
    }

    /** A text to the group sent from the web app, as if a user of the line had sent it there; returns its id. */
    public long sendToGroup(long groupId, String body) {
        synchronized (store) {
            Store.Group g = store.groups.get(groupId);
            return store.store(g.line, store.groupConversation(g), null, body, false, 0, null, List.of()).id;
        }
    }

    /** The org's admin marks a contact custom field (custom1, custom2) required or optional on the web app. */
    public void requireCustomField(String field, boolean required) {
        synchronized (store) {
            store.seed.customFields.getAsJsonObject(field).addProperty("required", required);
        }
    }

    /** The org's plan gains or loses a capability (as capability/list answers it), e.g. "compliance". */
    public void capability(String name, boolean enabled) {
        synchronized (store) {
            store.seed.capabilities.getAsJsonObject(name).addProperty("enabled", enabled);
        }
    }

    /** The contact is blocked for the line on the web app, or opted out by replying STOP. */
    public void contactState(long lineUserId, String number, boolean blocked, boolean optOut) {
        synchronized (store) {
            Store.Contact c = store.contactFor(lineUserId, Store.normalize(number));
            c.blocked = blocked;
            c.optOut = optOut;
            store.touch(c);
        }
    }

    /** The stored contact of the line with this number (renders as contact/list answers it), or null. */
    public JsonObject contact(long lineUserId, String number) {
        synchronized (store) {
            String n = Store.normalize(number);
            return store.contacts.values().stream().filter(c -> c.line == lineUserId && n.equals(c.mobileNumber))
                    .findFirst().map(store::contactJson).orElse(null);
        }
    }

    /** The group's name and member numbers as the server holds them. */
    public List<String> group(long groupId) {
        synchronized (store) {
            Store.Group g = store.groups.get(groupId);
            List<String> out = new ArrayList<>(List.of(g.name));
            g.members.forEach(id -> out.add(store.contacts.get(id).mobileNumber));
            return out;
        }
    }

    // ---- routing ----

    /** path is relative without leading slash; "{}" matches one segment (see Req.pathParam). */
    void route(String method, String path, Route route) {
        routes.add(new Object[]{method, path.split("/"), route});
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Req req = new Req(exchange);
            Route route = match(req);
            if (route == null) {
                req.json(404, error("Not found: " + req.method + " /" + req.path));
            } else {
                // One request at a time: the store is small and this keeps every change atomic.
                synchronized (store) {
                    store.sendDueTasks();
                    route.handle(req);
                }
            }
        } catch (HttpError e) {
            send(exchange, e.status, "application/json; charset=utf-8", GSON.toJson(e.body).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Request failed: " + exchange.getRequestURI(), e);
            send(exchange, 500, "application/json; charset=utf-8", GSON.toJson(error(String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Route match(Req req) {
        String[] segments = req.path.split("/");
        for (Object[] r : routes) {
            String[] pattern = (String[]) r[1];
            if (!r[0].equals(req.method) || pattern.length != segments.length) continue;
            List<String> params = new ArrayList<>();
            boolean matches = true;
            for (int i = 0; i < pattern.length && matches; i++) {
                if (pattern[i].equals("{}")) params.add(segments[i]);
                else matches = pattern[i].equals(segments[i]);
            }
            if (matches) {
                req.pathParams = params;
                return (Route) r[2];
            }
        }
        return null;
    }

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("response", message);
        return o;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    /** One request: method, normalized path ("//v2/x/" -> "v2/x"), query/form parameters, body. */
    static final class Req {
        final HttpExchange exchange;
        final String method;
        final String path;
        final byte[] body;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        List<String> pathParams = List.of();

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            // From the request line as sent: java.net.URI would read "//v2/x" (the Kotlin SDK's
            // base + "/v2/x") as a host name.
            String target = exchange.getRequestURI().toString().replaceFirst("^[a-zA-Z]+://[^/]*", "");
            int query = target.indexOf('?');
            this.path = (query < 0 ? target : target.substring(0, query)).replaceAll("/+", "/").replaceAll("^/|/$", "");
            try (InputStream in = exchange.getRequestBody()) {
                this.body = in.readAllBytes();
            }
            parse(query < 0 ? null : target.substring(query + 1));
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String encoded) {
            if (encoded == null || encoded.isEmpty()) return;
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> params(String name) {
            return params.getOrDefault(name, List.of());
        }

        long longParam(String name, long fallback) {
            String value = param(name);
            return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
        }

        String pathParam(int index) {
            return pathParams.get(index);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** "http://localhost:18080/" as the client addressed this server. */
        String baseUrl() {
            return "http://" + header("Host") + "/";
        }

        JsonObject jsonBody() {
            if (body.length == 0) return new JsonObject();
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        void json(JsonElement element) throws IOException {
            json(200, element);
        }

        void json(int status, JsonElement element) throws IOException {
            send(exchange, status, "application/json; charset=utf-8", GSON.toJson(element).getBytes(StandardCharsets.UTF_8));
        }

        void raw(int status, String contentType, String text) throws IOException {
            send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        void bytes(String contentType, byte[] data) throws IOException {
            send(exchange, 200, contentType, data);
        }

        void redirect(String location) throws IOException {
            exchange.getResponseHeaders().set("Location", location);
            send(exchange, 302, null, new byte[0]);
        }
    }
}

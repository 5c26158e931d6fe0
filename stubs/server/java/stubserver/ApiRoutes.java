/*
 * Serves the app's JSON API and the SDK endpoints by reading and changing the shared Store. Most
 * handlers start with caller(), which finds the account and line from a session key or a verified
 * Bearer token, then narrow every lookup to that line. Changes that devices must learn about are
 * added to the UpdateQueues of the line, and session/update drains them one device at a time.
 * Replies use one of three shapes: the cloud envelope {"success":true,"response":..}, the SDK
 * cargo envelope, or a bare object. Sends, push removal and translation fail only when the Store's
 * switches say so, and no outside service is ever called.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The app's JSON API (webclient2/queries/*API.java, paths relative to apiBaseUrl) and the Kotlin
 * SDK endpoints (/v2/templates, /v2/translate..., /v2/settings/metadata/contact). Callers are known
 * by the "session" parameter, a raw session key in Authorization, or "Bearer <access token>" plus
 * an optional Line-Id header.
 */
final class ApiRoutes {

    /** Who is calling and on which line. */
    private static final class Caller {
        Store.Account account;
        long line;
        /** session key or token subject; a device's update queue belongs to one principal */
        String principal;
    }

    private final Store store;
    private final AuthRoutes auth;

    ApiRoutes(Store store, AuthRoutes auth) {
        this.store = store;
        this.auth = auth;
    }

    void register(BackendServer s) {
        s.route("GET", "user/get", r -> r.json(cloud(userBody(caller(r)))));
        s.route("GET", "operator/get", this::operator);
        s.route("GET", "operator/list", this::operators);
        s.route("GET", "operator/getLines", this::lines);
        s.route("POST", "operator/getDefaultLine", r -> r.json(cloud(number(caller(r).account.lines.get(0)))));
        s.route("POST", "operator/typing/started", r -> typing(r, true));
        s.route("POST", "operator/typing/stopped", r -> typing(r, false));
        s.route("GET", "switchboard/accounts/list", this::lines);
        s.route("GET", "switchboard/accounts/totalUnreadCount", this::totalUnread);
        s.route("GET", "switchboard/accounts/unreadCount", this::unreadPerLine);
        s.route("GET", "switchboard/session/exchange", this::exchange);
        s.route("GET", "session/resetVersion", this::resetVersion);
        s.route("GET", "session/update", this::sessionUpdate);
        s.route("GET", "capability/list", r -> r.json(cloud(store.seed.capabilities)));
        s.route("GET", "v2/customMessage", this::customMessage);
        s.route("GET", "v2/settings", this::settings);
        s.route("GET", "conversation/list", this::conversations);
        s.route("GET", "conversation/v2/list", this::conversations);
        s.route("POST", "conversation/delete", this::deleteConversation);
        s.route("GET", "conversation/get", this::conversation);
        s.route("GET", "conversation/unreadCount", r -> r.json(cloud(number(store.unreadCount(caller(r).line)))));
        s.route("GET", "message/get", r -> r.json(cloud(store.messageJson(message(caller(r), r.longParam("id", 0))))));
        s.route("GET", "messageAttachment/list", this::attachments);
        s.route("POST", "messaging/send", this::sendSingle);
        s.route("POST", "group/message", this::sendGroup);
        s.route("POST", "group/{}/message", this::sendGroup);
        s.route("POST", "message/send", this::sendV1);
        s.route("POST", "message/delete", this::deleteMessage);
        s.route("GET", "message/read", r -> markRead(r, r.params("messages"), true));
        s.route("PUT", "messaging/unread", this::markUnread);
        s.route("POST", "messaging/schedule/query", this::scheduled);
        s.route("DELETE", "messaging/schedule/{}", this::deleteScheduled);
        s.route("POST", "hostedContent/save/verbose", this::upload);
        s.route("GET", "hostedContent/get", this::download);
        s.route("GET", "contact/list", this::contacts);
        s.route("GET", "v2/search/contact-list", this::searchContacts);
        s.route("GET", "v2/search/group-list", this::searchGroups);
        s.route("POST", "contact/block", r -> block(r, true));
        s.route("POST", "contact/unblock", r -> block(r, false));
        s.route("POST", "contact/save", this::saveContact);
        s.route("POST", "group/{}/save", this::saveGroup);
        s.route("GET", "face/name", this::faceName);
        s.route("POST", "push/register", this::pushRegister);
        s.route("POST", "push/unregister", this::pushUnregister);
        s.route("POST", "app/install", this::appInstall);
        // Kotlin SDK
        s.route("GET", "v2/templates", this::templates);
        s.route("GET", "v2/translate/supportedLanguages", this::languages);
        s.route("POST", "v2/translate", this::translate);
        s.route("GET", "v2/settings/metadata/contact", r -> {
            caller(r);
            r.json(cargo(store.seed.customFields));
        });
    }

    // ---- callers and envelopes ----

    private Caller caller(BackendServer.Req r) {
        String authorization = r.header("Authorization");
        String key = r.param("session");
        // A raw key in Authorization counts only when no non-empty "session" parameter is given;
        // "Bearer " values are always read as tokens, never as session keys.
        if ((key == null || key.isEmpty()) && authorization != null && !authorization.startsWith("Bearer ")) {
            key = authorization;
        }
        Caller caller = new Caller();
        if (key != null && !key.isEmpty()) {
            Store.Session session = store.sessions.get(key);
            if (session == null) throw new BackendServer.HttpError(403, BackendServer.error("Invalid session"));
            caller.account = session.account;
            caller.line = session.line;
            caller.principal = key;
        } else if (authorization != null && authorization.startsWith("Bearer ")) {
            JsonObject claims = auth.verify(authorization.substring("Bearer ".length()).trim());
            if (claims == null) throw new BackendServer.HttpError(401, BackendServer.error("Invalid or expired token"));
            caller.account = auth.accountOf(claims);
            caller.line = caller.account.lines.get(0);
            caller.principal = claims.get("sub").getAsString();
        } else {
            throw new BackendServer.HttpError(401, BackendServer.error("Not authenticated"));
        }
        String lineId = r.header("Line-Id");
        // Line-Id switches only to a line that belongs to the same login; an unknown or foreign
        // line, or a value that is not all digits, is silently ignored and the caller keeps its
        // default line.
        if (lineId != null && lineId.matches("\\d+") && caller.account.lines.contains(Long.parseLong(lineId))) {
            caller.line = Long.parseLong(lineId);
        }
        return caller;
    }

    private static JsonObject cloud(JsonElement response) {
        JsonObject o = success();
        o.add("response", response);
        return o;
    }

    private static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    /** The SDK's envelope: {"cargo":..,"code":200,"success":true}. */
    private static JsonObject cargo(JsonElement cargo) {
        JsonObject o = new JsonObject();
        o.add("cargo", cargo);
        o.addProperty("code", 200);
        o.addProperty("success", true);
        return o;
    }

    private static JsonElement number(long value) {
        return JsonParser.parseString(String.valueOf(value));
    }

    private static BackendServer.HttpError notFound(String what) {
        return new BackendServer.HttpError(404, BackendServer.error(what + " not found"));
    }

    private static <T> List<T> page(List<T> list, long start, long limit) {
        return list.stream().skip(Math.max(0, start)).limit(limit < 0 ? Long.MAX_VALUE : limit).collect(Collectors.toList());
    }

    // ---- user, operators, lines, switchboard ----

    private JsonObject userBody(Caller c) {
        JsonObject o = new JsonObject();
        o.add("user", store.userJson(store.users.get(c.line)));
        return o;
    }

    private void operator(BackendServer.Req r) throws Exception {
        Store.Operator op = store.operators.get(caller(r).account.operatorId);
        if (op == null) throw notFound("Operator");
        r.json(cloud(store.operatorJson(op)));
    }

    private void operators(BackendServer.Req r) throws Exception {
        long org = store.users.get(caller(r).line).orgCustomerId;
        r.json(cloud(Store.array(store.operators.values().stream().filter(o -> o.orgCustomerId == org)
                .map(store::operatorJson).collect(Collectors.toList()))));
    }

    /** operator/getLines ({lineId,..}) and switchboard/accounts/list ({userId,..}): the login's lines. */
    private void lines(BackendServer.Req r) throws Exception {
        String idKey = r.path.startsWith("operator") ? "lineId" : "userId";
        JsonArray lines = new JsonArray();
        for (Long id : caller(r).account.lines) {
            Store.User u = store.users.get(id);
            JsonObject line = new JsonObject();
            line.addProperty(idKey, u.userId);
            line.addProperty("phoneNumber", u.mobileNumber);
            line.addProperty("displayName", u.displayName());
            lines.add(line);
        }
        r.json(cloud(lines));
    }

    private void totalUnread(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        boolean excludeMe = Boolean.parseBoolean(r.param("excludeCurrentUserId"));
        r.json(cloud(number(c.account.lines.stream().filter(l -> !(excludeMe && l == c.line)).mapToInt(store::unreadCount).sum())));
    }

    private void unreadPerLine(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        boolean excludeMe = Boolean.parseBoolean(r.param("excludeCurrentUserId"));
        JsonArray counts = new JsonArray();
        for (Long line : c.account.lines) {
            if (excludeMe && line == c.line) continue;
            JsonObject o = new JsonObject();
            o.addProperty("userId", line);
            o.addProperty("unreadCount", store.unreadCount(line));
            counts.add(o);
        }
        r.json(cloud(counts));
    }

    /** A session key for another line of the same login. */
    private void exchange(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        long line = r.longParam("userId", 0);
        if (!c.account.lines.contains(line)) throw new BackendServer.HttpError(403, BackendServer.error("No access to line " + line));
        r.json(cloud(new com.google.gson.JsonPrimitive(auth.newSession(c.account, line))));
    }

    private void typing(BackendServer.Req r, boolean started) throws Exception {
        Caller c = caller(r);
        long id = r.longParam("conversationId", 0);
        Store.Conversation conversation = store.conversations.values().stream()
                .filter(x -> x.id == id && x.line == c.line).findFirst().orElseThrow(() -> notFound("Conversation"));
        if (started) conversation.typing.add(c.account.operatorId);
        else conversation.typing.remove(c.account.operatorId);
        for (Store.UpdateQueue q : store.queuesOf(c.line)) q.states.add(store.typingState(conversation));
        r.json(success());
    }

    // ---- session updates ----

    /** Drops the changes waiting for this login's devices; they reload from the lists. */
    private void resetVersion(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        store.queues.values().removeIf(q -> q.principal.equals(c.principal));
        r.json(success());
    }

    /**
     * Changes on the caller's line since the device last asked, once; then the JSON string "null".
     * A device (sessionUpdateKey) starts collecting with its first call.
     */
    private void sessionUpdate(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        String key = r.param("sessionUpdateKey");
        Store.UpdateQueue queue = store.queues.get(key);
        JsonObject update = null;
        // A queue is made new when the key is unknown, or when it belongs to another line or
        // principal. The new queue starts empty and this call returns "null" without draining. For
        // example, a device's first call with key "k" gets "null", and a later call with "k" on
        // the same line gets what piled up in between.
        if (queue == null || queue.line != c.line || !queue.principal.equals(c.principal)) {
            queue = new Store.UpdateQueue();
            queue.line = c.line;
            queue.principal = c.principal;
            store.queues.put(key, queue);
        } else {
            update = store.drain(queue);
        }
        if (update == null) r.raw(200, "application/json; charset=utf-8", "\"null\"");
        else r.json(update);
    }

    // ---- settings ----

    private void customMessage(BackendServer.Req r) throws Exception {
        caller(r);
        JsonObject o = success();
        o.addProperty("message", "compliance".equals(r.param("messageKey")) ? store.seed.complianceMessage : null);
        r.json(o);
    }

    private void settings(BackendServer.Req r) throws Exception {
        Store.User u = store.users.get(caller(r).line);
        JsonObject signature = new JsonObject();
        signature.addProperty("editable", true);
        signature.addProperty("type", "text");
        signature.addProperty("value", u.signature);
        signature.addProperty("visible", true);
        JsonObject enabled = new JsonObject();
        enabled.addProperty("value", u.signatureEnabled);
        JsonObject general = new JsonObject();
        general.add("customSignature", signature);
        general.add("customSignatureEnabled", enabled);
        JsonObject o = new JsonObject();
        o.add("general", general);
        r.json(o);
    }

    // ---- conversations and messages ----

    private List<Store.Conversation> conversationsOf(long line) {
        return store.conversations.values().stream().filter(c -> c.line == line && !c.deleted)
                .sorted(Comparator.comparing((Store.Conversation c) -> {
                    List<Store.Message> list = store.messagesOf(c);
                    return list.isEmpty() ? c.dateCreated : list.get(0).dateCreated;
                }).reversed()).collect(Collectors.toList());
    }

    private Store.Conversation conversation(Caller c, String fingerprint) {
        Store.Conversation conversation = store.conversations.get(fingerprint);
        if (conversation == null || conversation.line != c.line) throw notFound("Conversation");
        return conversation;
    }

    private Store.Message message(Caller c, long id) {
        Store.Message m = store.messages.get(id);
        if (m == null || m.line != c.line) throw notFound("Message");
        return m;
    }

    private void conversations(BackendServer.Req r) throws Exception {
        List<Store.Conversation> all = conversationsOf(caller(r).line);
        List<Store.Conversation> page = page(all, r.longParam("start", 0), r.longParam("limit", -1));
        JsonObject o = new JsonObject();
        o.addProperty("total", all.size());
        o.addProperty("size", page.size());
        o.add("response", Store.array(page.stream().map(store::conversationJson).collect(Collectors.toList())));
        r.json(o);
    }

    private void deleteConversation(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        Store.Conversation conversation = conversation(c, r.param("fingerprint"));
        for (Store.Message m : store.messagesOf(conversation)) m.deleted = true;
        conversation.deleted = true;
        conversation.typing.clear();
        store.touch(conversation);
        r.json(success());
    }

    /** A page of a conversation's messages, newest first; without a fingerprint, the whole line. */
    private void conversation(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        String fingerprint = r.param("fingerprint");
        Store.Conversation conversation = fingerprint == null || fingerprint.equals("CORKBOARD") ? null : conversation(c, fingerprint);
        List<Store.Message> list = conversation != null ? store.messagesOf(conversation)
                : store.messages.values().stream().filter(m -> m.line == c.line && !m.deleted)
                .sorted(Comparator.comparing((Store.Message m) -> m.dateCreated).reversed()).collect(Collectors.toList());
        JsonObject o = new JsonObject();
        o.add("messages", Store.array(page(list, r.longParam("start", 0), r.longParam("limit", -1)).stream()
                .map(store::messageJson).collect(Collectors.toList())));
        o.add("conversation", conversation == null ? null : store.conversationJson(conversation));
        r.json(cloud(o));
    }

    private void attachments(BackendServer.Req r) throws Exception {
        Store.Message m = message(caller(r), r.longParam("messageId", 0));
        JsonObject o = cloud(Store.array(m.attachmentIds.stream().map(store.attachments::get)
                .map(store::attachmentJson).collect(Collectors.toList())));
        o.addProperty("total", m.attachmentIds.size());
        o.addProperty("size", m.attachmentIds.size());
        r.json(o);
    }

    /** The conversation for "ptn:/+1..", "a,b,.." (a new group) or "group:/42". */
    private Store.Conversation destination(Caller c, List<String> addresses) {
        if (addresses.size() == 1 && addresses.get(0).startsWith("group:/")) {
            Store.Group g = store.groups.get(Long.parseLong(addresses.get(0).substring("group:/".length())));
            if (g == null || g.line != c.line) throw notFound("Group");
            return store.groupConversation(g);
        }
        List<String> numbers = addresses.stream().map(Store::normalize).filter(n -> n != null).distinct().collect(Collectors.toList());
        if (numbers.isEmpty()) throw new BackendServer.HttpError(400, BackendServer.error("No recipient"));
        return store.conversationFor(c.line, numbers);
    }

    private Store.Message send(Caller c, Store.Conversation conversation, String body, String externalId, List<String> keys) {
        if (store.refuseSends) throw new BackendServer.HttpError(400, BackendServer.error("Message could not be sent"));
        for (String key : keys) {
            if (!store.hosted.containsKey(key)) throw new BackendServer.HttpError(400, BackendServer.error("Unknown storage key " + key));
        }
        // Only one-to-one "ptn:/" conversations pass a normalized number to store; group
        // conversations pass null.
        String number = conversation.groupId == 0 && conversation.address.startsWith("ptn:/") ? Store.normalize(conversation.address) : null;
        return store.store(c.line, conversation, number, body, false, c.account.operatorId, externalId, keys);
    }

    private static List<String> keys(String key) {
        return key == null || key.isEmpty() ? List.of() : List.of(key);
    }

    private void sendSingle(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        Store.Message m = send(c, destination(c, Arrays.asList(r.param("to").split(","))), r.param("body"),
                r.param("externalMessageId"), keys(r.param("key")));
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("status", "Sent");
        o.addProperty("fingerprint", m.fingerprint);
        o.addProperty("attachmentKey", r.param("key"));
        r.json(cloud(o));
    }

    /** group/message and group/{groupId}/message with {text, to[], externalMessageId, keys[], isDynamic}. */
    private void sendGroup(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        JsonObject body = r.jsonBody();
        List<String> to = new ArrayList<>();
        if (body.has("to") && body.get("to").isJsonArray()) body.getAsJsonArray("to").forEach(e -> to.add(e.getAsString()));
        List<String> keys = new ArrayList<>();
        if (body.has("keys") && body.get("keys").isJsonArray()) body.getAsJsonArray("keys").forEach(e -> keys.add(e.getAsString()));
        Store.Conversation conversation = destination(c, r.pathParams.isEmpty() ? to : List.of("group:/" + r.pathParam(0)));
        Store.Message m = send(c, conversation, body.get("text").getAsString(),
                body.has("externalMessageId") ? body.get("externalMessageId").getAsString() : null, keys);
        JsonObject o = new JsonObject();
        o.addProperty("messageId", m.id);
        o.addProperty("fingerprint", m.fingerprint);
        o.addProperty("attachmentKey", keys.isEmpty() ? null : keys.get(0));
        r.json(cloud(o));
    }

    /** V1 message/send: form contacts (repeated), body. */
    private void sendV1(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        Store.Message m = send(c, destination(c, r.params("contacts")), r.param("body"), null, List.of());
        JsonObject token = new JsonObject();
        token.addProperty("messageId", m.id);
        JsonArray tokens = new JsonArray();
        tokens.add(token);
        JsonObject o = new JsonObject();
        o.addProperty("fingerprint", m.fingerprint);
        o.addProperty("root", m.id);
        o.add("tokens", tokens);
        r.json(cloud(o));
    }

    private void deleteMessage(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        Store.Message m = message(c, r.longParam("messages", 0));
        m.deleted = true;
        for (Store.UpdateQueue q : store.queuesOf(c.line)) q.messages.add(m.id);
        store.touch(store.conversations.get(m.fingerprint));
        r.json(success());
    }

    private void markRead(BackendServer.Req r, List<String> ids, boolean read) throws Exception {
        Caller c = caller(r);
        for (String id : ids) {
            Store.Message m = message(c, Long.parseLong(id));
            m.read = read;
            for (Store.UpdateQueue q : store.queuesOf(c.line)) q.messages.add(m.id);
            store.touch(store.conversations.get(m.fingerprint));
        }
        r.json(cloud(new JsonObject()));
    }

    private void markUnread(BackendServer.Req r) throws Exception {
        List<String> ids = new ArrayList<>();
        r.jsonBody().getAsJsonArray("ids").forEach(e -> ids.add(e.getAsString()));
        markRead(r, ids, false);
    }

    // ---- scheduled messages ----

    /** {"page","size","filterBy":{"status","fingerprint"},"sortby":{"scheduledTime":"ASC"}} -> {tasks}. */
    private void scheduled(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        JsonObject query = r.jsonBody();
        JsonObject filter = query.has("filterBy") ? query.getAsJsonObject("filterBy") : new JsonObject();
        String status = filter.has("status") ? filter.get("status").getAsString() : null;
        String fingerprint = filter.has("fingerprint") && !filter.get("fingerprint").isJsonNull() ? filter.get("fingerprint").getAsString() : null;
        boolean descending = query.has("sortby") && query.getAsJsonObject("sortby").has("scheduledTime")
                && "DESC".equalsIgnoreCase(query.getAsJsonObject("sortby").get("scheduledTime").getAsString());
        // With {"page":2,"size":10} the tasks from index 20 to 29 are returned. Without a size,
        // the whole filtered list counts as one page.
        Comparator<Store.Task> order = Comparator.comparing(t -> t.scheduledTime);
        List<Store.Task> tasks = store.tasks.values().stream().filter(t -> t.line == c.line)
                .filter(t -> status == null || status.equals(t.status))
                .filter(t -> fingerprint == null || fingerprint.equals(Store.fingerprintOf(t.line, t.to)))
                .sorted(descending ? order.reversed() : order).collect(Collectors.toList());
        long size = query.has("size") ? query.get("size").getAsLong() : tasks.size();
        long pageIndex = query.has("page") ? query.get("page").getAsLong() : 0;
        JsonObject o = new JsonObject();
        o.add("tasks", Store.array(page(tasks, pageIndex * size, size).stream().map(store::taskJson).collect(Collectors.toList())));
        r.json(o);
    }

    private void deleteScheduled(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        Store.Task task = store.tasks.get(r.pathParam(0));
        if (task == null || task.line != c.line) throw notFound("Task");
        store.tasks.remove(task.taskId);
        r.json(success());
    }

    // ---- hosted content ----

    /** Multipart upload (part "image"); each file part is stored under a new storage key. */
    private void upload(BackendServer.Req r) throws Exception {
        caller(r);
        String type = r.header("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!boundary.find()) throw new BackendServer.HttpError(400, BackendServer.error("Multipart body expected"));
        JsonArray stored = new JsonArray();
        for (String[] headersAndIndex : parts(r.body, ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1))) {
            String headers = headersAndIndex[0];
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher contentType = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
            Store.Hosted h = new Store.Hosted();
            h.data = Arrays.copyOfRange(r.body, Integer.parseInt(headersAndIndex[1]), Integer.parseInt(headersAndIndex[2]));
            h.fileName = fileName.find() ? fileName.group(1) : null;
            h.mimeType = contentType.find() ? contentType.group(1).trim() : "application/octet-stream";
            String key = UUID.randomUUID().toString();
            store.hosted.put(key, h);
            JsonObject o = new JsonObject();
            o.addProperty("storageKey", key);
            stored.add(o);
        }
        r.json(cloud(stored));
    }

    /** Each part as {headers, content start, content end}. */
    private static List<String[]> parts(byte[] body, byte[] delimiter) {
        List<String[]> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            // The extra 2 skips the CRLF after the boundary line, and the content end (next - 2)
            // drops the CRLF that comes before the next boundary. A part whose header block ends
            // after the next boundary stops the scan, so the closing "--boundary--" line never
            // becomes a part.
            int headersStart = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            parts.add(new String[]{new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1),
                    String.valueOf(headersEnd + 4), String.valueOf(next - 2)});
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Stored bytes by storage key; the key itself is the capability, as with hosted media links. */
    private void download(BackendServer.Req r) throws Exception {
        Store.Hosted h = store.hosted.get(r.param("storageKey"));
        if (h == null) throw notFound("Content");
        r.bytes(h.mimeType, h.data);
    }

    // ---- contacts and groups ----

    private Stream<Store.Contact> contactsOf(long line) {
        return store.contacts.values().stream().filter(c -> c.line == line && !c.deleted);
    }

    private void contacts(BackendServer.Req r) throws Exception {
        List<Store.Contact> all = contactsOf(caller(r).line).collect(Collectors.toList());
        r.json(cloud(Store.array(page(all, r.longParam("start", 0), r.longParam("limit", -1)).stream()
                .map(store::contactJson).collect(Collectors.toList()))));
    }

    private static boolean matches(String query, String... fields) {
        if (query == null || query.isEmpty()) return true;
        String q = query.toLowerCase(Locale.ROOT);
        return Arrays.stream(fields).anyMatch(f -> f != null && f.toLowerCase(Locale.ROOT).contains(q));
    }

    private void searchContacts(BackendServer.Req r) throws Exception {
        String query = r.param("query");
        List<Store.Contact> found = contactsOf(caller(r).line)
                .filter(c -> matches(query, c.firstName, c.lastName, c.mobileNumber, c.email, c.businessName,
                        ((c.firstName == null ? "" : c.firstName) + " " + (c.lastName == null ? "" : c.lastName)).trim()))
                .collect(Collectors.toList());
        JsonObject results = new JsonObject();
        results.add("contacts", Store.array(page(found, r.longParam("from", 0), r.longParam("size", -1)).stream()
                .map(store::contactJson).collect(Collectors.toList())));
        JsonObject o = new JsonObject();
        o.add("results", results);
        r.json(cloud(o));
    }

    private void searchGroups(BackendServer.Req r) throws Exception {
        long line = caller(r).line;
        String query = r.param("query");
        List<Store.Group> found = store.groups.values().stream()
                .filter(g -> g.line == line && g.name != null && matches(query, g.name)).collect(Collectors.toList());
        JsonArray groups = new JsonArray();
        for (Store.Group g : page(found, r.longParam("from", 0), r.longParam("size", -1))) {
            JsonArray members = new JsonArray();
            for (Long id : g.members) {
                Store.Contact c = store.contacts.get(id);
                JsonObject m = new JsonObject();
                m.addProperty("id", c.id);
                m.addProperty("mobileNumber", c.mobileNumber);
                m.addProperty("firstName", c.firstName);
                m.addProperty("lastName", c.lastName);
                String name = ((c.firstName == null ? "" : c.firstName) + " " + (c.lastName == null ? "" : c.lastName)).trim();
                m.addProperty("fullName", name.isEmpty() ? c.mobileNumber : name);
                members.add(m);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", g.id);
            o.addProperty("name", g.name);
            o.add("members", members);
            groups.add(o);
        }
        JsonObject results = new JsonObject();
        results.add("group", groups);
        JsonObject o = new JsonObject();
        o.add("results", results);
        r.json(cloud(o));
    }

    private void block(BackendServer.Req r, boolean blocked) throws Exception {
        Caller c = caller(r);
        String number = Store.normalize(r.param("mobileNumber"));
        if (number == null) throw new BackendServer.HttpError(400, BackendServer.error("mobileNumber required"));
        Store.Contact contact = store.contactFor(c.line, number);
        contact.blocked = blocked;
        store.touch(contact);
        r.json(success());
    }

    /** Form fields of ExtendedContactController.save; the contact is found by its address. */
    private void saveContact(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        String number = Store.normalize(r.param("address"));
        if (number == null) throw new BackendServer.HttpError(400, BackendServer.error("address required"));
        Store.Contact contact = store.contactFor(c.line, number);
        Map<String, String> f = new HashMap<>();
        for (String name : List.of("firstName", "lastName", "phoneKey", "notes", "loc", "businessName", "jobTitle", "email",
                "addressLine1", "addressLine2", "city", "state", "zipcode", "country", "custom1", "custom2")) {
            String value = r.param(name);
            f.put(name, value == null || value.isEmpty() ? null : value);
        }
        contact.firstName = f.get("firstName");
        contact.lastName = f.get("lastName");
        contact.phoneKey = f.get("phoneKey");
        contact.notes = f.get("notes");
        contact.loc = f.get("loc");
        contact.businessName = f.get("businessName");
        contact.jobTitle = f.get("jobTitle");
        contact.email = f.get("email");
        contact.addressLine1 = f.get("addressLine1");
        contact.addressLine2 = f.get("addressLine2");
        contact.city = f.get("city");
        contact.state = f.get("state");
        contact.zipcode = f.get("zipcode");
        contact.country = f.get("country");
        contact.custom1 = f.get("custom1");
        contact.custom2 = f.get("custom2");
        store.touch(contact);
        r.json(cloud(store.contactJson(contact)));
    }

    /** GroupsAPI.save: {"name":..,"members":[{"phoneNumber":..,"contactId":..}]} -> Group {id, name}. */
    private void saveGroup(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        Store.Group g = store.groups.get(Long.parseLong(r.pathParam(0)));
        if (g == null || g.line != c.line) throw notFound("Group");
        JsonObject body = r.jsonBody();
        if (body.has("name") && !body.get("name").isJsonNull()) g.name = body.get("name").getAsString();
        if (body.has("members")) {
            List<Long> members = new ArrayList<>();
            for (JsonElement e : body.getAsJsonArray("members")) {
                JsonObject m = e.getAsJsonObject();
                Store.Contact known = m.has("contactId") ? store.contacts.get(m.get("contactId").getAsLong()) : null;
                members.add(known != null && known.line == c.line ? known.id
                        : store.contactFor(c.line, Store.normalize(m.get("phoneNumber").getAsString())).id);
            }
            g.members = members;
        }
        store.touch(store.groupConversation(g));
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("name", g.name);
        r.json(o);
    }

    /** The name known for a number: a named contact or a line. */
    private void faceName(BackendServer.Req r) throws Exception {
        String number = Store.normalize(r.param("mobileNumber"));
        String name = store.contacts.values().stream().filter(c -> number != null && number.equals(c.mobileNumber) && c.firstName != null)
                .map(c -> (c.firstName + " " + (c.lastName == null ? "" : c.lastName)).trim()).findFirst()
                .orElse(store.users.values().stream().filter(u -> number != null && number.equals(Store.normalize(u.mobileNumber)))
                        .map(Store.User::displayName).findFirst().orElse(null));
        if (name == null) throw notFound("Name");
        JsonObject o = new JsonObject();
        o.addProperty("fullName", name);
        r.json(cloud(o));
    }

    // ---- push ----

    private void pushRegister(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        JsonObject body = r.jsonBody();
        Store.PushRegistration p = new Store.PushRegistration();
        p.regId = body.get("regId").getAsString();
        p.senderId = body.has("senderId") ? body.get("senderId").getAsLong() : 0;
        p.os = body.has("os") ? body.get("os").getAsString() : null;
        p.packageName = body.has("packageName") ? body.get("packageName").getAsString() : null;
        p.line = c.line;
        store.pushRegistrations.put(p.regId, p);
        r.json(cloud(body));
    }

    private void pushUnregister(BackendServer.Req r) throws Exception {
        // No session here; the request names the registration id and the line it is forgotten for,
        // and forgetting twice is fine.
        if (store.refuseNextPushUnregister) {
            store.refuseNextPushUnregister = false;
            throw new BackendServer.HttpError(503, BackendServer.error("Push service unavailable"));
        }
        JsonObject body = r.jsonBody();
        store.pushRegistrations.values().removeIf(p -> p.regId.equals(body.get("regId").getAsString())
                && p.line == body.get("lineId").getAsLong());
        r.json(cloud(new JsonObject()));
    }

    /** V1 registration: settings = {registrationId, action "add"/"remove", senderId, os, packageName}. */
    private void appInstall(BackendServer.Req r) throws Exception {
        Caller c = caller(r);
        JsonObject settings = JsonParser.parseString(r.param("settings")).getAsJsonObject();
        String regId = settings.get("registrationId").getAsString();
        if ("remove".equals(settings.get("action").getAsString())) {
            store.pushRegistrations.remove(regId);
        } else {
            Store.PushRegistration p = new Store.PushRegistration();
            p.regId = regId;
            p.senderId = settings.has("senderId") ? settings.get("senderId").getAsLong() : 0;
            p.os = settings.has("os") ? settings.get("os").getAsString() : null;
            p.packageName = settings.has("packageName") ? settings.get("packageName").getAsString() : null;
            p.line = c.line;
            store.pushRegistrations.put(regId, p);
        }
        r.json(success());
    }

    // ---- Kotlin SDK ----

    /** [{"id","name","text","dateCreated":epochMs,"lastUpdated":epochMs}] of the line in line-id. */
    private void templates(BackendServer.Req r) throws Exception {
        long line = caller(r).line;
        JsonArray list = new JsonArray();
        for (Store.Template t : store.seed.templates) {
            if (t.line != line) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", t.id);
            o.addProperty("name", t.name);
            o.addProperty("text", t.text);
            o.addProperty("dateCreated", t.dateCreated);
            o.addProperty("lastUpdated", t.lastUpdated);
            list.add(o);
        }
        r.json(list);
    }

    private void languages(BackendServer.Req r) throws Exception {
        caller(r);
        JsonArray list = new JsonArray();
        list.add(language("en", "English"));
        for (Store.Language l : store.seed.translationLanguages) list.add(language(l.code, l.label));
        r.json(cargo(list));
    }

    private static JsonObject language(String code, String label) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("label", label);
        return o;
    }

    /**
     * {"messages":[{"id","originalText","to","from"?}]}: an empty "from" is detected from the seeded
     * word lists; words are carried through English word by word, unknown words stay as they are.
     */
    private void translate(BackendServer.Req r) throws Exception {
        caller(r);
        if (store.translatorDown) throw new BackendServer.HttpError(503, BackendServer.error("Translation service unavailable"));
        // Waiting needs the store's monitor held by the running thread. The loop stays until
        // translationsHeld becomes false and the store is notified, so translations can be paused
        // in flight.
        while (store.translationsHeld) {
            store.wait();
        }
        JsonArray out = new JsonArray();
        String detected = null;
        for (JsonElement e : r.jsonBody().getAsJsonArray("messages")) {
            JsonObject in = e.getAsJsonObject();
            String text = in.get("originalText").getAsString();
            String to = in.has("to") && !in.get("to").getAsString().isEmpty() ? in.get("to").getAsString() : "en";
            boolean auto = !in.has("from") || in.get("from").isJsonNull() || in.get("from").getAsString().isEmpty();
            String from = auto ? detect(text) : in.get("from").getAsString();
            if (auto) detected = from;
            boolean supported = words(to) != null && words(from) != null;
            JsonObject o = new JsonObject();
            o.addProperty("id", in.get("id").getAsString());
            o.addProperty("originalText", text);
            o.addProperty("to", to);
            o.addProperty("from", from);
            // The text goes from the source language into English and then into the target, one
            // letter-run at a time, using only the seeded word lists. For example, with Spanish
            // words {hello:"hola", world:"mundo"}, "Hola mundo" from "es" to "en" becomes "Hello
            // world". Words missing from a list stay unchanged, and punctuation and spacing are
            // kept.
            o.addProperty("translatedText", supported ? convert(convert(text, from, true), to, false) : null);
            o.addProperty("isAutoDetectedLanguage", auto);
            o.addProperty("success", supported);
            o.addProperty("retry", false);
            o.addProperty("error", supported ? null : "Unsupported language");
            out.add(o);
        }
        JsonObject cargo = new JsonObject();
        cargo.addProperty("autodetectFromId", detected);
        cargo.add("messages", out);
        r.json(cargo(cargo));
    }

    /** English word -> word of the language; empty for English itself, null when not offered. */
    private Map<String, String> words(String code) {
        if ("en".equals(code)) return Map.of();
        return store.seed.translationLanguages.stream().filter(l -> l.code.equals(code)).map(l -> l.words).findFirst().orElse(null);
    }

    /** The language whose words the text uses most; English when none. */
    private String detect(String text) {
        List<String> tokens = Pattern.compile("\\p{L}+").matcher(text.toLowerCase(Locale.ROOT)).results()
                .map(m -> m.group()).collect(Collectors.toList());
        String best = "en";
        long bestHits = 0;
        for (Store.Language l : store.seed.translationLanguages) {
            // A token counts as a hit when it equals one of the language's foreign words. Ties
            // keep the language found first, and zero hits in every language leave "en".
            long hits = tokens.stream().filter(l.words::containsValue).count();
            if (hits > bestHits) {
                best = l.code;
                bestHits = hits;
            }
        }
        return best;
    }

    /** Word by word into English (toEnglish) or from English into the language. */
    private String convert(String text, String code, boolean toEnglish) {
        Map<String, String> dictionary = new HashMap<>();
        words(code).forEach((english, foreign) -> {
            if (toEnglish) dictionary.put(foreign, english);
            else dictionary.put(english, foreign);
        });
        Matcher word = Pattern.compile("\\p{L}+").matcher(text);
        StringBuilder result = new StringBuilder();
        while (word.find()) {
            String original = word.group();
            String replaced = dictionary.get(original.toLowerCase(Locale.ROOT));
            if (replaced != null && Character.isUpperCase(original.charAt(0))) {
                replaced = Character.toUpperCase(replaced.charAt(0)) + replaced.substring(1);
            }
            word.appendReplacement(result, Matcher.quoteReplacement(replaced == null ? original : replaced));
        }
        word.appendTail(result);
        return result.toString();
    }
}

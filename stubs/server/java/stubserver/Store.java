package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * In-memory state of the backend stand-in, seeded from seed.json: logins, lines (users),
 * operators, contacts, groups, conversations, messages, attachments, scheduled tasks, templates,
 * sessions, session-update queues and push registrations. Every method that touches state is
 * synchronized on this store. The *Json methods render objects with the JSON keys the app parses.
 */
final class Store {

    // ---- seeded and stored records (field names = seed.json keys) ----

    static final class Account {
        String login;
        String password;
        boolean passwordExpired;
        /** "password" (session-key login), "auth0" (password realm) or "sso" (web login). */
        String auth = "password";
        String connection;
        List<Long> lines = new ArrayList<>();
        long operatorId;
    }

    static final class User {
        long userId;
        String firstName, lastName, mobileNumber, email, title, loc, notes, carrier, accountId;
        long websiteDeviceId, orgCustomerId;
        boolean operatorEnabled;
        String signature;
        boolean signatureEnabled;

        String displayName() {
            String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
            return name.isEmpty() ? mobileNumber : name;
        }
    }

    static final class Operator {
        long operatorId, orgCustomerId, roleId;
        String username, firstName, lastName, email, title, phoneNumber;
        boolean active = true, owner;
    }

    static final class Contact {
        long id, line;
        String mobileNumber, firstName, lastName, email, notes, loc, businessName, jobTitle,
                addressLine1, addressLine2, city, state, zipcode, country, custom1, custom2, phoneKey;
        boolean blocked, optOut, deleted;
    }

    static final class Group {
        long id, line;
        String name;
        List<Long> members = new ArrayList<>();
    }

    static final class Template {
        long id, line;
        String name, text;
        long dateCreated, lastUpdated;
    }

    static final class Task {
        String taskId, to, body, timezone = "UTC", status = "Waiting";
        long line;
        int minutesFromNow;
        Date scheduledTime, sentTime;
    }

    static final class SeedMessage {
        long line;
        String number, body, direction;
        int minutesAgo;
        boolean read = true;
    }

    static final class Language {
        String code, label;
        /** English word -> word in this language; used both ways by the translator. */
        Map<String, String> words = new HashMap<>();
    }

    static final class Seed {
        Map<String, String> auth0 = new HashMap<>();
        List<Account> accounts = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<Operator> operators = new ArrayList<>();
        List<Contact> contacts = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
        List<Template> templates = new ArrayList<>();
        List<Task> scheduled = new ArrayList<>();
        List<SeedMessage> messages = new ArrayList<>();
        List<Language> translationLanguages = new ArrayList<>();
        JsonObject capabilities = new JsonObject();
        JsonObject customFields = new JsonObject();
        String complianceMessage;
    }

    static final class Conversation {
        long id, line, version = 1;
        String fingerprint, address;
        long groupId;
        List<Long> contactIds = new ArrayList<>();
        boolean deleted;
        Date dateCreated = new Date(), lastUpdated = new Date();
        Set<Long> typing = new LinkedHashSet<>();
    }

    static final class Message {
        long id, line, contactId, operatorId;
        String uuid = UUID.randomUUID().toString(), fingerprint, address, mobileNumber, body, externalMessageId;
        boolean inbound, read, deleted;
        Date dateCreated = new Date();
        List<Long> attachmentIds = new ArrayList<>();
    }

    static final class Attachment {
        long id, messageId, line;
        String storageKey;
        Date dateCreated = new Date();
    }

    static final class Hosted {
        byte[] data;
        String mimeType, fileName;
    }

    static final class Session {
        String key;
        Account account;
        long line;
    }

    /** Changes waiting for one device (its sessionUpdateKey) on the line it last asked about. */
    static final class UpdateQueue {
        long line;
        String principal;
        Set<Long> messages = new LinkedHashSet<>(), contacts = new LinkedHashSet<>(), operators = new LinkedHashSet<>();
        Set<String> conversations = new LinkedHashSet<>();
        List<JsonObject> states = new ArrayList<>();

        boolean isEmpty() {
            return messages.isEmpty() && contacts.isEmpty() && operators.isEmpty() && conversations.isEmpty() && states.isEmpty();
        }
    }

    static final class PushRegistration {
        String regId, os, packageName;
        long senderId, line;
    }

    final Seed seed;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Operator> operators = new LinkedHashMap<>();
    final Map<Long, Contact> contacts = new LinkedHashMap<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    final Map<Long, Message> messages = new LinkedHashMap<>();
    final Map<Long, Attachment> attachments = new LinkedHashMap<>();
    final Map<String, Hosted> hosted = new HashMap<>();
    final Map<String, Task> tasks = new LinkedHashMap<>();
    boolean refuseSends;
    boolean translatorDown;
    boolean translationsHeld;
    boolean refuseNextPushUnregister;
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, UpdateQueue> queues = new HashMap<>();
    final Map<String, PushRegistration> pushRegistrations = new LinkedHashMap<>();
    /** Set-password tokens handed out in the "Set Password" page, token -> login. */
    final Map<String, String> passwordResets = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(10_000);

    Store(Path seedFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(reader, Seed.class);
        }
        for (Account a : seed.accounts) accounts.put(a.login.toLowerCase(), a);
        for (User u : seed.users) users.put(u.userId, u);
        for (Operator o : seed.operators) operators.put(o.operatorId, o);
        for (Contact c : seed.contacts) {
            c.mobileNumber = normalize(c.mobileNumber);
            contacts.put(c.id, c);
        }
        for (Group g : seed.groups) groups.put(g.id, g);
        for (SeedMessage m : seed.messages) {
            Message stored = store(m.line, conversationFor(m.line, List.of(normalize(m.number))), normalize(m.number),
                    m.body, "in".equals(m.direction), 0, null, List.of());
            stored.dateCreated = new Date(System.currentTimeMillis() - m.minutesAgo * 60_000L);
            stored.read = !stored.inbound || m.read;
        }
        for (Conversation c : conversations.values()) {
            c.dateCreated = messagesOf(c).stream().map(m -> m.dateCreated).min(Date::compareTo).orElse(c.dateCreated);
        }
        for (Task t : seed.scheduled) {
            t.to = normalize(t.to);
            t.scheduledTime = new Date(System.currentTimeMillis() + t.minutesFromNow * 60_000L);
            tasks.put(t.taskId, t);
        }
    }

    long nextId() {
        return ids.incrementAndGet();
    }

    // ---- addresses and conversations ----

    /** "ptn:/(206) 555-0100" and "+12065550100" both give "+12065550100"; 10 digits get +1. */
    static String normalize(String address) {
        if (address == null) return null;
        String digits = address.replace("ptn:/", "").replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return null;
        return "+" + (digits.length() == 10 ? "1" + digits : digits);
    }

    static String fingerprintOf(long line, String key) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest((line + ":" + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("fp");
            for (int i = 0; i < 12; i++) hex.append(String.format("%02x", hash[i]));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized Contact contactFor(long line, String number) {
        for (Contact c : contacts.values()) {
            if (c.line == line && !c.deleted && number.equals(c.mobileNumber)) return c;
        }
        Contact c = new Contact();
        c.id = nextId();
        c.line = line;
        c.mobileNumber = number;
        contacts.put(c.id, c);
        return c;
    }

    /** One number gives a one-to-one conversation; several numbers form a new group. */
    synchronized Conversation conversationFor(long line, List<String> numbers) {
        if (numbers.size() == 1) {
            String fingerprint = fingerprintOf(line, numbers.get(0));
            Conversation c = conversations.get(fingerprint);
            if (c == null) {
                c = newConversation(line, fingerprint, "ptn:/" + numbers.get(0));
                c.contactIds.add(contactFor(line, numbers.get(0)).id);
            }
            return c;
        }
        Group g = new Group();
        g.id = nextId();
        g.line = line;
        for (String n : numbers) g.members.add(contactFor(line, n).id);
        groups.put(g.id, g);
        return groupConversation(g);
    }

    synchronized Conversation groupConversation(Group g) {
        String fingerprint = fingerprintOf(g.line, "group:/" + g.id);
        Conversation c = conversations.get(fingerprint);
        if (c == null) c = newConversation(g.line, fingerprint, "group:/" + g.id);
        c.groupId = g.id;
        c.contactIds = new ArrayList<>(g.members);
        return c;
    }

    private Conversation newConversation(long line, String fingerprint, String address) {
        Conversation c = new Conversation();
        c.id = nextId();
        c.line = line;
        c.fingerprint = fingerprint;
        c.address = address;
        conversations.put(fingerprint, c);
        return c;
    }

    synchronized List<Message> messagesOf(Conversation c) {
        return messages.values().stream().filter(m -> m.fingerprint.equals(c.fingerprint) && !m.deleted)
                .sorted(Comparator.comparing((Message m) -> m.dateCreated).reversed()).collect(Collectors.toList());
    }

    synchronized int unreadCount(Conversation c) {
        return (int) messagesOf(c).stream().filter(m -> m.inbound && !m.read).count();
    }

    synchronized int unreadCount(long line) {
        return conversations.values().stream().filter(c -> c.line == line && !c.deleted).mapToInt(this::unreadCount).sum();
    }

    /** Stores a message in the conversation and queues both for the devices on the line. */
    synchronized Message store(long line, Conversation c, String number, String body, boolean inbound,
                               long operatorId, String externalMessageId, List<String> storageKeys) {
        Message m = new Message();
        m.id = nextId();
        m.line = line;
        m.fingerprint = c.fingerprint;
        m.address = c.address;
        m.mobileNumber = number;
        m.contactId = number == null ? 0 : contactFor(line, number).id;
        m.body = body;
        m.inbound = inbound;
        m.read = !inbound;
        m.operatorId = operatorId;
        m.externalMessageId = externalMessageId;
        for (String key : storageKeys) {
            Attachment a = new Attachment();
            a.id = nextId();
            a.messageId = m.id;
            a.line = line;
            a.storageKey = key;
            attachments.put(a.id, a);
            m.attachmentIds.add(a.id);
        }
        messages.put(m.id, m);
        c.deleted = false;
        touch(c);
        for (UpdateQueue q : queuesOf(line)) q.messages.add(m.id);
        return m;
    }

    synchronized void touch(Conversation c) {
        c.version++;
        c.lastUpdated = new Date();
        for (UpdateQueue q : queuesOf(c.line)) q.conversations.add(c.fingerprint);
    }

    synchronized void touch(Contact contact) {
        for (UpdateQueue q : queuesOf(contact.line)) q.contacts.add(contact.id);
        for (Conversation c : conversations.values()) {
            if (c.contactIds.contains(contact.id)) touch(c);
        }
    }

    synchronized List<UpdateQueue> queuesOf(long line) {
        return queues.values().stream().filter(q -> q.line == line).collect(Collectors.toList());
    }

    /** Sends every waiting task of the line whose time has come, as its operator would have. */
    synchronized void sendDueTasks() {
        Date now = new Date();
        for (Task t : tasks.values()) {
            if ("Waiting".equals(t.status) && !t.scheduledTime.after(now)) {
                store(t.line, conversationFor(t.line, List.of(t.to)), t.to, t.body, false, 0, t.taskId, List.of());
                t.status = "Sent";
                t.sentTime = now;
            }
        }
    }

    // ---- JSON views (keys as the app's Gson/kotlinx classes name them) ----

    static String iso(Date date) {
        if (date == null) return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    synchronized JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.userId);
        o.addProperty("firstName", u.firstName);
        o.addProperty("lastName", u.lastName);
        o.addProperty("mobileNumber", u.mobileNumber);
        o.addProperty("email", u.email);
        o.addProperty("title", u.title);
        o.addProperty("loc", u.loc);
        o.addProperty("notes", u.notes);
        o.addProperty("carrier", u.carrier);
        o.addProperty("websiteDeviceId", u.websiteDeviceId);
        o.addProperty("operatorEnabled", u.operatorEnabled);
        o.addProperty("orgCustomerId", u.orgCustomerId);
        o.addProperty("accountId", u.accountId);
        return o;
    }

    synchronized JsonObject operatorJson(Operator op) {
        JsonObject o = new JsonObject();
        o.addProperty("operatorId", op.operatorId);
        o.addProperty("username", op.username);
        o.addProperty("firstName", op.firstName);
        o.addProperty("lastName", op.lastName);
        o.addProperty("displayName", ((op.firstName == null ? "" : op.firstName) + " " + (op.lastName == null ? "" : op.lastName)).trim());
        o.addProperty("email", op.email);
        o.addProperty("title", op.title);
        o.addProperty("phoneNumber", op.phoneNumber);
        o.addProperty("initials", (op.firstName == null || op.firstName.isEmpty() ? "" : op.firstName.substring(0, 1))
                + (op.lastName == null || op.lastName.isEmpty() ? "" : op.lastName.substring(0, 1)));
        o.addProperty("active", op.active);
        o.addProperty("deleted", false);
        o.addProperty("hasImage", false);
        o.addProperty("owner", op.owner);
        Date last = messages.values().stream().filter(m -> m.operatorId == op.operatorId)
                .map(m -> m.dateCreated).max(Date::compareTo).orElse(null);
        o.addProperty("lastMessageSent", iso(last));
        JsonObject role = new JsonObject();
        role.addProperty("roleId", op.roleId);
        o.add("role", role);
        return o;
    }

    synchronized JsonObject contactJson(Contact c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("deviceId", deviceIdOf(c.line));
        o.addProperty("address", "ptn:/" + c.mobileNumber);
        o.addProperty("mobileNumber", c.mobileNumber);
        o.addProperty("firstName", c.firstName);
        o.addProperty("lastName", c.lastName);
        o.addProperty("notes", c.notes);
        o.addProperty("email", c.email);
        o.addProperty("loc", c.loc);
        o.addProperty("businessName", c.businessName);
        o.addProperty("jobTitle", c.jobTitle);
        o.addProperty("addressLine1", c.addressLine1);
        o.addProperty("addressLine2", c.addressLine2);
        o.addProperty("city", c.city);
        o.addProperty("state", c.state);
        o.addProperty("zipcode", c.zipcode);
        o.addProperty("country", c.country);
        o.addProperty("custom1", c.custom1);
        o.addProperty("custom2", c.custom2);
        o.addProperty("phoneKey", c.phoneKey);
        o.addProperty("blocked", c.blocked);
        o.addProperty("optOut", c.optOut);
        o.addProperty("deleted", c.deleted);
        return o;
    }

    long deviceIdOf(long line) {
        User u = users.get(line);
        return u == null ? 0 : u.websiteDeviceId;
    }

    synchronized JsonObject messageJson(Message m) {
        Contact c = contacts.get(m.contactId);
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("uuid", m.uuid);
        o.addProperty("deviceId", deviceIdOf(m.line));
        o.addProperty("contactId", m.contactId);
        o.addProperty("contactDeviceId", deviceIdOf(m.line));
        o.addProperty("address", m.address);
        o.addProperty("body", m.body);
        o.addProperty("firstName", c == null ? null : c.firstName);
        o.addProperty("lastName", c == null ? null : c.lastName);
        o.addProperty("mobileNumber", m.mobileNumber);
        o.addProperty("read", m.read);
        o.addProperty("deleted", m.deleted);
        o.addProperty("errorState", false);
        o.addProperty("fingerprint", m.fingerprint);
        o.addProperty("dateCreated", iso(m.dateCreated));
        o.addProperty("hasAttachment", !m.attachmentIds.isEmpty());
        o.addProperty("type", m.inbound ? "MO" : "ZO");
        o.addProperty("statusDesc", m.inbound ? "Received" : "Sent");
        o.addProperty("statusCode", m.inbound ? 4 : 6);
        o.addProperty("visible", true);
        o.addProperty("operatorId", m.operatorId);
        o.addProperty("externalMessageId", m.externalMessageId);
        o.addProperty("parentId", 0);
        o.addProperty("parent", false);
        JsonObject state = new JsonObject();
        state.addProperty("name", "DELIVERED");
        o.add("transmissionState", state);
        return o;
    }

    synchronized JsonObject attachmentJson(Attachment a) {
        Hosted h = hosted.get(a.storageKey);
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("deviceId", deviceIdOf(a.line));
        o.addProperty("messageId", a.messageId);
        o.addProperty("storageKey", a.storageKey);
        o.addProperty("mimeType", h == null ? null : h.mimeType);
        o.addProperty("fileName", h == null ? null : h.fileName);
        o.addProperty("fileSizeBytes", h == null ? 0 : h.data.length);
        o.addProperty("dateCreated", iso(a.dateCreated));
        o.addProperty("lastUpdated", iso(a.dateCreated));
        o.addProperty("isNew", false);
        return o;
    }

    synchronized JsonObject typingState(Conversation c) {
        JsonObject data = new JsonObject();
        JsonArray conversationIds = new JsonArray();
        conversationIds.add(c.id);
        JsonArray operatorIds = new JsonArray();
        c.typing.forEach(operatorIds::add);
        data.add("conversationIds", conversationIds);
        data.add("operatorIds", operatorIds);
        JsonObject state = new JsonObject();
        state.addProperty("event", "typing");
        state.add("data", data);
        return state;
    }

    synchronized JsonObject conversationJson(Conversation c) {
        List<Message> list = messagesOf(c);
        Message last = list.isEmpty() ? null : list.get(0);
        Message lastOut = list.stream().filter(m -> !m.inbound).findFirst().orElse(null);
        Message firstUnreplied = null;
        for (Message m : list) {
            if (!m.inbound) break;
            firstUnreplied = m;
        }
        Contact lastContact = last == null ? null : contacts.get(last.contactId);
        if (lastContact == null && !c.contactIds.isEmpty()) lastContact = contacts.get(c.contactIds.get(0));
        Group group = groups.get(c.groupId);
        int unread = unreadCount(c);

        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("deviceId", deviceIdOf(c.line));
        o.addProperty("fingerprint", c.fingerprint);
        o.addProperty("address", c.address);
        o.addProperty("unreadCount", unread);
        o.addProperty("deleted", c.deleted);
        o.addProperty("isNew", unread > 0);
        o.addProperty("version", c.version);
        o.addProperty("dateCreated", iso(c.dateCreated));
        o.addProperty("lastUpdated", iso(c.lastUpdated));
        o.addProperty("lastMessageDate", iso(last == null ? null : last.dateCreated));
        o.addProperty("lastMessageBody", last == null ? null : last.body);
        o.addProperty("lastNonDeletedMessageDate", iso(last == null ? null : last.dateCreated));
        o.addProperty("lastContactId", lastContact == null ? 0 : lastContact.id);
        o.addProperty("lastContactDeviceId", deviceIdOf(c.line));
        o.addProperty("lastContactMobileNumber", lastContact == null ? null : lastContact.mobileNumber);
        o.addProperty("lastContactFirstName", lastContact == null ? null : lastContact.firstName);
        o.addProperty("lastContactLastName", lastContact == null ? null : lastContact.lastName);
        o.addProperty("lastOperatorId", lastOut == null ? -1 : lastOut.operatorId);
        o.addProperty("lastUnrepliedDate", iso(firstUnreplied == null ? null : firstUnreplied.dateCreated));
        o.addProperty("groupId", c.groupId);
        o.addProperty("groupName", group == null ? null : group.name);
        JsonArray contactArray = new JsonArray();
        for (Long id : c.contactIds) contactArray.add(contactJson(contacts.get(id)));
        o.add("contacts", contactArray);
        JsonArray states = new JsonArray();
        if (!c.typing.isEmpty()) states.add(typingState(c));
        o.add("state", states);
        return o;
    }

    synchronized JsonObject taskJson(Task t) {
        JsonObject o = new JsonObject();
        o.addProperty("taskId", t.taskId);
        o.addProperty("fingerprint", fingerprintOf(t.line, t.to));
        o.addProperty("body", t.body);
        o.addProperty("cc", (String) null);
        o.addProperty("bcc", (String) null);
        o.addProperty("subject", (String) null);
        o.addProperty("timezone", t.timezone);
        o.addProperty("externalMessageId", t.taskId);
        o.addProperty("isDynamic", false);
        o.addProperty("scheduledTime", iso(t.scheduledTime));
        o.addProperty("sentTime", iso(t.sentTime));
        o.addProperty("status", t.status);
        o.addProperty("operatorId", (String) null);
        o.addProperty("attachmentsKeysArrayString", (String) null);
        o.addProperty("attachmentsUrls", (String) null);
        return o;
    }

    /** Takes everything waiting for the queue as one SessionUpdateV2, or null when nothing is. */
    synchronized JsonObject drain(UpdateQueue q) {
        if (q.isEmpty()) return null;
        JsonObject session = new JsonObject();
        session.add("message", array(q.messages.stream().map(messages::get).map(this::messageJson).collect(Collectors.toList())));
        session.add("conversation", array(q.conversations.stream().map(conversations::get).map(this::conversationJson).collect(Collectors.toList())));
        session.add("contact", array(q.contacts.stream().map(contacts::get).map(this::contactJson).collect(Collectors.toList())));
        session.add("operator", array(q.operators.stream().map(operators::get).map(this::operatorJson).collect(Collectors.toList())));
        session.add("state", array(q.states));
        q.messages.clear();
        q.conversations.clear();
        q.contacts.clear();
        q.operators.clear();
        q.states = new ArrayList<>();
        JsonArray sessions = new JsonArray();
        sessions.add(session);
        JsonObject update = new JsonObject();
        update.add("sessions", sessions);
        return update;
    }

    static JsonArray array(Collection<? extends JsonElement> elements) {
        JsonArray array = new JsonArray();
        elements.forEach(array::add);
        return array;
    }
}

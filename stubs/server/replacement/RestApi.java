// Replacement for the app's servers: a stand-in that runs on this machine, because the real
// services can't be reached here. This file is the REST API, on the JDK's HttpServer. Every
// answer is read from or written to the Store; room changes are told to the rooms' sockets
// through Signalling.
package replacement;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

final class RestApi {
    private static final String PLATFORM_HEADER = "X-Appearin-Device-Platform";
    private static final Pattern PHONE = Pattern.compile("\\+[0-9]{6,15}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String[] LINK_TYPES = {"phoneNumber", "email", "roomName"};

    private final Store store;
    private final Signalling signalling;
    private final HttpServer server;

    /** An answer other than success; thrown from the handlers. */
    private static final class Failure extends RuntimeException {
        final int status;
        final Object body;

        Failure(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static Failure fail(int status, String message) {
        return new Failure(status, Json.obj("message", message));
    }

    /** One request: method, raw path segments, body and the exchange for headers. */
    private static final class Request {
        final HttpExchange exchange;
        final String method;
        final String[] segments;
        final JsonObject body;
        List<String> captured;

        Request(HttpExchange exchange, String body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            while (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            this.segments = path.substring(1).split("/", -1);
            this.body = Json.parse(body);
        }

        /** Matches e.g. "GET /room/* /roles"; each * captures one raw segment. */
        boolean is(String method, String pattern) {
            String[] parts = pattern.substring(1).split("/");
            if (!this.method.equals(method) || parts.length != segments.length) {
                return false;
            }
            List<String> found = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("*")) {
                    found.add(segments[i]);
                } else if (!parts[i].equals(segments[i])) {
                    return false;
                }
            }
            captured = found;
            return true;
        }

        String arg(int i) {
            return captured.get(i);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    RestApi(Store store, Signalling signalling, String host, int port) throws IOException {
        this.store = store;
        this.signalling = signalling;
        server = HttpServer.create(new InetSocketAddress(host, port), 64);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        store.stickers.load("http://" + host + ":" + port());
        store.avatarBase = "http://" + host + ":" + port() + "/avatars/";
    }

    void start() {
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        int status;
        try {
            Request request = new Request(exchange,
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object answer;
            try {
                synchronized (store) {
                    answer = route(request);
                }
                status = 200;
            } catch (Failure failure) {
                status = failure.status;
                answer = failure.body;
            }
            if (answer instanceof byte[]) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                send(exchange, status, (byte[]) answer);
            } else if (answer instanceof String) {
                exchange.getResponseHeaders().set("Content-Type", ((String) answer).startsWith("<!DOCTYPE html>")
                        ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
                send(exchange, status, ((String) answer).getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                send(exchange, status, Json.write(answer).getBytes(StandardCharsets.UTF_8));
            }
            ReplacementServer.log("REST " + line + " -> " + status
                    + (status >= 400 && !(answer instanceof byte[]) ? " " + Json.brief(answer) : ""));
        } catch (RuntimeException e) {
            ReplacementServer.log("REST " + line + " -> 500 " + e);
            send(exchange, 500, "{\"message\":\"internal error\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(Request r) {
        if (r.is("GET", "/images/*")) {
            return image(r.arg(0));
        }
        if (r.is("GET", "/avatars/*")) {
            return avatar(r.arg(0));
        }
        if (r.is("GET", "/stickers/*")) {
            return sticker(r.arg(0));
        }
        String platform = r.header(PLATFORM_HEADER);
        if (platform == null || platform.trim().isEmpty()) {
            throw fail(400, "missing " + PLATFORM_HEADER + " header");
        }
        if (r.is("POST", "/devices")) {
            Store.Device device = store.createDevice();
            return store.credentialsJson(device);
        }
        if (r.is("POST", "/random-room-name")) {
            return Json.obj("roomName", store.randomRoomName());
        }

        Store.Device device = authenticate(r.header("Authorization"));
        if (r.is("GET", "/room/*")) {
            return room(r, device, r.arg(0));
        }
        if (r.is("POST", "/room/claim")) {
            return claim(device, Json.str(r.body, "roomName"));
        }
        if (r.is("GET", "/room/*/roles")) {
            return roomRoles(knownRoom(r.arg(0)));
        }
        if (r.is("DELETE", "/room/*/roles/*")) {
            return removeRole(device, knownRoom(r.arg(0)), Json.decode(r.arg(1)));
        }
        if (r.is("GET", "/room/*/blocks")) {
            return blocks(device, knownRoom(r.arg(0)));
        }
        if (r.is("POST", "/room/*/blocks")) {
            return addBlock(device, knownRoom(r.arg(0)), Json.str(r.body, "userId"), Json.str(r.body, "deviceId"));
        }
        if (r.is("DELETE", "/room/*/blocks/*")) {
            return removeBlock(device, knownRoom(r.arg(0)), Json.decode(r.arg(1)));
        }
        if (r.is("PUT", "/room/*/members/*")) {
            return acceptMembership(device, knownRoom(r.arg(0)), Json.decode(r.arg(1)),
                    Json.child(r.body, "inviteMemberKey"));
        }
        if (r.is("POST", "/device/link-tokens")) {
            return requestLinkToken(r.body);
        }
        if (r.is("POST", "/device/links")) {
            return link(device, r.body);
        }
        if (r.is("PUT", "/user/contact-point/gcm/*")) {
            device.gcmRegistrationId = Json.decode(r.arg(0));
            return Json.obj();
        }
        if (r.is("GET", "/user")) {
            return store.userJson(requireUser(device));
        }
        if (r.is("PUT", "/user")) {
            requireUser(device);
            device.appVersion = Json.str(r.body, "androidAppVersion");
            return Json.obj();
        }
        if (r.is("DELETE", "/user/device")) {
            device.userId = null;
            return Json.obj();
        }
        if (r.is("GET", "/user/roles")) {
            return Json.obj("roles", store.rolesOfUser(device));
        }
        if (r.is("PUT", "/user/notifications/*/muted")) {
            return mute(device, Json.encodedRoomName(r.arg(0)), Json.num(r.body, "mutedFor"));
        }
        if (r.is("GET", "/user/notifications/*/muted")) {
            return Json.obj("mutedUntil", store.mutedUntil(device, Json.encodedRoomName(r.arg(0))));
        }
        if (r.is("GET", "/user/sticker-categories")) {
            return store.stickers.categoriesJson();
        }
        if (r.is("POST", "/verification/*/send-code")) {
            return sendVerificationCode(r.arg(0), Json.str(r.body, "contactPoint"));
        }
        if (r.is("POST", "/users")) {
            return createUser(device, r.body);
        }
        throw fail(404, "no such endpoint");
    }

    // ---- authentication ----

    private Store.Device authenticate(String header) {
        Store.Device device = null;
        if (header != null && header.startsWith("Basic ")) {
            try {
                String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                        StandardCharsets.UTF_8);
                int colon = decoded.indexOf(':');
                if (colon > 0) {
                    device = store.verify(decoded.substring(0, colon), decoded.substring(colon + 1));
                }
            } catch (IllegalArgumentException ignored) {
                // not base64: rejected below
            }
        }
        if (device == null) {
            throw fail(401, "invalid device credentials");
        }
        return device;
    }

    private Store.User requireUser(Store.Device device) {
        Store.User user = store.userOf(device);
        if (user == null) {
            throw fail(404, "device is not linked to a user");
        }
        return user;
    }

    // ---- rooms ----

    private Store.Room knownRoom(String encodedName) {
        Store.Room room = store.room(Json.encodedRoomName(encodedName));
        if (room == null) {
            throw fail(404, "room not found");
        }
        return room;
    }

    private Object room(Request r, Store.Device device, String encodedName) {
        Store.Room room = knownRoom(encodedName);
        String host = r.header("Host");
        if (host == null) {
            host = "127.0.0.1:" + port();
        }
        return Json.obj("roomName", room.name, "isClaimed", room.isClaimed(), "isLocked", room.locked,
                "backgroundImageUrl", "http://" + host + "/images" + Json.encodedPath(room.name) + ".png");
    }

    /** A small PNG of one colour, chosen from the room name. */
    private Object image(String file) {
        if (!file.endsWith(".png")) {
            throw fail(404, "no such image");
        }
        Store.Room room = knownRoom(file.substring(0, file.length() - 4));
        return png(Color.HSBtoRGB(Math.floorMod(room.name.hashCode(), 360) / 360f, 0.45f, 0.75f));
    }

    /** A user's avatar (<userId>.png): a small PNG of one colour, chosen from the id. */
    private Object avatar(String file) {
        Store.User user = file.endsWith(".png") ? store.users.get(file.substring(0, file.length() - 4)) : null;
        if (user == null) {
            throw fail(404, "no such avatar");
        }
        return png(Color.HSBtoRGB(Math.floorMod(user.id.hashCode(), 360) / 360f, 0.6f, 0.8f));
    }

    /** A sticker's page (<id>.html), or the icon (<id>.png) of a sticker or a category. */
    private Object sticker(String file) {
        String id = file.substring(0, Math.max(0, file.lastIndexOf('.')));
        Object answer = file.endsWith(".html") ? store.stickers.page(id) : null;
        Integer rgb = file.endsWith(".png") ? store.stickers.color(id) : null;
        if (answer == null && rgb == null) {
            throw fail(404, "no such sticker");
        }
        return answer != null ? answer : png(rgb);
    }

    private static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private Object claim(Store.Device device, String roomName) {
        Store.User user = store.userOf(device);
        if (user == null) {
            throw fail(403, "a user is needed to claim a room");
        }
        String name = Json.roomName(roomName);
        if (name == null) {
            throw fail(400, "roomName is required");
        }
        Store.Room room = store.touchRoom(name);
        if (room.isClaimed() && !room.ownerUserId.equals(user.id)) {
            throw fail(409, "room is already claimed");
        }
        if (!room.isClaimed()) {
            room.ownerUserId = user.id;
            room.roles.put(user.id, Store.OWNER);
            signalling.toRoom(name, "followers_updated", Json.obj("roomName", name));
        }
        return Json.obj("roomName", name, "isClaimed", true);
    }

    private Object roomRoles(Store.Room room) {
        List<Map<String, Object>> roles = new ArrayList<>();
        room.roles.forEach((userId, roleName) -> {
            Store.User user = store.users.get(userId);
            if (user != null) {
                roles.add(Json.obj("user", store.publicUserJson(user), "roleName", roleName));
            }
        });
        return Json.obj("roles", roles);
    }

    private Object removeRole(Store.Device device, Store.Room room, String userId) {
        if (!Store.OWNER.equals(store.roleOf(room, device.userId))) {
            throw fail(403, "only the owner can remove members");
        }
        String role = room.roles.get(userId);
        if (role == null) {
            throw fail(404, "user has no role in this room");
        }
        if (Store.OWNER.equals(role)) {
            throw fail(400, "the owner cannot be removed");
        }
        room.roles.remove(userId);
        signalling.toRoom(room.name, "followers_updated", Json.obj("roomName", room.name));
        return Json.obj();
    }

    private Object blocks(Store.Device device, Store.Room room) {
        if (!store.hasRights(room, device)) {
            throw fail(403, "only the owner and members can see blocks");
        }
        List<Map<String, Object>> blocks = new ArrayList<>();
        room.blocks.forEach(block -> blocks.add(store.blockJson(block)));
        return Json.obj("blocks", blocks);
    }

    private Object addBlock(Store.Device device, Store.Room room, String userId, String deviceId) {
        if (!store.hasRights(room, device)) {
            throw fail(403, "only the owner and members can block");
        }
        if (userId == null && (deviceId == null || deviceId.isEmpty())) {
            throw fail(400, "userId or deviceId is required");
        }
        if (userId != null && !store.users.containsKey(userId)) {
            throw fail(404, "user not found");
        }
        if (userId == null && !store.devices.containsKey(deviceId)) {
            throw fail(404, "device not found");
        }
        if (userId == null) {
            userId = store.userIdOf(deviceId);
        }
        if (userId != null && Store.OWNER.equals(room.roles.get(userId))) {
            throw fail(400, "the owner cannot be blocked");
        }
        String blockedDevice = userId == null ? deviceId : null;
        Store.Block block = store.findBlock(room, blockedDevice, userId);
        if (block == null) { // else the same request again (a retry)
            block = store.addBlock(room, blockedDevice, userId, device.userId);
            room.roles.remove(userId);
            signalling.enforceBlock(room, block);
        }
        return store.blockJson(block);
    }

    private Object removeBlock(Store.Device device, Store.Room room, String blockId) {
        if (!store.hasRights(room, device)) {
            throw fail(403, "only the owner and members can unblock");
        }
        if (!room.blocks.removeIf(block -> block.id.equals(blockId))) {
            throw fail(404, "block not found");
        }
        signalling.toRoom(room.name, "block_removed", Json.obj("blockId", blockId));
        return Json.obj();
    }

    private Object acceptMembership(Store.Device device, Store.Room room, String userId, JsonObject key) {
        if (device.userId == null || !device.userId.equals(userId)) {
            throw fail(403, "membership can only be accepted by the invited user");
        }
        Store.Invite invite = store.invites.get(Json.str(key, "key"));
        if (invite == null || !invite.roomName.equals(room.name)) {
            throw fail(400, "invalid invite key");
        }
        if (!invite.deviceId.equals(device.id)) {
            throw fail(403, "the invite was given to another device");
        }
        store.invites.remove(Json.str(key, "key"));
        if (!Store.OWNER.equals(room.roles.get(userId))) {
            room.roles.put(userId, Store.MEMBER);
        }
        signalling.toRoom(room.name, "followers_updated", Json.obj("roomName", room.name));
        return Json.obj("roomName", room.name, "roleName", room.roles.get(userId));
    }

    private Object mute(Store.Device device, String room, Long mutedFor) {
        if (room == null || mutedFor == null || mutedFor < 0) {
            throw fail(400, "mutedFor must be a number of milliseconds, 0 or more");
        }
        store.mute(device, room, mutedFor);
        signalling.toRoom(room, "followers_updated", Json.obj("roomName", room));
        return Json.obj("mutedUntil", store.mutedUntil(device, room));
    }

    // ---- codes: verification and device links ----

    /** The contact point checked for its kind, or null when it is not valid. */
    private static String contactPoint(String type, String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        switch (type) {
            case "phoneNumber":
            case "phone":
                return PHONE.matcher(value).matches() ? value : null;
            case "email":
                return EMAIL.matcher(value).matches() ? Store.lower(value) : null;
            default:
                return Json.roomName(value);
        }
    }

    private Object sendVerificationCode(String type, String value) {
        if (!type.equals("phone") && !type.equals("email")) {
            throw fail(404, "no such contact point type");
        }
        String contact = contactPoint(type, value);
        if (contact == null) {
            throw new Failure(406, Json.obj("message",
                    type.equals("phone") ? "Invalid phone number" : "Invalid e-mail address"));
        }
        if (store.findUser(type, contact) != null) {
            throw fail(400, "contact point is already in use");
        }
        String key = "verify:" + type + ":" + contact;
        if (store.throttled(key)) {
            throw fail(429, "too many attempts, try again later");
        }
        store.countAttempt(key);
        ReplacementServer.code(value.trim(), store.issueCode(key));
        return Json.obj();
    }

    private Object createUser(Store.Device device, JsonObject body) {
        String displayName = Json.str(body, "displayName");
        String type = Json.child(body, "phoneNumber") != null ? "phone" : "email";
        JsonObject point = Json.child(body, type.equals("phone") ? "phoneNumber" : "email");
        String contact = point == null ? null : contactPoint(type, Json.str(point, "value"));
        if (displayName == null || displayName.trim().isEmpty() || contact == null
                || Json.roomName(Json.str(body, "roomName")) == null) {
            throw fail(400, "displayName, roomName and a valid phoneNumber or email are required");
        }
        Store.User linked = store.userOf(device);
        if (linked != null && contact.equals(type.equals("phone") ? linked.phoneNumber : linked.email)) {
            return store.userJson(linked); // the same request again (a retry)
        }
        String failures = "verify-failed:" + type + ":" + contact;
        if (store.throttled(failures)) {
            throw fail(429, "too many attempts, try again later");
        }
        if (store.findUser(type, contact) != null) {
            throw fail(400, "contact point is already in use");
        }
        if (!store.useCode("verify:" + type + ":" + contact, Json.str(point, "verificationCode"))) {
            store.countAttempt(failures);
            throw fail(400, "invalid verification code");
        }
        Store.User user = store.createUser(displayName.trim(),
                type.equals("email") ? contact : null, type.equals("phone") ? contact : null);
        device.userId = user.id;
        ReplacementServer.log("USER " + user.id + " created for " + contact + " (device " + device.id
                + ", room " + Json.str(body, "roomName") + ")");
        return store.userJson(user);
    }

    /** The user a link token is for: by contact point, or the owner of a claimed room. */
    private Store.User linkTarget(String type, String contact) {
        if (type.equals("roomName")) {
            Store.Room room = store.room(contact);
            return room == null || !room.isClaimed() ? null : store.users.get(room.ownerUserId);
        }
        return store.findUser(type.equals("email") ? "email" : "phone", contact);
    }

    private Object requestLinkToken(JsonObject body) {
        for (String type : LINK_TYPES) {
            String value = Json.str(body, type);
            if (value == null) {
                continue;
            }
            String contact = contactPoint(type, value);
            if (contact == null) {
                throw fail(400, "invalid " + type);
            }
            String key = "link:" + type + ":" + contact;
            if (store.throttled(key)) {
                throw fail(429, "too many attempts, try again later");
            }
            store.countAttempt(key);
            if (linkTarget(type, contact) == null) {
                throw fail(404, "user not found");
            }
            ReplacementServer.code(type.equals("roomName") ? Json.encodedPath(contact) : value.trim(),
                    store.issueCode(key));
            return Json.obj();
        }
        throw fail(400, "one of phoneNumber, email or roomName is required");
    }

    private Object link(Store.Device device, JsonObject body) {
        if (device.userId != null) {
            throw new Failure(400, "device is already linked to a user");
        }
        String code = Json.str(body, "code");
        for (String type : LINK_TYPES) {
            String value = Json.str(body, type);
            if (value == null) {
                continue;
            }
            String contact = contactPoint(type, value);
            if (contact == null) {
                throw fail(400, "invalid " + type);
            }
            String failures = "link-failed:" + type + ":" + contact;
            if (store.throttled(failures)) {
                throw fail(429, "too many attempts, try again later");
            }
            if (code != null && store.useCode("link:" + type + ":" + contact, code)) {
                Store.User user = linkTarget(type, contact);
                if (user == null) {
                    throw fail(404, "user not found");
                }
                device.userId = user.id;
                return Json.obj("userId", user.id);
            }
            store.countAttempt(failures);
            throw fail(400, "invalid code");
        }
        throw fail(400, "one of phoneNumber, email or roomName is required");
    }
}

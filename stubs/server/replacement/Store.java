// Replacement for the app's servers: a stand-in that runs on this machine, because the real
// services can't be reached here. This file holds all lasting state in memory: devices, users,
// rooms with their owner, roles, blocks and lock, mutes, codes, throttling and member invites.
// Callers synchronize on the Store instance around every use.
package replacement;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {
    static final String OWNER = "owner";
    static final String MEMBER = "member";
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000;

    static final class Device {
        final String id;
        String userId;
        String gcmRegistrationId;
        String appVersion;

        Device(String id) {
            this.id = id;
        }
    }

    static final class User {
        final String id;
        final String displayName;
        final String email;
        final String phoneNumber;
        final String countryCode;
        final String created;

        User(String id, String displayName, String email, String phoneNumber) {
            this.id = id;
            this.displayName = displayName;
            this.email = email;
            this.phoneNumber = phoneNumber;
            this.countryCode = phoneNumber == null ? null : countryCodeOf(phoneNumber);
            this.created = Json.now();
        }
    }

    static final class Block {
        final String id = UUID.randomUUID().toString();
        final String deviceId;
        final String userId;
        final String blockedBy;
        final String createdAt = Json.now();

        Block(String deviceId, String userId, String blockedBy) {
            this.deviceId = deviceId;
            this.userId = userId;
            this.blockedBy = blockedBy;
        }
    }

    /** A known room: one that has been claimed or joined. */
    static final class Room {
        final String name;
        String ownerUserId;
        final Map<String, String> roles = new LinkedHashMap<>();
        final List<Block> blocks = new ArrayList<>();
        boolean locked;
        /** Devices that may enter while the room is locked (present at locking, or let in). */
        final Set<String> admittedDevices = new HashSet<>();
        /** One-time keys handed to accepted knockers: key -> device id. */
        final Map<String, String> knockKeys = new HashMap<>();

        Room(String name) {
            this.name = name;
        }

        boolean isClaimed() {
            return ownerUserId != null;
        }
    }

    static final class Invite {
        final String roomName;
        final String deviceId;
        final String inviterUserId;

        Invite(String roomName, String deviceId, String inviterUserId) {
            this.roomName = roomName;
            this.deviceId = deviceId;
            this.inviterUserId = inviterUserId;
        }
    }

    private static final class Code {
        final String code;
        final long expires;

        Code(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    private final byte[] secret;
    private final int throttleLimit;
    private final long throttleWindowMs;
    private final SecureRandom random = new SecureRandom();
    final int maxClients;
    final StickerCatalogue stickers = new StickerCatalogue();
    /** Where users' avatars are served: base + userId + ".png". */
    String avatarBase;

    final Map<String, Device> devices = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    /** "user:<id>|/room" or "device:<id>|/room" -> muted until. */
    private final Map<String, Instant> mutes = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Deque<Long>> attempts = new HashMap<>();
    final Map<String, Invite> invites = new HashMap<>();

    Store(byte[] secret, int maxClients, int throttleLimit, long throttleWindowMs) {
        this.secret = secret;
        this.maxClients = maxClients;
        this.throttleLimit = throttleLimit;
        this.throttleWindowMs = throttleWindowMs;
    }

    // ---- device credentials ----

    String hmac(String value) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Device createDevice() {
        Device device = new Device(UUID.randomUUID().toString());
        devices.put(device.id, device);
        return device;
    }

    /**
     * The device whose uuid and hmac match, or null. A matching device the server has not seen
     * (it ran before with the same --secret) is taken in as a new, unlinked device.
     */
    Device verify(String uuid, String hmac) {
        if (uuid == null || hmac == null || !MessageDigest.isEqual(
                hmac(uuid).getBytes(StandardCharsets.UTF_8), hmac.getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        return devices.computeIfAbsent(uuid, Device::new);
    }

    Map<String, Object> credentialsJson(Device device) {
        return Json.obj("credentials", Json.obj("uuid", device.id), "hmac", hmac(device.id),
                "userId", device.userId);
    }

    User userOf(Device device) {
        return device == null || device.userId == null ? null : users.get(device.userId);
    }

    String userIdOf(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? null : device.userId;
    }

    Map<String, Object> userJson(User user) {
        return Json.obj("userId", user.id, "displayName", user.displayName,
                "avatarUrl", avatarBase + user.id + ".png", "email", user.email,
                "phoneNumber", user.phoneNumber, "countryCode", user.countryCode, "created", user.created);
    }

    Map<String, Object> publicUserJson(User user) {
        return Json.obj("userId", user.id, "displayName", user.displayName, "avatarUrl", avatarBase + user.id + ".png");
    }

    User findUser(String type, String value) {
        for (User user : users.values()) {
            if ("email".equals(type) ? value.equalsIgnoreCase(user.email) : value.equals(user.phoneNumber)) {
                return user;
            }
        }
        return null;
    }

    User createUser(String displayName, String email, String phoneNumber) {
        User user = new User(UUID.randomUUID().toString(), displayName, email, phoneNumber);
        users.put(user.id, user);
        return user;
    }

    // ---- codes and throttling ----

    /** True when the key already had the allowed number of attempts in the window. */
    boolean throttled(String key) {
        Deque<Long> times = attempts.get(key);
        if (times == null) {
            return false;
        }
        long since = System.currentTimeMillis() - throttleWindowMs;
        while (!times.isEmpty() && times.peekFirst() < since) {
            times.removeFirst();
        }
        return times.size() >= throttleLimit;
    }

    void countAttempt(String key) {
        attempts.computeIfAbsent(key, k -> new ArrayDeque<>()).addLast(System.currentTimeMillis());
    }

    String issueCode(String key) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(key, new Code(code, System.currentTimeMillis() + CODE_LIFETIME_MS));
        return code;
    }

    /** Checks a code; a right one is used up. */
    boolean useCode(String key, String code) {
        Code stored = codes.get(key);
        if (stored == null || stored.expires < System.currentTimeMillis() || !stored.code.equals(code)) {
            return false;
        }
        codes.remove(key);
        return true;
    }

    String randomKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- rooms ----

    Room room(String name) {
        return name == null ? null : rooms.get(name);
    }

    /** The room, made known if it was not. */
    Room touchRoom(String name) {
        return rooms.computeIfAbsent(name, Room::new);
    }

    String roleOf(Room room, String userId) {
        return room == null || userId == null ? null : room.roles.get(userId);
    }

    /** Unclaimed rooms: anybody; claimed rooms: their owner and members. */
    boolean hasRights(Room room, Device device) {
        return room == null || !room.isClaimed() || roleOf(room, device == null ? null : device.userId) != null;
    }

    boolean isBlocked(Room room, String deviceId) {
        if (room == null) {
            return false;
        }
        String userId = userIdOf(deviceId);
        for (Block block : room.blocks) {
            if (deviceId.equals(block.deviceId) || (userId != null && userId.equals(block.userId))) {
                return true;
            }
        }
        return false;
    }

    /** The block that already covers this user (or, for anonymous devices, this device), or null. */
    Block findBlock(Room room, String deviceId, String userId) {
        for (Block block : room.blocks) {
            if ((userId != null && userId.equals(block.userId))
                    || (userId == null && deviceId != null && deviceId.equals(block.deviceId))) {
                return block;
            }
        }
        return null;
    }

    Block addBlock(Room room, String deviceId, String userId, String blockedBy) {
        Block block = new Block(deviceId, userId, blockedBy);
        room.blocks.add(block);
        return block;
    }

    Map<String, Object> blockJson(Block block) {
        User user = block.userId == null ? null : users.get(block.userId);
        return Json.obj("blockId", block.id, "deviceId", block.deviceId, "userId", block.userId,
                "user", user == null ? null : publicUserJson(user), "createdAt", block.createdAt,
                "blockedBy", block.blockedBy);
    }

    /** Rooms the user has a role in, sorted by name. */
    List<Map<String, Object>> rolesOfUser(Device device) {
        List<Map<String, Object>> roles = new ArrayList<>();
        if (device.userId == null) {
            return roles;
        }
        rooms.values().stream().filter(r -> r.roles.containsKey(device.userId))
                .sorted((a, b) -> a.name.compareTo(b.name))
                .forEach(r -> roles.add(Json.obj("roomName", r.name, "roleName", r.roles.get(device.userId),
                        "mutedUntil", mutedUntil(device, r.name))));
        return roles;
    }

    String randomRoomName() {
        String[] adjectives = {"quiet", "brave", "sunny", "misty", "lucky", "swift", "calm", "bright"};
        String[] nouns = {"fox", "river", "harbor", "meadow", "falcon", "island", "forest", "comet"};
        while (true) {
            String name = "/" + adjectives[random.nextInt(adjectives.length)] + "-"
                    + nouns[random.nextInt(nouns.length)] + "-" + (10 + random.nextInt(990));
            if (!rooms.containsKey(name)) {
                return name;
            }
        }
    }

    // ---- notification mutes ----

    private static String muteKey(Device device, String room) {
        return (device.userId != null ? "user:" + device.userId : "device:" + device.id) + "|" + room;
    }

    void mute(Device device, String room, long mutedForMs) {
        if (mutedForMs <= 0) {
            mutes.remove(muteKey(device, room));
        } else {
            long now = System.currentTimeMillis();
            long until = mutedForMs > Long.MAX_VALUE / 4 - now ? Long.MAX_VALUE / 4 : now + mutedForMs;
            mutes.put(muteKey(device, room), Instant.ofEpochMilli(Math.min(until, 253402300799999L)));
        }
    }

    /** ISO time the room's notifications are muted until, or null when they are not. */
    String mutedUntil(Device device, String room) {
        Instant until = mutes.get(muteKey(device, room));
        return until == null || until.isBefore(Instant.now()) ? null : Json.iso(until);
    }

    // ---- misc ----

    /**
     * The country calling code of "+<digits>": E.164 codes are prefix-free; these are the one- and
     * two-digit ones, every other code has three digits.
     */
    static String countryCodeOf(String phoneNumber) {
        String digits = phoneNumber.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return null;
        }
        if (digits.startsWith("1") || digits.startsWith("7")) {
            return digits.substring(0, 1);
        }
        String two = digits.length() >= 2 ? digits.substring(0, 2) : digits;
        String twoDigitCodes = " 20 27 30 31 32 33 34 36 39 40 41 43 44 45 46 47 48 49 51 52 53 54 55 56 57 58"
                + " 60 61 62 63 64 65 66 81 82 84 86 90 91 92 93 94 95 98 ";
        if (twoDigitCodes.contains(" " + two + " ")) {
            return two;
        }
        return digits.length() >= 3 ? digits.substring(0, 3) : digits;
    }

    static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.US);
    }
}

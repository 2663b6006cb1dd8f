/*
 * Runs an HTTP server on a loopback port that keeps users, accounts, pictures, shares, comments,
 * conversations, notifications and sign-in codes in plain maps. start binds the server and sends
 * every request to handle. handle parses it into a Req and runs route while holding the instance
 * lock, so the store sees one request at a time. route picks a handler by method and path; each
 * handler reads or changes the maps and builds its answer through Out, bundle or page as a
 * data-plus-pagination envelope. A thrown HttpError becomes a JSON error body with its status, and
 * the public test hooks take the same lock.
 */
package com.p1.mobile.p1android.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the app's REST backend, which cannot be had: the API under /v2 (the requests
 * NetFactory builds, plus signup, login, SMS codes and Weibo login), the web login page at /login,
 * uploaded images under /images, and the Weibo calls the app makes (code exchange, user, email)
 * under /weibo as a plain sign-in stand-in. An in-memory store on a loopback port: everything it
 * answers was stored by earlier requests or computed from them.
 */
public final class StubServer {
    /**
     * Every picture lists one URL per format, but the images route reads only the key segment, so
     * each format serves the same stored bytes.
     */
    private static final String[] IMAGE_FORMATS = {"square_180", "medium", "max_640", "max_1024", "max_2048"};
    /**
     * Matches # and then letters, digits of any script or underscores; "#summer!" yields "summer".
     */
    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
    /**
     * 30 days, or 2,592,000 seconds, reported as expires_in by authData and the Weibo exchange.
     */
    private static final int TOKEN_LIFETIME_S = 30 * 24 * 3600;
    /**
     * Ten minutes, or 600,000 ms; checkCode compares it with the time the last code was sent.
     */
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    /**
     * Counted per number and per UTC day in sendSms.
     */
    private static final int SMS_PER_DAY = 5;
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    /** Stored objects get a fresh id from one counter, which also orders them. */
    abstract class Item {
        /**
         * The id is taken when the object is built, even if it is never stored. lastId is also
         * advanced for Weibo uids, venues, contacts and devices, so ids only grow but have gaps.
         * This is an inner class so it can reach lastId.
         */
        final long seq = ++lastId, time = System.currentTimeMillis();
        /**
         * Ids are unique across all stored kinds, which forgetNotifications needs because it
         * matches on the id alone.
         */
        final String id = String.valueOf(seq);
    }

    final class User extends Item {
        /**
         * profilePicture holds a picture id; name() uses displayName when set and otherwise given
         * name and surname.
         */
        String givenName, surname, displayName, gender, city, profilePicture;
    }

    static final class Account {
        /**
         * Stored under the same user id as its User. phoneKey is the form phoneKey() returns, and
         * password is "" for Weibo or phone signups without one, which login then refuses.
         * streetstyle is a picture id.
         */
        String userId, email, password, phoneKey, weiboUid, weiboToken, streetstyle;
        boolean pendingStreetstyle;
        final List<JsonObject> devices = new ArrayList<>();
    }

    final class Picture extends Item {
        /**
         * share is null until the picture is posted in a share, and only shared pictures are
         * listed by browse, hashtags and user pictures. width and height stay 0 when the image
         * cannot be decoded.
         */
        String owner, share, caption = "";
        JsonArray entities = new JsonArray();
        int width, height;
        /**
         * Keeps the order of liking, and each user appears at most once.
         */
        final Set<String> likes = new LinkedHashSet<>();
        /**
         * Comment ids, oldest first; a share's comments are kept on its first picture.
         */
        final List<String> comments = new ArrayList<>();
    }

    final class Share extends Item {
        /**
         * venue is a venue id, or null; pictures keeps the posted order, and the first one carries
         * the share's likes and comments.
         */
        String owner, caption, venue;
        JsonArray entities;
        final List<String> pictures = new ArrayList<>();
    }

    final class Comment extends Item {
        /**
         * parentType is singular ("picture" or "share") and matches the parent the client named,
         * even when the comment sits on a first picture's list.
         */
        String owner, parentId, parentType, value;
        JsonArray entities;
        final Set<String> likes = new LinkedHashSet<>();
    }

    final class Message extends Item {
        String owner, value;
    }

    static final class Conversation {
        /**
         * a is the user who first opened it. unread holds the users who have not read it.
         * clearedAt maps a user to how many messages deleteConversation hid from them.
         */
        String a, b;
        final List<Message> messages = new ArrayList<>();
        final Set<String> unread = new HashSet<>();
        final Map<String, Integer> clearedAt = new HashMap<>();
    }

    final class Notification extends Item {
        String recipient, kind, relevance, source;
        /**
         * Each of created, linked and top is an {id, type} pair used by addNotification and
         * forgetNotifications.
         */
        String[] created, linked, top;
        boolean read;
    }

    static final class WeiboIdentity {
        String uid, gender, email;
    }

    static final class Sms {
        String code;
        /**
         * day is the UTC day number (ms / 86,400,000); only the last code sent is kept.
         */
        long sentAt, day;
        int sentToday;
    }

    /**
     * handle turns this into the given status with a body of {"error": code, "message": message}.
     */
    static final class HttpError extends RuntimeException {
        final int status;
        final String code;

        HttpError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private String url;
    /**
     * The one counter behind every Item id and the other generated ids.
     */
    private long lastId;

    /**
     * Keyed by user id, like users; both get an entry in the same signup.
     */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    /**
     * Access token to user id; every login or signup adds one and none is removed.
     */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Picture> pictures = new LinkedHashMap<>();
    /**
     * Picture id, or "weibo" plus a uid for Weibo avatars, to the raw image bytes.
     */
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Share> shares = new LinkedHashMap<>();
    private final Map<String, Comment> comments = new LinkedHashMap<>();
    private final Map<String, String> venues = new LinkedHashMap<>();
    /**
     * Keyed by the two user ids joined in string order, so both users reach one conversation.
     */
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final List<Notification> notifications = new ArrayList<>();
    /**
     * Edges written "follower>followed"; insertion order is following order.
     */
    private final Set<String> follows = new LinkedHashSet<>();
    /**
     * Edges written "blocker>blocked"; blocked() tests both directions.
     */
    private final Set<String> blocks = new HashSet<>();
    private final Map<String, Sms> smsCodes = new HashMap<>();
    private final Map<String, WeiboIdentity> weiboUsers = new HashMap<>();
    /**
     * Weibo authorization code to uid; the token exchange removes the code, so each works once.
     */
    private final Map<String, String> weiboCodes = new HashMap<>();
    /**
     * Weibo access token to uid, separate from the app tokens in tokens.
     */
    private final Map<String, String> weiboTokens = new HashMap<>();
    private final Map<String, JsonObject> invitations = new HashMap<>();
    private final List<String> reports = new ArrayList<>();

    // ---- lifecycle and test hooks

    /** Starts a new server on 127.0.0.1 on a free port. */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer();
        // Port 0 lets the system pick a free port, and url is built from the port actually bound.
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.url = "http://127.0.0.1:" + server.http.getAddress().getPort();
        // Every path goes to handle, which does its own routing.
        server.http.createContext("/", server::handle);
        // A cached pool takes requests in parallel, but routing runs under the lock. Daemon
        // threads keep the server from holding the JVM open.
        server.http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.http.start();
        return server;
    }

    public String url() {
        return url;
    }

    /** The code last sent by SMS to this number, or null. */
    public synchronized String smsCode(String countryCode, String phoneNumber) {
        Sms sms = smsCodes.get(phoneKey(countryCode, phoneNumber));
        return sms == null ? null : sms.code;
    }

    /** Creates a Weibo identity; avatar (JPEG) may be null. Returns its uid. */
    public synchronized String createWeiboUser(String gender, String email, byte[] avatar) {
        WeiboIdentity w = new WeiboIdentity();
        // 1,000,000,000 plus the counter gives a uid that the Weibo user route can parse as a
        // long.
        w.uid = String.valueOf(1000000000L + ++lastId);
        w.gender = gender;
        w.email = email;
        weiboUsers.put(w.uid, w);
        // Stored under "weibo"+uid, so the user route can answer with
        // /images/weibo<uid>/avatar.jpg.
        if (avatar != null) images.put("weibo" + w.uid, avatar);
        return w.uid;
    }

    /** An authorization code for the Weibo identity, as the Weibo sign-in page would give. */
    public synchronized String weiboCode(String uid) {
        // 8 random bytes give 16 hex characters.
        String code = randomHex(8);
        weiboCodes.put(code, uid);
        return code;
    }

    /** Gives the user a pending street-style picture made of these image bytes. */
    public synchronized String giveStreetstyle(String userId, byte[] image) {
        Account account = accounts.get(userId);
        // The picture is not in a share, so lists do not show it; GET /v2/streetstyle answers with
        // it while it exists.
        Picture p = newPicture(userId, image);
        account.streetstyle = p.id;
        account.pendingStreetstyle = true;
        return p.id;
    }

    /** Reports received, as "type/id/reason" strings. */
    public synchronized List<String> reports() {
        // A copy, so callers cannot change the server's list.
        return new ArrayList<>(reports);
    }

    // ---- HTTP plumbing

    private final class Req {
        final String method;
        final String[] seg;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final HttpExchange ex;
        String me;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            String path = ex.getRequestURI().getPath();
            // Leading and trailing slashes are stripped: "/v2/me/" gives ["v2","me"], and "/"
            // gives [""], which route answers with 404.
            seg = path.replaceAll("^/+|/+$", "").split("/");
            // The query is decoded with form(), so a repeated key keeps its last value.
            form(ex.getRequestURI().getRawQuery()).entrySet().forEach(e -> query.put(e.getKey(), e.getValue().getAsString()));
            // The whole body is read here, before the lock is taken.
            body = ex.getRequestBody().readAllBytes();
            String m = ex.getRequestMethod();
            // A POST carrying ?method=patch is routed as PATCH.
            method = m.equals("POST") && "patch".equalsIgnoreCase(query.get("method")) ? "PATCH" : m;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String bearer() {
            String auth = header("Authorization");
            // Only the exact "Bearer " prefix is accepted.
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        }

        JsonObject json() {
            // An empty body reads as an empty object, so str() then gives "" for every field.
            if (body.length == 0) return new JsonObject();
            String ct = header("Content-Type");
            // Form-encoded bodies become an object of string values.
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) return form(new String(body, StandardCharsets.UTF_8));
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                // Invalid text, a JSON array or any other non-object gives 400.
                throw bad("INVALID_JSON", "The body is not a JSON object");
            }
        }

        int num(String name, int def) {
            String v = query.get(name);
            // One to nine digits only, so parseInt cannot overflow. "-1" or "abc" gives 400, and
            // an absent value gives def.
            if (v != null && !v.matches("[0-9]{1,9}")) throw bad("INVALID_PARAMETER", name);
            return v == null ? def : Integer.parseInt(v);
        }

        /** Segment i after /v2. */
        String at(int i) {
            return seg[i + 1];
        }

        boolean is(String m, String pattern) {
            if (!method.equals(m)) return false;
            String[] p = pattern.split("/");
            if (p.length != seg.length - 1) return false;
            for (int i = 0; i < p.length; i++) if (!p[i].equals("*") && !p[i].equals(seg[i + 1])) return false;
            return true;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object result;
        try {
            Req r = new Req(ex);
            // All store access runs here under the lock, one request at a time.
            synchronized (this) {
                result = route(r);
            }
        } catch (HttpError e) {
            status = e.status;
            result = json("error", e.code, "message", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            result = json("error", "INTERNAL", "message", e.toString());
        }
        // The result type picks the body: bytes are served as JPEG, a String (only the login page)
        // as HTML, and anything else as JSON from toString.
        byte[] out = result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", result instanceof byte[] ? "image/jpeg"
                : result instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        // The exact length is sent, so the response is not chunked.
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static HttpError bad(String code, String message) {
        return new HttpError(400, code, message);
    }

    private static HttpError notFound() {
        return new HttpError(404, "NOT_FOUND", "No such resource");
    }

    private static HttpError forbidden() {
        return new HttpError(403, "FORBIDDEN", "Not yours");
    }

    // ---- routing

    private Object route(Req r) {
        // The first segment decides: only /v2 goes on to the table below.
        switch (r.seg[0]) {
            case "login":
                if (r.method.equals("GET") && r.seg.length == 1) return loginPage();
                throw notFound();
            case "images":
                // An image URL needs exactly three segments, and only the middle one is looked up:
                // /images/12/medium.jpg reads key "12".
                byte[] image = r.seg.length == 3 ? images.get(r.seg[1]) : null;
                if (image == null || !r.method.equals("GET")) throw notFound();
                return image;
            case "weibo":
                return weibo(r);
            case "v2":
                break;
            default:
                throw notFound();
        }
        // These routes come before the token check, so they work without signing in.
        if (r.is("POST", "login")) return login(r);
        if (r.is("POST", "email/signup")) return signup(r, "email");
        if (r.is("POST", "migration/signup")) return signup(r, "migration");
        if (r.is("POST", "weibo/signup")) return signup(r, "weibo");
        if (r.is("POST", "phone/signup")) return signup(r, "phone");
        if (r.is("POST", "weibo/login")) return weiboLogin(r);
        if (r.is("POST", "phone/sms")) return sendSms(r);
        if (r.is("POST", "phone/verify")) return verifySms(r);

        // A missing header or an unknown token gives 401 below.
        r.me = r.bearer() == null ? null : tokens.get(r.bearer());
        if (r.me == null) throw new HttpError(401, "UNAUTHORIZED", "A valid bearer token is needed");
        Account account = accounts.get(r.me);
        // "" for a bare /v2, which then matches no route.
        String type = r.seg.length > 1 ? r.at(0) : "";
        // These flags restrict the wildcard like, likes, reports and comments routes to pictures,
        // shares and comments, so PUT /v2/users/5/like gives 404.
        boolean likeable = type.equals("pictures") || type.equals("shares") || type.equals("comments");
        boolean commentable = type.equals("pictures") || type.equals("shares");

        if (r.is("GET", "pictures")) return browse(r);
        if (r.is("POST", "pictures")) return uploadPicture(r);
        if (r.is("GET", "pictures/*")) return getPicture(r, r.at(1));
        if (r.is("DELETE", "pictures/*")) return deletePicture(r, r.at(1));
        if (r.is("GET", "streetstyle")) return streetstyle(r, account);
        if (r.is("POST", "shares")) return postShare(r);
        if (r.is("GET", "shares/*")) return getShare(r, r.at(1));
        if (r.is("DELETE", "shares/*")) return deleteShare(r, r.at(1));
        if (commentable && r.is("GET", "*/*/comments")) return getComments(r);
        if (commentable && r.is("POST", "*/*/comments")) return postComment(r);
        if (r.is("GET", "comments/*")) return getComment(r, r.at(1));
        if (r.is("DELETE", "comments/*")) return deleteComment(r, r.at(1));
        if (likeable && (r.is("PUT", "*/*/like") || r.is("DELETE", "*/*/like"))) return like(r);
        if (likeable && r.is("GET", "*/*/likes")) return likers(r);
        if (likeable && r.is("POST", "*/*/reports")) return report(r);
        if (r.is("GET", "venues/*")) return getVenue(r, r.at(1));
        if (r.is("GET", "hashtags")) return searchHashtags(r);
        if (r.is("GET", "hashtags/*")) return getHashtag(r, r.at(1));
        if (r.is("GET", "users")) return searchUsers(r);
        // existingUser answers 404 before a bundle is built.
        if (r.is("GET", "users/*")) return bundle(r, "users", List.of(existingUser(r.at(1)).id), 0, 1);
        if (r.is("GET", "users/*/pictures")) return userPictures(r, r.at(1));
        if (r.is("GET", "users/*/profile-pictures")) return profilePictures(r, r.at(1));
        if (r.is("GET", "users/*/followers")) return followList(r, r.at(1), true);
        if (r.is("GET", "users/*/following")) return followList(r, r.at(1), false);
        if (r.is("GET", "me")) return bundle(r, "users", List.of(r.me), 0, 1);
        if (r.is("PATCH", "me")) return patchMe(r);
        if (r.is("GET", "me/account")) return one(r, "accounts", accountJson(account));
        if (r.is("PATCH", "me/account")) return patchAccount(r, account);
        if (r.is("GET", "me/feed")) return feed(r);
        if (r.is("GET", "me/recommended-users")) return recommended(r);
        if (r.is("GET", "me/messageable-users")) return messageable(r);
        // A follow, unfollow, block or unblock of the user in the third segment, decided inside
        // relationship.
        if (r.is("PUT", "me/relationships/*") || r.is("DELETE", "me/relationships/*")) return relationship(r, r.at(2));
        if (r.is("GET", "me/notifications")) return getNotifications(r);
        if (r.is("PATCH", "me/notifications")) return readNotifications(r);
        if (r.is("GET", "me/conversations")) return getConversations(r);
        if (r.is("GET", "conversations/*/messages")) return getMessages(r, r.at(1));
        if (r.is("POST", "conversations/*/messages")) return postMessage(r, r.at(1));
        if (r.is("PATCH", "conversations/*")) return patchConversation(r, r.at(1));
        if (r.is("DELETE", "conversations/*")) return deleteConversation(r, r.at(1));
        if (r.is("POST", "me/contacts/match")) return matchContacts(r);
        if (r.is("POST", "me/invitations")) return invite(r);
        if (r.is("GET", "me/devices")) return devices(r, account);
        if (r.is("POST", "me/devices")) return postDevice(r, account);
        // at(2) is the device id.
        if (r.is("PATCH", "me/devices/*")) return patchDevice(r, account, r.at(2));
        if (r.is("DELETE", "me/devices/*")) return deleteDevice(account, r.at(2));
        if (r.is("GET", "me/networks/sina_weibo")) return getWeiboNetwork(r, account);
        if (r.is("POST", "me/networks/sina_weibo")) return linkWeibo(r, account);
        if (r.is("POST", "me/networks/sina_weibo/unlink")) return unlinkWeibo(r, account);
        throw notFound();
    }

    // ---- sign-in: signup, login, SMS codes, Weibo

    private JsonObject signup(Req r, String kind) {
        // All four signup kinds need a multipart body.
        Map<String, Multipart.Part> parts = Multipart.parse(r.header("Content-Type"), r.body);
        if (parts == null) throw bad("NOT_MULTIPART", "A multipart body is expected");
        JsonObject f = new JsonObject();
        byte[] picture = null;
        for (Multipart.Part part : parts.values()) {
            // A part with a filename or an image/ type is the profile picture. The last such part
            // wins, and an empty one means no picture.
            if (part.filename != null || (part.contentType != null && part.contentType.startsWith("image/"))) {
                picture = part.data.length > 0 ? part.data : null;
            } else if (part.name.equals("data")) {
                try {
                    // The fields of the "data" JSON object are merged in. Any later part or field
                    // with the same name replaces an earlier one.
                    JsonParser.parseString(part.text()).getAsJsonObject().entrySet().forEach(e -> f.add(e.getKey(), e.getValue()));
                } catch (RuntimeException e) {
                    throw bad("INVALID_JSON", "The data part is not a JSON object");
                }
            } else {
                f.addProperty(part.name, part.text());
            }
        }
        // Email is trimmed and lower-cased; a missing field gives "".
        String email = str(f, "email").trim().toLowerCase(Locale.ROOT), password = str(f, "password");
        // A Weibo signup needs a bearer token from the Weibo exchange, not an app token.
        String weiboUid = kind.equals("weibo") && r.bearer() != null ? weiboTokens.get(r.bearer()) : null;
        if (kind.equals("weibo") && weiboUid == null) throw new HttpError(401, "UNAUTHORIZED", "A valid Weibo token is needed");
        // A Weibo uid may belong to one account only.
        if (weiboUid != null && account(x -> weiboUid.equals(x.weiboUid)) != null) {
            throw bad("NETWORK_ALREADY_LINKED", "This Weibo account is linked");
        }
        String phone = kind.equals("phone") ? phoneKey(str(f, "country_code"), str(f, "phone_number")) : null;
        if (phone != null) {
            // The SMS code is checked before the duplicate-number check, so a wrong code gives
            // INVALID_CODE first.
            checkCode(phone, str(f, "verification_code"));
            if (account(x -> phone.equals(x.phoneKey)) != null) throw bad("NUMBER_TAKEN", "number already registered");
        }
        // Email and migration signups need a valid email and a password. Weibo and phone signups
        // may leave out the email, but one they give must be valid.
        boolean needsPassword = kind.equals("email") || kind.equals("migration");
        if ((needsPassword || !email.isEmpty()) && !email.matches(EMAIL)) throw bad("INVALID_EMAIL", "email is not valid");
        if (needsPassword && password.isEmpty()) throw bad("MISSING_PASSWORD", "password is needed");
        if (!email.isEmpty() && account(x -> email.equals(x.email)) != null) {
            throw bad("EMAIL_ALREADY_EXISTS", "email already exists");
        }
        // Checks given_name and then surname, so a body missing both gives MISSING_GIVEN_NAME.
        for (String field : new String[] {"given_name", "surname"}) {
            if (str(f, field).trim().isEmpty()) throw bad("MISSING_" + field.toUpperCase(Locale.ROOT), field + " is needed");
        }
        // Every check above runs before anything is stored.
        User u = new User();
        u.givenName = str(f, "given_name").trim();
        u.surname = str(f, "surname").trim();
        u.gender = str(f, "gender");
        u.city = str(f, "city");
        users.put(u.id, u);
        Account a = new Account();
        a.userId = u.id;
        a.email = email.isEmpty() ? null : email;
        a.password = password;
        a.phoneKey = phone;
        a.weiboUid = weiboUid;
        a.weiboToken = weiboUid == null ? null : r.bearer();
        accounts.put(u.id, a);
        // The code is used up, so it cannot open a second signup.
        if (phone != null) smsCodes.remove(phone);
        if (picture != null) u.profilePicture = newPicture(u.id, picture).id;
        // Signup answers like login, with a fresh access token.
        return authData(a);
    }

    private JsonObject authData(Account a) {
        // 16 random bytes give a 32-character token. Earlier tokens of the account stay valid.
        String token = randomHex(16);
        tokens.put(token, a.userId);
        return json("access_token", token, "token_type", "bearer", "refresh_token", randomHex(16),
                "expires_in", TOKEN_LIFETIME_S, "user_id", a.userId);
    }

    private JsonObject login(Req r) {
        JsonObject b = r.json();
        // The "email" field may hold an email or a phone number.
        String login = str(b, "email").trim().toLowerCase(Locale.ROOT);
        for (Account a : accounts.values()) {
            // For phones, everything but + and digits is stripped: "+86 138-0013-8000" matches the
            // key "+8613800138000".
            boolean named = login.equals(a.email) || (a.phoneKey != null && login.replaceAll("[^+0-9]", "").equals(a.phoneKey));
            // Accounts with an empty password never log in this way. The first match in signup
            // order wins.
            if (named && !a.password.isEmpty() && a.password.equals(str(b, "password"))) return authData(a);
        }
        throw bad("INVALID_CREDENTIALS", "Wrong email or password");
    }

    /**
     * Served at GET /login. It posts JSON to /v2/login and passes the token fields, renamed to
     * camelCase, to window.android.success, which the page itself does not define, so whatever
     * hosts the page must supply it.
     */
    private static String loginPage() {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Log in</title></head><body>"
                + "<form id=\"f\"><input name=\"email\" type=\"email\" placeholder=\"Email\">"
                + "<input name=\"password\" type=\"password\" placeholder=\"Password\"><button>Log in</button></form>"
                + "<p id=\"err\"></p><script>\n"
                + "document.getElementById('f').onsubmit = function (e) {\n"
                + "  e.preventDefault();\n"
                + "  var f = e.target, x = new XMLHttpRequest();\n"
                + "  x.open('POST', '/v2/login');\n"
                + "  x.setRequestHeader('Content-Type', 'application/json');\n"
                + "  x.onload = function () {\n"
                + "    if (x.status != 200) { document.getElementById('err').textContent = 'Wrong email or password'; return; }\n"
                + "    var a = JSON.parse(x.responseText);\n"
                + "    window.android.success(JSON.stringify({accessToken: a.access_token, userId: a.user_id,"
                + " tokenType: a.token_type, refreshToken: a.refresh_token, expiresIn: a.expires_in}));\n"
                + "  };\n"
                + "  x.send(JSON.stringify({email: f.email.value, password: f.password.value}));\n"
                + "};\n</script></body></html>";
    }

    private static String phoneKey(String countryCode, String number) {
        String cc = countryCode == null ? "" : countryCode.trim();
        String n = number == null ? "" : number.trim();
        // A null or blank country code or number fails here. The country code is an optional + and
        // 1 to 4 digits; the number may hold only digits, spaces, parentheses and hyphens.
        if (!cc.matches("\\+?[0-9]{1,4}") || !n.matches("[0-9 ()-]+")) throw bad("INVALID_NUMBER", "number is not valid");
        String digits = n.replaceAll("[^0-9]", "");
        if (digits.length() < 5 || digits.length() > 15) throw bad("INVALID_NUMBER", "number is not valid");
        // For example, "+86" and "138-0013-8000" give 11 digits and the key "+8613800138000".
        return "+" + cc.replace("+", "") + digits;
    }

    private JsonObject sendSms(Req r) {
        JsonObject b = r.json();
        String key = phoneKey(str(b, "country_code"), str(b, "phone_number"));
        // Codes are not sent to numbers that already have an account.
        if (account(x -> key.equals(x.phoneKey)) != null) throw bad("NUMBER_TAKEN", "number already registered");
        Sms sms = smsCodes.computeIfAbsent(key, k -> new Sms());
        long now = System.currentTimeMillis();
        // A new UTC day resets the count, so a sixth request on the same day gives
        // DAILY_RATE_LIMIT_REACHED.
        if (sms.day != now / 86400000L) {
            sms.day = now / 86400000L;
            sms.sentToday = 0;
        }
        if (sms.sentToday >= SMS_PER_DAY) throw bad("DAILY_RATE_LIMIT_REACHED", "too many codes today");
        sms.sentToday++;
        // Six digits with leading zeros: 42 gives "000042". Each send replaces the code and
        // restarts its ten minutes.
        sms.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        sms.sentAt = now;
        // The code is not in the answer; tests read it through smsCode().
        return envelope(new JsonObject(), 0, 0);
    }

    private JsonObject verifySms(Req r) {
        JsonObject b = r.json();
        // Checking does not use the code up, so signup can check it again.
        checkCode(phoneKey(str(b, "country_code"), str(b, "phone_number")), str(b, "code"));
        return envelope(new JsonObject(), 0, 0);
    }

    private void checkCode(String key, String code) {
        Sms sms = smsCodes.get(key);
        // A wrong code is reported before an expired one.
        if (sms == null || sms.code == null || !sms.code.equals(code.trim())) throw bad("INVALID_CODE", "wrong code");
        if (System.currentTimeMillis() - sms.sentAt > CODE_LIFETIME_MS) throw bad("EXPIRED_CONFIRMATION_CODE", "code expired");
    }

    private JsonObject weiboLogin(Req r) {
        String uid = r.bearer() == null ? null : weiboTokens.get(r.bearer());
        // The token must be a Weibo token, and its uid must equal the body's uid.
        if (uid == null || !uid.equals(str(r.json(), "uid"))) throw new HttpError(401, "UNAUTHORIZED", "Weibo token not valid");
        Account a = account(x -> uid.equals(x.weiboUid));
        // A valid Weibo identity with no linked account gives 404.
        if (a == null) throw notFound();
        return authData(a);
    }

    private Object weibo(Req r) {
        // Joins the segments without slashes at the ends, such as "weibo/2/users/show.json".
        String path = String.join("/", r.seg);
        if (r.method.equals("POST") && path.equals("weibo/oauth2/access_token")) {
            JsonObject form = r.json();
            // The code may come from the body or the query, and removing it makes it single-use.
            String uid = weiboCodes.remove(form.has("code") ? str(form, "code") : r.query.getOrDefault("code", ""));
            if (uid == null) throw bad("invalid_grant", "code not valid");
            String token = randomHex(16);
            weiboTokens.put(token, uid);
            return json("access_token", token, "expires_in", TOKEN_LIFETIME_S, "remind_in", String.valueOf(TOKEN_LIFETIME_S), "uid", uid);
        }
        // Every other Weibo path needs an access_token query parameter.
        String uid = weiboTokens.get(r.query.getOrDefault("access_token", ""));
        if (uid == null) throw new HttpError(401, "invalid_access_token", "token not valid");
        if (r.method.equals("GET") && path.equals("weibo/2/users/show.json")) {
            // The user is looked up by the uid query, not by the uid of the token.
            WeiboIdentity w = weiboUsers.get(r.query.getOrDefault("uid", ""));
            if (w == null) throw notFound();
            String avatar = images.containsKey("weibo" + w.uid) ? url + "/images/weibo" + w.uid + "/avatar.jpg" : null;
            // The uid is given both as a number (id) and as a string (idstr).
            return json("id", Long.parseLong(w.uid), "idstr", w.uid, "gender", w.gender, "avatar_large", avatar, "profile_image_url", avatar);
        }
        String email = weiboUsers.get(uid).email;
        // Answers only when the token's identity has an email; otherwise it gives 404.
        if (r.method.equals("GET") && path.equals("weibo/2/account/profile/email.json") && email != null) return json("email", email);
        throw notFound();
    }

    // ---- pictures, shares, comments, likes

    private Picture newPicture(String owner, byte[] bytes) {
        Picture p = new Picture();
        p.owner = owner;
        try {
            // ImageIO.read returns null for bytes it cannot decode, and such a picture is still
            // stored with size 0×0. Only a read error gives INVALID_IMAGE.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image != null) {
                p.width = image.getWidth();
                p.height = image.getHeight();
            }
        } catch (IOException e) {
            throw bad("INVALID_IMAGE", "The image cannot be read");
        }
        pictures.put(p.id, p);
        // The bytes are stored as sent and served back under /images/<id>/.
        images.put(p.id, bytes);
        return p;
    }

    private JsonObject uploadPicture(Req r) {
        if (r.body.length == 0) throw bad("MISSING_IMAGE", "The body must hold the image");
        // The raw body is the image itself, not a multipart body.
        return bundle(r, "pictures", List.of(newPicture(r.me, r.body).id), 0, 1);
    }

    private Picture picture(String id, String me) {
        Picture p = pictures.get(id);
        // A picture whose owner is blocked either way answers 404, just like a missing one.
        if (p == null || blocked(me, p.owner)) throw notFound();
        return p;
    }

    private JsonObject getPicture(Req r, String id) {
        Picture p = picture(id, r.me);
        Out out = new Out(r.me, "pictures");
        addPicture(out, p.id);
        if (p.share != null) addShare(out, p.share);
        // The primary picture comes first, then its share and its comments newest first. Each add
        // call also pulls in the objects it refers to.
        for (String c : newestFirst(p.comments)) addComment(out, c);
        return out.root(0, 1);
    }

    private JsonObject browse(Req r) {
        // Compared lower-cased, because tags() lower-cases too.
        String tag = r.query.containsKey("hashtag") ? r.query.get("hashtag").toLowerCase(Locale.ROOT) : null;
        List<String> ids = new ArrayList<>();
        for (Picture p : sharedPictures(r.me)) if (tag == null || tags(p).contains(tag)) ids.add(p.id);
        return page(r, "pictures", ids);
    }

    private JsonObject deletePicture(Req r, String id) {
        Picture p = picture(id, r.me);
        // Only the owner may delete.
        if (!p.owner.equals(r.me)) throw forbidden();
        removePicture(p);
        Share s = p.share == null ? null : shares.get(p.share);
        // A share left with no pictures is deleted too.
        if (s != null && s.pictures.isEmpty()) removeShare(s);
        return envelope(new JsonObject(), 0, 0);
    }

    private void removePicture(Picture p) {
        pictures.remove(p.id);
        images.remove(p.id);
        // Deleting cascades: the picture's comments, its place in shares, profile pictures that
        // use it, and notifications that name it.
        for (String c : p.comments) comments.remove(c);
        for (Share s : shares.values()) s.pictures.remove(p.id);
        for (User u : users.values()) if (p.id.equals(u.profilePicture)) u.profilePicture = null;
        forgetNotifications(p.id);
    }

    private void removeShare(Share s) {
        shares.remove(s.id);
        // Iterates over a copy because removePicture removes ids from s.pictures; iterating the
        // live list would throw ConcurrentModificationException.
        for (String id : new ArrayList<>(s.pictures)) removePicture(pictures.get(id));
        forgetNotifications(s.id);
    }

    private JsonObject streetstyle(Req r, Account account) {
        List<String> ids = account.streetstyle != null && pictures.containsKey(account.streetstyle)
                ? List.of(account.streetstyle) : List.of();
        // Empty once the street-style picture is deleted.
        return bundle(r, "pictures", ids, 0, ids.size());
    }

    private JsonObject postShare(Req r) {
        JsonObject b = r.json();
        JsonArray ids = array(b, "pictures");
        if (ids.size() == 0) throw bad("MISSING_PICTURES", "A share needs pictures");
        Share s = new Share();
        s.owner = r.me;
        s.caption = str(b, "caption");
        s.entities = array(b, "entities");
        for (JsonElement e : ids) {
            Picture p = pictures.get(e.getAsString());
            // All ids are checked before any picture is changed, so one bad id leaves every
            // picture unshared.
            if (p == null || !p.owner.equals(r.me) || p.share != null) throw bad("INVALID_PICTURE", "Not an unshared picture of yours");
            s.pictures.add(p.id);
        }
        for (String id : s.pictures) {
            Picture p = pictures.get(id);
            // Each picture gets the share's caption and entities, so hashtag search finds it.
            p.share = s.id;
            p.caption = s.caption;
            p.entities = s.entities;
        }
        JsonElement venue = b.get("venue");
        if (venue != null && !venue.isJsonNull()) {
            String name = venue.isJsonObject() ? str(venue.getAsJsonObject(), "name") : venue.getAsString();
            // The venue may be an object with id and name, or a bare name.
            String known = venue.isJsonObject() ? str(venue.getAsJsonObject(), "id") : name;
            // A known venue id is reused; anything else gets a new id. For example, the string
            // "Cafe" is not an id, so it gets a new id such as "57" with the name "Cafe", and the
            // next "Cafe" gets another id.
            s.venue = venues.containsKey(known) ? known : String.valueOf(++lastId);
            venues.putIfAbsent(s.venue, name);
        }
        shares.put(s.id, s);
        return bundle(r, "shares", List.of(s.id), 0, 1);
    }

    private JsonObject getShare(Req r, String id) {
        Share s = shares.get(id);
        if (s == null || blocked(r.me, s.owner)) throw notFound();
        return bundle(r, "shares", List.of(id), 0, 1);
    }

    private JsonObject deleteShare(Req r, String id) {
        Share s = shares.get(id);
        // There is no block check here, since only the owner gets past the next line.
        if (s == null) throw notFound();
        if (!s.owner.equals(r.me)) throw forbidden();
        removeShare(s);
        return envelope(new JsonObject(), 0, 0);
    }

    /** The comment ids of a picture or share, oldest first, and its owner. */
    private List<String> commentsOf(String type, String id, String me, String[] owner) {
        if (type.equals("pictures")) {
            Picture p = picture(id, me);
            owner[0] = p.owner;
            // Returns the live list, so callers can add to or remove from it. The owner comes back
            // through the one-element array.
            return p.comments;
        }
        Share s = shares.get(id);
        if (s == null || s.pictures.isEmpty() || blocked(me, s.owner)) throw notFound();
        owner[0] = s.owner;
        // A share's comments are stored on its first picture, and a share without pictures gives
        // 404.
        return pictures.get(s.pictures.get(0)).comments;
    }

    private JsonObject getComments(Req r) {
        return page(r, "comments", newestFirst(commentsOf(r.at(0), r.at(1), r.me, new String[1])));
    }

    private JsonObject postComment(Req r) {
        String[] owner = new String[1];
        List<String> list = commentsOf(r.at(0), r.at(1), r.me, owner);
        JsonObject b = r.json();
        if (str(b, "value").trim().isEmpty()) throw bad("EMPTY_COMMENT", "A comment needs a value");
        Comment c = new Comment();
        c.owner = r.me;
        c.parentType = r.at(0).equals("pictures") ? "picture" : "share";
        c.parentId = r.at(1);
        c.value = str(b, "value");
        c.entities = array(b, "entities");
        // For a picture inside a share, the top object is the share.
        String[] created = {c.id, "comment"}, linked = {c.parentId, c.parentType}, top = topOf(c.parentType, c.parentId);
        Set<String> earlier = new LinkedHashSet<>();
        // The earlier commenters are collected before the new comment is added. For example, on
        // A's picture with comments by B, C and B, a comment by D tells A as "owner" and tells B
        // and C once each as "commented".
        for (String id : list) earlier.add(comments.get(id).owner);
        list.add(c.id);
        comments.put(c.id, c);
        tell(owner[0], "comment", "owner", r.me, created, linked, top);
        for (String u : earlier) if (!u.equals(owner[0])) tell(u, "comment", "commented", r.me, created, linked, top);
        Out out = new Out(r.me, "comments");
        addComment(out, c.id);
        // The answer also carries the parent, with its comment list updated.
        if (c.parentType.equals("picture")) addPicture(out, c.parentId);
        else addShare(out, c.parentId);
        return out.root(0, 1);
    }

    private String[] topOf(String type, String id) {
        // A picture in a share has the share as its top-level object; anything else is its own
        // top.
        if (type.equals("picture") && pictures.get(id).share != null) return new String[] {pictures.get(id).share, "share"};
        return new String[] {id, type};
    }

    private JsonObject getComment(Req r, String id) {
        Comment c = comments.get(id);
        if (c == null || blocked(r.me, c.owner)) throw notFound();
        return bundle(r, "comments", List.of(id), 0, 1);
    }

    private JsonObject deleteComment(Req r, String id) {
        Comment c = comments.get(id);
        if (c == null) throw notFound();
        String[] owner = new String[1];
        // A blocked or missing parent gives 404 here.
        List<String> list = commentsOf(c.parentType + "s", c.parentId, r.me, owner);
        // The comment's author or the owner of the parent may delete it.
        if (!c.owner.equals(r.me) && !owner[0].equals(r.me)) throw forbidden();
        list.remove(id);
        comments.remove(id);
        forgetNotifications(id);
        return envelope(new JsonObject(), 0, 0);
    }

    /** The like set of a picture or comment; a share's likes are those of its first picture. */
    private Set<String> likesOf(String type, String id, String me, String[] owner) {
        if (type.equals("comments")) {
            Comment c = comments.get(id);
            if (c == null || blocked(me, c.owner)) throw notFound();
            owner[0] = c.owner;
            return c.likes;
        }
        Picture p;
        if (type.equals("shares")) {
            Share s = shares.get(id);
            if (s == null || s.pictures.isEmpty()) throw notFound();
            // A share's likes live on its first picture.
            p = picture(s.pictures.get(0), me);
        } else {
            p = picture(id, me);
        }
        owner[0] = p.owner;
        return p.likes;
    }

    private JsonObject like(Req r) {
        String[] owner = new String[1];
        Set<String> likes = likesOf(r.at(0), r.at(1), r.me, owner);
        // Drops the trailing "s": "shares" becomes "share".
        String type = r.at(0).substring(0, r.at(0).length() - 1);
        String[] linked = {r.at(1), type};
        // A like on a share is recorded against its first picture.
        if (type.equals("share")) linked = new String[] {shares.get(r.at(1)).pictures.get(0), "picture"};
        // Liking twice changes nothing and sends no second notification.
        if (r.method.equals("PUT") && likes.add(r.me)) {
            String[] top = type.equals("comment")
                    ? topOf(comments.get(r.at(1)).parentType, comments.get(r.at(1)).parentId) : topOf(linked[1], linked[0]);
            tell(owner[0], "like", "owner", r.me, linked, linked, top);
        } else if (r.method.equals("DELETE") && likes.remove(r.me)) {
            String[] l = linked;
            // Unliking removes this user's like notification for the same object.
            notifications.removeIf(n -> n.kind.equals("like") && n.source.equals(r.me) && n.linked[0].equals(l[0]));
        }
        return bundle(r, r.at(0), List.of(r.at(1)), 0, 1);
    }

    private JsonObject likers(Req r) {
        // Likers are listed in the order they liked.
        return page(r, "users", new ArrayList<>(likesOf(r.at(0), r.at(1), r.me, new String[1])));
    }

    private JsonObject report(Req r) {
        // Pictures get the block check; shares and comments are only checked for existence.
        if (r.at(0).equals("pictures")) picture(r.at(1), r.me);
        else if (!(r.at(0).equals("shares") ? shares : comments).containsKey(r.at(1))) throw notFound();
        // Stored as, for example, "picture/7/spam"; a missing reason leaves the last part empty.
        reports.add(r.at(0).replaceAll("s$", "") + "/" + r.at(1) + "/" + str(r.json(), "reason"));
        return envelope(new JsonObject(), 0, 0);
    }

    private JsonObject getVenue(Req r, String id) {
        if (!venues.containsKey(id)) throw notFound();
        return bundle(r, "venues", List.of(id), 0, 1);
    }

    // ---- hashtags

    private static Set<String> tags(Picture p) {
        Set<String> tags = new LinkedHashSet<>();
        Matcher m = HASHTAG.matcher(p.caption == null ? "" : p.caption);
        while (m.find()) tags.add(m.group(1).toLowerCase(Locale.ROOT));
        for (JsonElement e : p.entities) {
            JsonObject res = e.isJsonObject() && e.getAsJsonObject().has("resource") ? e.getAsJsonObject().getAsJsonObject("resource") : null;
            if (res != null && "hashtag".equals(str(res, "type"))) tags.add(str(res, "id").toLowerCase(Locale.ROOT));
        }
        return tags;
    }

    private Map<String, Integer> tagCounts(String me) {
        Map<String, Integer> counts = new HashMap<>();
        // The count is the number of visible shared pictures carrying the tag.
        for (Picture p : sharedPictures(me)) for (String t : tags(p)) counts.merge(t, 1, Integer::sum);
        return counts;
    }

    private JsonObject getHashtag(Req r, String name) {
        String tag = name.toLowerCase(Locale.ROOT);
        // An unknown tag answers with count 0 instead of 404.
        return one(r, "hashtags", json("id", tag, "type", "hashtag", "count", tagCounts(r.me).getOrDefault(tag, 0)));
    }

    private JsonObject searchHashtags(Req r) {
        // A leading # in the query is ignored, and tags are matched by prefix.
        String q = r.query.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT).replace("#", "");
        Map<String, Integer> counts = tagCounts(r.me);
        List<String> found = new ArrayList<>();
        for (String t : counts.keySet()) if (t.startsWith(q)) found.add(t);
        // Sorted by count, highest first, then by name: with counts sun 3, summer 3 and sea 1, the
        // query "s" gives summer, sun, sea.
        found.sort(Comparator.<String>comparingInt(t -> -counts.get(t)).thenComparing(t -> t));
        Out out = new Out(r.me, "hashtags");
        // Only limit is applied, not offset, while total counts every match.
        for (String t : found.subList(0, Math.min(r.num("limit", 20), found.size()))) {
            out.put("hashtags", json("id", t, "type", "hashtag", "count", counts.get(t)));
        }
        return out.root(0, found.size());
    }

    // ---- users, relationships, feed

    private User existingUser(String id) {
        User u = users.get(id);
        if (u == null) throw notFound();
        return u;
    }

    private JsonObject searchUsers(Req r) {
        String q = r.query.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        List<String> ids = new ArrayList<>();
        for (User u : users.values()) {
            String email = accounts.get(u.id).email;
            // An empty query finds no one. A user matches by a substring of the shown name,
            // ignoring case, or by the exact email.
            if (!q.isEmpty() && !blocked(r.me, u.id)
                    && (name(u).toLowerCase(Locale.ROOT).contains(q) || q.equals(email))) ids.add(u.id);
        }
        return page(r, "users", ids);
    }

    private JsonObject userPictures(Req r, String id) {
        existingUser(id);
        List<String> ids = new ArrayList<>();
        // Only shared pictures are listed, newest first.
        for (Picture p : sharedPictures(r.me)) if (p.owner.equals(id)) ids.add(p.id);
        return page(r, "pictures", ids);
    }

    private JsonObject profilePictures(Req r, String id) {
        User u = existingUser(id);
        // At most one picture, and none when either user has blocked the other.
        List<String> ids = u.profilePicture == null || blocked(r.me, id) ? List.of() : List.of(u.profilePicture);
        return page(r, "pictures", ids);
    }

    private JsonObject followList(Req r, String id, boolean followers) {
        existingUser(id);
        List<String> ids = new ArrayList<>();
        for (String f : follows) {
            // Ids are numeric and never hold ">", so the split always gives two parts.
            String[] ab = f.split(">");
            if (followers ? ab[1].equals(id) : ab[0].equals(id)) ids.add(followers ? ab[0] : ab[1]);
        }
        // Reversed so the newest follows come first.
        Collections.reverse(ids);
        return page(r, "users", ids);
    }

    private JsonObject patchMe(Req r) {
        JsonObject b = r.json();
        User u = users.get(r.me);
        if (b.has("profile_picture")) {
            Picture p = pictures.get(str(b, "profile_picture"));
            // Only the caller's own picture can become the profile picture.
            if (p == null || !p.owner.equals(r.me)) throw bad("INVALID_PICTURE", "Not a picture of yours");
            u.profilePicture = p.id;
        }
        if (b.has("display_name")) u.displayName = str(b, "display_name").trim();
        if (b.has("given_name")) u.givenName = str(b, "given_name").trim();
        if (b.has("surname")) u.surname = str(b, "surname").trim();
        if (b.has("city")) u.city = str(b, "city").trim();
        if (b.has("gender")) u.gender = str(b, "gender");
        return bundle(r, "users", List.of(u.id), 0, 1);
    }

    private JsonObject patchAccount(Req r, Account a) {
        JsonObject b = r.json();
        if (b.has("email")) {
            String email = str(b, "email").trim().toLowerCase(Locale.ROOT);
            if (!email.matches(EMAIL)) throw bad("INVALID_EMAIL", "email is not valid");
            Account other = account(x -> email.equals(x.email));
            // The account's own current address is allowed again.
            if (other != null && other != a) throw bad("EMAIL_ALREADY_EXISTS", "email already exists");
            a.email = email;
        }
        if (b.has("pending_streetstyle")) a.pendingStreetstyle = b.get("pending_streetstyle").getAsBoolean();
        return one(r, "accounts", accountJson(a));
    }

    private JsonObject relationship(Req r, String other) {
        existingUser(other);
        if (other.equals(r.me)) throw bad("SELF", "That is you");
        JsonObject b = r.json();
        String edge = r.me + ">" + other;
        // DELETE unfollows and removes the follow notification.
        if (r.method.equals("DELETE")) {
            follows.remove(edge);
            notifications.removeIf(n -> n.kind.equals("follow") && n.source.equals(r.me) && n.recipient.equals(other));
        } else if (b.has("blocked")) {
            // Blocking also removes following in both directions. Unblocking removes only the
            // caller's own block, so the other user's block still counts in blocked().
            if (b.get("blocked").getAsBoolean()) {
                blocks.add(edge);
                follows.remove(edge);
                follows.remove(other + ">" + r.me);
            } else {
                blocks.remove(edge);
            }
        } else {
            // A plain PUT follows, unless either user has blocked the other.
            if (blocked(r.me, other)) throw bad("BLOCKED", "Interaction not allowed");
            // Only a new follow sends a notification.
            if (follows.add(edge)) {
                String[] user = {other, "user"};
                tell(other, "follow", "owner", r.me, new String[] {r.me, "user"}, user, user);
            }
        }
        Out out = new Out(r.me, "relationships");
        out.put("relationships", relationshipJson(r.me, other));
        addUser(out, other);
        return out.root(0, 1);
    }

    private JsonObject feed(Req r) {
        List<String> ids = new ArrayList<>();
        // Inserting at the front gives the caller's own and followed shares, newest first.
        for (Share s : shares.values()) if (s.owner.equals(r.me) || follows.contains(r.me + ">" + s.owner)) ids.add(0, s.id);
        return page(r, "shares", ids);
    }

    private int followerCount(String id) {
        int n = 0;
        // The ">" anchors the match: "12>13" does not end with ">3".
        for (String f : follows) if (f.endsWith(">" + id)) n++;
        return n;
    }

    private JsonObject recommended(Req r) {
        List<String> ids = new ArrayList<>();
        // Leaves out the caller, blocked users and users already followed, newest first.
        for (String id : users.keySet()) if (!id.equals(r.me) && !blocked(r.me, id) && !follows.contains(r.me + ">" + id)) ids.add(0, id);
        // List.sort is stable, so users with equal follower counts keep newest-first order.
        ids.sort(Comparator.comparingInt(id -> -followerCount(id)));
        return page(r, "users", ids);
    }

    private JsonObject messageable(Req r) {
        String filter = r.query.getOrDefault("filter", "").trim().toLowerCase(Locale.ROOT);
        List<String> ids = new ArrayList<>();
        for (User u : users.values()) {
            // Following in either direction makes a user messageable; an empty filter matches
            // every name.
            boolean related = follows.contains(r.me + ">" + u.id) || follows.contains(u.id + ">" + r.me);
            if (related && !blocked(r.me, u.id) && name(u).toLowerCase(Locale.ROOT).contains(filter)) ids.add(u.id);
        }
        return page(r, "users", ids);
    }

    // ---- notifications, conversations

    private void tell(String recipient, String kind, String relevance, String source,
            String[] created, String[] linked, String[] top) {
        // Nobody is told about their own action.
        if (recipient.equals(source)) return;
        Notification n = new Notification();
        n.recipient = recipient;
        n.kind = kind;
        n.relevance = relevance;
        n.source = source;
        n.created = created;
        n.linked = linked;
        n.top = top;
        notifications.add(n);
    }

    private void forgetNotifications(String id) {
        // Drops every notification that names the id in any slot.
        notifications.removeIf(n -> n.created[0].equals(id) || n.linked[0].equals(id) || n.top[0].equals(id));
    }

    private List<Notification> notificationsOf(String me) {
        List<Notification> mine = new ArrayList<>();
        // Newest first.
        for (Notification n : notifications) if (n.recipient.equals(me)) mine.add(0, n);
        return mine;
    }

    private JsonObject getNotifications(Req r) {
        List<String> ids = new ArrayList<>();
        for (Notification n : notificationsOf(r.me)) ids.add(n.id);
        return page(r, "notifications", ids);
    }

    private JsonObject readNotifications(Req r) {
        // A body without "read" marks all as read; "read": false marks all as unread.
        boolean read = !r.json().has("read") || r.json().get("read").getAsBoolean();
        for (Notification n : notificationsOf(r.me)) n.read = read;
        return getNotifications(r);
    }

    private Conversation conversation(String me, String other, boolean create) {
        if (other.equals(me) || !users.containsKey(other)) throw notFound();
        // String order, not numeric order: users "9" and "10" share the key "10:9".
        String key = me.compareTo(other) < 0 ? me + ":" + other : other + ":" + me;
        Conversation c = conversations.get(key);
        // Only GET and POST of messages create a conversation; PATCH and DELETE need one to exist.
        if (c == null && create) {
            c = new Conversation();
            c.a = me;
            c.b = other;
            conversations.put(key, c);
        }
        if (c == null) throw notFound();
        return c;
    }

    private static List<Message> visible(Conversation c, String me) {
        // Messages before this user's clear point are hidden from them only. The min guards the
        // start index.
        return c.messages.subList(Math.min(c.clearedAt.getOrDefault(me, 0), c.messages.size()), c.messages.size());
    }

    private JsonObject getConversations(Req r) {
        List<Conversation> list = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            if ((c.a.equals(r.me) || c.b.equals(r.me)) && !visible(c, r.me).isEmpty()) list.add(c);
        }
        // Sorted by the seq of the last message, newest first, even if the user cleared it.
        list.sort(Comparator.comparingLong(c -> -c.messages.get(c.messages.size() - 1).seq));
        List<String> ids = new ArrayList<>();
        // A conversation's id is the other user's id.
        for (Conversation c : list) ids.add(c.a.equals(r.me) ? c.b : c.a);
        return page(r, "conversations", ids);
    }

    private JsonObject getMessages(Req r, String other) {
        // This GET creates an empty conversation when none exists.
        Conversation c = conversation(r.me, other, true);
        List<String> ids = new ArrayList<>();
        for (Message m : visible(c, r.me)) ids.add(0, m.id);
        Out out = new Out(r.me, "messages");
        int off = r.num("offset", 0), total = ids.size();
        for (String id : ids.subList(Math.min(off, total), Math.min(off + r.num("limit", 20), total))) addMessage(out, c, id, other);
        addConversation(out, other, false);
        return out.root(off, total);
    }

    private JsonObject postMessage(Req r, String other) {
        String value = str(r.json(), "value");
        if (value.trim().isEmpty()) throw bad("EMPTY_MESSAGE", "A message needs a value");
        // The block check runs only for existing users, so an unknown user falls through to 404 in
        // conversation().
        if (users.containsKey(other) && blocked(r.me, other)) throw bad("BLOCKED", "Interaction not allowed");
        Conversation c = conversation(r.me, other, true);
        Message m = new Message();
        m.owner = r.me;
        m.value = value;
        c.messages.add(m);
        // The recipient has unread messages; the sender has read them all.
        c.unread.add(other);
        c.unread.remove(r.me);
        String[] conv = {r.me, "conversation"};
        // Kind "message" is left out of unread_notifications by accountJson.
        tell(other, "message", "owner", r.me, new String[] {m.id, "message"}, conv, conv);
        Out out = new Out(r.me, "messages");
        addMessage(out, c, m.id, other);
        addConversation(out, other, false);
        return out.root(0, 1);
    }

    private JsonObject patchConversation(Req r, String other) {
        Conversation c = conversation(r.me, other, false);
        JsonObject b = r.json();
        // "unread": true marks the conversation unread; "unread": false or "read": true marks it
        // read.
        if (b.has("unread") && b.get("unread").getAsBoolean()) c.unread.add(r.me);
        else if (b.has("unread") || (b.has("read") && b.get("read").getAsBoolean())) c.unread.remove(r.me);
        return bundle(r, "conversations", List.of(other), 0, 1);
    }

    private JsonObject deleteConversation(Req r, String other) {
        Conversation c = conversation(r.me, other, false);
        // Hides every current message from this user only. The other user keeps them, and a new
        // message makes the conversation show again.
        c.clearedAt.put(r.me, c.messages.size());
        c.unread.remove(r.me);
        return envelope(new JsonObject(), 0, 0);
    }

    // ---- contacts, invitations, devices, linked networks

    private JsonObject matchContacts(Req r) {
        JsonObject b = r.json();
        if (!b.has("contacts") || !b.get("contacts").isJsonArray()) throw bad("MISSING_CONTACTS", "contacts are needed");
        Out out = new Out(r.me, "contacts");
        for (JsonElement e : b.getAsJsonArray("contacts")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            // Each contact in the answer gets a new id.
            c.addProperty("id", String.valueOf(++lastId));
            c.addProperty("type", "contact");
            String match = null;
            for (Account a : accounts.values()) {
                if (a.userId.equals(r.me) || blocked(r.me, a.userId)) continue;
                // Compares the MD5 hex of the stored email, and of the last six characters of the
                // phone key, with the contact's emails[].hash and phone_numbers[].hash_6 values,
                // ignoring case. The caller and blocked users are skipped, and the first account
                // in signup order wins.
                if (hashMatches(c, "emails", "hash", a.email == null ? null : md5(a.email))
                        || hashMatches(c, "phone_numbers", "hash_6", a.phoneKey == null ? null : md5(a.phoneKey.substring(a.phoneKey.length() - 6)))) {
                    match = a.userId;
                    break;
                }
            }
            c.add("other_user", match == null ? JsonNull.INSTANCE : obj(match, "user"));
            out.put("contacts", c);
            if (match != null) addUser(out, match);
        }
        // The total is the number of contacts sent.
        return out.root(0, out.data.getAsJsonArray("contacts").size());
    }

    private static boolean hashMatches(JsonObject contact, String list, String key, String hash) {
        if (hash == null || !contact.has(list)) return false;
        for (JsonElement e : contact.getAsJsonArray(list)) if (hash.equalsIgnoreCase(str(e.getAsJsonObject(), key))) return true;
        return false;
    }

    private JsonObject invite(Req r) {
        JsonObject b = r.json();
        // usage_count defaults to 1, and zero or a negative count gives 400.
        int count = b.has("usage_count") ? b.get("usage_count").getAsInt() : 1;
        if (count <= 0) throw bad("INVALID_USAGE_COUNT", "usage_count must be positive");
        String token = randomHex(8);
        invitations.put(token, json("id", token, "type", "invitation", "token", token, "remaining", count, "inviter", r.me));
        return one(r, "invitations", invitations.get(token));
    }

    private JsonObject devices(Req r, Account a) {
        Out out = new Out(r.me, "devices");
        for (JsonObject d : a.devices) out.put("devices", d);
        return out.root(0, a.devices.size());
    }

    private JsonObject postDevice(Req r, Account a) {
        JsonObject b = r.json();
        if (str(b, "device_token").isEmpty()) throw bad("MISSING_DEVICE_TOKEN", "device_token is needed");
        for (JsonObject d : a.devices) {
            // A known device token updates the existing entry instead of adding a second one.
            if (str(d, "device_token").equals(str(b, "device_token"))) return patchDevice(r, a, str(d, "id"));
        }
        JsonObject d = new JsonObject();
        d.addProperty("id", String.valueOf(++lastId));
        a.devices.add(d);
        return patchDevice(r, a, str(d, "id"));
    }

    private JsonObject patchDevice(Req r, Account a, String id) {
        for (JsonObject d : a.devices) {
            if (str(d, "id").equals(id)) {
                // Every body field is merged in, then id and type are set again so the body cannot
                // change them.
                r.json().entrySet().forEach(e -> d.add(e.getKey(), e.getValue()));
                d.addProperty("id", id);
                d.addProperty("type", "device");
                return one(r, "devices", d);
            }
        }
        throw notFound();
    }

    private JsonObject deleteDevice(Account a, String id) {
        // An unknown device id gives 404.
        if (!a.devices.removeIf(d -> str(d, "id").equals(id))) throw notFound();
        return envelope(new JsonObject(), 0, 0);
    }

    private JsonObject networkJson(Account a) {
        return json("id", "sina_weibo", "type", "network", "token", a.weiboToken, "network_uid", a.weiboUid);
    }

    private JsonObject getWeiboNetwork(Req r, Account a) {
        if (a.weiboUid == null) throw notFound();
        return one(r, "networks", networkJson(a));
    }

    private JsonObject linkWeibo(Req r, Account a) {
        String token = str(r.json(), "token");
        String uid = weiboTokens.get(token);
        // The token must come from the Weibo exchange.
        if (uid == null) throw bad("INVALID_TOKEN", "Weibo token not valid");
        Account other = account(x -> uid.equals(x.weiboUid));
        // Linking the same Weibo uid again to the same account is allowed and replaces the token.
        if (other != null && other != a) throw bad("NETWORK_ALREADY_LINKED", "This Weibo account is linked");
        a.weiboUid = uid;
        a.weiboToken = token;
        return one(r, "networks", networkJson(a));
    }

    private JsonObject unlinkWeibo(Req r, Account a) {
        // The body must name the uid that is linked; otherwise the answer is 404.
        if (a.weiboUid == null || !a.weiboUid.equals(str(r.json(), "network_uid"))) throw notFound();
        a.weiboUid = null;
        a.weiboToken = null;
        return envelope(new JsonObject(), 0, 0);
    }

    // ---- JSON of stored objects

    /** The data object of an answer, each object once, with what it refers to. */
    private final class Out {
        final JsonObject data = new JsonObject();
        /**
         * Holds "plural/id" keys, so an object reached by several paths (such as a user who owns
         * both a picture and a comment) is added once.
         */
        final Set<String> seen = new HashSet<>();
        final String me;

        Out(String me, String primary) {
            this.me = me;
            // The primary array is always present, even when empty.
            data.add(primary, new JsonArray());
        }

        void put(String plural, JsonObject o) {
            // A later put for an id already added is ignored, even if its content differs.
            if (!seen.add(plural + "/" + str(o, "id"))) return;
            if (!data.has(plural)) data.add(plural, new JsonArray());
            data.getAsJsonArray(plural).add(o);
        }

        JsonObject root(int offset, int total) {
            return envelope(data, offset, total);
        }
    }

    private static JsonObject envelope(JsonObject data, int offset, int total) {
        // Every answer has the shape {"data": ..., "pagination": {"offset": ..., "total": ...}}.
        return json("data", data, "pagination", json("offset", offset, "total", total));
    }

    private JsonObject one(Req r, String plural, JsonObject o) {
        Out out = new Out(r.me, plural);
        out.put(plural, o);
        return out.root(0, 1);
    }

    private JsonObject page(Req r, String plural, List<String> ids) {
        int off = r.num("offset", 0), total = ids.size();
        // limit defaults to 20. With 45 ids, offset 40 gives ids 40 to 44 and total 45; an offset
        // past the end gives an empty page.
        List<String> slice = ids.subList(Math.min(off, total), Math.min(off + r.num("limit", 20), total));
        return bundle(r, plural, slice, off, total);
    }

    private JsonObject bundle(Req r, String plural, List<String> ids, int offset, int total) {
        Out out = new Out(r.me, plural);
        for (String id : ids) {
            switch (plural) {
                case "users": addUser(out, id); break;
                case "pictures": addPicture(out, id); break;
                case "shares": addShare(out, id); break;
                case "comments": addComment(out, id); break;
                case "venues": out.put("venues", json("id", id, "type", "venue", "name", venues.get(id))); break;
                case "notifications": addNotification(out, id); break;
                // Anything not named above is treated as conversations, keyed by the other user's
                // id.
                default: addConversation(out, id, true); break;
            }
        }
        return out.root(offset, total);
    }

    private void addUser(Out out, String id) {
        User u = users.get(id);
        // All three thumbnail sizes use the square_180 URL, or "" when the user has no profile
        // picture.
        String thumb = u.profilePicture == null ? "" : imageUrl(u.profilePicture, "square_180");
        out.put("users", json("id", u.id, "type", "user", "given_name", u.givenName, "surname", u.surname,
                "display_name", u.displayName, "preferred_full_name", name(u), "gender", u.gender, "city", u.city,
                "profile_picture", u.profilePicture, "profile_thumb_30", thumb, "profile_thumb_50", thumb,
                "profile_thumb_100", thumb, "relationship", relationshipJson(out.me, u.id)));
    }

    private void addPicture(Out out, String id) {
        Picture p = pictures.get(id);
        // Missing pictures are skipped, so links to deleted objects do not fail.
        if (p == null) return;
        JsonObject images = new JsonObject();
        for (String f : IMAGE_FORMATS) images.addProperty(f, imageUrl(p.id, f));
        out.put("pictures", social(json("id", p.id, "type", "picture", "owner", p.owner, "share", p.share,
                "caption", p.caption, "entities", p.entities, "created_time", time(p.time), "images", images,
                "size", json("width", p.width, "height", p.height), "tags", new JsonArray()), p.likes, p.comments, out.me));
        addUser(out, p.owner);
    }

    private void addShare(Out out, String id) {
        Share s = shares.get(id);
        if (s == null) return;
        Picture first = s.pictures.isEmpty() ? null : pictures.get(s.pictures.get(0));
        out.put("shares", social(json("id", s.id, "type", "share", "owner", s.owner, "pictures", ids(s.pictures),
                "caption", s.caption, "entities", s.entities, "venue", s.venue, "is_staffpick", false,
                "public_link", url + "/s/" + s.id, "created_time", time(s.time)),
                first == null ? Set.of() : first.likes, first == null ? List.of() : first.comments, out.me));
        addUser(out, s.owner);
        // The share also brings in its owner, its pictures and its venue.
        for (String p : s.pictures) addPicture(out, p);
        if (s.venue != null) out.put("venues", json("id", s.venue, "type", "venue", "name", venues.get(s.venue)));
    }

    private void addComment(Out out, String id) {
        Comment c = comments.get(id);
        if (c == null) return;
        out.put("comments", social(json("id", c.id, "type", "comment", "owner", c.owner, "parent", obj(c.parentId, c.parentType),
                "value", c.value, "entities", c.entities, "created_time", time(c.time)), c.likes, null, out.me));
        addUser(out, c.owner);
    }

    /** Adds the like fields and, for comment lists (oldest first), the comment fields. */
    private static JsonObject social(JsonObject o, Set<String> likes, List<String> commentIds, String me) {
        o.addProperty("total_likes", likes.size());
        o.add("likes", ids(likes));
        o.addProperty("has_liked", likes.contains(me));
        // Always false, because every like is listed.
        o.addProperty("has_more_likes", false);
        if (commentIds != null) {
            o.addProperty("total_comments", commentIds.size());
            o.add("comments", ids(newestFirst(commentIds)));
        }
        return o;
    }

    private void addNotification(Out out, String id) {
        for (Notification n : notifications) {
            if (!n.id.equals(id)) continue;
            out.put("notifications", json("id", n.id, "type", "notification", "kind", n.kind, "relevance", n.relevance,
                    "source_user", n.source, "created_object", obj(n.created[0], n.created[1]),
                    "linked_object", obj(n.linked[0], n.linked[1]), "top_level_object", obj(n.top[0], n.top[1]),
                    "read", n.read, "created_time", time(n.time)));
            addUser(out, n.source);
            // Adds the objects each reference names, by type; message and conversation references
            // are skipped.
            for (String[] ref : new String[][] {n.created, n.linked, n.top}) {
                switch (ref[1]) {
                    case "picture": addPicture(out, ref[0]); break;
                    case "share": addShare(out, ref[0]); break;
                    case "comment": addComment(out, ref[0]); break;
                    case "user": addUser(out, ref[0]); break;
                    default: break;
                }
            }
        }
    }

    private void addConversation(Out out, String other, boolean withNewest) {
        // Throws 404 when the two users have no conversation.
        Conversation c = conversation(out.me, other, false);
        List<String> messageIds = new ArrayList<>();
        for (Message m : visible(c, out.me)) messageIds.add(0, m.id);
        out.put("conversations", json("id", other, "type", "conversation", "other_user", other,
                "users", ids(List.of(out.me, other)), "messages", ids(messageIds.subList(0, Math.min(20, messageIds.size()))),
                "total_messages", messageIds.size(), "newest_message", messageIds.isEmpty() ? null : messageIds.get(0),
                "read", !c.unread.contains(out.me)));
        // Conversation lists also carry the newest message itself.
        if (withNewest && !messageIds.isEmpty()) addMessage(out, c, messageIds.get(0), other);
        addUser(out, other);
    }

    private void addMessage(Out out, Conversation c, String id, String conversationId) {
        for (Message m : c.messages) {
            if (m.id.equals(id)) {
                out.put("messages", json("id", m.id, "type", "message", "owner", m.owner, "conversation", conversationId,
                        "value", m.value, "created_time", time(m.time)));
            }
        }
    }

    private JsonObject relationshipJson(String me, String other) {
        boolean allowed = !blocked(me, other);
        boolean someoneElse = allowed && !me.equals(other);
        // "blocked" shows only the caller's own block, while allows_interactions is false when
        // either user blocks. For the caller's own user, following and messages are false.
        return json("id", other, "type", "relationship", "blocked", blocks.contains(me + ">" + other),
                "following", follows.contains(me + ">" + other), "allows_interactions",
                json("comments", allowed, "following", someoneElse, "likes", allowed, "messages", someoneElse));
    }

    private JsonObject accountJson(Account a) {
        int unread = 0, messages = 0;
        // Message notifications are not counted; unread messages count conversations marked unread
        // for the user.
        for (Notification n : notificationsOf(a.userId)) if (!n.read && !n.kind.equals("message")) unread++;
        for (Conversation c : conversations.values()) if (c.unread.contains(a.userId)) messages++;
        return json("id", a.userId, "type", "account", "email", a.email, "unread_notifications", unread,
                "unread_messages", messages, "pending_streetstyle", a.pendingStreetstyle);
    }

    private String name(User u) {
        return u.displayName != null && !u.displayName.isEmpty() ? u.displayName : (u.givenName + " " + u.surname).trim();
    }

    private String imageUrl(String key, String format) {
        return url + "/images/" + key + "/" + format + ".jpg";
    }

    // ---- small helpers

    /** A JSON object from key/value pairs: strings, numbers, booleans, JSON elements or null. */
    private static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            // Values other than strings, numbers, booleans, JSON elements and null are stored as
            // their toString text.
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonObject obj(String id, String type) {
        return json("id", id, "type", type);
    }

    private boolean blocked(String a, String b) {
        // Symmetric: a block in either direction counts.
        return blocks.contains(a + ">" + b) || blocks.contains(b + ">" + a);
    }

    /** Pictures in shares whose owner is not blocked either way, newest first. */
    private List<Picture> sharedPictures(String me) {
        List<Picture> list = new ArrayList<>();
        for (Picture p : pictures.values()) if (p.share != null && !blocked(me, p.owner)) list.add(0, p);
        return list;
    }

    private static List<String> newestFirst(List<String> ids) {
        // Reverses a copy, so the stored list stays oldest first.
        List<String> copy = new ArrayList<>(ids);
        Collections.reverse(copy);
        return copy;
    }

    private Account account(Predicate<Account> test) {
        // Returns the first match in signup order, or null.
        for (Account a : accounts.values()) if (test.test(a)) return a;
        return null;
    }

    private static JsonArray ids(Iterable<String> ids) {
        JsonArray arr = new JsonArray();
        for (String id : ids) arr.add(id);
        return arr;
    }

    private static JsonArray array(JsonObject o, String key) {
        // A missing or non-array value gives a new empty array that is not attached to o.
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing or JSON null value gives "", and a number gives its text. Gson's getAsString
        // throws for an object or array, which handle turns into 500.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String time(long ms) {
        // Formats in UTC with a numeric offset, such as "2014-03-04T23:00:00+0000". A new
        // formatter is made on each call.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02x on a byte formats it as unsigned, so -1 gives "ff" and every byte takes two
        // characters.
        for (byte x : bytes) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject form(String raw) {
        JsonObject o = new JsonObject();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without "=", or with an empty name, are skipped. A repeated key keeps its last
            // value, and URLDecoder turns "+" into a space.
            if (eq > 0) {
                o.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return o;
    }
}

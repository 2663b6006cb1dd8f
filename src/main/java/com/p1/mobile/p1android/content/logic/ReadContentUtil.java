/*
 * Holds the shared request factory and turns a server "data" object into stored content.
 * saveAllObjects walks a fixed set of typed arrays. For each element it takes the handler's object
 * for that id, parses the JSON into it and notifies its listeners; hashtags and devices go through
 * the two public helpers. The objects helpers turn a missing or non-array value into an empty
 * list, so absent keys cost nothing.
 */
package com.p1.mobile.p1android.content.logic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Account;
import com.p1.mobile.p1android.content.Comment;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Conversation;
import com.p1.mobile.p1android.content.Device;
import com.p1.mobile.p1android.content.Hashtag;
import com.p1.mobile.p1android.content.Message;
import com.p1.mobile.p1android.content.NotificationStory;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.Share;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.Venue;
import com.p1.mobile.p1android.content.parsing.AccountParser;
import com.p1.mobile.p1android.content.parsing.CommentParser;
import com.p1.mobile.p1android.content.parsing.ConversationParser;
import com.p1.mobile.p1android.content.parsing.DeviceParser;
import com.p1.mobile.p1android.content.parsing.HashtagParser;
import com.p1.mobile.p1android.content.parsing.MessageParser;
import com.p1.mobile.p1android.content.parsing.NotificationParser;
import com.p1.mobile.p1android.content.parsing.PictureParser;
import com.p1.mobile.p1android.content.parsing.ShareParser;
import com.p1.mobile.p1android.content.parsing.UserParser;
import com.p1.mobile.p1android.content.parsing.VenueParser;
import com.p1.mobile.p1android.net.NetFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The request factory, and the parsing of a whole "data" object into the ContentHandler.
 */
public class ReadContentUtil {
    public static final String TAG = ReadContentUtil.class.getSimpleName();
    private static final String ID = "id";

    /**
     * One factory instance shared by the Read classes to build request strings; it is public and
     * not final.
     */
    public static NetFactory netFactory = new NetFactory();

    /**
     * Parses every known typed array of data ("users", "pictures", ...) into its content and
     * notifies each object's listeners. Unknown or absent keys are skipped.
     */
    public static void saveAllObjects(JsonObject data) {
        // Arrays are handled in a fixed order, so listeners of users are notified before pictures
        // are parsed, and so on down the list.
        ContentHandler handler = ContentHandler.getInstance();
        for (JsonObject json : objects(data, "users")) {
            // A null requester fetches or creates the object without registering any listener.
            User user = handler.getUser(id(json), null);
            UserParser.parseToUser(json, user);
            user.notifyListeners();
        }
        for (JsonObject json : objects(data, "pictures")) {
            Picture picture = handler.getPicture(id(json), null);
            PictureParser.parseToPicture(json, picture);
            picture.notifyListeners();
        }
        for (JsonObject json : objects(data, "shares")) {
            Share share = handler.getShare(id(json), null);
            ShareParser.parseToShare(json, share);
            share.notifyListeners();
        }
        for (JsonObject json : objects(data, "comments")) {
            Comment comment = handler.getComment(id(json), null);
            CommentParser.parseToComment(json, comment);
            comment.notifyListeners();
        }
        for (JsonObject json : objects(data, "venues")) {
            Venue venue = handler.getVenue(id(json), null);
            VenueParser.parseToVenue(json, venue);
            venue.notifyListeners();
        }
        for (JsonObject json : objects(data, "notifications")) {
            NotificationStory story = handler.getNotificationStory(id(json), null);
            NotificationParser.parseToNotification(json, story);
            story.notifyListeners();
        }
        for (JsonObject json : objects(data, "conversations")) {
            Conversation conversation = handler.getConversation(id(json), null);
            ConversationParser.parseToConversation(json, conversation);
            conversation.notifyListeners();
        }
        for (JsonObject json : objects(data, "messages")) {
            Message message = handler.getMessage(id(json), null);
            MessageParser.parseToMessage(json, message);
            message.notifyListeners();
        }
        for (JsonObject json : objects(data, "accounts")) {
            // Account entries carry no id lookup; every element of "accounts" is parsed into the
            // single logged-in Account.
            Account account = handler.getAccount(null);
            AccountParser.parseToAccount(json, account);
            account.notifyListeners();
        }
        // These two keys are read with getAsJsonArray directly instead of the checked
        // objects(data, key) overload.
        saveExtraHashtags(data.getAsJsonArray("hashtags"));
        saveExtraDevices(data.getAsJsonArray("devices"));
    }

    /** Tolerates null: data.getAsJsonArray("hashtags") is null when absent. */
    public static void saveExtraHashtags(JsonArray hashtags) {
        for (JsonObject json : objects(hashtags)) {
            // Each hashtag is stored under its id and notified after parsing.
            Hashtag hashtag = ContentHandler.getInstance().getHashtag(id(json), null);
            HashtagParser.parseToHashtag(json, hashtag);
            hashtag.notifyListeners();
        }
    }

    /** Devices end up in ContentHandler.getAllDevices(); the parser notifies. */
    public static void saveExtraDevices(JsonArray devices) {
        for (JsonObject json : objects(devices)) {
            Device device = ContentHandler.getInstance().getDevice(id(json), null);
            // Unlike the other types, no notifyListeners call is made here.
            DeviceParser.parseToDevice(json, device);
        }
    }

    private static String id(JsonObject json) {
        // Every saved object needs an "id" member; its value is read as a string and is the
        // content's key.
        return json.get(ID).getAsString();
    }

    private static Iterable<JsonObject> objects(JsonObject data, String key) {
        // A key that is absent, or present with a non-array value such as JSON null, gives an
        // empty result.
        return objects(data.has(key) && data.get(key).isJsonArray() ? data.getAsJsonArray(key) : null);
    }

    /**
     * Elements are copied into a new list; an element that is not a JSON object makes
     * getAsJsonObject throw and stops the whole save.
     */
    private static Iterable<JsonObject> objects(JsonArray array) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        if (array != null) {
            for (JsonElement element : array) {
                result.add(element.getAsJsonObject());
            }
        }
        // Never null, so callers can loop without a check.
        return result;
    }
}

/*
 * Identifies a content object by id and Type, given directly, read from an API type string, or
 * worked out from a Content subclass. equals and hashCode both use the id and the type, so pairs
 * can serve as map keys or set members, and Serializable lets a pair be stored or passed whole.
 */
package com.p1.mobile.p1android.content;

import java.io.Serializable;

/**
 * Names one content object by id and type.
 */
public class IdTypePair implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        SHARE(Share.TYPE), PICTURE(Picture.TYPE), COMMENT(Comment.TYPE), HASHTAG(Hashtag.TYPE),
        USER(User.TYPE), MESSAGE(Message.TYPE), CONVERSATION(Conversation.TYPE), VENUE(Venue.TYPE),
        NOTIFICATION(NotificationStory.TYPE), USER_PICTURE_LIST(UserPicturesList.TYPE),
        BROWSE_LIST(BrowseList.TYPE), UNKNOWN("unknown");

        private final String mApiType;

        Type(String apiType) {
            mApiType = apiType;
        }

        /**
         * The type named by the API's "type" string; UNKNOWN for any other.
         */
        public static Type fromApiType(String apiType) {
            // Scans every constant in order. For example, "picture" matches PICTURE, while null or
            // an unlisted string matches none and falls through to UNKNOWN.
            for (Type type : values()) {
                if (type.mApiType.equals(apiType)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public final String id;
    public final Type type;

    public IdTypePair(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public IdTypePair(Content content) {
        this(content.getId(), typeOf(content));
    }

    /**
     * Only these four subclasses are recognised; any other Content, such as a Message, yields
     * UNKNOWN.
     */
    private static Type typeOf(Content content) {
        if (content instanceof Picture) {
            return Type.PICTURE;
        } else if (content instanceof Share) {
            return Type.SHARE;
        } else if (content instanceof Comment) {
            return Type.COMMENT;
        } else if (content instanceof User) {
            return Type.USER;
        }
        return Type.UNKNOWN;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IdTypePair)) {
            return false;
        }
        IdTypePair other = (IdTypePair) o;
        // A null id equals only another null id of the same type, and hashCode maps it to 0 to
        // match.
        return type == other.type && (id == null ? other.id == null : id.equals(other.id));
    }

    @Override
    public int hashCode() {
        return (id == null ? 0 : id.hashCode()) * 31 + type.hashCode();
    }
}

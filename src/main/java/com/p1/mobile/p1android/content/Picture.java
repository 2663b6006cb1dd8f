/*
 * Holds one picture: a URL per image format, optional in-memory bitmaps, caption and text
 * entities, size, owner, the share it belongs to, and like and comment counts next to the loaded
 * like user ids and comment ids. Everything goes through PictureIOSession, which also implements
 * LikeableIOSession and CommentableIOSession so it can be handled through either interface. The
 * counts are totals while the id lists hold only what is loaded, so hasMoreLikes compares them,
 * and the comment methods keep the comment total in step with its list.
 */
package com.p1.mobile.p1android.content;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class Picture extends Content {
    public static final String TYPE = "picture";

    /**
     * Each format's key names its URL in the API's "images" object.
     */
    public enum ImageFormat {
        IMAGE_SQUARE_180("square_180"), IMAGE_MEDIUM("medium"), IMAGE_MAX_2048("max_2048");

        private final String mKey;

        ImageFormat(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * Wrapped in a synchronized map so URL reads and writes from different threads do not
     * interleave; EnumMap keeps one slot per format.
     */
    private final Map<ImageFormat, String> mImageUrls = Collections
            .synchronizedMap(new EnumMap<ImageFormat, String>(ImageFormat.class));
    private Bitmap mTemporaryThumbnail;
    private Bitmap mTemporaryFullImage;
    /**
     * Starts as "" and setCaption maps null to "", so getCaption never returns null.
     */
    private String mCaption = "";
    private List<FreetextEntity> mEntities = new ArrayList<FreetextEntity>();
    private Date mCreatedTime;
    private Point mSize;
    private String mOwnerId;
    private String mParentShareId;
    private boolean mHasLiked;
    private int mTotalLikes;
    private int mTotalComments;
    private final List<String> mLikeUserIds = new ArrayList<String>();
    private final List<String> mCommentIds = new ArrayList<String>();

    protected Picture(String id) {
        super(id);
        mIOSession = new PictureIOSession();
    }

    @Override
    public PictureIOSession getIOSession() {
        return (PictureIOSession) super.getIOSession();
    }

    public class PictureIOSession extends ContentIOSession implements LikeableIOSession,
            CommentableIOSession {
        @Override
        public String getType() {
            return TYPE;
        }

        /**
         * Null when unknown, also for a null format; never throws.
         */
        public String getImageUrl(ImageFormat format) {
            // A null format is checked here because EnumMap rejects null keys.
            return format == null ? null : mImageUrls.get(format);
        }

        public void setImageUrl(ImageFormat format, String url) {
            // The format must be non-null, because EnumMap throws NullPointerException for a null
            // key.
            mImageUrls.put(format, url);
        }

        public Bitmap getTemporaryThumbnail() {
            return mTemporaryThumbnail;
        }

        public Bitmap getTemporaryFullImage() {
            return mTemporaryFullImage;
        }

        public void setTemporaryFullImage(Bitmap image) {
            mTemporaryFullImage = image;
        }

        public String getCaption() {
            return mCaption;
        }

        public void setCaption(String caption) {
            mCaption = caption == null ? "" : caption;
        }

        public List<FreetextEntity> getEntities() {
            return mEntities;
        }

        public void setEntities(List<FreetextEntity> entities) {
            // Stores the given list itself, so later changes by the caller show through
            // getEntities.
            mEntities = entities;
        }

        public Date getCreatedTime() {
            return mCreatedTime;
        }

        public void setCreatedTime(Date createdTime) {
            mCreatedTime = createdTime;
        }

        /**
         * x is the width, y the height.
         */
        public Point getSize() {
            return mSize;
        }

        public void setSize(Point size) {
            mSize = size;
        }

        @Override
        public String getOwnerId() {
            return mOwnerId;
        }

        public void setOwnerId(String ownerId) {
            mOwnerId = ownerId;
        }

        /**
         * Null when the picture is in no share.
         */
        public String getParentShareId() {
            return mParentShareId;
        }

        public void setParentShareId(String shareId) {
            mParentShareId = shareId;
        }

        @Override
        public boolean hasLiked() {
            return mHasLiked;
        }

        @Override
        public void setHasLiked(boolean hasLiked) {
            mHasLiked = hasLiked;
        }

        @Override
        public int getTotalLikes() {
            return mTotalLikes;
        }

        @Override
        public void setTotalLikes(int totalLikes) {
            mTotalLikes = totalLikes;
        }

        @Override
        public void incrementTotalLikes() {
            mTotalLikes++;
        }

        @Override
        public void decrementTotalLikes() {
            mTotalLikes--;
        }

        @Override
        public boolean hasMoreLikes() {
            // For example, 5 likes with 2 user ids loaded gives true; once all 5 ids are loaded it
            // gives false.
            return mTotalLikes > mLikeUserIds.size();
        }

        @Override
        public List<String> getLikeUserIds() {
            return mLikeUserIds;
        }

        public int getTotalComments() {
            return mTotalComments;
        }

        public void setTotalComments(int totalComments) {
            mTotalComments = totalComments;
        }

        /**
         * The live list, newest first.
         */
        public List<String> getCommentIds() {
            return mCommentIds;
        }

        /**
         * A new comment goes first and counts in the total.
         */
        public void addComment(String commentId) {
            // There is no duplicate check: adding the same id twice lists it twice and adds 2 to
            // the total.
            mCommentIds.add(0, commentId);
            mTotalComments++;
        }

        @Override
        public void removeComment(String commentId) {
            // Only an id actually removed lowers the total, and remove drops only the first match.
            if (mCommentIds.remove(commentId)) {
                mTotalComments--;
            }
        }

        @Override
        public void replaceFakeId(String fakeId, String realId) {
            super.replaceFakeId(fakeId, realId);
            // Calling equals on fakeId tolerates a null parent share id; fakeId itself must be
            // non-null.
            if (fakeId.equals(mParentShareId)) {
                mParentShareId = realId;
            }
            // Replaces every occurrence in the comment list, not only the first.
            Collections.replaceAll(mCommentIds, fakeId, realId);
        }
    }
}

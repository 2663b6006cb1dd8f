/*
 * Gives callers one interface over three sources of picture ids: a single picture, a user's
 * picture list and a browse list. requestPictureList picks the wrapper from the IdTypePair type.
 * Each wrapper requests its content object once, in its constructor, passing the caller's
 * requester. getPictureIdList reads ids through a short-lived session on each call, and fillList
 * asks the matching Read class to load more entries.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.p1.mobile.p1android.content.BrowseList;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.IdTypePair;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.UserPicturesList;

import java.util.ArrayList;
import java.util.List;

public abstract class PictureListWrapper {
    public static final String TAG = PictureListWrapper.class.getSimpleName();

    /**
     * Yields zero or one id: the picture's id while it is valid, and an empty list once it is
     * invalidated, for example by DeletePicture.preDelete.
     */
    private static class SinglePictureWrapper extends PictureListWrapper {

        private Picture mPicture;

        public SinglePictureWrapper(String pictureId, IContentRequester requester) {
            mPicture = ReadPicture.requestPicture(pictureId, requester);
        }

        @Override
        public void fillList() {
        }

        public List<String> getPictureIdList() {
            // A new list is built on every call, so validity is checked again each time.
            List<String> l = new ArrayList<String>();
            Picture.PictureIOSession io = mPicture.getIOSession();
            try {
                if (io.isValid()) {
                    l.add(io.getId());
                }
            } finally {
                io.close();
            }
            return l;
        }

    }

    private static class UserPicturesListWrapper extends PictureListWrapper {
        private UserPicturesList mPicturesList;

        public UserPicturesListWrapper(String userId, IContentRequester requester) {
            mPicturesList = ReadUserPictures.requestUserPicturesList(userId, requester);
        }

        public void fillList() {
            Log.d(TAG, "Filling list");
            ReadUserPictures.fillUserPicturesList(mPicturesList);
        }

        /**
         * Returns the session's paginated ids directly, and the session is closed before the
         * caller uses them.
         */
        public List<String> getPictureIdList() {
            UserPicturesList.UserPicturesListIOSession io = mPicturesList.getIOSession();
            try {
                return io.getPaginatedIds();
            } finally {
                io.close();
            }

        }

    }

    private static class BrowsePictureListWrapper extends PictureListWrapper {
        private BrowseList mBrowseList;

        public BrowsePictureListWrapper(String listId, IContentRequester requester) {
            mBrowseList = ReadBrowse.requestBrowsePicturesList(listId, requester);
        }

        public void fillList() {
            Log.d(TAG, "Filling list");
            ReadBrowse.fillBrowseList(mBrowseList);
        }

        public List<String> getPictureIdList() {
            BrowseList.BrowseListIOSession io = mBrowseList.getIOSession();
            try {
                // As with the user list, the ids are returned as the session gives them and are
                // read after the session closes.
                return io.getIdList();
            } finally {
                io.close();
            }
        }
    }

    public abstract void fillList();

    public abstract List<String> getPictureIdList();

    /**
     * Any type other than PICTURE, USER_PICTURE_LIST or BROWSE_LIST falls through the switch and
     * returns null, so callers must check the result. A null idPair or a null type throws.
     */
    public static PictureListWrapper requestPictureList(IdTypePair idPair,
            IContentRequester requester) {
        PictureListWrapper list = null;
        switch (idPair.type) {
            case PICTURE:
                list = new SinglePictureWrapper(idPair.id, requester);
                break;
            case USER_PICTURE_LIST:
                list = new UserPicturesListWrapper(idPair.id, requester);
                break;
            case BROWSE_LIST:
                list = new BrowsePictureListWrapper(idPair.id, requester);
                break;
        }
        return list;
    }

}

/*
 * Loads one user's pictures as a paged list of ids by filling in ReadPage's hooks.
 * requestUserPicturesList returns the cached list and starts loading when ReadPage reports it
 * invalid. fillUserPicturesList can be called again to load later pages. Each request starts at
 * the number of ids already held and asks for PAGINATION_LIMIT more.
 */
package com.p1.mobile.p1android.content.logic;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.UserPicturesList;

public class ReadUserPictures {

    public static final String TAG = ReadUserPictures.class.getSimpleName();

    private static final int PAGINATION_LIMIT = 30;

    /**
     * The list id is the user id. An invalid list gets its first page.
     */
    public static UserPicturesList requestUserPicturesList(String userId, IContentRequester requester) {
        UserPicturesList list = ContentHandler.getInstance().getUserPicturesList(userId, requester);
        if (!ReadPage.isValid(list)) {
            fillUserPicturesList(list);
        }
        return list;
    }

    /**
     * Loads the next page while more are left; listeners are told after success and failure.
     */
    public static void fillUserPicturesList(final UserPicturesList list) {
        new ReadPage<UserPicturesList.UserPicturesListIOSession>(list, TAG, "Failed getting user pictures",
                false) {
            @Override
            boolean hasMore(UserPicturesList.UserPicturesListIOSession io) {
                return io.hasMore();
            }

            @Override
            String createRequest(UserPicturesList.UserPicturesListIOSession io) {
                // The offset is the count of ids already held: with 30 loaded, the next request
                // starts at 30 and asks for 30 more.
                return ReadContentUtil.netFactory.createGetUserPicturesRequest(list.getId(),
                        io.getPaginatedIds().size(), PAGINATION_LIMIT);
            }

            @Override
            void addPage(UserPicturesList.UserPicturesListIOSession io, JsonObject resp) {
                // New ids from "pictures" go through addNew, and the response's total is stored
                // with them, so the list records how many exist on the server.
                addNew(io.getPaginatedIds(), ids(resp, "pictures"));
                io.setPaginationTotal(total(resp));
                io.setValid(true);
            }
        }.start();
    }
}

/*
 * Loads the followers or followings of a user into a FollowList. The request methods take the list
 * from ContentHandler, registering the requester, and start a page read when the list is not
 * valid. fillFollowList runs a ReadPage. Its offset comes from the ids held. Its answer's "users"
 * ids are appended without duplicates, and it stores the total and marks the list valid.
 */
package com.p1.mobile.p1android.content.logic;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.FollowList;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.net.NetworkUtilities;

public class ReadFollow {

    public static final String TAG = ReadFollow.class.getSimpleName();

    /**
     * Users asked for per page.
     */
    private static final int PAGINATION_LIMIT = 50;

    public static FollowList requestLoggedInFollowersCount(IContentRequester requester) {
        return requestFollowers(NetworkUtilities.getLoggedInUserId(), requester);
    }

    public static FollowList requestLoggedInFollowingCount(IContentRequester requester) {
        return requestFollowing(NetworkUtilities.getLoggedInUserId(), requester);
    }

    public static FollowList requestFollowers(String userId, IContentRequester requester) {
        return requestList(ContentHandler.getInstance().getFollowers(userId, requester));
    }

    public static FollowList requestFollowing(String userId, IContentRequester requester) {
        return requestList(ContentHandler.getInstance().getFollowing(userId, requester));
    }

    private static FollowList requestList(FollowList list) {
        if (!ReadPage.isValid(list)) {
            // The list is returned at once; the requester hears when the page lands.
            fillFollowList(list);
        }
        return list;
    }

    /**
     * Loads the next page of the list's users. The list id is the user whose followers or
     * followings it holds. Listeners are notified after success and failure.
     */
    public static void fillFollowList(final FollowList list) {
        // With markFailure false, hasFailedNetworkOperation is left untouched; start() skips the
        // post while another page is in flight, and the default hasMore lets it post even when the
        // list is complete.
        new ReadPage<FollowList.FollowListIOSession>(list, TAG, "Failed getting follow list", false) {
            @Override
            String createRequest(FollowList.FollowListIOSession io) {
                // Example: a valid list holding 50 ids asks from offset 50; an invalid list asks
                // from 0 whatever it holds.
                int offset = io.isValid() ? io.getUserIdList().size() : 0;
                // Any type other than FOLLOWERS, including null, builds a following request.
                if (FollowList.FOLLOWERS.equals(io.getType())) {
                    return ReadContentUtil.netFactory.createGetFollowersRequest(list.getId(), offset,
                            PAGINATION_LIMIT);
                }
                return ReadContentUtil.netFactory.createGetFollowingRequest(list.getId(), offset,
                        PAGINATION_LIMIT);
            }

            @Override
            void addPage(FollowList.FollowListIOSession io, JsonObject resp) {
                // Appended in server order; addUser would put each one first.
                addNew(io.getUserIdList(), ids(resp, "users"));
                // The total comes from the answer's top-level "pagination" object.
                io.setPaginationTotal(total(resp));
                io.setValid(true);
            }
        }.start();
    }
}

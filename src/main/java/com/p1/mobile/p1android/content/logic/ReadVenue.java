/*
 * Returns the cached Venue for an id and, when it holds no valid data, fetches it in the
 * background. The steps match the user lookup: validity is read in one session, the
 * last-API-request mark is checked and set in another, and the GET is posted to the low-priority
 * network handler. The runnable stores the response through ReadContentUtil.saveAllObjects and
 * clears the mark in its finally block. A later request can therefore try again after a failure.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Venue;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

public class ReadVenue {

    public static final String TAG = ReadVenue.class.getSimpleName();

    /**
     * A null id throws NullPointerException. An invalid venue is fetched unless its id is empty
     * or from FakeIdGenerator.
     */
    public static Venue requestVenue(String venueId, IContentRequester requester) {
        if (venueId == null)
            throw new NullPointerException("Id must be non-null");

        // Returned at once even when it is still empty; the fetch fills it later.
        Venue result = ContentHandler.getInstance().getVenue(venueId, requester);

        boolean valid;
        Venue.VenueIOSession io = result.getIOSession();
        try {
            valid = io.isValid();
        } finally {
            io.close();
        }

        // An empty or fake id has no server copy, so no request is made and the invalid venue is
        // returned as it is.
        if (!valid && !result.getId().isEmpty() && !FakeIdGenerator.isFakeId(result.getId())) {
            fetchVenue(result);
        }
        return result;
    }

    /**
     * Reached only for an invalid venue with a real id; while the mark is set, further calls
     * return without posting.
     */
    private static void fetchVenue(final Venue venue) {
        final boolean shouldGetVenue;
        Venue.VenueIOSession io = venue.getIOSession();
        try {
            // The in-flight mark stops duplicate requests until run clears it.
            shouldGetVenue = (io.getLastAPIRequest() == 0);
            if (shouldGetVenue) {
                io.refreshLastAPIRequest();
            }
        } finally {
            io.close();
        }

        if (shouldGetVenue) {
            ContentHandler.getInstance().getLowPriorityNetworkHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The URL is built inside run, from venue.getId() as it reads at that moment.
                    String request = ReadContentUtil.netFactory.createGetVenueRequest(venue.getId());
                    try {
                        Network network = NetworkUtilities.getNetwork();
                        JsonObject data = network.makeGetRequest(request).getAsJsonObject("data");
                        // The venue object is not written here directly; any update arrives
                        // through saveAllObjects.
                        ReadContentUtil.saveAllObjects(data);
                    } catch (Exception ex) {
                        // Errors are only logged; the venue stays invalid, and the cleared mark
                        // lets the next requestVenue call fetch it again.
                        Log.e(TAG, "Failed getting venue", ex);
                    } finally {
                        Venue.VenueIOSession io = venue.getIOSession();
                        try {
                            io.clearLastAPIRequest();
                        } finally {
                            io.close();
                        }
                    }
                }
            });
        }
    }
}

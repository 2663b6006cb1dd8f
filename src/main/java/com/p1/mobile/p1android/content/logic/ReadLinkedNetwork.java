/*
 * Returns linked-network objects from the ContentHandler cache and, when the cached copy is not
 * valid, posts one background fetch on the low-priority network handler. Every read or write of
 * the object's state goes through a short-lived IO session that is closed in a finally block
 * before the next step. The last-API-request value works as an in-flight marker: zero means no
 * fetch is pending. It is set before a fetch is posted and cleared when the fetch ends, whether it
 * succeeded or failed, so repeated calls do not queue duplicates. Only the Weibo network id is
 * accepted.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.LinkedNetwork;
import com.p1.mobile.p1android.content.parsing.LinkedNetworkParser;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkException;
import com.p1.mobile.p1android.net.NetworkUtilities;

public class ReadLinkedNetwork {

    public static final String TAG = ReadLinkedNetwork.class.getSimpleName();

    /**
     * Same result as calling requestLinkedNetwork with the Weibo network id.
     */
    public static LinkedNetwork requestWeiboNetwork(IContentRequester requester) {
      return requestLinkedNetwork(LinkedNetwork.WEIBO_NETWORK_ID, requester);
    }

    /**
     * Returns the cached object at once, which may still be empty; fetched data reaches listeners
     * later through notifyListeners. A null networkId throws NullPointerException from equals, and
     * any other id throws UnsupportedOperationException.
     */
    public static LinkedNetwork requestLinkedNetwork(String networkId, IContentRequester requester) {
        if (networkId.equals(LinkedNetwork.WEIBO_NETWORK_ID)) {

            LinkedNetwork result = ContentHandler.getInstance().getLinkedNetwork(networkId, requester);

            boolean valid;
            LinkedNetwork.LinkedNetworkIOSession sessionWrapper

                = result.getIOSession();

            // The validity session is closed before fetchLinkedNetwork opens its own session, so
            // the two sessions never overlap.
            try {
                valid = sessionWrapper.isValid();
            } finally {
                sessionWrapper.close();
                sessionWrapper = null;
            }

            if (!valid) {
                fetchLinkedNetwork(result);
            }

            return result;
        }

        throw new UnsupportedOperationException("The requested network id " + networkId + " is not supported.");
    }

    /**
     * Reads the marker and sets it inside one session. If the marker is already non-zero, a fetch
     * is pending and nothing is posted.
     */
    private static void fetchLinkedNetwork(final LinkedNetwork linkedNetwork) {
        final boolean shouldGetLinkedNetwork;
        LinkedNetwork.LinkedNetworkIOSession sessionWrapper

            = linkedNetwork.getIOSession();

        try {
            shouldGetLinkedNetwork = (sessionWrapper.getLastAPIRequest() == 0);
            if (shouldGetLinkedNetwork) {
                sessionWrapper.refreshLastAPIRequest();
            }
        } finally {
            sessionWrapper.close();
            sessionWrapper = null;
        }

        if (shouldGetLinkedNetwork) {
            // Proceed to actually request linked network info
            ContentHandler.getInstance().getLowPriorityNetworkHandler().post(new Runnable() {
                @Override
                public void run() {
                    String request = ReadContentUtil.netFactory.createGetWeiboNetworkRequest();

                    try {
                        Network network = NetworkUtilities.getNetwork();
                        JsonObject resp;
                        JsonObject data;
                        try {
                            resp = network.makeGetRequest(request);
                        } catch (NetworkException.NotFoundException ex) {
                            // data doesn't exist
                            LinkedNetwork.LinkedNetworkIOSession sessionWrapper

                                = linkedNetwork.getIOSession();

                            // A not-found response is treated as "no linked network". The object
                            // is marked valid so later requests stop fetching it. Listeners are
                            // notified from the finally block even if setValid throws. The return
                            // still runs the outer finally, which clears the marker.
                            try {
                                sessionWrapper.setValid(true);
                            } finally {
                                sessionWrapper.close();
                                sessionWrapper = null;
                                linkedNetwork.notifyListeners();
                            }
                            return;
                        }

                        // data found
                        data = resp.getAsJsonObject("data");

                        // Only the first array element is parsed. An empty array leaves the object
                        // unparsed, but listeners are still notified below.
                        JsonArray networksArr = data.getAsJsonArray("networks");
                        for (JsonElement networkElem : networksArr) {
                            JsonObject networkJson = networkElem.getAsJsonObject();

                            LinkedNetworkParser.parseToLinkedNetwork(networkJson, linkedNetwork);
                            break; // only need the first network
                        }

                        linkedNetwork.notifyListeners(); // notify after parsing is complete
                        Log.d(TAG, "All listeners notified as result of requestLinkedNetwork");
                    } catch (Exception ex) {
                        // Other failures are logged here, including a missing "data" or "networks"
                        // key, which leads to a NullPointerException. Listeners are not notified
                        // on this path.
                        Log.e(TAG, "Failed getting linked network", ex);
                    } finally {
                        // Runs on every outcome, so a later requestLinkedNetwork can post a new
                        // fetch after a failure.
                        LinkedNetwork.LinkedNetworkIOSession sessionWrapper

                            = linkedNetwork.getIOSession();

                        try {
                            // Clear last API request
                            sessionWrapper.clearLastAPIRequest();
                        } finally {
                            sessionWrapper.close();
                            sessionWrapper = null;
                        }
                    }
                }
            });
        }
    }
}

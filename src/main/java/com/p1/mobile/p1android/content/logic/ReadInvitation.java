/*
 * Keeps a stock of invitations topped up from the server in the background. prepareInvitations
 * reads the shared Invitation's count and request stamp. When fewer than five remain and no
 * request is pending, it posts a retrying task to the low-priority handler. The task checks and
 * sets the stamp, posts a usage request for 50 and parses the response into the same Invitation.
 * It clears the stamp on both success and failure, and retries after a failure.
 */
package com.p1.mobile.p1android.content.logic;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Invitation;
import com.p1.mobile.p1android.content.background.RetryRunnable;
import com.p1.mobile.p1android.content.parsing.InvitationParser;
import com.p1.mobile.p1android.content.parsing.JsonFactory;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

public class ReadInvitation {

    /**
     * Fetching starts when the stored count is below this: 4 remaining triggers a request, 5 does
     * not.
     */
    private static final int FETCH_INVITATION_THRESHHOLD = 5;
    /**
     * The count sent in the usage JSON of each invitations request.
     */
    private static final int USAGE_COUNT = 50;

    public static void prepareInvitations() {
        final Invitation invitation = ContentHandler.getInstance()
            .getInvitation(
            null);

        boolean fetchMoreInvitations = false;

        Invitation.InvitationIOSession iIO = invitation.getIOSession();
        try
        {
            fetchMoreInvitations = (iIO.getInvitationCount() < FETCH_INVITATION_THRESHHOLD
                && iIO.getLastAPIRequest() == 0);
        }
        finally
        {
            iIO.close();
        }

        if (fetchMoreInvitations)
            ContentHandler
                .getInstance()
                .getLowPriorityNetworkHandler()
                .post(new RetryRunnable()
                {

                    @Override
                    public void run() {

                        Invitation.InvitationIOSession io = invitation
                            .getIOSession();
                        try
                        {
                            // This second check runs on the network thread: if another task set
                            // the stamp after the first check, this one returns without
                            // requesting.
                            if (io.getLastAPIRequest() != 0)
                                return;

                            io.refreshLastAPIRequest();
                        }
                        finally
                        {
                            io.close();
                        }

                        String url = ReadContentUtil.netFactory.createInvitationsRequest();

                        try
                        {
                            Network network = NetworkUtilities.getNetwork();

                            JsonObject response = network.makePostRequest(url,
                                JsonFactory.createUsageJson(USAGE_COUNT));

                            // The response is parsed straight into the shared Invitation, so later
                            // calls see the new count.
                            InvitationParser.parseToInvitation(response,
                                invitation);

                            io = invitation.getIOSession();
                            try
                            {
                                io.clearLastAPIRequest();
                            }
                            finally
                            {
                                io.close();
                            }
                        }
                        catch (Exception e)
                        {
                            // The stamp is cleared before retry(); otherwise the repeated run
                            // would find a non-zero stamp at the check above and return without
                            // fetching.
                            io = invitation.getIOSession();
                            try
                            {
                                io.clearLastAPIRequest();
                            }
                            finally
                            {
                                io.close();
                            }

                            retry();
                        }
                    }
                });
    }

    /**
     * Returns a constant base link that does not depend on the cached Invitation.
     */
    public static String getInvitationUrl() {
        return "http://invite.example/d/";
    }
}

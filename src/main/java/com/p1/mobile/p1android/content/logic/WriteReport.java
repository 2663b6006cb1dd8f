/*
 * Reports a picture or share as inappropriate by queuing a retrying POST on the network handler.
 * The public entry points check the content type synchronously. postReport then reads the
 * content's type and id inside the task and sends the report body, retrying on any exception.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.Share;
import com.p1.mobile.p1android.content.background.RetryRunnable;
import com.p1.mobile.p1android.content.parsing.JsonFactory;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

import java.security.InvalidParameterException;

public class WriteReport {

	public static final String TAG = WriteReport.class.getSimpleName();
	
	public static void sendReport(final Content reportableContent) {
		// Any other type, or null, throws here before anything is queued.
		if(!(reportableContent instanceof Picture || reportableContent instanceof Share)) {
			throw new InvalidParameterException("Can only report Pictures and Shares");
		}
		postReport(reportableContent);
	}

	/** Sends the report without the type check, for comments too. */
	static void postReport(final Content reportableContent) {
		ContentHandler.getInstance().getNetworkHandler().post(new RetryRunnable() {
			
			@Override
			public void run() {
				String requestString;
				// Type and id are read when the task runs, not when it is queued.
				Content.ContentIOSession io = reportableContent.getIOSession();
				try {
					requestString = ReadContentUtil.netFactory.createReportRequest(io.getType(), io.getId());
				} finally {
					io.close();
				}
				
				try {
					Network network = NetworkUtilities.getNetwork();
					network.makePostRequest(requestString, JsonFactory.createReportInappropriateJson());
				} catch (Exception e) {
					Log.e(TAG, "Failed reporting", e);
					// Each failure asks RetryRunnable for another attempt, and failedLastRetry
					// below logs the final failure.
					retry();
				}

			}
			
			@Override
			protected void failedLastRetry() {
				super.failedLastRetry();
				Log.e(TAG, "Failed last report retry");
			}
		});
	}
	
	/**
	 * Looks the picture up by id and reports it through the same type check.
	 */
	public static void reportPicture(String pictureId) {
		Picture picture = ContentHandler.getInstance().getPicture(pictureId, null);
		sendReport(picture);
	}
	
	public static void reportShare(String shareId) {
		Share share = ContentHandler.getInstance().getShare(shareId, null);
		sendReport(share);
	}
}

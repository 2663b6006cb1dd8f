/*
 * Links or unlinks the user's Weibo account. Each call first writes the change into the cached
 * Weibo LinkedNetwork and notifies its listeners, then queues a POST on the low-priority network
 * handler. Linking sends only the access token, and unlinking sends the Weibo user id. The outcome
 * is passed to the caller's listener through the notify helpers, which run it on the main thread.
 */
package com.p1.mobile.p1android.content.logic;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.LinkedNetwork;
import com.p1.mobile.p1android.content.parsing.JsonFactory;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.ui.listeners.WeiboLinkListener;
import com.p1.mobile.p1android.ui.listeners.WeiboUnlinkListener;

public class WriteWeibo {

	public static final String TAG = WriteWeibo.class.getSimpleName();
	
	public static void linkWeiboAccount(final String weiboAccessToken, final String weiboUserId, final WeiboLinkListener listener) {
		LinkedNetwork weiboNetwork = ReadLinkedNetwork.requestWeiboNetwork(null);
		LinkedNetwork.LinkedNetworkIOSession io = weiboNetwork.getIOSession();
		try {
			// The token and user id are stored before the server replies, so listeners see the
			// account as linked straight away.
			io.setToken(weiboAccessToken);
			io.setNetworkUserId(weiboUserId);
		} finally {
			io.close();
		}
		weiboNetwork.notifyListeners();
		Log.d(TAG, "Try to link weibo account");
		ContentHandler.getInstance().getLowPriorityNetworkHandler().post(new Runnable() {
			
			@Override
			public void run() {
				String requestString = ReadContentUtil.netFactory.createWeiboLinkRequest();
				try {
					Network network = NetworkUtilities.getNetwork();
					network.makePostRequest(requestString, JsonFactory.createWeiboTokenJson(weiboAccessToken));
					notifyLinkListener(listener, true);
				} catch (Exception e) {
					// Any exception, including one from getNetwork, reports failure to the
					// listener before it is logged.
					notifyLinkListener(listener, false);
					Log.e(TAG, "Failed linking weibo account", e);
				}
				
			}
		});
	}
	
	public static void unlinkWeiboAccount(final String weiboUserId, final WeiboUnlinkListener listener) {
		LinkedNetwork weiboNetwork = ReadLinkedNetwork.requestWeiboNetwork(null);
		LinkedNetwork.LinkedNetworkIOSession io = weiboNetwork.getIOSession();
		try {
			// Clearing both fields before the request makes listeners see the account unlinked at
			// once.
			io.setToken(null);
			io.setNetworkUserId(null);
		} finally {
			io.close();
		}
		weiboNetwork.notifyListeners();
		Log.d(TAG, "Unlink user id " + weiboUserId);
		ContentHandler.getInstance().getLowPriorityNetworkHandler().post(new Runnable() {
			
			@Override
			public void run() {
				String requestString = ReadContentUtil.netFactory.createWeiboUnlinkRequest();
				try {
					Network network = NetworkUtilities.getNetwork();
					network.makePostRequest(requestString, JsonFactory.createWeiboUidJson(weiboUserId));
					notifyUnlinkListener(listener, true);
				} catch (Exception e) {
					notifyUnlinkListener(listener, false);
					Log.e(TAG, "Failed unlinking weibo account", e);
				}
				
			}
		});
	}
	
	public static void notifyUnlinkListener(final WeiboUnlinkListener listener, final boolean success) {
		// A new Handler on the main looper makes the callback run on the UI thread, whichever
		// thread calls this.
		Handler h = new Handler(Looper.getMainLooper());
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				if(success) {
					listener.weiboUnlinkSuccessful();
				} else {
					listener.weiboUnlinkFailed();
				}	
			}
		};
		h.post(r);
	}

	/**
	 * Uses the same main-thread hand-off as notifyUnlinkListener, here for link results.
	 */
	public static void notifyLinkListener(final WeiboLinkListener listener, final boolean success) {
		Handler h = new Handler(Looper.getMainLooper());
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				if(success) {
					listener.weiboLinkSuccessful();
				} else {
					listener.weiboLinkFailed();
				}
			}
		};
		h.post(r);
	}
	
}

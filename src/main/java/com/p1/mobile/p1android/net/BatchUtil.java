package com.p1.mobile.p1android.net;

import java.util.UUID;

public class BatchUtil {
	/** One boundary per process: the multipart entities and the Content-Type header both use it. */
	private static final String BOUNDARY = "p1boundary" + UUID.randomUUID().toString().replace("-", "");

	public static String getBoundary() {
		return BOUNDARY;
	}
}

package com.p1.mobile.p1android.net;

public class NetworkException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NetworkException() {
		super();
	}

	public NetworkException(String message) {
		super(message);
	}

	/** HTTP 404. */
	public static class NotFoundException extends NetworkException {
		private static final long serialVersionUID = 1L;
	}

	/** HTTP 400; the only failure that keeps the response body. */
	public static class BadRequestException extends NetworkException {
		private static final long serialVersionUID = 1L;
		private final String mResponseString;

		public BadRequestException(String responseString) {
			super(responseString);
			mResponseString = responseString;
		}

		public String getResponseString() {
			return mResponseString;
		}
	}

	/** The request never got an answer (connection or protocol error). */
	public static class NetworkFailureException extends NetworkException {
		private static final long serialVersionUID = 1L;
	}

	/** A 2xx body that is not a JSON object. */
	public static class NotJsonException extends NetworkException {
		private static final long serialVersionUID = 1L;
	}
}

/*
 * Builds Apache HttpClient requests for each HTTP verb and sends them all through executeForJson,
 * which executes them on the client from NetworkUtilities, maps status codes to NetworkException
 * types and parses the body as a JSON object. Each request method creates its request, calls
 * addCommonHeaders, sets a Content-Type and an optional body, then returns executeForJson's
 * result. addCommonHeaders ends by calling the subclass's addAuthenticationHeader, so every
 * request carries the subclass's credentials. PATCH goes out as a POST with a method=patch query
 * parameter.
 */
package com.p1.mobile.p1android.net;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.util.PerformanceMeasure;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;

public abstract class BasicNetwork implements Network {
	private static final long serialVersionUID = 1L;
	public static final String TAG = BasicNetwork.class.getSimpleName();
	public static final String CHARSET = "UTF-8";
	
	/**
	 * One parser is shared by every instance and thread, since it is static.
	 */
	private static JsonParser sParser = new JsonParser();
	
	@Override
	public JsonObject makeGetRequest(String url) {
		HttpGet get = new HttpGet(url);
		addCommonHeaders(get);
		get.addHeader("Content-Type", "application/json");
		
		return executeForJson(get);
	}
	
	@Override
	public JsonObject makePostRequest(String url, JsonElement json) {
		HttpPost post = new HttpPost(url);
		addCommonHeaders(post);
		post.addHeader("Content-Type", "application/json");
		try {
			// The JSON tree is serialized with toString and encoded as UTF-8 bytes in the body.
			post.setEntity(new StringEntity(json.toString(), CHARSET));
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			// This should never happen
			e.printStackTrace();
		}
		
		return executeForJson(post);
	}
	
	@Override
	public JsonObject makePostRequest(String url, List<NameValuePair> parameters) {
		HttpPost post = new HttpPost(url);
		addCommonHeaders(post);
		post.addHeader("Content-Type", "application/x-www-form-urlencoded");
		
		HttpEntity entity;
        try {
            // Form encoding escapes reserved characters, so a pair name="a b" is sent as name=a+b.
            entity = new UrlEncodedFormEntity(parameters, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        post.setEntity(entity);

        return executeForJson(post);
	}
	
	@Override
	public JsonObject makePostImageRequest(String url, HttpEntity imageEntity) {
		HttpPost post = new HttpPost(url);
		addCommonHeaders(post);
		post.addHeader("Content-Type", "image/jpeg");
		post.setEntity(imageEntity);
		
		return executeForJson(post);
	}
	
	@Override
	public JsonObject makePutRequest(String url, JsonElement json) {
		HttpPut put = new HttpPut(url);
		addCommonHeaders(put);
		put.addHeader("Content-Type","application/json");
		// A null json sends the PUT with no body at all, not an empty JSON document.
		if (json != null) {
			try {
				put.setEntity(new StringEntity(json.toString(), CHARSET));
			} catch (java.nio.charset.UnsupportedCharsetException e) {
				// This should never happen
				e.printStackTrace();
			}
		}
		
		return executeForJson(put);
	}
	
	@Override
	public JsonObject makePatchRequest(String url, JsonElement json) {
		// The existing query string is kept, so "u?x=1" becomes "u?x=1&method=patch" and is sent
		// as a JSON POST.
		return makePostRequest(getUrlWithAddedParameter(url, "method=patch"), json);
	}
	
	@Override
	public JsonObject makeDeleteRequest(String url) {
		HttpDelete delete = new HttpDelete(url);
		addCommonHeaders(delete);
		delete.addHeader("Content-Type","application/json");
		
		return executeForJson(delete);
	}
	
	@Override
	public JsonObject makeBatchRequest(String url, MultipartEntity httpEntity) {
		// In a multipart body, the boundary named in the Content-Type header has to match the one
		// that separates the entity's parts, or the server cannot split them.
		String boundry = BatchUtil.getBoundary();
		HttpPost post = new HttpPost(url);
		post.setEntity(httpEntity);
		post.addHeader("Content-Type", "multipart/form-data;boundary="+boundry);
		addCommonHeaders(post);
		
		return executeForJson(post);
	}
	
	/**
	 * Appends one key=value to a URL: "a/b" gives "a/b?method=patch", and "a/b?x=1" gives
	 * "a/b?x=1&method=patch". The value is appended as given, without encoding.
	 */
	protected static String getUrlWithAddedParameter(String url, String addedKeyValueParameter) {
		if (url.contains("?")) {
			return url + "&" + addedKeyValueParameter;
		} else {
			return url + "?" + addedKeyValueParameter;
		}
	}
	
	/**
	 * Returns the parsed object, or null for 204, and otherwise throws a NetworkException subtype.
	 * Callers get no checked exceptions.
	 */
	protected JsonObject executeForJson(HttpUriRequest request) {
		int measureId = PerformanceMeasure.startMeasure();
        HttpResponse resp;
        String responseString;
        try {
            resp = NetworkUtilities.getHttpClient().execute(request);
            // The body is read before the status is checked, so failed responses are logged too
            // and a 400 body can be passed into BadRequestException.
            responseString = NetworkUtilities.extractString(resp);
            Log.d(TAG, "Http " + request.getMethod() + " request returned "
                    + resp.getStatusLine().getStatusCode() + " : "
                    + responseString + "\n" + " - " + request.getURI().toString());
            
            // The specific codes are tested before the general range, so a 404 becomes
            // NotFoundException rather than a plain NetworkException.
            if (resp.getStatusLine().getStatusCode() == 404) {
                throw new NetworkException.NotFoundException();
            } else if (resp.getStatusLine().getStatusCode() == 400) {
                throw new NetworkException.BadRequestException(responseString);
            } else if ((resp.getStatusLine().getStatusCode() < 200)
                    || (resp.getStatusLine().getStatusCode() >= 300)) {
                throw new NetworkException();
            }
            
            // A 204 has already passed the 2xx check and has no body to parse, so callers of every
            // request method must handle a null result.
            if (resp.getStatusLine().getStatusCode() == 204) {
            	// No Content response, return null
            	return null;
            }
            
            // A valid body that is not an object, such as "[1]" or "\"ok\"", fails the cast and is
            // reported as NotJsonException, the same as malformed text.
            try {
                // Parse directly so that parse failures can be caught here
                return (JsonObject) sParser.parse(responseString);
            } catch (JsonSyntaxException e) {
                // Not Json?
                Log.w(TAG, "Failed to parse returned Json");
                throw new NetworkException.NotJsonException();
            } catch (ClassCastException e) {
                // Json is string or array?
                Log.w(TAG, "Returned json is not a JsonObject");
                throw new NetworkException.NotJsonException();
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "ClientProtocolException! ", e);
            throw new NetworkException.NetworkFailureException();
        } catch (IOException e) {
            Log.e(TAG, "IOException! ", e);
            throw new NetworkException.NetworkFailureException();
        } finally {
            Log.v(TAG, "NetworkMethod completing");
            PerformanceMeasure.endMeasure(measureId, request.getURI().toString());
        }
	}
	
	/**
	 * Accept-Encoding asks the server for gzip, so NetworkUtilities.extractString receives
	 * possibly compressed responses.
	 */
	protected void addCommonHeaders(HttpRequestBase request) {
		request.addHeader("Accept", "*/*");
		request.addHeader("Accept-Encoding","gzip");
		request.addHeader("User-Agent", P1Application.USER_AGENT);
		
		addAuthenticationHeader(request);
	}
	
	/**
	 * Subclasses add their credential header here. It is called on every request built by this
	 * class.
	 */
	public abstract void addAuthenticationHeader(HttpRequestBase request);
}

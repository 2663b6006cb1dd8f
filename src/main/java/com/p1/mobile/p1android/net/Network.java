package com.p1.mobile.p1android.net;

import java.io.Serializable;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Every method returns the root JSON object of the answer, or null for 204, and throws an
 * unchecked NetworkException otherwise.
 */
public interface Network extends Serializable {

	JsonObject makeGetRequest(String url);

	JsonObject makePostRequest(String url, JsonElement json);

	JsonObject makePostRequest(String url, List<NameValuePair> parameters);

	JsonObject makePostImageRequest(String url, HttpEntity imageEntity);

	JsonObject makePutRequest(String url, JsonElement json);

	JsonObject makePatchRequest(String url, JsonElement json);

	JsonObject makeDeleteRequest(String url);

	JsonObject makeBatchRequest(String url, MultipartEntity httpEntity);
}

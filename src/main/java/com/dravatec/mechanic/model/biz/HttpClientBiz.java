/*
 * Sends every JSON GET and POST through one shared AsyncHttpClient, whose subclass gives each
 * request a fresh BasicHttpContext. Callers pass a JsonListener and an int tag. JsonHandler keeps
 * both and hands the tag back on success or failure, so one listener can tell its requests apart.
 * On success it also dismisses the single progress dialog held by Tools, so a caller that showed
 * one gets it closed with no extra code; on failure the dialog is left to the listener.
 * postHttpHelper skips JsonHandler and leaves all response handling to the caller.
 */
package com.dravatec.mechanic.model.biz;

import android.content.Context;

import com.dravatec.mechanic.model.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 网络请求, 所有请求共用一个AsyncHttpClient
 */
public class HttpClientBiz {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/** 每个请求用自己的HttpContext: 共用一个时, 并发的请求会拿到别人已释放的连接而失败 */
	private static AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
				HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
			// The httpContext argument is ignored and replaced with a new context for each
			// request.
			return super.newAsyncHttpRequest(client, new BasicHttpContext(), uriRequest, contentType, responseHandler, context);
		}
	};

	/** JSON请求的回调, tag 为调用者的业务标签 */
	public interface JsonListener {
		void onSimpleJsonSuccess(int tag, String jsonString);

		void onSimpleJsonFailed(int tag);
	}

	/** GET 请求 */
	public static void jsonSimpleGetter(String url, JsonListener listener, int tag) {
		client.get(url, new JsonHandler(listener, tag));
	}

	/** GET 请求, 参数编码后接在url后 */
	public static void jsonSimpleGetter(String url, Map<String, String> params, JsonListener listener, int tag) {
		client.get(url, new RequestParams(params), new JsonHandler(listener, tag));
	}

	/** POST 表单请求 */
	public static void jsonSimplePoster(String url, Map<String, String> params, JsonListener listener, int tag) {
		client.post(url, new RequestParams(params), new JsonHandler(listener, tag));
	}

	/** POST 表单请求, 结果原样交给handler */
	public static void postHttpHelper(String url, Map<String, String> params, AsyncHttpResponseHandler handler) {
		client.post(url, new RequestParams(params), handler);
	}

	/** 成功时关闭Tools的进度框, 再把返回内容交给监听者 */
	private static class JsonHandler extends AsyncHttpResponseHandler {
		private JsonListener listener;
		private int tag;

		public JsonHandler(JsonListener listener, int tag) {
			this.listener = listener;
			this.tag = tag;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			Tools.dismissDialog();
			// A null body becomes an empty string, so listeners always receive a non-null String
			// decoded as UTF-8.
			listener.onSimpleJsonSuccess(tag, responseBody == null ? "" : new String(responseBody, UTF_8));
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			listener.onSimpleJsonFailed(tag);
		}
	}
}

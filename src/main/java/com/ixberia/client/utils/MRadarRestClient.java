package com.ixberia.client.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixberia.client.chat.LoginInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;

import java.io.IOException;
import java.net.URI;

/**
 * Sends every request of the app through one loopj client and adds the user's access-token. When the
 * system property "ixberia.server" holds an address (for example http://127.0.0.1:8089), the scheme
 * and host of each URL are replaced with it; unset, URLs go out as written.
 */
public class MRadarRestClient {
    public static final String SERVER_PROPERTY = "ixberia.server";

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        prepare().get(getAbsoluteUrl(url), params, new InOrder(responseHandler));
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        prepare().post(getAbsoluteUrl(url), params, new InOrder(responseHandler));
    }

    public static void put(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        prepare().put(getAbsoluteUrl(url), params, new InOrder(responseHandler));
    }

    public static void delete(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        prepare().delete(null, getAbsoluteUrl(url), null, params, new InOrder(responseHandler));
    }

    private static AsyncHttpClient prepare() {
        client.removeHeader("access-token");
        if (!TextUtils.isEmpty(LoginInfo.TOKEN)) {
            client.addHeader("access-token", LoginInfo.TOKEN);
        }
        return client;
    }

    /**
     * The URL that really goes out: scheme and host replaced by the server setting when it is set.
     */
    public static String getAbsoluteUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server) || url == null || !url.startsWith("http")) {
            return url;
        }
        int start = url.indexOf("://") + 3;
        int path = url.indexOf('/', start);
        return server + (path < 0 ? "" : url.substring(path));
    }

    /**
     * Hands each callback of a request to the main thread in the order loopj sends it, with the
     * app's handler in synchronous mode there: a JsonHttpResponseHandler then parses and delivers
     * its JSON before onFinish, which the handlers' onFinish relies on (loopj 1.4.6 parses on
     * another thread and can deliver the JSON after onFinish). The body is read on the request's
     * thread.
     */
    private static class InOrder implements ResponseHandlerInterface {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final ResponseHandlerInterface handler;

        InOrder(ResponseHandlerInterface handler) {
            this.handler = handler;
            handler.setUseSynchronousMode(true);
        }

        @Override
        public void sendResponseMessage(final HttpResponse response) throws IOException {
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            main.post(() -> {
                try {
                    handler.sendResponseMessage(response);
                } catch (IOException e) {
                    handler.sendFailureMessage(0, null, null, e);
                }
            });
        }

        @Override
        public void sendStartMessage() {
            main.post(handler::sendStartMessage);
        }

        @Override
        public void sendFinishMessage() {
            main.post(handler::sendFinishMessage);
        }

        @Override
        public void sendProgressMessage(int bytesWritten, int bytesTotal) {
            main.post(() -> handler.sendProgressMessage(bytesWritten, bytesTotal));
        }

        @Override
        public void sendCancelMessage() {
            main.post(handler::sendCancelMessage);
        }

        @Override
        public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
            main.post(() -> handler.sendSuccessMessage(statusCode, headers, responseBody));
        }

        @Override
        public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            main.post(() -> handler.sendFailureMessage(statusCode, headers, responseBody, error));
        }

        @Override
        public void sendRetryMessage(int retryNo) {
            main.post(() -> handler.sendRetryMessage(retryNo));
        }

        @Override
        public URI getRequestURI() {
            return handler.getRequestURI();
        }

        @Override
        public Header[] getRequestHeaders() {
            return handler.getRequestHeaders();
        }

        @Override
        public void setRequestURI(URI requestURI) {
            handler.setRequestURI(requestURI);
        }

        @Override
        public void setRequestHeaders(Header[] requestHeaders) {
            handler.setRequestHeaders(requestHeaders);
        }

        @Override
        public void setUseSynchronousMode(boolean useSynchronousMode) {
        }

        @Override
        public boolean getUseSynchronousMode() {
            return false;
        }

        @Override
        public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            handler.onPreProcessResponse(handler, response);
        }

        @Override
        public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
            handler.onPostProcessResponse(handler, response);
        }
    }
}

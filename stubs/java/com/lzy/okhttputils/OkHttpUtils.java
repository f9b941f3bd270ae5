/*
 * Stand-in for com.lzy okhttputils, which no package registry serves (see README): only the members
 * that the app calls, with the HTTP work done by okhttp3.
 */
package com.lzy.okhttputils;

import android.app.Application;
import android.util.Log;

import com.lzy.okhttputils.request.BaseRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
    private static OkHttpUtils sInstance;
    private static Application sContext;
    private final OkHttpClient.Builder mBuilder = new OkHttpClient.Builder();
    private OkHttpClient mClient;

    public static void init(Application app) {
        sContext = app;
    }

    public static synchronized OkHttpUtils getInstance() {
        if (sInstance == null) sInstance = new OkHttpUtils();
        return sInstance;
    }

    public static BaseRequest get(String url) {
        return new BaseRequest(url);
    }

    public OkHttpUtils debug(String tag, boolean debug) {
        if (debug) Log.d(tag, "debug on");
        return this;
    }

    public OkHttpUtils setConnectTimeout(int millis) {
        mBuilder.connectTimeout(millis, TimeUnit.MILLISECONDS);
        return this;
    }

    public OkHttpUtils setReadTimeOut(int millis) {
        mBuilder.readTimeout(millis, TimeUnit.MILLISECONDS);
        return this;
    }

    public OkHttpUtils setWriteTimeOut(int millis) {
        mBuilder.writeTimeout(millis, TimeUnit.MILLISECONDS);
        return this;
    }

    /** Changes made to the builder apply to the requests made after them. */
    public OkHttpClient.Builder getOkHttpClientBuilder() {
        mClient = null;
        return mBuilder;
    }

    public synchronized OkHttpClient getOkHttpClient() {
        if (mClient == null) mClient = mBuilder.build();
        return mClient;
    }
}

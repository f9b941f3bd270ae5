/*
 * Stand-in for com.lzy okhttputils (see README): a GET request to run through OkHttpUtils' client.
 */
package com.lzy.okhttputils.request;

import com.lzy.okhttputils.OkHttpUtils;

import okhttp3.Call;
import okhttp3.Request;

public class BaseRequest {
    private final String mUrl;
    private Object mTag;

    public BaseRequest(String url) {
        mUrl = url;
    }

    public BaseRequest tag(Object tag) {
        mTag = tag;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    public Call getCall() {
        Request request = new Request.Builder().url(mUrl).tag(mTag).get().build();
        return OkHttpUtils.getInstance().getOkHttpClient().newCall(request);
    }
}

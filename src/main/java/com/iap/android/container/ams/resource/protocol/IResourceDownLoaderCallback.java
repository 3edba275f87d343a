package com.iap.android.container.ams.resource.protocol;

import com.iap.android.container.ams.resource.http.model.HttpResponse;

public interface IResourceDownLoaderCallback {
    /** True skips the URL. */
    boolean onSingleResourceShouldInterceptor(String url);

    void onSingleResourceSuccess(String url, HttpResponse httpResponse);

    void onSingleResourceFail(String url);

    /** Called once, after every URL. */
    void onFinish();
}

package l6;

import android.content.Context;

import f7.SdkConfiguration;

import o6.CheckoutContext;
import o6.SdkMetaData;

/**
 * A service of the checkout SDK, set up by init and told of each checkout by update.
 */
public interface SdkService {
    void destroy(String reason);

    void init(Context context, SdkConfiguration configuration, String instanceId, SdkMetaData sdkMetaData);

    String tag();

    void update(CheckoutContext checkoutContext);
}

/*
 * Connects the checkout flow to per-scene SecurityServiceInternal instances. init must run first,
 * because it stores the configuration and the weak context that the other methods dereference.
 * initSecurity works out the scene and init param from the context's product info and starts the
 * asynchronous init. It remembers a success so later calls answer true at once. preInitSecurity
 * defers a synchronous init until the remote config loader calls back, using the param stored
 * earlier under the configured product name. The tryGet methods read whatever values the scene's
 * instance holds at that moment.
 */
package com.alipay.ams.component.framework.foundation.service.security;

import android.content.Context;
import android.text.TextUtils;

import com.alipay.ams.component.framework.security.SecurityServiceConfig;

import f7.SdkConfiguration;

import h8.LogUtil;

import i6.ProductInfo;
import i6.InitParam;

import j5.EventBuilder;

import java.lang.ref.WeakReference;

import k5.FeatureSwitch;
import k5.RemoteConfigLoader;

import l6.SdkService;

import o6.CheckoutContext;
import o6.SdkMetaData;

import q4.Callback;

import sb.SdkLogger;

import v6.RemoteConfigService;

public class SecurityService implements SdkService {

    public static String TAG = "SecurityService";

    private final RemoteConfigService remoteConfigService;


    private SdkMetaData sdkMetaData;

    public WeakReference<Context> contextWeakReference;

    private String securityScene;

    public SdkConfiguration configuration;


    /**
     * This flag is per service, not per scene. After one success, initSecurity answers true for
     * any later context without touching the internal instance.
     */
    private boolean securityInitialized = false;

    public SecurityService(RemoteConfigService remoteConfigService) {
        this.remoteConfigService = remoteConfigService;
    }

    private String getSecurityScene(CheckoutContext context) {
        ProductInfo productInfo = context.data.productInfo;
        return SecurityServiceConfig.getSceneByProductInfo(productInfo.appId, productInfo.productName);
    }

    @Override
    public void destroy(String s) {

    }

    @Override
    public void init(Context context, SdkConfiguration configuration, String s, SdkMetaData sdkMetaData) {
        this.configuration = configuration;
        this.contextWeakReference = new WeakReference<>(context);
        this.sdkMetaData = sdkMetaData;
    }

    public void initSecurity(final CheckoutContext context, final Callback<Boolean> resultCallback) {
        // The "unneeded" event is sent whenever the switch is on, even if productInfo turns out to
        // be null below.
        boolean securityFeatureDisabled = FeatureSwitch.isFeatureDisabled(configuration, "disableSecurityFeature");
        if (securityFeatureDisabled) {
            EventBuilder eventBuilder = new EventBuilder("sdk_event_security_unneeded_scenarios");
            eventBuilder.send();
        }
        ProductInfo productInfo = context.data.productInfo;
        if (productInfo == null || securityFeatureDisabled) {
            resultCallback.callback(false);
            return;
        }

        if (securityInitialized) {
            resultCallback.callback(true);
            return;
        }

        String productName = productInfo.productName;
        String appId = productInfo.appId;
        // Stored in the field so the same scene key selects the internal instance below.
        securityScene = SecurityServiceConfig.getSceneByProductInfo(appId, productName);
        InitParam initParam =
            SecurityServiceConfig.getInitParamByProductScene(contextWeakReference.get(), appId);
        // A param carried by the context wins when its content is non-null. It is also stored
        // under appId, and under productName for preInitSecurity, and otherwise the stored param
        // for appId is used.
        InitParam sceneParam = context.data.initParam;
        if (sceneParam.content != null) {
            SecurityServiceConfig.saveInitParamByProductScene(contextWeakReference.get(), appId,
                sceneParam);
            SecurityServiceConfig.saveInitParamByProductScene(contextWeakReference.get(), productName,
                sceneParam);
            initParam = sceneParam;
        }
        // The internal instance answers false when its init is already running or done. A second
        // initSecurity made before the first callback therefore sets securityInitialized to false,
        // until a later true result overwrites it.
        SecurityServiceInternal.getInstance(securityScene)
            .initWithCallback(false, contextWeakReference.get().getApplicationContext(), initParam,
                configuration, new Callback<Boolean>() {
                    @Override
                    public void callback(Boolean result) {
                        securityInitialized = result;
                        resultCallback.callback(result);
                    }
                });
    }

    @Override
    public String tag() {
        return TAG;
    }

    @Override
    public void update(CheckoutContext checkoutContext) {

    }

    /**
     * 提前初始化security
     */
    public void preInitSecurity() {
        try {
            remoteConfigService.remoteConfigLoader.addLoadListener(new RemoteConfigLoader.LoadListener() {
                @Override
                public void onLoad() {
                    // The same "1.27.0" string was already used for the version test inside
                    // getCheckoutAppPreloadConfig, so isEnable here can only fail on the entry's
                    // enable flag. When no entry matches (null), pre-init goes ahead.
                    SecurityPreloadConfig.ProductConfig productConfig =
                            SecurityPreloadConfig.getCheckoutAppPreloadConfig(remoteConfigService, configuration.productName, "1.27.0");
                    if (productConfig != null && !productConfig.isEnable("1.27.0")) {
                        LogUtil.debug(TAG, "ignore security init");
                        return;
                    }
                    // This reads the param that initSecurity saves under the product name. If
                    // nothing has been stored yet and null comes back, pre-init is skipped.
                    InitParam initParam =
                        SecurityServiceConfig.getInitParamByProductScene(contextWeakReference.get(),
                            configuration.productName);

                    if (initParam != null) {
                        String scene = initParam.scene;
                        if (!TextUtils.isEmpty(scene)) {
                            // initSync with preInit true runs inside the listener callback and can
                            // block it for up to its 1800 ms wait. Its boolean result is
                            // discarded.
                            SecurityServiceInternal.getInstance(scene).initSync(true,
                                contextWeakReference.get(), initParam, configuration);
                        }
                    }
                }
            });
        } catch (Exception e) {
            SdkLogger.logException("init security SDK#exception", e);
        }
    }

    public void initSecurityAndIgnoreResult(CheckoutContext context) {
        initSecurity(context, new Callback<Boolean>() {
            @Override
            public void callback(Boolean result) {
                // ignore result
            }
        });
    }

    public String tryGetSecurityCode(CheckoutContext context) {
        // getInstance creates an empty instance for a scene that was never initialized. The values
        // can then be null (security code, GAID) or "" (APDID token).
        return SecurityServiceInternal.getInstance(getSecurityScene(context)).getSecurityCode();
    }

    public String tryGetApdIdToken(CheckoutContext context) {
        return SecurityServiceInternal.getInstance(getSecurityScene(context)).getApdidToken();
    }

    public String tryGetGaid(CheckoutContext context) {
        return SecurityServiceInternal.getInstance(getSecurityScene(context)).getGaid();
    }
}

/*
 * Runs the security SDK init once per scene and collects three values from it: a GAID, a security
 * code and an APDID token. Instances live in a static map keyed by scene. initSync and
 * initWithCallback share the same guards and move initStatus from UNDO to DOING. The SDK step then
 * sets DONE on success or resets to UNDO on failure, so a failed init can be retried while a
 * running or finished one reports false. The polling methods let callers wait, by Timer, for the
 * values that the component callbacks store.
 */
package com.alipay.ams.component.framework.foundation.service.security;

import android.content.Context;
import android.text.TextUtils;

import com.alipay.alipaysecuritysdk.common.config.Configuration;
import com.alipay.alipaysecuritysdk.common.model.InitResultListener;
import com.alipay.alipaysecuritysdk.common.model.TokenResult;
import com.alipay.alipaysecuritysdk.face.APDID;
import com.alipay.alipaysecuritysdk.face.APSecuritySdk;
import com.alipay.ams.component.framework.security.SecurityServicePollingCallback;
import com.alipay.ams.component.framework.security.SecurityUtil;

import f7.SdkConfiguration;

import h8.LogUtil;

import i6.InitParam;

import j5.EventBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import k5.FeatureSwitch;

import org.json.JSONException;
import org.json.JSONObject;

import q4.Callback;

import r5.TaskExecutor;

import sb.SdkLogger;

import z7.CallbackMerger;

public class SecurityServiceInternal {
    public static final String TAG = "SecurityService";
    private static final String INIT_STATUS_UNDO = "UNDO";
    private static final String INIT_STATUS_DOING = "DOING";
    private static final String INIT_STATUS_DONE = "DONE";
    /**
     * volatile because the polling methods and the log lines read it without holding the lock. The
     * SDK init thread writes DONE or UNDO outside the lock.
     */
    private volatile String initStatus = INIT_STATUS_UNDO;
    private final String scene;
    private String gaid;
    /**
     * Starts as "", unlike gaid and securityCode, which start as null.
     */
    private String apdidToken = "";
    private String securityCode;
    /**
     * The three finish flags are set on both the success and failure paths. The polling methods
     * treat them as "an answer has arrived", not as "a value exists".
     */
    private boolean getSecurityFinish = false;
    private boolean getAdidFinish = false;
    private boolean getApdidTokenFinish = false;
    private InitParam initParam;

    private static final ConcurrentHashMap<String, SecurityServiceInternal> instances = new ConcurrentHashMap<>();

    /**
     * Double-checked creation under the class lock keeps one instance per scene. A null scene
     * throws NullPointerException, because ConcurrentHashMap rejects null keys.
     */
    public static SecurityServiceInternal getInstance(String scene) {
        if (instances.get(scene) == null) {
            synchronized (SecurityServiceInternal.class) {
                if (instances.get(scene) == null) {
                    instances.put(scene, new SecurityServiceInternal(scene));
                }
            }
        }
        return instances.get(scene);
    }

    private SecurityServiceInternal(String scene) {
        this.scene = scene;
    }

    /**
     * Detects whether the SDK is present by loading one of its classes by name. When it is
     * missing, the method logs, reports SDK_INTEGRATION_ERROR if a configuration was given, and
     * returns false.
     */
    public static boolean checkSecuritySDKIntegration(SdkConfiguration configuration) {
        try {
            Class.forName("com.alipay.alipaysecuritysdk.face.APSecuritySdk");
        } catch (ClassNotFoundException e) {
            SdkLogger.logException("DeviceMsgInit.checkSecuritySDKIntegration", e);
            if (configuration != null) {
                SdkLogger.reportError(configuration, "SDK_INTEGRATION_ERROR", "miss security sdk dependent packages", null);
            }
            return false;
        }
        return true;
    }


    /**
     * Returns true only when the SDK init succeeded, all three components reported success, and
     * all three reported within 1800 ms. The component requests start right after the SDK init
     * returns, whether or not it succeeded.
     */
    public boolean initSync(boolean preInit, Context applicationContext, InitParam initParam, SdkConfiguration configuration) {
        try {
            SdkLogger.logInfo(TAG, "start init#" + scene + "#status:" + initStatus + "#pre:" + preInit);

            if (initParam == null) {
                return false;
            }

            // 全局特性开关
            boolean securityFeatureDisabled = FeatureSwitch.isFeatureDisabled(configuration, "disableSecurityFeature");
            if (securityFeatureDisabled) {
                SdkLogger.logInfo(TAG, "SecurityService disableSecurityFeature");
                return false;
            }

            // 兼容没有security依赖的情况
            boolean result = checkSecuritySDKIntegration(configuration);
            if (!result) {
                SdkLogger.logWarning("SecurityService#initSecurity", scene + "#not import SDK");
                return false;
            }

            // The check and the switch to DOING happen under one lock, so only one caller per
            // instance proceeds. The others get false, and so does every call after DONE.
            synchronized (this) {
                if (!TextUtils.equals(INIT_STATUS_UNDO, initStatus)) {
                    LogUtil.debug(TAG, "SecurityService has start init");
                    return false;
                }

                initStatus = INIT_STATUS_DOING;
            }
            this.initParam = initParam;

            // A one-element array lets the anonymous callback change the flag. Any single false
            // result turns the whole result false.
            final boolean[] isSecurityComponentsSuccess = {true};
            // count down count: initGaid、initSecurityCode、initApdidToken
            final CountDownLatch countDownLatch = new CountDownLatch(3);
            Callback<Boolean> componentsInitCallback = new Callback<Boolean>() {
                @Override
                public void callback(Boolean isSuccess) {
                    isSecurityComponentsSuccess[0] = isSecurityComponentsSuccess[0] && isSuccess;
                    countDownLatch.countDown();
                }
            };

            boolean securitySDKSuccess = initSecuritySDK(preInit, applicationContext, initParam);
            initGaid(applicationContext, componentsInitCallback);
            initSecurityCodeFromSDK(componentsInitCallback);
            initApdidTokenFromSDK(initParam, componentsInitCallback);


            // await returns false if fewer than three callbacks arrive within 1800 ms. The method
            // then returns false, but late callbacks still store their values and finish flags.
            if (countDownLatch.await(1800, TimeUnit.MILLISECONDS)
                    && securitySDKSuccess && isSecurityComponentsSuccess[0]) {
                return true;
            }
            return false;
        } catch (Exception e) {
            SdkLogger.logException(TAG, e);
            return false;
        }
    }

    /**
     * Same guards as initSync, but the SDK init runs on TaskExecutor, and the three components
     * start only after it succeeds. Their results are merged by CallbackMerger before
     * initResultCallback gets true or false.
     */
    public void initWithCallback(boolean preInit, Context applicationContext, InitParam initParam, SdkConfiguration configuration, final Callback<Boolean> initResultCallback) {
        try {

            SdkLogger.logInfo(TAG, "start init#" + scene + "#status:" + initStatus + "#pre:" + preInit);

            if (initParam == null) {
                initResultCallback.callback(false);
                return;
            }

            boolean securityFeatureDisabled = FeatureSwitch.isFeatureDisabled(configuration, "disableSecurityFeature");
            if (securityFeatureDisabled) {
                SdkLogger.logInfo(TAG, "SecurityService disableSecurityFeature");
                initResultCallback.callback(false);
                return;
            }

            // 兼容没有security依赖的情况
            boolean result = checkSecuritySDKIntegration(configuration);
            if (!result) {
                SdkLogger.logWarning("SecurityService#initSecurity", scene + "#not import SDK");
                initResultCallback.callback(false);
                return;
            }

            synchronized (this) {
                if (!TextUtils.equals(INIT_STATUS_UNDO, initStatus)) {
                    LogUtil.debug(TAG, "SecurityService has start init");
                    initResultCallback.callback(false);
                    return;
                }

                initStatus = INIT_STATUS_DOING;
            }
            this.initParam = initParam;

            // These ids must match the names passed to completeTask below.
            ArrayList<String> taskIds = new ArrayList<>();
            taskIds.add("initGaid");
            taskIds.add("initSecurityCodeFromSDK");
            taskIds.add("initApdidTokenFromSDK");
            final CallbackMerger multiCallbackMerger = new CallbackMerger(taskIds, new CallbackMerger.Listener() {
                @Override
                public void onAllComplete(HashMap<String, Object> results) {
                    initResultCallback.callback(true);
                }

                @Override
                public void onTasksHasError(Throwable e) {
                    initResultCallback.callback(false);
                }
            });

            initSecuritySDK(preInit, applicationContext, initParam, new Callback<Boolean>() {
                @Override
                public void callback(Boolean result) {
                    try {
                        if (!result) {
                            // An SDK init failure is reported to the merger, which drives the
                            // listener, instead of calling initResultCallback directly.
                            multiCallbackMerger.failTask("initWithCallback", new Exception("Init Security SDK failed"));
                            return;
                        }
                        initGaid(applicationContext, new Callback<Boolean>() {
                            @Override
                            public void callback(Boolean isSuccess) {
                                multiCallbackMerger.completeTask(isSuccess, "initGaid");
                            }
                        });
                        initSecurityCodeFromSDK(new Callback<Boolean>() {
                            @Override
                            public void callback(Boolean isSuccess) {
                                // The security code and APDID token tasks are always completed
                                // with true. Only the GAID result passes its real outcome to the
                                // merger.
                                multiCallbackMerger.completeTask(true, "initSecurityCodeFromSDK");
                            }
                        });
                        initApdidTokenFromSDK(initParam, new Callback<Boolean>() {
                            @Override
                            public void callback(Boolean isSuccess) {
                                multiCallbackMerger.completeTask(true, "initApdidTokenFromSDK");
                            }
                        });
                    } catch (Exception e) {
                        SdkLogger.logException(TAG, e);
                        initResultCallback.callback(false);
                    }
                }
            });
        } catch (Exception e) {
            SdkLogger.logException(TAG, e);
            initResultCallback.callback(false);
        }
    }

    /**
     * gaid is assigned only on success, so a failure leaves its earlier value, which is null on
     * first use. Both paths send a timing event measured from startTime.
     */
    private void initGaid(Context applicationContext, final Callback<Boolean> gaidInitCallback) {
        final long startTime = System.currentTimeMillis();
        SecurityUtil.getAdidCode(applicationContext, new SecurityUtil.ParamCallback() {
            @Override
            public void onSuccess(String param) {
                gaid = param;
                getAdidFinish = true;

                EventBuilder eventBuilder =
                        new EventBuilder("a3753.b101271.c388193.d512434");
                eventBuilder.put(System.currentTimeMillis() - startTime, "timeCost");
                eventBuilder.send();
                SdkLogger.logInfo(TAG, "init GAID success#" + scene + "#hasValue:" +
                        (!TextUtils.isEmpty(gaid)));
                gaidInitCallback.callback(true);
            }

            @Override
            public void onFailed(String errorMsg) {
                getAdidFinish = true;
                EventBuilder eventBuilder = new EventBuilder("a3753.b101271.c388193.d513038");
                eventBuilder.put("sdk_error_getGaidFailed", "eventAlias");
                eventBuilder.put(System.currentTimeMillis() - startTime, "timeCost");
                eventBuilder.put(errorMsg, "errorMessage");
                eventBuilder.send();
                SdkLogger.logWarning("SecurityService#initGaid", errorMsg);
                gaidInitCallback.callback(false);
            }
        });
    }


    /**
     * As with GAID, securityCode is written only on success, while getSecurityFinish is set on
     * both paths.
     */
    private void initSecurityCodeFromSDK(final Callback<Boolean> securityCodeInitCallback) {
        SecurityUtil.getSecurityCode(new SecurityUtil.ParamCallback() {
            @Override
            public void onSuccess(String param) {
                securityCode = param;
                getSecurityFinish = true;
                SdkLogger.logInfo(TAG, "init securityCode success#" + scene + "#hasValue:" +
                        (!TextUtils.isEmpty(securityCode)));
                securityCodeInitCallback.callback(true);
            }

            @Override
            public void onFailed(String errorMsg) {
                getSecurityFinish = true;
                SdkLogger.logWarning("SecurityService#initSecurityCode", errorMsg);
                securityCodeInitCallback.callback(false);
            }
        });
    }

    private void initApdidTokenFromSDK(final InitParam initParamConfig, final Callback<Boolean> apdidTokenInitCallback) {
        if (initParamConfig == null) {
            EventBuilder eventBuilder =
                    EventBuilder.of("a3753.b101271.c388193.d513044");
            eventBuilder.put(scene, "scene");
            eventBuilder.put("config is null ", "errorMessage");
            eventBuilder.send();
        }
        // The alive keys "tid" and "userId" are sent with empty values.
        HashMap<String, String> aliveKeys = new HashMap<>();
        aliveKeys.put("tid", "");
        aliveKeys.put("userId", "");
        LogUtil.info(TAG, "#" + scene + "#security initSecuritySDKToken() appName: "
                + initParamConfig.getAppName());
        final long startTime = System.currentTimeMillis();
        try {
            APDID.initToken(initParamConfig.getAppName(), aliveKeys,
                    new InitResultListener() {
                        @Override
                        public void onResult(Boolean isSuccess, TokenResult tokenResult, String msg) {
                            // The token is replaced only when the result is a success with a
                            // non-null TokenResult.
                            if (isSuccess && tokenResult != null) {
                                apdidToken = tokenResult.apdidToken;
                                SdkLogger.logInfo(TAG, "init apdidToken success#" + scene + "#hasValue" +
                                        !TextUtils.isEmpty(tokenResult.apdidToken) + "#msg: " + msg);

                                long time = System.currentTimeMillis() - startTime;
                                EventBuilder initSuccessEventBuilder = EventBuilder.of("a3753.b101271.c388193.d512439");
                                initSuccessEventBuilder.put(time, "timeCost");
                                initSuccessEventBuilder.send();
                            } else {
                                SdkLogger.logInfo(TAG, "init apdidToken failed#" + scene + "#msg: " + msg);
                                long time = System.currentTimeMillis() - startTime;
                                EventBuilder initFailedEventBuilder = EventBuilder.of("a3753.b101271.c388189.d513035");
                                initFailedEventBuilder.put(msg, "errorMessage");
                                initFailedEventBuilder.put(time, "timeCost");
                                initFailedEventBuilder.send();
                            }

                            getApdidTokenFinish = true;
                            // Reports apdidToken != null. Because the field starts as "", a failed
                            // first attempt still reports true here.
                            apdidTokenInitCallback.callback(apdidToken != null);
                        }
                    });
        } catch (Exception e) {
            EventBuilder eventBuilder =
                    EventBuilder.of("a3753.b101271.c388193.d513044");
            eventBuilder.put("Exception", "errorMessage");
            eventBuilder.put(scene, "scene");
            eventBuilder.send();
            SdkLogger.logException("SecurityService#initApdidToken failed", e);
            apdidTokenInitCallback.callback(false);
        }
    }

    /**
     * 在后台线程初始化security SDK
     *
     * @param preInit     是否是提前初始化
     * @param initParam   初始化参数
     * @param initSuccess 初始化结果回调
     */
    private void initSecuritySDK(boolean preInit, Context context, InitParam initParam,
                                 final Callback<Boolean> initSuccess) {
        // Asynchronous wrapper that runs the synchronous overload on TaskExecutor and forwards its
        // boolean.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                initSuccess.callback(initSecuritySDK(preInit, context, initParam));
            }
        });
    }

    /**
     * 同步初始化， 返回初始化的结果
     */
    private boolean initSecuritySDK(boolean preInit, Context applicationContext, InitParam initParam) {
        // The start and success events differ by preInit, so pre-init and normal init are counted
        // separately.
        EventBuilder startEventBuilder =
                EventBuilder.of(preInit ? "a3753.b101271.c388193.d512427" :
                        "a3753.b101271.c388193.d512435");
        startEventBuilder.send();
        if (initParam == null) {
            // Resetting to UNDO lets a later init call pass the status guard again.
            initStatus = INIT_STATUS_UNDO;
            EventBuilder eventBuilder =
                    EventBuilder.of("a3753.b101271.c388193.d513045");
            eventBuilder.prepare();
            eventBuilder.put("securityConfig is null ", "errorMessage");
            eventBuilder.send();
            return false;
        }

        // 调用security接口
        LogUtil.debug(TAG, "security initSecurity param : " + initParam);
        HashMap<String, String> others = new HashMap<>();
        others.put("workspaceid", initParam.getWorkspaceId());
        others.put("appid", initParam.getAppId());
        try {
            // Configures the SDK with the product key and the workspace and app ids, then
            // initializes it with the app name and secret key. Any exception lands in the catch
            // below and resets the status.
            APSecuritySdk.getInstance()
                    .configuration(Configuration.createConfiguration(initParam.getProductKey(),
                            0, others, false, "1"))
                    .init(applicationContext, initParam.getAppName(), initParam.getSecretKey());

            initStatus = INIT_STATUS_DONE;
            EventBuilder eventBuilder =
                    EventBuilder.of(preInit ? "a3753.b101271.c388193.d512426" :
                            "a3753.b101271.c388193.d512377");
            eventBuilder.send();
            SdkLogger.logInfo(TAG, "init securitySDK success#" + scene);
            return true;
        } catch (Exception e) {
            initStatus = INIT_STATUS_UNDO;
            String errorMessage = initParam.toString();
            EventBuilder eventBuilder =
                    EventBuilder.of("a3753.b101271.c388193.d513045");
            eventBuilder.put(errorMessage, "errorMessage");
            eventBuilder.send();
            SdkLogger.logException("SecurityService#initSecuritySDK", e);
            return false;
        }
    }

    private boolean isInitDone() {
        return TextUtils.equals(INIT_STATUS_DONE, initStatus);
    }

    /**
     * Null or empty values are written back to the fields as "", so both keys are always present.
     * Before any value arrives the result is {"securityCode":"","gaid":""}. On JSONException it
     * returns "{}".
     */
    public String getEnvInfoJsonStringWithSecCodeAndGaid() {
        try {
            if (TextUtils.isEmpty(securityCode)) {
                securityCode = "";
            }
            if (TextUtils.isEmpty(gaid)) {
                gaid = "";
            }
            JSONObject envJSONObject = new JSONObject();
            envJSONObject.put("securityCode", securityCode);
            envJSONObject.put("gaid", gaid);
            return envJSONObject.toString();
        } catch (JSONException e) {
            SdkLogger.logException("DeviceMsgInit.getEnvData", e);
        }
        return new JSONObject().toString();
    }


    private void respEnvData(final SecurityServicePollingCallback callback) {
        callback.respEnvInfoWithSecurityCode(getEnvInfoJsonStringWithSecCodeAndGaid());
    }

    /**
     * Polls when init is done but GAID has not answered, or whenever the security code has not
     * answered. Otherwise it responds at once. Interval 0 becomes 1 ms, because Timer rejects a
     * non-positive period. Example: time=1000 and interval=300 give ceil(3.33)=4 runs, at 0, 300,
     * 600 and 900 ms. If values are still missing, the fourth run responds with what exists.
     * time=0 responds on the first run.
     */
    public void getSecurityCodeByPolling(final int time, int interval, final SecurityServicePollingCallback callback) {
        SdkLogger.logInfo(TAG, String.format("#%s#getTokenByPolling: time=%s , interval=%s", scene, time, interval));
        if ((isInitDone() && !getAdidFinish) || !getSecurityFinish) {
            if (interval == 0) {
                interval = 1;
            }

            // Each call starts its own Timer thread, and cancel ends it after the response.
            final Timer timer = new Timer();
            final int finalInterval = interval;
            timer.schedule(new TimerTask() {
                public int pollingTimes = (int) Math.ceil((double) time / finalInterval);

                @Override
                public void run() {
                    // Polling stops early only when both values are non-empty. A GAID that failed
                    // keeps polling until the count runs out.
                    if (TextUtils.isEmpty(securityCode) || TextUtils.isEmpty(gaid)) {
                        pollingTimes -= 1;
                        if (pollingTimes <= 0) {
                            respEnvData(callback);
                            timer.cancel();
                        }
                        LogUtil.debug(TAG, "getEnvInfo times: " + pollingTimes);
                    } else {
                        respEnvData(callback);
                        timer.cancel();
                    }
                }
            }, 0, interval);
        } else {
            // 直接返回已经初始化好的security code
            respEnvData(callback);
        }
    }

    private void respTokenValue(SecurityServicePollingCallback callback) {
        callback.respApdidToken(SecurityUtil.getApdidTokenJson(apdidToken));
    }

    public void getTokenByPolling(final int time, int interval, final SecurityServicePollingCallback callback) {
        // Polls only when init is DONE and the token has not answered yet. In every other case,
        // including before any init, it responds at once with the current token, which may be "".
        if (isInitDone() && !getApdidTokenFinish) {
            if (interval == 0) {
                interval = 1;
            }
            final Timer timer = new Timer();
            final int finalInterval = interval;
            timer.schedule(new TimerTask() {
                public int pollingTimes = (int) Math.ceil((double) time / finalInterval);

                @Override
                public void run() {
                    // Each empty check uses up one of the ceil(time / interval) runs. When the
                    // count reaches zero, the possibly empty token is sent.
                    if (TextUtils.isEmpty(apdidToken)) {
                        pollingTimes -= 1;
                        if (pollingTimes <= 0) {
                            respTokenValue(callback);
                            timer.cancel();
                        }
                        SdkLogger.logInfo(TAG, "getTokenByPolling#empty times poll: " + pollingTimes);
                    } else {
                        SdkLogger.logInfo(TAG, "getTokenByPolling#token times: " + pollingTimes);
                        respTokenValue(callback);
                        timer.cancel();
                    }
                }
            }, 0, interval);
        } else {
            // 直接返回已经初始化好的token
            respTokenValue(callback);
        }

    }

    /**
     * The getters return the raw fields without waiting. Before the callbacks complete, gaid and
     * securityCode can be null.
     */
    public String getApdidToken() {
        return apdidToken;
    }

    public String getGaid() {
        return gaid;
    }

    public String getSecurityCode() {
        return securityCode;
    }
}

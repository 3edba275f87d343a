/*
 * Robolectric tests of the security service. They cover initSecurity's true or false answer for
 * different checkouts, the values it makes readable afterward, polling for the security code and
 * token, pre-init driven by remote config loads, the choice of a preload rule by product, platform
 * and version, and CallbackMerger hearing only once. Asynchronous answers pass through blocking
 * queues, so each one is awaited for at most five seconds, and a missing answer arrives as null
 * and fails an assertion instead of hanging the test.
 */
package com.alipay.ams.component.framework.foundation.service.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import a.VersionUtil;

import android.content.Context;

import com.alipay.ams.component.framework.security.SecurityServiceConfig;
import com.alipay.ams.component.framework.security.SecurityServicePollingCallback;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import f7.SdkConfiguration;

import i6.InitParam;
import i6.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import m7.PlatformMatcher;

import o6.CheckoutContext;
import o6.SdkMetaData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import v6.RemoteConfigService;

import z7.CallbackMerger;

@RunWith(RobolectricTestRunner.class)
public class SecurityServiceTest {
    /**
     * The JSON init param, carrying all five keys that InitParam reads.
     */
    private static final String PARAM = "{\"appName\":\"shop\",\"workspaceId\":\"ws\",\"appId\":\"A1\",\"productKey\":\"pk\",\"secretKey\":\"sk\"}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final RemoteConfigService remoteConfig = new RemoteConfigService();
    private final SdkConfiguration configuration = new SdkConfiguration();
    private final SecurityService service = new SecurityService(remoteConfig);

    /**
     * Builds a CASHIER checkout with the given app id and raw param content; either one may be
     * null.
     */
    private CheckoutContext checkout(String appId, String param) {
        CheckoutContext checkout = new CheckoutContext();
        checkout.data.productInfo = new ProductInfo();
        checkout.data.productInfo.appId = appId;
        checkout.data.productInfo.productName = "CASHIER";
        checkout.data.initParam.content = param;
        return checkout;
    }

    private Boolean initSecurity(CheckoutContext checkout) throws InterruptedException {
        // poll returns null on timeout, so an answer that never arrives fails the assertEquals on
        // true or false.
        final BlockingQueue<Boolean> result = new ArrayBlockingQueue<>(2);
        service.initSecurity(checkout, result::add);
        return result.poll(5, TimeUnit.SECONDS);
    }

    /** Collects both polling answers. */
    private static final class Answers implements SecurityServicePollingCallback {
        final BlockingQueue<JSONObject> answers = new ArrayBlockingQueue<>(4);

        @Override
        public void respEnvInfoWithSecurityCode(String envInfoJson) {
            answers.add(parse(envInfoJson));
        }

        @Override
        public void respApdidToken(String apdidTokenJson) {
            answers.add(parse(apdidTokenJson));
        }

        JSONObject next() throws InterruptedException {
            return answers.poll(5, TimeUnit.SECONDS);
        }

        private static JSONObject parse(String json) {
            try {
                return new JSONObject(json);
            } catch (Exception e) {
                // An answer that is not valid JSON fails the test.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void initSecurityStoresTheParamInitsTheSdkAndFetchesTheValues() throws Exception {
        service.init(context, configuration, "instance", new SdkMetaData());
        CheckoutContext checkout = checkout("A1", PARAM);
        // Before initSecurity, the code and gaid read as null and the token reads as an empty
        // string.
        assertNull(service.tryGetSecurityCode(checkout));
        assertNull(service.tryGetGaid(checkout));
        assertEquals("", service.tryGetApdIdToken(checkout));

        assertEquals(true, initSecurity(checkout));
        // The raw param content is expected to be stored under the app id.
        assertEquals(PARAM, SecurityServiceConfig.getInitParamByProductScene(context, "A1").content);
        assertNotNull(service.tryGetSecurityCode(checkout));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).getId(), service.tryGetGaid(checkout));
        // The token is expected to start with the param's appName followed by a dash.
        assertTrue(service.tryGetApdIdToken(checkout).startsWith("shop-"));
        // A checkout with a null app id and null content is still expected to answer true.
        assertEquals(true, initSecurity(checkout(null, null)));
        assertTrue(SecurityServiceInternal.checkSecuritySDKIntegration(configuration));

        Answers answers = new Answers();
        // Polling this scene instance must hand back the same code and token that the service
        // returned directly.
        SecurityServiceInternal internal = SecurityServiceInternal.getInstance(SecurityServiceConfig.getSceneByProductInfo("A1", "CASHIER"));
        internal.getSecurityCodeByPolling(3000, 100, answers);
        assertEquals(service.tryGetSecurityCode(checkout), answers.next().getString("securityCode"));
        internal.getTokenByPolling(3000, 100, answers);
        assertEquals(service.tryGetApdIdToken(checkout), answers.next().getString("apdidToken"));
    }

    @Test
    public void initSecurityFailsWhenDisabledWithoutProductOrWhenTheSdkRejectsTheParam() throws Exception {
        service.init(context, configuration, "instance", new SdkMetaData());
        CheckoutContext noProduct = checkout("A2", PARAM);
        noProduct.data.productInfo = null;
        // A checkout without productInfo answers false.
        assertEquals(false, initSecurity(noProduct));

        // Swapping secretKey for another key makes the param fail, while the full param then
        // succeeds for the same app id.
        assertEquals(false, initSecurity(checkout("A2", PARAM.replace("\"secretKey\":\"sk\"", "\"other\":1"))));
        assertEquals(true, initSecurity(checkout("A2", PARAM)));

        configuration.featureSwitches.put("disableSecurityFeature", true);
        // The log is cleared so that the first Event line is the one this call writes.
        ShadowLog.clear();
        // With disableSecurityFeature switched on, init answers false and logs the
        // unneeded-scenario event.
        assertEquals(false, initSecurity(checkout("A2", PARAM)));
        assertTrue(ShadowLog.getLogsForTag("Event").get(0).msg.startsWith("sdk_event_security_unneeded_scenarios"));
    }

    @Test
    public void preInitStartsTheStoredSceneUnlessAPreloadRuleDisablesIt() throws Exception {
        configuration.productName = "PRE";
        service.init(context, configuration, "instance", new SdkMetaData());
        // preInitSecurity acts on config loads, which onConfigLoaded triggers below.
        service.preInitSecurity();
        remoteConfig.remoteConfigLoader.onConfigLoaded(new JSONObject());
        // With nothing stored yet for PRE, an empty config starts nothing, so the scene has no
        // gaid.
        assertNull(SecurityServiceInternal.getInstance("preScene").getGaid());

        InitParam stored = new InitParam();
        stored.content = PARAM;
        stored.scene = "preScene";
        SecurityServiceConfig.saveInitParamByProductScene(context, "PRE", stored);
        // A PRE rule with enable false and no version keeps the stored scene from starting.
        remoteConfig.remoteConfigLoader.onConfigLoaded(new JSONObject("{\"pl_sec\":[{\"product\":\"PRE\",\"enable\":false}]}"));
        assertNull(SecurityServiceInternal.getInstance("preScene").getGaid());

        // The same rule limited to versions below 1.0 is expected not to apply, so the stored
        // scene starts.
        remoteConfig.remoteConfigLoader.onConfigLoaded(new JSONObject("{\"pl_sec\":[{\"product\":\"PRE\",\"v\":\"<1.0\",\"enable\":false}]}"));
        assertNotNull(SecurityServiceInternal.getInstance("preScene").getSecurityCode());
        // Pre-init leaves the stored scene as it was.
        assertEquals("preScene", SecurityServiceConfig.getInitParamByProductScene(context, "PRE").scene);

        CheckoutContext checkout = checkout("A5", PARAM);
        checkout.data.productInfo.productName = "PRE";
        checkout.data.initParam.scene = "checkoutScene";
        // After a checkout initSecurity with its own scene, the next config load is expected to
        // start that scene.
        assertEquals(true, initSecurity(checkout));
        remoteConfig.remoteConfigLoader.onConfigLoaded(new JSONObject());
        assertNotNull(SecurityServiceInternal.getInstance("checkoutScene").getSecurityCode());
    }

    @Test
    public void pollingWaitsForTheValuesOrAnswersWhenTimeRunsOut() throws Exception {
        Answers answers = new Answers();
        CheckoutContext checkout = checkout("A3", PARAM);
        SecurityServiceInternal internal = SecurityServiceInternal.getInstance(SecurityServiceConfig.getSceneByProductInfo("A3", "CASHIER"));
        // Before any init, the token answer is an empty string, and the short code poll below also
        // ends with an empty code.
        internal.getTokenByPolling(3000, 0, answers);
        assertEquals("", answers.next().getString("apdidToken"));
        internal.getSecurityCodeByPolling(50, 10, answers);
        assertEquals("", answers.next().getString("securityCode"));

        // This poll starts before init and is expected to deliver the real code and gaid once
        // initSecurity succeeds while it runs.
        internal.getSecurityCodeByPolling(5000, 20, answers);
        service.init(context, configuration, "instance", new SdkMetaData());
        assertEquals(true, initSecurity(checkout));
        JSONObject env = answers.next();
        assertEquals(service.tryGetSecurityCode(checkout), env.getString("securityCode"));
        assertEquals(service.tryGetGaid(checkout), env.getString("gaid"));
    }

    @Test
    public void preloadConfigPicksTheFirstMatchingProductPlatformAndVersion() throws Exception {
        // Four rules for product P, in order, plus one with no platform, version or enable.
        remoteConfig.remoteConfigLoader.onConfigLoaded(new JSONObject("{\"pl_sec\":["
                + "{\"product\":\"P\",\"platform\":\"ios\",\"enable\":true},"
                + "{\"product\":\"P\",\"v\":\">=1.28\",\"enable\":true},"
                + "{\"product\":\"P\",\"platform\":\"iOS, Android\",\"v\":\"1.27.0\",\"enable\":false},"
                + "{\"product\":\"P\"}]}"));
        // For 1.27.0, the first rule is skipped for its ios platform and the second for its >=1.28
        // range, so the third is picked: its list names Android, its version is 1.27.0 and its
        // enable is false.
        SecurityPreloadConfig.ProductConfig config = SecurityPreloadConfig.getCheckoutAppPreloadConfig(remoteConfig, "P", "1.27.0");
        assertTrue(config.toString().contains("1.27.0"));
        assertFalse(config.isEnable("1.27.0"));
        // 1.30 falls in the second rule's >=1.28 range, so preload is enabled.
        assertTrue(SecurityPreloadConfig.getCheckoutAppPreloadConfig(remoteConfig, "P", "1.30").isEnable("1.30"));
        // With no rule for product Q, the lookup returns null.
        assertNull(SecurityPreloadConfig.getCheckoutAppPreloadConfig(remoteConfig, "Q", "1.27.0"));

        // Parts are expected to compare as numbers, so 1.10.0 is above 1.9, and missing parts
        // count as zero, so 1.27 equals 1.27.0.
        assertTrue(VersionUtil.isVersionMatch("1.10.0", ">1.9"));
        assertTrue(VersionUtil.isVersionMatch("1.27", "=1.27.0"));
        assertTrue(VersionUtil.isVersionMatch("1.27.0", "<=1.27"));
        // A bare version means equality, so 1.27.1 does not match 1.27, and 2.0 is not below 2.
        assertFalse(VersionUtil.isVersionMatch("1.27.1", "1.27"));
        assertFalse(VersionUtil.isVersionMatch("2.0", "<2"));
        // An empty platform matches, while a list that does not name android does not.
        assertTrue(PlatformMatcher.matches(""));
        assertFalse(PlatformMatcher.matches("ios,harmony"));
    }

    @Test
    public void callbackMergerWaitsForEveryTaskAndHearsOnce() {
        final List<String> heard = new ArrayList<>();
        CallbackMerger.Listener listener = new CallbackMerger.Listener() {
            @Override
            public void onAllComplete(HashMap<String, Object> results) {
                heard.add("complete" + results.keySet());
            }

            @Override
            public void onTasksHasError(Throwable e) {
                heard.add("error");
            }
        };
        CallbackMerger merger = new CallbackMerger(List.of("a", "b"), listener);
        merger.completeTask(true, "a");
        // Nothing is heard until both a and b have completed.
        assertTrue(heard.isEmpty());
        merger.completeTask(true, "b");
        // After the listener has heard completion, a later failure is ignored.
        merger.failTask("a", new Exception());
        CallbackMerger failing = new CallbackMerger(List.of("a", "b"), listener);
        // A false result fails at once, and the true result for b that follows is ignored.
        failing.completeTask(false, "a");
        failing.completeTask(true, "b");
        // Each merger is heard exactly once: the first with both results, the second with an
        // error.
        assertEquals("[complete[a, b], error]", heard.toString());
    }
}

/*
 * Runs the web page activities and popups under Robolectric. Each test builds an activity with
 * intent extras and drains the main looper, then drives it through the page bridge, the web view
 * shadow's clients or lifecycle calls. It checks views, window flags and the JavaScript last
 * evaluated in the web view. Events for the page go out as evaluated JavaScript ending in a quoted
 * call id, and answer() replies through the bridge with that id. A WebService registered before
 * each test records event names and releases in serviceEvents, which shows whether an event
 * reached the service and whether teardown released it.
 */
package com.alipay.plus.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import bridge.PageBridge;
import bridge.WebBridge;

import com.alipay.plus.webview.card.view.FullScreenPopupActivity;
import com.alipay.plus.webview.card.view.H5TransparentActivity;
import com.alipay.plus.webview.card.view.H5TransparentBaseActivity;
import com.alipay.plus.webview.card.view.HalfLandPopupActivity;
import com.alipay.plus.webview.render.page.FullScreenActivity;
import com.alipay.plus.webview.render.page.StandardWebActivity;
import com.whjy.huoguodq.R;

import fragment.WebFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import services.ServiceRegistry;

import webservice.WebService;

import webviews.WebViewListener;
import webviews.WebViewRegistry;
import webviews.WebViewWeakListener;

import widget.RoundedWebView;

@RunWith(RobolectricTestRunner.class)
public class WebContainerTest {
    /**
     * open() passes this as both url and originUrl, and tests compare it with the shadow's last
     * loaded URL.
     */
    private static final String URL = "http://127.0.0.1/page.html";
    /**
     * Holds the names passed to the registered service's handleEvent in call order, plus "release"
     * for each release call.
     */
    private final List<String> serviceEvents = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test starts with a service that records events but reports them unhandled, so popup
        // closing falls through to finishing unless a test registers a handling service.
        registerService(false);
    }

    /**
     * Extras alternate key and value. Boolean, Integer and Float keep their types and anything
     * else is cast to String, so an odd count, a non-string key or another value type throws. Only
     * the controller is built, and callers choose how far the lifecycle runs.
     */
    private static <T extends Activity> ActivityController<T> controller(Class<T> type, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Boolean) {
                // Unboxing selects the primitive putExtra overload, so the value is stored as a
                // boolean rather than through the Serializable overload.
                intent.putExtra((String) extras[i], (boolean) (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra((String) extras[i], (int) (Integer) value);
            } else if (value instanceof Float) {
                intent.putExtra((String) extras[i], (float) (Float) value);
            } else {
                intent.putExtra((String) extras[i], (String) value);
            }
        }
        return Robolectric.buildActivity(type, intent);
    }

    private static <T extends StandardWebActivity> T open(Class<T> type, Object... extras) {
        // url and originUrl fill the four leading slots and the caller's pairs follow, so a caller
        // that passes url again replaces it, because putExtra overwrites a key.
        Object[] all = new Object[extras.length + 4];
        all[0] = "url";
        all[1] = URL;
        all[2] = "originUrl";
        all[3] = URL;
        System.arraycopy(extras, 0, all, 4, extras.length);
        // setup() runs create through resume, and idle() then runs work posted to the main looper,
        // so loads and titles are in place before the test reads them.
        T activity = controller(type, all).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PageBridge bridge(StandardWebActivity activity) {
        // Fetches the object the activity attached to its web view under PageBridge.NAME, as
        // recorded by the shadow.
        return (PageBridge) shadowOf(activity.webView).getJavascriptInterface(PageBridge.NAME);
    }

    private static String lastJs(WebView webView) {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Answers the page's last dispatched event as the page would. */
    private static void answer(StandardWebActivity activity, WebView webView, boolean handled) {
        // The script must end in a quoted digit string and a closing parenthesis; for example a
        // script ending ,"17") yields call id 17. The assertion fails the test if there is no such
        // ending.
        Matcher call = Pattern.compile("\"(\\d+)\"\\)$").matcher(lastJs(webView));
        assertTrue(call.find());
        // Replies with an empty JSON object. The handled flag decides, as the tests show, whether
        // the activity skips its own action (going back, finishing) or carries it out.
        bridge(activity).answer(call.group(1), "{}", handled);
        idle();
    }

    private void registerService(final boolean handles) {
        // Replaces the registered WebService. handleEvent returns the handles flag, so true means
        // the service consumed the event.
        ServiceRegistry.register(WebService.class, new WebService() {
            @Override
            public boolean handleEvent(String name, JSONObject data) {
                serviceEvents.add(name);
                return handles;
            }

            @Override
            public void release() {
                serviceEvents.add("release");
            }
        });
    }

    /** A view whose window shows only the top visibleHeight of its 1000 px. */
    private static View keyboardView(final int visibleHeight) {
        // Fixes the visible frame for keyboard detection. Against the 1000 px layout, a
        // visibleHeight of 400 or 500 leaves part of the view hidden and reads as a shown
        // keyboard, while 1000 reads as hidden.
        View view = new View(RuntimeEnvironment.getApplication()) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect outRect) {
                outRect.set(0, 0, 100, visibleHeight);
            }
        };
        view.layout(0, 0, 100, 1000);
        return view;
    }

    @Test
    public void standardPageLoadsShowsTitleAndGoesBack() {
        StandardWebActivity activity = open(StandardWebActivity.class);
        assertEquals(URL, shadowOf(activity.webView).getLastLoadedUrl());
        // The exact class comparison requires a plain WebFragment, not a subclass, whose own view
        // is the web view's parent.
        WebFragment fragment = (WebFragment) activity.getFragmentManager().findFragmentById(R.id.tab_page_container);
        assertTrue(fragment.getClass() == WebFragment.class && activity.webView.getParent() == fragment.getView());
        shadowOf(activity.webView).getWebChromeClient().onReceivedTitle(activity.webView, "Shop");
        assertEquals("Shop", activity.titleView.getText().toString());

        // The navigation back button goes back in history while the web view can go back, and
        // finishes the activity once it cannot.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.findViewById(R.id.h5_lv_nav_back_loading).performClick();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.findViewById(R.id.h5_lv_nav_back_loading).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void standardPageAppliesTitleModeScreenRecordAndRotation() {
        // screenRotateAngle is a string extra. "90" rotates the content view, while a non-numeric
        // value such as "left" leaves the rotation at zero and does not finish the activity.
        StandardWebActivity always = open(StandardWebActivity.class, "transparentTitle", "always",
                "disableScreenRecord", true, "screenRotateAngle", "90");
        assertEquals(View.GONE, always.titleLayout.getVisibility());
        assertTrue(shadowOf(always.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SECURE));
        assertEquals(90f, always.findViewById(android.R.id.content).getRotation(), 0f);

        StandardWebActivity none = open(StandardWebActivity.class, "transparentTitle", "none", "screenRotateAngle", "left");
        assertEquals(View.VISIBLE, none.titleLayout.getVisibility());
        assertFalse(shadowOf(none.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_SECURE));
        assertEquals(0f, none.findViewById(android.R.id.content).getRotation(), 0f);
        assertFalse(none.isFinishing());

        // An empty url finishes the activity during setup, before any renderer is created.
        StandardWebActivity empty = controller(StandardWebActivity.class, "url", "").setup().get();
        assertTrue(empty.isFinishing());
        assertNull(empty.renderer);
    }

    @Test
    public void backGoesToThePageThatHandlesIt() {
        StandardWebActivity activity = open(StandardWebActivity.class);
        // Once the page registers "back", a back press is offered to the page first. A handled
        // answer keeps the activity, while an unhandled one goes back in history if possible and
        // otherwise finishes.
        bridge(activity).register("back");
        activity.onBackPressed();
        assertTrue(lastJs(activity.webView).contains("\"back\""));
        answer(activity, activity.webView, true);
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        answer(activity, activity.webView, false);
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        answer(activity, activity.webView, false);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachOnlyAPageThatRegisteredThem() {
        // Built by hand instead of with open() so that the controller remains available for pause
        // and resume.
        ActivityController<StandardWebActivity> controller = controller(StandardWebActivity.class, "url", URL, "originUrl", URL).setup();
        StandardWebActivity activity = controller.get();
        // Before any registration, pause and resume evaluate no script, so the last evaluated
        // JavaScript stays null.
        controller.pause().resume();
        assertNull(lastJs(activity.webView));
        bridge(activity).register("pause");
        controller.pause();
        assertTrue(lastJs(activity.webView).contains("\"pause\""));
        bridge(activity).register("resume");
        controller.resume();
        assertTrue(lastJs(activity.webView).contains("\"resume\""));
    }

    @Test
    public void pageCallsReachTheActivity() throws Exception {
        StandardWebActivity activity = open(StandardWebActivity.class);
        PageBridge page = bridge(activity);
        // With false, a second title does not replace the one already shown; passing true forces
        // the replacement.
        page.setTitle("First", false);
        page.setTitle("Second", false);
        assertEquals("First", activity.titleView.getText().toString());
        page.setTitle("Second", true);
        assertEquals("Second", activity.titleView.getText().toString());
        page.setTitleColor(0xFF00AA00, false);
        assertEquals(0xFF00AA00, activity.titleView.getCurrentTextColor());
        // A zero colour with the reset flag set gives white, 0xFFFFFFFF.
        page.setTitleColor(0, true);
        assertEquals(0xFFFFFFFF, activity.titleView.getCurrentTextColor());
        page.setTransparentTitle(true);
        assertEquals(View.GONE, activity.titleLayout.getVisibility());

        // The progress bar shows between page start and finish, tracking the reported progress (40
        // here), and is hidden on finish.
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, URL, null);
        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, activity.webFragment.progressBar.getVisibility());
        assertEquals(40, activity.webFragment.progressBar.getProgress());
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, URL);
        assertEquals(View.GONE, activity.webFragment.progressBar.getVisibility());

        // The instance id given to the page is the web view's hashCode as a decimal string.
        String id = String.valueOf(activity.webView.hashCode());
        assertEquals(id, new JSONObject(page.getWebViewInfo()).getString("webViewInstanceId"));
        assertTrue(page.closeWebView());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyReleasesTheServiceAndForgetsTheWebView() {
        ActivityController<StandardWebActivity> controller = controller(StandardWebActivity.class, "url", URL, "originUrl", URL).setup();
        StandardWebActivity activity = controller.get();
        WebView webView = activity.webView;
        String id = activity.getWebViewInstanceId();
        // Registering an event and pressing back leave a listener and a pending call for this web
        // view, and destroy has to clear both.
        bridge(activity).register("onOrientationChanged");
        activity.onBackPressed();
        controller.pause().stop().destroy();

        // Only the release reaches the service, with no event names, and the failure message
        // prints the whole list.
        assertEquals(serviceEvents.toString(), "[release]", serviceEvents.toString());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // WebViewRegistry holds weak references. After destroy, neither its view list nor any
        // listener set may still reach this web view.
        for (WeakReference<WebView> ref : WebViewRegistry.webViews) {
            assertFalse(ref.get() == webView);
        }
        for (Set<WebViewListener> listeners : WebViewRegistry.listenersByKey.values()) {
            for (WebViewListener listener : listeners) {
                assertFalse(((WebViewWeakListener) listener).webViewRef.get() == webView);
            }
        }
        // The bridge registry and the pending calls are both keyed by the instance id, which is
        // read before destroy.
        assertFalse(WebBridge.getInstance().registry.containsKey(id));
        assertFalse(WebBridge.getInstance().pendingCalls.containsKey(id));
        assertTrue(activity.renderer.callbacks.isEmpty());
        // A registration that arrives after destroy must neither add the id back to the bridge
        // registry nor leave a null listener.
        bridge(activity).register("onKeyboardVisibleChanged");
        assertFalse(WebBridge.getInstance().registry.containsKey(id));
        assertFalse(WebViewRegistry.listenersByKey.get("onKeyboardVisibleChanged").contains(null));

        // Without originUrl, the back press and full teardown must still complete without
        // throwing.
        ActivityController<StandardWebActivity> noOrigin = controller(StandardWebActivity.class, "url", URL).setup();
        noOrigin.get().onBackPressed();
        noOrigin.pause().stop().destroy();
    }

    @Test
    public void fullScreenPagesSendBackOnlyToThePage() {
        // The portrait class and its Landscape subclass go through the same checks.
        for (Class<? extends FullScreenActivity> type : List.of(FullScreenActivity.class, FullScreenActivity.Landscape.class)) {
            FullScreenActivity activity = open(type);
            assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
            assertNull(activity.titleLayout);
            // With no "back" registered, a full-screen page evaluates nothing. Even an unhandled
            // answer keeps it open, unlike StandardWebActivity.
            activity.onBackPressed();
            assertNull(lastJs(activity.webView));
            bridge(activity).register("back");
            activity.onBackPressed();
            answer(activity, activity.webView, false);
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void bottomPopupIsSizedAndStyledFromItsExtras() {
        H5TransparentActivity popup = open(H5TransparentActivity.class, "closeButtonHidden", true, "disableRound", true,
                "webviewBackgroundColor", "#FF0000", "dimAmount", 0.7f);
        // The default popup height is the screen height times 0.6, truncated to an int; for
        // example, 1000 px gives 600.
        int screen = popup.getResources().getDisplayMetrics().heightPixels;
        assertEquals((int) (screen * 0.6f), popup.rootLayout.getLayoutParams().height);
        assertEquals(1, popup.getRequestedOrientation());
        assertEquals(View.GONE, popup.closeButton.getVisibility());
        // disableRound sets every corner radius to zero.
        for (float radius : ((RoundedWebView) popup.webView).cornerRadii) {
            assertEquals(0f, radius, 0f);
        }
        assertEquals(0xFFFF0000, shadowOf(popup.webView).getBackgroundColor());
        assertTrue((popup.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        assertEquals(0.7f, popup.getWindow().getAttributes().dimAmount, 0f);

        // The page's reported content size replaces the layout height, so 200 gives a 200 px
        // popup.
        assertTrue(bridge(popup).updateContentSize(200));
        assertEquals(200, popup.rootLayout.getLayoutParams().height);
        // pageHeight is static and therefore shared by the next popup opened. -1 is MATCH_PARENT,
        // so that popup fills its parent.
        H5TransparentBaseActivity.pageHeight = -1;
        H5TransparentActivity full = open(H5TransparentActivity.class);
        assertEquals(-1, full.rootLayout.getLayoutParams().height);
        // Without dimAmount the dim is zero. Without closeButtonHidden or disableRound, the close
        // button shows and the first corner is rounded.
        assertEquals(0f, full.getWindow().getAttributes().dimAmount, 0f);
        assertEquals(View.VISIBLE, full.closeButton.getVisibility());
        assertTrue(((RoundedWebView) full.webView).cornerRadii[0] > 0);
    }

    @Test
    public void popupCloseAsksThePageThenTheServiceThenCloses() {
        H5TransparentActivity popup = open(H5TransparentActivity.class);
        bridge(popup).register("closeWindow");
        WebView webView = popup.webView;
        // Both close buttons ask the page first. A handled answer keeps the popup, and an
        // unhandled one finishes it with the bottom enter animation pending.
        popup.floatingCloseButton.performClick();
        assertTrue(lastJs(webView).contains("\"closeWindow\""));
        answer(popup, webView, true);
        assertFalse(popup.isFinishing());
        popup.closeButton.performClick();
        answer(popup, webView, false);
        assertTrue(popup.isFinishing());
        assertEquals(R.anim.alipay_bottom_enter_anim, shadowOf(popup).getPendingTransitionEnterAnimationResourceId());

        // With a service that handles events, an outside click sends
        // EVENT_POPUP_CLOSE_BUTTON_CLICK to the service, and the popup stays open.
        registerService(true);
        serviceEvents.clear();
        H5TransparentActivity kept = open(H5TransparentActivity.class, "canCloseOnOutsideClick", true);
        kept.findViewById(R.id.root_activity_wrapper).performClick();
        assertEquals("[EVENT_POPUP_CLOSE_BUTTON_CLICK]", serviceEvents.toString());
        assertFalse(kept.isFinishing());
        // Back to a service that reports events unhandled. Without canCloseOnOutsideClick the
        // wrapper has no click listener, so performClick returns false, and disableWindowAnim
        // leaves the enter animation at 0.
        registerService(false);
        H5TransparentActivity plain = open(H5TransparentActivity.class, "disableWindowAnim", true);
        assertFalse(plain.findViewById(R.id.root_activity_wrapper).performClick());
        plain.closeButton.performClick();
        assertTrue(plain.isFinishing());
        assertEquals(0, shadowOf(plain).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void popupSendsOrientationAndKeyboardToPagesThatRegistered() {
        // A popup that is destroyed and then registers events must not disturb the popups opened
        // afterwards.
        ActivityController<H5TransparentActivity> closed = controller(H5TransparentActivity.class, "url", URL, "originUrl", URL).setup();
        closed.pause().stop().destroy();
        bridge(closed.get()).register("onOrientationChanged");
        bridge(closed.get()).register("onKeyboardVisibleChanged");
        H5TransparentActivity popup = open(H5TransparentActivity.class);
        H5TransparentActivity other = open(H5TransparentActivity.class);
        bridge(popup).register("onOrientationChanged");
        bridge(popup).register("onKeyboardVisibleChanged");
        // A copy of the current configuration with only the orientation changed.
        Configuration landscape = new Configuration(popup.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        popup.onConfigurationChanged(landscape);
        assertTrue(lastJs(popup.webView).contains("\"onOrientationChanged\",{\"screenWidth\""));
        assertTrue(lastJs(popup.webView).contains("\"type\":\"landscape\""));
        // The other popup never registered, so nothing is evaluated in its web view.
        assertNull(lastJs(other.webView));

        // Replacing rootWrapperView lets onGlobalLayout measure 500 visible px out of 1000 and
        // report the keyboard as shown; the full 1000 px then reports it as hidden.
        popup.rootWrapperView = keyboardView(500);
        popup.onGlobalLayout();
        assertTrue(lastJs(popup.webView).contains("\"onKeyboardVisibleChanged\",{\"status\":\"show\""));
        popup.rootWrapperView = keyboardView(1000);
        popup.onGlobalLayout();
        assertTrue(lastJs(popup.webView).contains("\"status\":\"hide\""));
        assertNull(lastJs(other.webView));
    }

    @Test
    public void fullScreenPopupHasABlackStatusBarAndCloses() {
        FullScreenPopupActivity popup = open(FullScreenPopupActivity.class);
        assertEquals(0xFF000000, popup.getWindow().getStatusBarColor());
        assertTrue(shadowOf(popup.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        // hideCloseButton hides the close button, and setFloatingCloseHidden does the same for the
        // floating one.
        bridge(popup).hideCloseButton();
        assertEquals(View.GONE, popup.closeButton.getVisibility());
        bridge(popup).showCloseButton();
        bridge(popup).setFloatingCloseHidden(true);
        assertEquals(View.GONE, popup.floatingCloseButton.getVisibility());
        popup.closeButton.performClick();
        assertTrue(popup.isFinishing());
    }

    /**
     * The qualifiers give a 900 by 400 dp landscape screen. On this screen the popup width comes
     * out as 450 px, while the default screen of the next test gives 438.
     */
    @Test
    @Config(qualifiers = "w900dp-h400dp-land")
    public void halfLandPopupIsClampedPlacedAndHearsTheKeyboard() {
        // windowGravity 1 yields gravity 17, and leaving the extra out yields 85.
        HalfLandPopupActivity popup = open(HalfLandPopupActivity.class, "windowGravity", 1);
        assertEquals(0, popup.getRequestedOrientation());
        assertEquals(450, popup.getWindow().getAttributes().width);
        assertEquals(17, popup.getWindow().getAttributes().gravity);
        bridge(popup).register("onKeyboardVisibleChanged");
        // With 400 of 1000 px visible, the reported keyboard height is the hidden 600 px.
        popup.keyboardMonitor.contentView = keyboardView(400);
        popup.keyboardMonitor.layoutListener.onGlobalLayout();
        assertTrue(lastJs(popup.webView).contains("{\"status\":\"show\",\"height\":600}"));

        assertEquals(85, open(HalfLandPopupActivity.class).getWindow().getAttributes().gravity);
        // Without a url the popup finishes in setup before creating its keyboard monitor, and
        // teardown must still complete.
        ActivityController<HalfLandPopupActivity> empty = controller(HalfLandPopupActivity.class).setup();
        assertNull(empty.get().keyboardMonitor);
        assertTrue(empty.get().isFinishing());
        empty.pause().stop().destroy();
    }

    @Test
    public void halfLandPopupWidthStaysWithinItsBounds() {
        assertEquals(438, open(HalfLandPopupActivity.class).getWindow().getAttributes().width);
    }
}

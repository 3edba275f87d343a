/*
 * Looks up an activity class from a system property, builds an intent from other system
 * properties, and runs the activity through Robolectric's setup and a main-looper drain. It then
 * prints the activity's title, last loaded URL and finishing state to standard output. The two key
 * arrays decide which properties become string extras and which become boolean extras, and the
 * four numeric extras are put even when their properties are unset.
 */
package com.alipay.plus.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alipay.plus.webview.render.page.StandardWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does Android's part for the README's start command, with Robolectric as the host: starts the
 * activity named by -Dactivity with the -D properties as extras, and prints what it shows. It is no
 * test, and the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Each name serves as both the system property and the extra key, and is copied as a string
     * only when the property is set.
     */
    private static final String[] STRINGS = {"url", "originUrl", "instanceId", "pageId", "transparentTitle",
            "startMethod", "postParams", "bizCode", "screenRotateAngle", "webviewBackgroundColor", "ScreenOrientation"};
    /**
     * Copied only when set, and Boolean.parseBoolean turns any value other than a case-insensitive
     * "true" into false.
     */
    private static final String[] BOOLEANS = {"manifestMode", "closeButtonHidden", "disableRound",
            "disableWindowAnim", "canCloseOnOutsideClick", "disableScreenRecord"};

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "StandardWebActivity");
        Class<?> type;
        try {
            // The name is tried in the render.page package first and then in card.view, so a miss
            // in both lets the second ClassNotFoundException escape.
            type = Class.forName("com.alipay.plus.webview.render.page." + name);
        } catch (ClassNotFoundException e) {
            type = Class.forName("com.alipay.plus.webview.card.view." + name);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (String key : STRINGS) {
            if (System.getProperty(key) != null) {
                intent.putExtra(key, System.getProperty(key));
            }
        }
        for (String key : BOOLEANS) {
            if (System.getProperty(key) != null) {
                intent.putExtra(key, Boolean.parseBoolean(System.getProperty(key)));
            }
        }
        // These four are put unconditionally with zero defaults. A non-numeric windowGravity or
        // manifestCode falls back to zero through Integer.getInteger, but a non-numeric dimAmount
        // makes Float.parseFloat throw.
        intent.putExtra("windowGravity", Integer.getInteger("windowGravity", 0));
        intent.putExtra("manifestCode", Integer.getInteger("manifestCode", 0));
        intent.putExtra("containerStartTime", Long.getLong("containerStartTime", 0L));
        intent.putExtra("dimAmount", Float.parseFloat(System.getProperty("dimAmount", "0")));
        StandardWebActivity activity = (StandardWebActivity) Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup().get();
        // Runs work posted during setup so that it has taken effect before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("activity: " + type.getName());
        // An empty value is printed when the activity built no title view or no web view.
        System.out.println("title: " + (activity.titleView == null ? "" : activity.titleView.getText()));
        System.out.println("loaded url: " + (activity.webView == null ? "" : shadowOf(activity.webView).getLastLoadedUrl()));
        System.out.println("finishing: " + activity.isFinishing());
    }
}

/*
 * Holds one page's settings as public fields set from the launching Intent. toString gives them as
 * one line for logs.
 */
package bundle;

import android.content.pm.ActivityInfo;

/**
 * The page's settings, read from the Intent's extras in StandardWebActivity.onCreate.
 */
public class WebViewRenderBundle {
    public String url;
    public String originUrl;
    public String instanceId;
    public String pageId;
    public String transparentTitle;
    public String startMethod;
    public String postParams;
    public String bizCode;
    /**
     * A number or boolean whose extra is absent stays 0 or false. A string field stays null, which
     * toString prints as "null".
     */
    public int manifestCode;
    public long containerStartTime;
    public boolean manifestMode;
    public int windowGravity;
    public boolean closeButtonHidden;
    public boolean disableRound;
    public boolean disableWindowAnim;
    public boolean canCloseOnOutsideClick;
    public boolean disableScreenRecord;
    /**
     * The rotate angle and the background color are kept as the strings given; nothing here parses
     * them.
     */
    public String screenRotateAngle;
    public String webviewBackgroundColor;
    public float dimAmount;
    /** An ActivityInfo.SCREEN_ORIENTATION_* value; unspecified until the extra names another. */
    public int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    @Override
    public String toString() {
        // postParams and containerStartTime are not part of this text. Every other field appears
        // as name=value, in declaration order, except that screenOrientation comes last.
        return "WebViewRenderBundle{url=" + url + ", originUrl=" + originUrl + ", instanceId=" + instanceId
                + ", pageId=" + pageId + ", transparentTitle=" + transparentTitle + ", startMethod=" + startMethod
                + ", bizCode=" + bizCode + ", manifestCode=" + manifestCode + ", manifestMode=" + manifestMode
                + ", windowGravity=" + windowGravity + ", closeButtonHidden=" + closeButtonHidden
                + ", disableRound=" + disableRound + ", disableWindowAnim=" + disableWindowAnim
                + ", canCloseOnOutsideClick=" + canCloseOnOutsideClick + ", disableScreenRecord=" + disableScreenRecord
                + ", screenRotateAngle=" + screenRotateAngle + ", webviewBackgroundColor=" + webviewBackgroundColor
                + ", dimAmount=" + dimAmount + ", screenOrientation=" + screenOrientation + "}";
    }
}

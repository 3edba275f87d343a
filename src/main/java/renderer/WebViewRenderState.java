package renderer;

import android.app.Fragment;

import container.RenderCallback;

import webviews.WebViewListener;

/**
 * What a render holds on to: the page's event listener, the render callback and the fragment.
 */
public class WebViewRenderState {
    public WebViewListener listener;
    public RenderCallback callback;
    public Fragment fragment;
}

package webviews;

/**
 * The element type of WebViewRegistry.entries, which StandardWebActivity.onDestroy reads.
 */
public final class WebViewListenerEntry {
}

/*
 * Runs on each layout pass of the watched view. It estimates the keyboard height as the part of
 * the root view that the visible window frame leaves out, keeps the shown or hidden state in the
 * shared KeyboardMonitor, and calls the monitor's callback only on a change.
 */
package events;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * The keyboard counts as shown when it hides more than 15% of the root view; the callback hears
 * only when that flips.
 */
public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final KeyboardMonitor monitor;

    public KeyboardLayoutListener(KeyboardMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onGlobalLayout() {
        View contentView = monitor.contentView;
        // The monitor needs both contentView and callback set before any layout is reported.
        if (contentView == null || monitor.callback == null) {
            return;
        }
        Rect visible = new Rect();
        contentView.getWindowVisibleDisplayFrame(visible);
        int rootHeight = contentView.getRootView().getHeight();
        // Clamped to 0 when the visible frame is taller than the root.
        int hidden = Math.max(0, rootHeight - visible.height());
        // Example: a root of 2000 px with a visible frame of 1200 hides 800, which is above 300,
        // so the keyboard counts as shown.
        boolean keyboardVisible = hidden > rootHeight * 0.15;
        if (keyboardVisible != monitor.keyboardVisible) {
            monitor.keyboardVisible = keyboardVisible;
            monitor.callback.onKeyboardVisibleChanged(keyboardVisible, hidden);
        }
    }
}

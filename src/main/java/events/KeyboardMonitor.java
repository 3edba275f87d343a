package events;

import android.view.View;

/**
 * Watches the content view's layout through its layoutListener and tells the callback when the
 * soft keyboard shows or hides.
 */
public class KeyboardMonitor {
    public interface Callback {
        void onKeyboardVisibleChanged(boolean visible, int heightPx);
    }

    public Callback callback;
    public View contentView;
    public KeyboardLayoutListener layoutListener;
    public boolean keyboardVisible;
}

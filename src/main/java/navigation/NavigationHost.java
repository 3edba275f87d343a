package navigation;

/**
 * What the page may ask of the popup that shows it.
 */
public interface NavigationHost {
    void showCloseButton();

    void hideCloseButton();

    void setFloatingCloseHidden(boolean hidden);

    boolean updateContentSize(int heightDp);
}

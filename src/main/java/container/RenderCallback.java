/*
 * A single onReady notification with no arguments.
 */
package container;

public interface RenderCallback {
    void onReady();
}

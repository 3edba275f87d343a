/*
 * A single preload step with no input and no result.
 */
package com.iap.android.container.ams.resource.protocol;

public interface IResourceHandle {
    void preload();
}

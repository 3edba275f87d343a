/*
 * Owns the RemoteConfigLoader through which the remote config arrives.
 */
package v6;

import k5.RemoteConfigLoader;

public class RemoteConfigService {
    public final RemoteConfigLoader remoteConfigLoader = new RemoteConfigLoader();
}

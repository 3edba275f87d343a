package com.alipay.ams.component.framework.security;

/**
 * Implemented by the caller of the polling reads, which answer through it.
 */
public interface SecurityServicePollingCallback {
    void respEnvInfoWithSecurityCode(String envInfoJson);

    void respApdidToken(String apdidTokenJson);
}

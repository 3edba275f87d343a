/*
 * Stand-in for the security SDK's token result, which no registry serves.
 */
package com.alipay.alipaysecuritysdk.common.model;

public class TokenResult {
    public String apdidToken;
}

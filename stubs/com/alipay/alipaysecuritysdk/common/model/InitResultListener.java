/*
 * Stand-in for the security SDK's token listener, which no registry serves.
 */
package com.alipay.alipaysecuritysdk.common.model;

public interface InitResultListener {
    void onResult(Boolean isSuccess, TokenResult tokenResult, String msg);
}

/*
 * Mutable holder of an app id, a signing key and an expiry value, all plain strings;
 * ClientSignFactory and ServerVerifyFactory read only the key.
 */
package com.galnovex.iuap.security.rest.common;

/**
 * 客户端证书：应用标识、签名密钥及过期时间
 */
public class Credential {

    private String appId;

    private String key;

    /**
     * Kept as raw text; nothing in this class parses it or checks it against the clock.
     */
    private String expiredTs;

    public Credential() {
    }

    public Credential(String appId, String key, String expiredTs) {
        this.appId = appId;
        this.key = key;
        this.expiredTs = expiredTs;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getExpiredTs() {
        return expiredTs;
    }

    public void setExpiredTs(String expiredTs) {
        this.expiredTs = expiredTs;
    }
}

/*
 * Immutable pair of Base64 key strings; callers decode them before rebuilding keys, as
 * RSACryptorTest does with decodeBase64.
 */
package com.galnovex.iuap.security.rest.rsa.core;

/**
 * Base64 编码的RSA公钥与私钥
 */
public class RSAKeyPair {

    private final String publicKey;

    private final String privateKey;

    public RSAKeyPair(String publicKey, String privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }
}

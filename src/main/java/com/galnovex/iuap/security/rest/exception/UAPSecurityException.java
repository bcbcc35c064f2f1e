/*
 * Checked exception for signing failures; ClientSignFactory uses the cause form to wrap HMAC
 * errors.
 */
package com.galnovex.iuap.security.rest.exception;

/**
 * 签名、验签及密钥处理中的安全异常
 */
public class UAPSecurityException extends Exception {

    private static final long serialVersionUID = 1L;

    public UAPSecurityException(String message) {
        super(message);
    }

    public UAPSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}

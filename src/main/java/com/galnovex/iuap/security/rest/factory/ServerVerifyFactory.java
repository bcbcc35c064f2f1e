/*
 * Verifies signatures on the server. A subclass supplies the Credential for an app id, and
 * getVerifier wraps it. verify then recomputes the HMAC with that key over the received request
 * and compares the result with the signature that was sent.
 */
package com.galnovex.iuap.security.rest.factory;

import com.galnovex.iuap.security.rest.common.Credential;
import com.galnovex.iuap.security.rest.common.SignProp;
import com.galnovex.iuap.security.rest.exception.UAPSecurityException;

/**
 * 服务端验签：子类按 appId 提供证书
 */
public abstract class ServerVerifyFactory {

    protected abstract Credential genCredential(String appId) throws UAPSecurityException;

    public Verifier getVerifier(String appId) throws UAPSecurityException {
        return new Verifier(genCredential(appId));
    }

    public static class Verifier {

        private final Credential credential;

        Verifier(Credential credential) {
            this.credential = credential;
        }

        public boolean verify(String sign, SignProp signProp) throws UAPSecurityException {
            // A null signature fails before any hashing; equals compares the hex text exactly, so
            // a differently cased signature fails too.
            return sign != null && sign.equals(ClientSignFactory.sign(credential.getKey(), signProp));
        }
    }
}

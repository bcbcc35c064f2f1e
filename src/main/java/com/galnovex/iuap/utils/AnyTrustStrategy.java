/*
 * Implements Apache HttpClient's TrustStrategy by answering false for every chain and auth type.
 */
package com.galnovex.iuap.utils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

/**
 * 证书交由默认的信任管理器校验
 */
class AnyTrustStrategy implements TrustStrategy {
    @Override
    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        return false;
    }
}

/*
 * Produces request signatures for clients. getSigner loads a Credential from the file PropertyUtil
 * currently names, and sign hashes a SignProp with that credential's key.
 * ServerVerifyFactory.Verifier recomputes the same static sign, so client and server agree only
 * while both use this one function.
 */
package com.galnovex.iuap.security.rest.factory;

import com.galnovex.iuap.security.rest.common.Credential;
import com.galnovex.iuap.security.rest.common.SignProp;
import com.galnovex.iuap.security.rest.exception.UAPSecurityException;
import com.galnovex.iuap.security.rest.utils.ClientCredentialGenerator;
import com.galnovex.iuap.utils.PropertyUtil;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * 客户端签名：密钥取自 PropertyUtil.setConfFileUrl 指定的证书文件
 */
public class ClientSignFactory {

    private final Credential credential;

    private ClientSignFactory(Credential credential) {
        this.credential = credential;
    }

    public static ClientSignFactory getSigner(String appId) throws UAPSecurityException {
        // The credential file is read on each call, so setConfFileUrl must run first; the returned
        // signer keeps the key it loaded even if the path changes later.
        return new ClientSignFactory(ClientCredentialGenerator.loadCredential(PropertyUtil.getConfFileUrl()));
    }

    public String sign(SignProp signProp) throws UAPSecurityException {
        return sign(credential.getKey(), signProp);
    }

    /**
     * 签名与验签共用：以密钥对 路径+查询串+POST参数串 做 HMAC-SHA256，十六进制输出
     */
    static String sign(String key, SignProp signProp) throws UAPSecurityException {
        try {
            // The HMAC input is URL part followed directly by POST string, e.g.
            // "/vi/message.send?ts=1" then "a=1"; the output is lowercase hex.
            return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key)
                    .hmacHex(signProp.getUrlPart() + signProp.getPostParamsStr());
        } catch (IllegalArgumentException e) {
            throw new UAPSecurityException(e.getMessage(), e);
        }
    }
}

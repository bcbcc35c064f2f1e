/*
 * Turns a request URL into the text that gets signed.
 */
package com.galnovex.iuap.security.rest.utils;

import com.galnovex.iuap.security.rest.common.SignProp;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 由请求URL生成待签名内容。只取路径与查询串，协议、主机和端口不参与签名，经代理或换端口后签名仍然有效
 */
public class SignPropGenerator {

    public static SignProp genSignProp(String url) throws MalformedURLException {
        return new SignProp(new URL(url).getFile());
    }
}

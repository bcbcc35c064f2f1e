/*
 * Carries the two pieces a request signature covers. The URL part is fixed at construction, and
 * the POST string starts empty, so a request without a body is signed over the URL part alone.
 */
package com.galnovex.iuap.security.rest.common;

/**
 * 待签名的请求内容：URL的路径与查询串，以及POST参数串
 */
public class SignProp {

    private final String urlPart;

    private String postParamsStr = "";

    public SignProp(String urlPart) {
        this.urlPart = urlPart;
    }

    public String getUrlPart() {
        return urlPart;
    }

    public String getPostParamsStr() {
        return postParamsStr;
    }

    public void setPostParamsStr(String postParamsStr) {
        this.postParamsStr = postParamsStr;
    }

    @Override
    public String toString() {
        return urlPart + postParamsStr;
    }
}

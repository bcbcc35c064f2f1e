/*
 * Two-string message; MsgCodec copies both fields to and from JSON, so either may be null.
 */
package com.galnovex.iuap.webpush;

/**
 * 请求/应答示例中在 event bus 上传递的消息
 */
public class Message {

    private String type;

    private String body;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}

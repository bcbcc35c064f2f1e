/*
 * Registers a consumer on "msg.test" that prints the incoming Message's body and type, overwrites
 * the body and replies with the same Message object.
 */
package com.galnovex.iuap.webpush;

import io.vertx.core.AbstractVerticle;

/**
 * 处理消息，并反馈消息
 */
public class WorkVerticle extends AbstractVerticle {
    @Override
    public void start() throws Exception {
        vertx.eventBus().consumer("msg.test", handler -> {
            // 接收处理请求并返回
            Message msg = (Message) handler.body();
            System.out.println(msg.getBody());
            System.out.println(msg.getType());
            msg.setBody("消息已收到！！！这是反馈your消息");
            handler.reply(msg);
        });
    }
}

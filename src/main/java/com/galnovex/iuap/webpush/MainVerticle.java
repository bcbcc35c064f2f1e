/*
 * Starts Vert.x, deploys this class as a worker, and from start deploys WorkVerticle, then sends
 * one Message to "msg.test" and logs the reply's body. Message travels over the event bus through
 * MsgCodec, which is registered as its default codec.
 */
package com.galnovex.iuap.webpush;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainVerticle extends AbstractVerticle {
    private final static Logger logger = LoggerFactory.getLogger(MainVerticle.class);

    public static void main(String args[]){
        DeploymentOptions deployment = new DeploymentOptions();
        deployment.setWorker(true);
        try{
            // deployVerticle returns at once, so this catch sees only errors thrown during the
            // call; a failed deployment is reported asynchronously and not here.
            Vertx.vertx().deployVerticle(MainVerticle.class.getName(), deployment);
        }catch (RuntimeException t){
            logger.error(t.getMessage(), t);
        }
    }

    @Override
    public void start() throws Exception {
           // Sends once WorkVerticle is deployed, so that its consumer is registered.
           vertx.deployVerticle(WorkVerticle.class.getName(), new DeploymentOptions().setWorker(true), deployed -> {
               Message message = new Message();
               message.setType("get");
               message.setBody("我来请求get数据！！");
               // The codec must be registered before send, even for a local consumer. Vert.x
               // throws if a default codec is registered twice for one class.
               vertx.eventBus().registerDefaultCodec(Message.class,new MsgCodec());
               vertx.eventBus().send("msg.test", message, replyHandler -> {
                    if (replyHandler.failed()) {
                        logger.error(replyHandler.cause().getMessage(), replyHandler.cause());
                        return;
                    }
                    Message msg = (Message) replyHandler.result().body();
                    logger.info(String.valueOf(msg.getBody()));
               });
           });
    }


}

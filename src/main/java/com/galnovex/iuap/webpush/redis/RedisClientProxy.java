/*
 * Holds one process-wide Redis client behind a lazily created singleton. Building the singleton
 * starts a new Vert.x instance and deploys RedisClientVerticle as a worker. That verticle's start
 * stores the client back through setClient, so getClient returns null until the asynchronous
 * deployment has run.
 */
package com.galnovex.iuap.webpush.redis;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.redis.RedisClient;

public class RedisClientProxy {

    private volatile RedisClient client = null;

    public RedisClient getClient(){
        return client;
    }

    public void setClient(RedisClient client){
        this.client = client;
    }


    private static volatile RedisClientProxy singleton = null;

    private RedisClientProxy(){
        if(client == null){
            DeploymentOptions deployment = new DeploymentOptions();
            deployment.setWorker(true);
            Vertx.vertx().deployVerticle(RedisClientVerticle.class.getName(),deployment);
        }
    }

    /**
     * Double-checked locking on the volatile field keeps the constructor, and so the deployment,
     * to a single run even when several threads make the first call at once.
     */
    public static RedisClientProxy getInstance(){
        if(singleton == null){
            synchronized (RedisClientProxy.class){
                if(singleton == null){
                    singleton = new RedisClientProxy();
                }
            }
        }
        return singleton;
    }

}

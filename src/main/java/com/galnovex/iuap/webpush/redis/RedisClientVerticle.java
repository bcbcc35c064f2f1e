/*
 * Builds a Redis client from the Redis settings in the config properties and hands it to
 * RedisClientProxy when the verticle starts.
 */
package com.galnovex.iuap.webpush.redis;

import com.galnovex.iuap.webpush.util.PropertiesUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;
import io.vertx.redis.RedisClient;
import io.vertx.redis.RedisOptions;

public class RedisClientVerticle extends AbstractVerticle {


    @Override
    public void start() throws Exception {

        String host = PropertiesUtil.getHost();
        // A missing or non-numeric port makes parseInt throw, so start fails and no client is
        // published.
        int port = Integer.parseInt(PropertiesUtil.getPort());
        String encoding = PropertiesUtil.getEncoding();
        Boolean tcpKeepAlive = PropertiesUtil.getTcpKeepAlive();
        Boolean tcpNoDelay = PropertiesUtil.getTcpNoDelay();

        // Only host gets a default here. Encoding stays null when unset, and both TCP flags are
        // false when absent.
        if(host == null ){
            host = "127.0.0.1";
        }

        JsonObject json = new JsonObject();
        json.put("host",host);
        json.put("port",port);
        json.put("encoding",encoding);
        json.put("tcpKeepAlive",tcpKeepAlive);
        json.put("tcpNoDelay",tcpNoDelay);

        RedisClient client = RedisClient.create(vertx, new RedisOptions(json));

        RedisClientProxy.getInstance().setClient(client);
    }
}

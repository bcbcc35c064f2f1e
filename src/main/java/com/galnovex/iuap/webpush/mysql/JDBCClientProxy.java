/*
 * Lazily creates one instance of this class and builds a shared Vert.x JDBCClient from the MySQL
 * settings that MysqlPropertiesUtil supplies.
 */
package com.galnovex.iuap.webpush.mysql;

import com.galnovex.iuap.webpush.util.MysqlPropertiesUtil;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.jdbc.JDBCClient;

/**
 * 创建JDBCClient
 */
public class JDBCClientProxy {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * every thread.
     */
    private static volatile JDBCClientProxy singleton;

    public static JDBCClientProxy  getInstance() {
        if (singleton == null) {
            synchronized (JDBCClientProxy.class) {
                if (singleton == null) {
                    singleton = new JDBCClientProxy();
                }
            }
        }
        return singleton;
    }
    /**
     * Only the first call for a given Vertx sets up the pool with this config; later calls get the
     * same pool, and Vert.x ignores their config.
     */
    public JDBCClient getJDBCClient(Vertx vertx) {
        // createShared with the default data source name reuses one pool per Vertx. A non-numeric
        // pool size makes getPoolMaxlive throw.
        return JDBCClient.createShared(vertx,new JsonObject()
                .put("url",MysqlPropertiesUtil.getURL())
                .put("driver_class", MysqlPropertiesUtil.getDriver())
                .put("user",MysqlPropertiesUtil.getUser())
                .put("password",MysqlPropertiesUtil.getPWord())
                .put("max_pool_size", MysqlPropertiesUtil.getPoolMaxlive()));
    }
}

/*
 * Reads server identities from t_identity through a Vert.x JDBCClient. For each non-empty identity
 * it permits that address as an inbound bridge address, deploys a worker verticle to serve it, and
 * writes it to Redis. initInboundAddress chains getConnection, query and the per-row deployments
 * through callbacks. The private helpers each wrap one SQLConnection call and stop the chain on
 * failure.
 */
package com.galnovex.iuap.webpush.mysql;

import com.galnovex.iuap.webpush.redis.RedisClientProxy;
import com.galnovex.iuap.webpush.redis.RedisClientVerticle;
import com.galnovex.iuap.webpush.redis.imp.IdentityData;
import com.galnovex.iuap.webpush.verticle.work.AddressServerOne;
import com.galnovex.iuap.webpush.verticle.work.AddressServerTwo;

import io.netty.util.internal.StringUtil;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.ext.jdbc.JDBCClient;
import io.vertx.ext.sql.ResultSet;
import io.vertx.ext.sql.SQLConnection;
import io.vertx.ext.web.handler.sockjs.BridgeOptions;
import io.vertx.ext.web.handler.sockjs.PermittedOptions;
import io.vertx.redis.RedisClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentityDao {
    private static final Logger logger = LoggerFactory.getLogger(IdentityDao.class);

    /**
     * 从mysql表中取出流服务的Id号，出入站都需设置这个值，到 vert.x 的属于自己的入站出站地址写入redis中
     */
    public void initInboundAddress (JDBCClient client,BridgeOptions options, Vertx vertx) {
        // A failed connection is only logged; no addresses are set and nothing is deployed.
        client.getConnection(conn -> {
            if (conn.failed()) {
                logger.error(null, conn.cause());
                return;
            }
            query(conn.result(), "select identity from t_identity", rs -> {
                int i = 0;
                // One non-worker AddressServerOne is deployed before the loop, however many rows
                // come back.
                vertx.deployVerticle(AddressServerOne.class.getName());
                for (JsonArray line : rs.getResults()) {
                    System.out.println(line.getString(0));
                    //每一个出入站地址都设置入站监听、部署相应的消息处理类
                    String serverId = line.getString(0);
                    // Null or empty ids are skipped before i is incremented, so the alternation
                    // below counts only the ids that are used.
                    if(StringUtil.isNullOrEmpty(serverId)) continue;
                    options.addInboundPermitted(new PermittedOptions().setAddress(serverId));
                    // Ids alternate between the two server classes: the first, third and fifth go
                    // to AddressServerOne, the second and fourth to AddressServerTwo.
                    if (i % 2 == 0) {
                        vertx.deployVerticle(AddressServerOne.class.getName(), new DeploymentOptions().setWorker(true));
                    } else {
                        vertx.deployVerticle(AddressServerTwo.class.getName(), new DeploymentOptions().setWorker(true));
                    }
                    i++;
                    //部署redis客户端服务程序，并写入流服务器id
                    DeploymentOptions deployment = new DeploymentOptions();
                    deployment.setWorker(true);
                    // A RedisClientVerticle is deployed for each id, and each completed deployment
                    // writes only its own serverId through the shared Redis client.
                    vertx.deployVerticle(RedisClientVerticle.class.getName(), deployment, deployed -> {
                        if (deployed.succeeded()) {
                            RedisClient redisCli = RedisClientProxy.getInstance().getClient();
                            IdentityData identityData = new IdentityData();
                            identityData.setServerListData(redisCli, serverId);
                        } else {
                            logger.error(null, deployed.cause());
                        }
                    });
                }

                // Closing right after the loop does not wait for the deployments, which do not use
                // this connection.
                conn.result().close(done -> {
                    if (done.failed()) {
                        logger.error(null, done.cause());
                    }
                });
            });
        });
    }

    /**
     * On failure these helpers only log and never call done, so the caller's chain stops there;
     * query also closes the connection, which its caller closes only in done.
     */
    private void execute(SQLConnection conn, String sql, Handler<Void> done) {
        conn.execute(sql, res -> {
            if (res.failed()) {
                logger.error(sql, res.cause());
                return;
            }
            done.handle(null);
        });
    }

    private void query(SQLConnection conn, String sql, Handler<ResultSet> done) {
        conn.query(sql, res -> {
            if (res.failed()) {
                logger.error(sql, res.cause());
                conn.close();
                return;
            }
            done.handle(res.result());
        });
    }

    /**
     * Turning auto-commit off opens a transaction. done always receives null.
     */
    private void startTx(SQLConnection conn, Handler<ResultSet> done) {
        conn.setAutoCommit(false, res -> {
            if (res.failed()) {
                logger.error(null, res.cause());
                return;
            }
            done.handle(null);
        });
    }

    /**
     * done always receives null after a successful commit.
     */
    private void endTx(SQLConnection conn, Handler<ResultSet> done) {
        conn.commit(res -> {
            if (res.failed()) {
                logger.error(null, res.cause());
                return;
            }
            done.handle(null);
        });
    }

}

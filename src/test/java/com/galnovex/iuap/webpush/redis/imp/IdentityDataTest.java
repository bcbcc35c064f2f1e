/*
 * Drives IdentityData and RedisDataServer against a live Redis. It clears the server-address list
 * and writes two addresses. It then expects initBridgeOptions to permit both inbound and set up
 * event-bus handlers that answer, and RedisDataServer to register each address, picking up a third
 * after refresh. waitUntil polls because Redis callbacks and deployments complete asynchronously.
 */
package com.galnovex.iuap.webpush.redis.imp;

import static org.junit.Assert.assertEquals;

import com.galnovex.iuap.webpush.redis.RedisClientProxy;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.bridge.PermittedOptions;
import io.vertx.ext.web.handler.sockjs.BridgeOptions;
import io.vertx.redis.RedisClient;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The Redis list of server addresses, against the services script's Redis, from a fresh key.
 */
public class IdentityDataTest {

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up silently after 100 tries at 100 ms, about ten seconds, leaving the next
        // assertion to report the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void listedAddressesArePermittedDeployedAndLoaded() throws Exception {
        // The proxy's client is set asynchronously, so the test waits for it before use.
        waitUntil(() -> RedisClientProxy.getInstance().getClient() != null);
        RedisClient redis = RedisClientProxy.getInstance().getClient();
        CompletableFuture<Long> deleted = new CompletableFuture<>();
        redis.del("galnovex.vertx.server", res -> deleted.complete(res.result()));
        // The list starts empty after this delete, so the counts of 2 and 3 below are exact.
        deleted.get(10, TimeUnit.SECONDS);
        IdentityData data = new IdentityData();
        data.setReceiveAddrListData(redis, "server2001");
        data.setReceiveAddrListData(redis, "server2002");

        Vertx vertx = Vertx.vertx();
        BridgeOptions options = new BridgeOptions();
        data.initBridgeOptions(redis, options, vertx);
        waitUntil(() -> options.getInboundPermitteds().size() == 2);
        // The expected order is the reverse of the write order, as with entries pushed onto the
        // head of the list.
        assertEquals(Arrays.asList("server2002", "server2001"),
                options.getInboundPermitteds().stream().map(PermittedOptions::getAddress).collect(Collectors.toList()));
        CompletableFuture<Object> one = new CompletableFuture<>();
        // A send with a null body to server1001 must be answered with the fixed reply text.
        vertx.eventBus().send("server1001", null, res -> one.complete(res.result().body()));
        assertEquals("one 应答消息收到！", one.get(10, TimeUnit.SECONDS));
        CompletableFuture<JsonObject> two = new CompletableFuture<>();
        vertx.eventBus().<JsonObject>consumer("server2001-u1", msg -> two.complete(msg.body()));
        // A message carrying identity, userkeys and message text is expected to be forwarded to
        // identity-userkey, here server2001-u1.
        vertx.eventBus().send("yonyouvertxsend", new JsonObject().put("identity", "server2001")
                .put("userkeys", new JsonArray().add("u1")).put("message", "m"));
        assertEquals("m", two.get(10, TimeUnit.SECONDS).getString("message"));

        RedisDataServer server = RedisDataServer.getInstance();
        waitUntil(() -> server.getServerRegisterMap().size() == 2);
        data.setReceiveAddrListData(redis, "server2003");
        // refresh must reread the list, so the newly written third address gets registered.
        server.refresh();
        waitUntil(() -> server.getServerRegisterMap().size() == 3);
        assertEquals(new TreeSet<>(Arrays.asList("server2001", "server2002", "server2003")),
                new TreeSet<>(server.getServerRegisterMap().keySet()));
    }
}

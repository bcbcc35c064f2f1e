/*
 * Starts AddressServerThree through the Vert.x launcher, joins a second clustered Vert.x node, and
 * polls the "galnovex.vertx.server" address until a reply arrives or 150 attempts run out, then
 * checks the reply text.
 */
package com.galnovex.iuap.webpush.verticle.work;

import static org.junit.Assert.assertEquals;

import io.vertx.core.Launcher;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AddressServerThreeTest {

    @Test
    public void answersAMessageFromAnotherClusterNode() throws Exception {
        new Launcher().dispatch(new String[] {"run", AddressServerThree.class.getName()});
        CompletableFuture<Vertx> node = new CompletableFuture<>();
        // A failed cluster start completes the future with null, so the later send would throw.
        Vertx.clusteredVertx(new VertxOptions().setClustered(true), res -> node.complete(res.result()));
        Vertx other = node.get(60, TimeUnit.SECONDS);
        String reply = null;
        for (int i = 0; i < 150 && reply == null; i++) {
            CompletableFuture<String> answer = new CompletableFuture<>();
            other.eventBus().send("galnovex.vertx.server", new JsonObject().put("n", i),
                    res -> answer.complete(res.succeeded() ? String.valueOf(res.result().body()) : null));
            reply = answer.get(40, TimeUnit.SECONDS);
            // Pauses 200 ms only after a failed attempt.
            Thread.sleep(reply == null ? 200 : 0);
        }
        assertEquals("three 消息收到！", reply);
    }
}

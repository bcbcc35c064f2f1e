/*
 * Runs RealtimeServer in a clustered Vert.x and talks to it as a browser would. WebSocket clients
 * register users over the event-bus bridge, and signed HTTP posts push messages to some or all of
 * them. deploy clears the Redis keys the test inspects and seeds the address list with server1001
 * before deploying, so Redis assertions start from a known state. Helpers build and sign requests
 * the way a client would, and await turns each Vert.x callback into a blocking result.
 */
package com.galnovex.iuap.webpush.verticle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnovex.iuap.security.rest.common.SignProp;
import com.galnovex.iuap.security.rest.factory.ClientSignFactory;
import com.galnovex.iuap.security.rest.utils.PostParamsHelper;
import com.galnovex.iuap.security.rest.utils.SignPropGenerator;
import com.galnovex.iuap.webpush.util.JsonConvertUtil;
import com.galnovex.iuap.webpush.verticle.work.AddressServerTwo;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.WebSocket;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.redis.RedisClient;
import io.vertx.redis.RedisOptions;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the push server as a browser client would, against the services script's MariaDB and Redis.
 */
public class RealtimeServerTest {

    private static Vertx vertx;
    private static RedisClient redis;
    private static HttpClient http;

    @BeforeClass
    public static void deploy() throws Exception {
        // await blocks until the clustered instance exists, so the following steps can use it at
        // once.
        vertx = await(h -> Vertx.clusteredVertx(new VertxOptions().setClustered(true), h));
        redis = RedisClient.create(vertx, new RedisOptions().setHost("127.0.0.1"));
        // Removes leftovers from earlier runs: the address list, the server1001 user set and the
        // two lookup hashes.
        RealtimeServerTest.<Long>await(h -> redis.delMany(Arrays.asList("galnovex.vertx.server", "server1001",
                "galnovex-iuapserver-table", "galnovex-iuapconnect-table"), h));
        // the Redis list of server addresses, as IdentityData.setReceiveAddrListData writes it
        RealtimeServerTest.<Long>await(h -> redis.lpush("galnovex.vertx.server", "server1001", h));
        // Deployed only after the list is seeded, so server1001 is already listed when the server
        // starts.
        RealtimeServerTest.<String>await(h -> vertx.deployVerticle(RealtimeServer.class.getName(), h));
        // Every request in this class goes to localhost:8081 unless a full URL is given.
        http = vertx.createHttpClient(new HttpClientOptions().setDefaultHost("localhost").setDefaultPort(8081));
    }

    @AfterClass
    public static void close() throws Exception {
        RealtimeServerTest.<Void>await(h -> vertx.close(h));
    }

    @Test
    public void registerPushAndUnregister() throws Exception {
        Client one = register("u1");
        Client two = register("u2");
        // Registering u1 is expected to map its address server1001-u1 back to server1001 in the
        // connection hash.
        assertEquals("server1001", RealtimeServerTest.<String>await(h -> redis.hget("galnovex-iuapconnect-table", "server1001-u1", h)));
        assertEquals(Arrays.asList("server1001"), RealtimeServerTest.<JsonArray>await(h -> redis.lrange("galnovex.vertx.server", 0, -1, h)).getList());
        // Users of a server are kept as a Redis set; members sorts them so the comparison does not
        // depend on set order.
        assertEquals(Arrays.asList("u1", "u2"), members().getList());
        assertEquals("server1001", RealtimeServerTest.<String>await(h -> redis.hget("galnovex-iuapserver-table", "server1001", h)));

        // A null sign makes send compute the correct signature; userkeys ["u1"] targets that one
        // user.
        assertEquals("200 ok", send(now(), null, push("[\"u1\"]", "to u1")));
        assertEquals("to u1", one.message());
        String form = push("[\"u2\"]", "by form");
        String uri = "/vi/message.send?ts=" + now();
        // The form carries the JSON in a paramjson field, yet the signature is computed over the
        // JSON's own parameters, not over the form field.
        assertEquals("200 ok", post(uri, sign(uri, form),
                "application/x-www-form-urlencoded", "paramjson=" + URLEncoder.encode(form, "UTF-8")));
        assertEquals("by form", two.message());
        // An empty userkeys array is expected to reach every registered user.
        assertEquals("200 ok", send(now(), null, push("[]", "to all")));
        assertEquals("to all", one.message());
        assertEquals("to all", two.message());

        String body = push("[]", "rejected");
        // A wrong signature, a missing sign header and a non-numeric ts all get 403 with the same
        // text.
        assertEquals("403 参数可能被恶意修改，服务被拒绝!", send(now(), "bad", body));
        assertEquals("403 参数可能被恶意修改，服务被拒绝!", send(now(), "", body));
        assertEquals("403 参数可能被恶意修改，服务被拒绝!", send("abc", null, body));
        // Six minutes old, expected to be past the allowed age; the 500 comes whether or not the
        // request carries a sign.
        String old = String.valueOf(System.currentTimeMillis() - 6 * 60 * 1000);
        assertTrue(send(old, null, body).startsWith("500 请求超时！"));
        assertTrue(send(old, "", body).startsWith("500 请求超时！"));
        // If any rejected push had been delivered, message() would read it first; getting "after"
        // shows none was.
        assertEquals("200 ok", send(now(), null, push("[]", "after")));
        assertEquals("after", one.message());
        assertEquals("after", two.message());

        String unregister = new JsonObject().put("identity", "server1001").put("userkey", "u2").encode();
        // Without ts and sign, the unregister is refused and the set keeps both users.
        assertEquals("403 参数可能被恶意修改，服务被拒绝!", post("/vi/message.unregister", null, "application/json", unregister));
        assertEquals(Arrays.asList("u1", "u2"), members().getList());
        uri = "/vi/message.unregister?ts=" + now();
        assertEquals("200 unregister is ok", post(uri, sign(uri, unregister), "application/json", unregister));
        assertEquals(Arrays.asList("u1"), members().getList());
        assertEquals("200 ok", send(now(), null, push("[]", "without u2")));
        assertEquals("without u2", one.message());
        // Once unregistered, u2 must receive nothing within a second.
        assertNull(two.frames.poll(1, TimeUnit.SECONDS));

        // Unregistering over the bridge and closing a socket are both expected to remove the user;
        // the loop waits up to five seconds for the set to empty.
        one.frame(new JsonObject().put("type", "unregister").put("address", "server1001-u1"));
        Client three = register("u3");
        three.close();
        for (int i = 0; i < 50 && !members().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(members().isEmpty());
    }

    @Test
    public void addressServerTwoDeploymentCompletes() throws Exception {
        RealtimeServerTest.<String>await(h -> vertx.deployVerticle(AddressServerTwo.class.getName(), h));
    }

    private static JsonArray members() throws Exception {
        JsonArray users = await(h -> redis.smembers("server1001", h));
        return new JsonArray(users.stream().sorted().collect(java.util.stream.Collectors.toList()));
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Built by concatenation, so the message text must not need JSON escaping.
     */
    private static String push(String userkeys, String message) {
        return "{\"identity\":\"server1001\",\"userkeys\":" + userkeys + ",\"message\":\"" + message + "\"}";
    }

    /** POSTs a JSON push; a null sign is replaced by the right signature, "" sends no sign header. */
    private static String send(String ts, String sign, String body) throws Exception {
        // For ts=abc the URI is /vi/message.send?ts=abc and the computed signature matches it, so
        // only the ts check can refuse that request.
        String uri = "/vi/message.send?ts=" + ts;
        return post(uri, sign == null ? sign(uri, body) : sign, "application/json", body);
    }

    private static String sign(String uri, String json) throws Exception {
        // Host and port are prepended only so the URL parses; SignPropGenerator keeps just path
        // and query.
        SignProp prop = SignPropGenerator.genSignProp("http://localhost:8081" + uri);
        prop.setPostParamsStr(PostParamsHelper.genParamsStrByMap(JsonConvertUtil.parseJSON2Map(json)));
        return ClientSignFactory.getSigner("vert").sign(prop);
    }

    private static String post(String uri, String sign, String contentType, String body) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        HttpClientRequest req = http.post(uri, resp -> resp.bodyHandler(
                b -> answer.complete(resp.statusCode() + " " + b.toString("UTF-8"))));
        req.exceptionHandler(answer::completeExceptionally);
        // Both null and "" leave the header out, which is how send's "" case sends no sign.
        if (sign != null && !sign.isEmpty()) {
            req.putHeader("sign", sign);
        }
        req.putHeader("content-type", contentType).end(body);
        // Status and body joined by a space give strings like "200 ok"; 30 seconds caps a request
        // that never answers.
        return answer.get(30, TimeUnit.SECONDS);
    }

    /** Registers a user as vertx-eventbus.js does, once the server id is permitted inbound. */
    private static Client register(String user) throws Exception {
        Client client = new Client();
        JsonObject reply = null;
        // Retries while there is no reply or the reply is an err frame, because the server id may
        // not be permitted inbound yet. Each round sends a send frame with a reply address, as the
        // client script does.
        for (int i = 0; i < 100 && (reply == null || "err".equals(reply.getString("type"))); i++) {
            client.frame(new JsonObject().put("type", "send").put("address", "server1001").put("replyAddress", "r")
                    .put("body", new JsonObject().put("identity", "server1001").put("userkey", user)));
            reply = client.frames.poll(5, TimeUnit.SECONDS);
            Thread.sleep(100);
        }
        assertNotNull(reply);
        assertEquals("one 应答消息收到！", reply.getString("body"));
        String address = "server1001-" + user;
        // Registers the per-user address that pushes for this user are sent to.
        client.frame(new JsonObject().put("type", "register").put("address", address));
        // the clustered event bus learns of the new handler asynchronously: wait until it reaches the client
        JsonObject probe = null;
        // Up to 50 probes, 200 ms apart; the first one that comes back proves the handler is live.
        for (int i = 0; i < 50 && probe == null; i++) {
            vertx.eventBus().send(address, new JsonObject().put("probe", i));
            probe = client.frames.poll(200, TimeUnit.MILLISECONDS);
        }
        assertNotNull(probe);
        assertFalse(probe.containsKey("type") && "err".equals(probe.getString("type")));
        // Lets late probes arrive before the queue is cleared, so message() sees only pushed
        // frames.
        Thread.sleep(300);
        client.frames.clear();
        return client;
    }

    private static class Client {
        /**
         * Every incoming text frame is parsed as JSON and queued in arrival order.
         */
        final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
        final WebSocket socket;
        final long ping;

        Client() throws Exception {
            socket = await(h -> http.websocket("/eventbus/websocket",
                    ws -> h.handle(Future.succeededFuture(ws)), e -> h.handle(Future.failedFuture(e))));
            socket.handler(buffer -> frames.add(new JsonObject(buffer)));
            // Sends a ping frame every three seconds so the bridge keeps an idle test socket open.
            ping = vertx.setPeriodic(3000, id -> frame(new JsonObject().put("type", "ping")));
        }

        void frame(JsonObject frame) {
            socket.writeTextMessage(frame.encode());
        }

        String message() throws Exception {
            JsonObject frame = frames.poll(10, TimeUnit.SECONDS);
            assertNotNull(frame);
            // Each pushed body must carry a positive sendtime besides the message.
            assertTrue(frame.getJsonObject("body").getLong("sendtime") > 0);
            return frame.getJsonObject("body").getString("message");
        }

        void close() {
            // The ping timer is cancelled before the close, so it cannot write to a closed socket.
            vertx.cancelTimer(ping);
            socket.close();
        }
    }

    /**
     * Completed from the Vert.x callback and blocking the caller for up to 60 seconds; a failed
     * result is rethrown wrapped in ExecutionException.
     */
    private static <T> T await(Consumer<Handler<AsyncResult<T>>> operation) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        operation.accept(res -> {
            if (res.succeeded()) {
                result.complete(res.result());
            } else {
                result.completeExceptionally(res.cause());
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }
}

package com.galnovex.iuap.webpush.verticle;

import com.galnovex.iuap.utils.PropertyUtil;
import com.galnovex.iuap.webpush.mysql.IdentityDao;
import com.galnovex.iuap.webpush.mysql.JDBCClientProxy;
import com.galnovex.iuap.webpush.redis.RedisClientProxy;
import com.galnovex.iuap.webpush.util.OutBoundAddressCache;
import com.galnovex.iuap.webpush.util.PropertiesUtil;
import com.galnovex.iuap.webpush.util.Runner;
import com.galnovex.iuap.webpush.util.Constant.ClusterParameter;
import com.galnovex.iuap.webpush.util.Constant.RedisTabKey;
import com.galnovex.iuap.webpush.util.ServerSignVerigy;
import com.galnovex.iuap.webpush.verticle.work.AddressServerTwo;

import io.netty.util.internal.StringUtil;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.auth.shiro.ShiroAuth;
import io.vertx.ext.jdbc.JDBCClient;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.CookieHandler;
import io.vertx.ext.web.handler.SessionHandler;
import io.vertx.ext.web.handler.StaticHandler;
import io.vertx.ext.bridge.BridgeEventType;
import io.vertx.ext.web.handler.sockjs.BridgeOptions;
import io.vertx.ext.web.handler.sockjs.PermittedOptions;
import io.vertx.ext.web.handler.sockjs.SockJSHandler;
import io.vertx.ext.web.sstore.LocalSessionStore;
import io.vertx.redis.RedisClient;

import java.net.URL;
import java.util.Date;
import java.util.Iterator;

/**
 * 服务端消息推送服务
 */
public class RealtimeServer extends AbstractVerticle{

	/**
	 * Shared by every handler of this verticle.
	 */
	public static final Logger logger = LoggerFactory.getLogger(RealtimeServer.class);
	/**
	 * Created lazily by unregister and unregisterInfo on their first call and reused afterwards.
	 */
	RedisClient redisCli =null;
	/**
	 * Set in start to the Vert.x instance this verticle runs on; every route and send below goes
	 * through it.
	 */
	Vertx clusterVertx=null;

	/**
	 * Standalone entry point: Runner deploys this verticle clustered, with 35 worker threads and
	 * 20 internal blocking threads.
	 */
	public static void main(String[] args) {

		VertxOptions clusteroptions = new VertxOptions();
		clusteroptions.setClustered(true);
		clusteroptions.setEventLoopPoolSize(ClusterParameter.EventLoopPoolSize);
		clusteroptions.setWorkerPoolSize(35);
		clusteroptions.setInternalBlockingPoolSize(20);
		Runner.runExample("webpush/src/main/java/", RealtimeServer.class, clusteroptions, null);
	}
	@Override
	public void start(Future<Void> startFuture) throws Exception {	

		VertxOptions clusteroptions = new VertxOptions();
		clusteroptions.setWorkerPoolSize(PropertiesUtil.getVertxThreadPoolSize());
		clusteroptions.setInternalBlockingPoolSize(PropertiesUtil.getInterBlockingPoolSize());
		clusteroptions.setBlockedThreadCheckInterval(PropertiesUtil.getBlockedThreadCheckInterval());
		clusteroptions.setClustered(true);

		clusterVertx=this.getVertx();

		Router router =Router.router(clusterVertx);

		BridgeOptions bridgeOptions = new BridgeOptions();

		//数据库连接：初始化入地址队列信息到map
		JDBCClient jdbcClient = JDBCClientProxy.getInstance().getJDBCClient(this.clusterVertx);
		// The DAO is given the same bridgeOptions that registerEventBus later passes to the SockJS
		// bridge, so inbound setup and bridge share one object.
		IdentityDao identityDao = new IdentityDao();
		identityDao.initInboundAddress(jdbcClient, bridgeOptions,clusterVertx);		

		DeploymentOptions addrServer = new DeploymentOptions();
		// All twelve instances register a consumer on the same send address, so the event bus
		// spreads point-to-point sends among them in turn.
		addrServer.setInstances(12);
		clusterVertx.deployVerticle(AddressServerTwo.class.getName(),addrServer);		

		String filePath = PropertiesUtil.getAuthFilePath();
		// getResource returns null when the auth file is not on the classpath, and the next line
		// then throws, failing start before any route exists.
		URL url=RealtimeServer.class.getResource(filePath);
		PropertyUtil.setConfFileUrl(url.getPath());

		router.route().handler(CookieHandler.create());	
		router.route().handler(BodyHandler.create());	
		// The session handler depends on the cookie handler registered before it to read and write
		// the session cookie.
		router.route().handler(SessionHandler.create(LocalSessionStore.create(clusterVertx)));

		registerEventBus(clusterVertx,router,bridgeOptions);	
		router.route().handler(StaticHandler.create());
		// Listening begins before the /vi routes are added, but the router resolves its current
		// routes on each request, so those routes still take effect.
		clusterVertx.createHttpServer().requestHandler(router::accept).listen(8081);		

		router.route("/vi/message.send*").handler(BodyHandler.create());
		router.post("/vi/message.send").handler(this::sendMessageInfo);
		
		
		router.route("/vi/message.unregister*").handler(BodyHandler.create());
		router.post("/vi/message.unregister").handler(this::unregisterInfo);
			
		
		System.out.println("success");
		clusteroptions = null;
		// Completes synchronously; deployment of the address servers and the server bind are not
		// awaited.
		startFuture.complete();		
	}

	
	private void registerEventBus(Vertx cvertx, Router router,BridgeOptions options) {
		// Every bridge event passes through this callback, and the event only proceeds once it is
		// completed with true.
		router.route("/eventbus/*").handler(SockJSHandler.create(cvertx).bridge(options,event->{
			if(event.type()==BridgeEventType.SOCKET_CREATED){
				if(event.socket()!=null){
				}

			}else if(event.type()==BridgeEventType.SEND){//客户端发送消息：为出队列动态增加地址

				//缓存OutboundAddress信息
				JsonObject raw = event.getRawMessage();
				if(raw !=null){
					JsonObject jsonBody = raw.getJsonObject("body");
					if(jsonBody == null){
						return;
					}
					OutBoundAddressCache.getInstance().cacheOutAddress(jsonBody);
					
					String identity = jsonBody.getString("identity");
					String user = jsonBody.getString("userkey");
				
					String outAddr=identity+"-"+user;					
					
					// Example: identity "app1" and userkey "u42" give "app1-u42", the address
					// AddressServerTwo sends that user's pushes to.
					this.handleOutOptions(outAddr,options);
				}								
			}
			else if(event.type()==BridgeEventType.UNREGISTER){//客户端取消订阅：
				
				JsonObject js=event.getRawMessage();
				if(js!=null){
					String outAddr =  js.getString("address");
					// The raw message's address has the form identity-userkey, which unregister
					// splits apart.
					unregister(outAddr);
				}
				System.out.println("注销调用"+js.toString()+"&&date="+new Date());
			}
			event.complete(true);
		}));
	}

	/**
	 * Expects a JSON body, answering 400 without one, and 403 when authentication fails; on
	 * success it sets the user and returns a fixed body.
	 */
	private void loginAuth(Router router, ShiroAuth authProvider) {
		router.post("/login").handler(ctx -> {

			ctx.response().putHeader(HttpHeaders.ACCESS_CONTROL_ALLOW_ORIGIN, "*");

			JsonObject body = ctx.getBodyAsJson();

			if (body == null) {
				ctx.fail(400);
				return;
			}

			JsonObject credentials = new JsonObject();

			authProvider.authenticate(credentials, login -> {
				if (login.failed()) {
					ctx.fail(403);
				} else {
					ctx.setUser(login.result());					
					ctx.response().putHeader(HttpHeaders.CONTENT_TYPE, "application/json").end("{end}");
				}
			});
		});
	}

	/**
	 * Linear scan over the current outbound permits, so a user who sends repeatedly adds its
	 * address only once.
	 */
	private void handleOutOptions(String outAddr,BridgeOptions options) {
		if (options.getOutboundPermitteds().stream().noneMatch(p -> outAddr.equals(p.getAddress()))) {
			options.addOutboundPermitted(new PermittedOptions().setAddress(outAddr));
		}
	}

	
	private void sendMessageInfo(RoutingContext context){
		
		HttpServerRequest req = context.request();

		req.response().setChunked(true);

		// A paramjson request parameter takes precedence over the request body in
		// workerHandlerMessage.
		String paramJson = req.getParam("paramjson");

			//签名校验
			ServerSignVerigy sign = new ServerSignVerigy();
			sign.signRestfulInterface(context);

			HttpServerResponse resp = context.response();
			
			// The signature check reports failure either by failing the context or by ending the
			// response itself; a 500 is written only if nothing has been sent yet.
			if(context.failed() || resp.ended()){
				if(!resp.ended()) this.sendError(500, context.response(),"签名接口调用失败");
				context.clearUser();
				return;
			}

			//推送消息给客户端
			this.workerHandlerMessage(context,req,paramJson);	
	}
	
	/**
	 * Replies 200 "ok" as soon as the JSON has been handed to the event bus, without waiting for
	 * any consumer to deliver it.
	 */
	private void workerHandlerMessage(RoutingContext context,HttpServerRequest req,String paramJson){

		if (StringUtil.isNullOrEmpty(paramJson)){

			String content = context.getBodyAsString("UTF-8");
			if(StringUtil.isNullOrEmpty(content)){
				this.sendError(500, context.response());
				context.clearUser();
				return;
			}

			JsonObject json = context.getBodyAsJson();

			// ordered is false and there is no result handler, so requests may run concurrently on
			// worker threads and completion is not observed.
			clusterVertx.executeBlocking(future->{
				
				clusterVertx.eventBus().send("yonyouvertxsend", json);
				future.complete();

				req.response().setStatusCode(200).write("ok").end();

			}, false,null);
		}else{

			JsonObject json =new JsonObject(paramJson);

			clusterVertx.executeBlocking(future->{
				clusterVertx.eventBus().send("yonyouvertxsend", json);
				future.complete();
				req.response().setStatusCode(200).write("ok").end();

			}, false,null);
		}
		
	}
	
	private void getMessageInfo(RoutingContext context){

		HttpServerRequest req = context.request();

		req.response().setChunked(true);
	}
	
	/**
	 * An empty user array returns without sending; a failed reply on the send address is only
	 * logged.
	 */
	private void pushSpecifyUser(String identity,JsonArray users,String message){

		if(users.size()==0){

			return;
		}

		JsonObject sendInfo = new JsonObject();
		sendInfo.put("identity", identity);
		sendInfo.put("message", message);
		sendInfo.put("users", users);
		
		clusterVertx.eventBus().send("yonyouvertxsend", sendInfo,reply-> {
			if (reply.failed()){
				String tip ="推送消息失败！";
				logger.error(tip);					
			}
		});
	}

	private void pushToRentAppAllUser(RoutingContext context,String identity,String message){

		// Reads the Redis set named by identity; a failed lookup gives a null result, so nothing
		// is sent.
		redisCli.smembers(identity, handler->{

			JsonArray users = handler.result();

			if (users != null && users.size() > 0){

				JsonObject sendInfo = new JsonObject();
				sendInfo.put("identity", identity);
				sendInfo.put("message", message);
				sendInfo.put("users", users);
				
				clusterVertx.eventBus().send("yonyouvertxsend", sendInfo,reply-> {
					if (reply.failed()){}					
				});
			}
		});
	}

	/**
	 * Sends to one user at a time, starting the next send from the reply callback. With a 1 ms
	 * send timeout, the chain moves on almost immediately whether or not a reply arrives.
	 */
	private void asyncSend(String identity,String message,Iterator<Object> iterators){
		if(iterators.hasNext()){
			JsonObject replyMessage =new JsonObject();
			replyMessage.put("sendtime", System.currentTimeMillis());
			replyMessage.put("message", message);
			String user = (String)iterators.next();
			DeliveryOptions delivery =new DeliveryOptions();
			delivery.setSendTimeout(1);
			clusterVertx.eventBus().send(identity+"-"+user, replyMessage,delivery,reply -> {
				if (reply.failed()){
					String tip ="推送消息失败！";
					logger.error(tip);					
				}

				asyncSend(identity, message, iterators);				
			});
		}
	}

	private void sendError(int statusCode, HttpServerResponse response) {
		response.setStatusCode(statusCode).end();
	}
	private void sendError(int statusCode, HttpServerResponse response,String message) {
		response.setStatusCode(statusCode).write(message).end();
	}
	
	/**
	 * Looks up the set key stored for this address in the connection hash, then removes the part
	 * after the last '-' from that set. For "app1-u42" the member removed is "u42".
	 */
	private void unregister(String outboundAddr){
		if(StringUtil.isNullOrEmpty(outboundAddr)){
			return;
		}
		if (redisCli ==null){
			redisCli = RedisClientProxy.getInstance().getClient();
		}
		redisCli.hget(RedisTabKey.ConnectTab, outboundAddr, handler->{
			String skey = handler.result();
			if (!StringUtil.isNullOrEmpty(skey)){
				int index = outboundAddr.lastIndexOf("-");
				redisCli.srem(skey, outboundAddr.substring(index+1),null);
			}
		});
		
	}
	
	/**
	 * Checks run in this order: a failed context gets 500, then the signature check may end the
	 * response, then an empty body gets 500. Only after those is the user key removed from the
	 * identity set.
	 */
	private void unregisterInfo(RoutingContext context){
			
		HttpServerRequest req = context.request();
		req.response().setChunked(true);

		if(context.failed()){
			this.sendError(500, context.response());
			context.clearUser();
			return;
		}

		//签名校验
		new ServerSignVerigy().signRestfulInterface(context);
		if (context.response().ended()) {
			return;
		}

		String content = context.getBodyAsString("UTF-8");
		if(StringUtil.isNullOrEmpty(content)){
			this.sendError(500, context.response());
			context.clearUser();
			return;
		}

		JsonObject json = context.getBodyAsJson();
		if (null == json) {
			// If the body is not parseable as a JSON object, the request returns here without
			// writing a response.
			return;
		}
		
		String identity = json.getString("identity");
		String userkey = json.getString("userkey");
		if (redisCli ==null){
			redisCli = RedisClientProxy.getInstance().getClient();
		}
		redisCli.srem(identity, userkey, null);
		req.response().setStatusCode(200).write("unregister is ok").end();
	}

}

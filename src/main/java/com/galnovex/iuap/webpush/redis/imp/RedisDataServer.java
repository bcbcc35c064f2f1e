/*
 * Keeps an in-memory map of the server ids registered in the Redis list under
 * ServiceAddr.ConnectAddr. The first getInstance call starts an asynchronous load and returns
 * before it finishes, so the map stays empty until Redis replies. refresh repeats the same load.
 */
package com.galnovex.iuap.webpush.redis.imp;

import com.galnovex.iuap.webpush.redis.RedisClientProxy;
import com.galnovex.iuap.webpush.util.Constant.ServiceAddr;

import io.vertx.core.json.JsonArray;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.redis.RedisClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 注册在 Redis 上的服务地址缓存
 */
public class RedisDataServer {

	private final static Logger logger = LoggerFactory.getLogger(RedisDataServer.class);

	private Map<String, Object> serverRegisterMap = new ConcurrentHashMap<String, Object>();

	public Map<String, Object> getServerRegisterMap() {
		return serverRegisterMap;
	}

	public void setServerRegisterMap(Map<String, Object> mapValue) {
		this.serverRegisterMap = mapValue;
	}

	/**
	 * 从 Redis 读取服务地址列表并初始化缓存
	 *
	 */
	private void initServerMap() {

		RedisClient redisCli = RedisClientProxy.getInstance().getClient();
		// If RedisClientProxy has not published its client yet, the load is skipped and the map
		// keeps its current contents.
		if (redisCli == null) {
			return;
		}
		redisCli.lrange(ServiceAddr.ConnectAddr, 0, -1, rdHandler -> {
			if (rdHandler.failed()) {
				logger.error("读取服务地址失败");
				return;
			}

			JsonArray jsonArr = rdHandler.result();

			if (jsonArr == null || jsonArr.getList().isEmpty()) {
				logger.error("服务地址没有注册或缓存服务器异常");
				return;
			}

			List<?> serverLst = jsonArr.getList();
			// A fresh map is filled and then swapped in whole, so a reader sees either the old set
			// or the new one. Each id maps to itself, which collapses duplicates. On a failed read
			// or an empty list the previous map is kept.
			Map<String, Object> identity = new ConcurrentHashMap<String, Object>();
			for (int i = 0; i < serverLst.size(); i++) {
				String identityKey = (String) serverLst.get(i);
				identity.put(identityKey, identityKey);
				System.out.println("identity value: " + identity.toString());
			}
			setServerRegisterMap(identity);
		});
	}

	// 私有化构造方法
	private RedisDataServer() {

		initServerMap();
	}

	private volatile static RedisDataServer singleton;

	/**
	 * 单例实现
	 * 
	 * @return
	 */

	public static RedisDataServer getInstance() {

		if (singleton == null) {
			synchronized (RedisDataServer.class) {
				if (singleton == null) {
					singleton = new RedisDataServer();
				}
			}
		}
		return singleton;
	}

	public void refresh() {
		initServerMap();
	}
}

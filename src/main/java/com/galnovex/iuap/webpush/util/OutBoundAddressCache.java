/*
 * Records which users are connected under which server identity, writing to Redis through the
 * client held by RedisClientProxy. cacheOutAddress stores one hash field per identity-user pair
 * and adds the user to a set keyed by the identity itself. The in-memory socket, tenant and user
 * collections are reached here only through their getters and setters.
 */
package com.galnovex.iuap.webpush.util;

import com.galnovex.iuap.webpush.redis.RedisClientProxy;
import com.galnovex.iuap.webpush.util.Constant.ParameterKey;
import com.galnovex.iuap.webpush.util.Constant.RedisTabKey;

import io.netty.util.internal.StringUtil;
import io.vertx.core.impl.ConcurrentHashSet;
import io.vertx.core.json.JsonObject;
import io.vertx.redis.RedisClient;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OutBoundAddressCache {

	private static volatile OutBoundAddressCache obaCache = null;

	/**
	 * Double-checked locking on the volatile field creates a single instance even when several
	 * threads make the first call at once.
	 */
	public static OutBoundAddressCache getInstance() {

		if (obaCache == null) {
			synchronized (OutBoundAddressCache.class) {
				if (obaCache == null) {
					obaCache = new OutBoundAddressCache();
				}
			}
		}
		return obaCache;
	}

	// socket 与 对应的identity map
	private ConcurrentHashMap<String, String> socketMap = new ConcurrentHashMap<String, String>();

	// 租户 ID ：userKey 该租户登录的 userkey
	private ConcurrentHashMap<String, Set<String>> rentAppMap = new ConcurrentHashMap<String, Set<String>>();

	// 线程安全 Set
	private Set<String> userSet = new ConcurrentHashSet<String>();

	/**
	 * 将连接的 identity 与 userkey 写入 Redis
	 * 
	 * Identity->User（user+identity->identity)->User（nums),添加用户数据
	 * 
	 * @param connectJson
	 */
	public void cacheOutAddress(JsonObject connectJson) {
		if (connectJson == null) {

			return;
		}

		String identity = connectJson.getString(ParameterKey.Identity);

		String user = connectJson.getString(ParameterKey.User);
		// Both identity and user must be non-empty; otherwise nothing is written.
		if (StringUtil.isNullOrEmpty(user) || StringUtil.isNullOrEmpty(identity)) {
			return;
		}

		// The hash field joins identity and user with a hyphen: identity server1001 and user u1
		// give server1001-u1, stored with value server1001.
		StringBuilder sb = new StringBuilder();
		sb.append(identity);
		sb.append("-");
		sb.append(user);

		String key = sb.toString();

		// 写入 Redis 连接地址哈希表（服务地址列表 ServiceAddr.ConnectAddr 是另一个键）
		RedisClient redisCli = RedisClientProxy.getInstance().getClient();

		// The hset and sadd calls are issued back to back without waiting, so either may finish
		// first. A failure in one is only printed and does not undo the other write.
		redisCli.hset(RedisTabKey.ConnectTab, key, identity, rhandler -> {

			if (rhandler.failed()) {

				System.out.println("添加服务id失败");
				return;
			}
		});

		// 增加Identity 对应 User集合
		redisCli.sadd(identity, user, handler -> {
			if (handler.failed()) {

				System.out.println("添加用户失败");
				return;
			}
		});

	}

	public ConcurrentHashMap<String, String> getSocketMap() {
		return socketMap;
	}

	public void setSocketMap(ConcurrentHashMap<String, String> socketMap) {
		this.socketMap = socketMap;
	}

	public ConcurrentHashMap<String, Set<String>> getRentAppMap() {
		return rentAppMap;
	}

	public void setRentAppMap(ConcurrentHashMap<String, Set<String>> rentAppMap) {
		this.rentAppMap = rentAppMap;
	}

	public Set<String> getUserSet() {
		return userSet;
	}

	public void setUserSet(Set<String> userSet) {
		this.userSet = userSet;
	}

}

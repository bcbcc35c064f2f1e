/*
 * Registers server ids in Redis and turns the registered list into event-bus bridge permissions.
 * setReceiveAddrListData pushes an id onto the list under ServiceAddr.ConnectAddr, and
 * initBridgeOptions later reads that whole list; setServerListData writes the id into a separate
 * hash. Every Redis call is asynchronous and failures are only logged, so callers get no result
 * back.
 */
package com.galnovex.iuap.webpush.redis.imp;

import com.galnovex.iuap.webpush.util.Constant.RedisTabKey;
import com.galnovex.iuap.webpush.util.Constant.ServiceAddr;
import com.galnovex.iuap.webpush.verticle.work.AddressServerOne;
import com.galnovex.iuap.webpush.verticle.work.AddressServerTwo;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.web.handler.sockjs.BridgeOptions;
import io.vertx.ext.web.handler.sockjs.PermittedOptions;
import io.vertx.redis.RedisClient;

import java.util.List;

public class IdentityData {

	private final static Logger logger = LoggerFactory.getLogger(IdentityData.class);

	/**
	 * 初始化 bridgeoption 桥接：为每个已注册的服务地址添加入站许可，并部署对应的侦听器
	 *
	 * @param redisCli
	 */
	public void initBridgeOptions(RedisClient redisCli, BridgeOptions bridgeOptions,
			Vertx vertx) {
		// The range 0 to -1 reads the entire list. Permissions are added inside this callback, so
		// they appear on bridgeOptions only after the read completes.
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
			for (int i = 0; i < serverLst.size(); i++) {
				bridgeOptions.addInboundPermitted(new PermittedOptions().setAddress(String.valueOf(serverLst.get(i))));
				// One worker verticle is deployed per entry, alternating by index: three entries
				// deploy One, Two, One. Because lpush prepends, the most recently registered id
				// sits at index 0 and gets AddressServerOne.
				if (i % 2 == 0) {
					vertx.deployVerticle(AddressServerOne.class.getName(),
							new DeploymentOptions().setWorker(true));
				} else {
					vertx.deployVerticle(AddressServerTwo.class.getName(),
							new DeploymentOptions().setWorker(true));
				}
			}
		});
	}

	/**
	 * 设置服务地址
	 *
	 * @param redisCli
	 * @param serverId
	 */
	public void setServerListData(RedisClient redisCli, String serverId) {

		// Field and value are both the id, so registering the same id twice leaves a single entry.
		redisCli.hset(RedisTabKey.ServerTab, serverId, serverId, rdHandler -> {
			if (rdHandler.failed()) {
				logger.error("设置服务地址失败,请检查redis是否启用");
				return;
			}
		});
	}

	/**
	 * 设置接收器的地址
	 * 
	 * @param redisCli
	 * @param serverId
	 */
	public void setReceiveAddrListData(RedisClient redisCli, String serverId) {
		redisCli.lpush(ServiceAddr.ConnectAddr, serverId, rdHandler -> {

			if (rdHandler.failed()) {
				logger.error("读取服务地址失败,请检查redis是否启用");
				return;
			}
		});
	}

}

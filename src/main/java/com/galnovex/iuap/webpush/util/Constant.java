/*
 * Shared string constants grouped by use: request parameter names, event-bus and Redis list
 * addresses, Redis hash keys, and one cluster setting.
 */
package com.galnovex.iuap.webpush.util;

public interface Constant {

	/**
	 * 请求服务地址相关的key
	 * 
	 */
	interface ParameterKey {
		/**
		 * Field names read from request JSON; for example, OutBoundAddressCache reads identity and
		 * userkey through Identity and User.
		 */
		String RentierId = "rentierid";

		String AppId = "appid";

		String User = "userkey";

		String OutAddress = "receiveuri";

		String Type = "type";

		String Identity = "identity";

		String Users = "userkeys";

		String Message = "message";

	}

	/**
	 * 各服务服务地址相关的key
	 * 
	 */
	interface ServiceAddr {
		// 注册连接服务地址相关
		String ConnectAddr = "galnovex.vertx.server";

		String ConnectAddr1 = "galnovex.vertx.server1";
		String ConnectAddr2 = "galnovex.vertx.server2";
		String ConnectAddr3 = "galnovex.vertx.server3";
		// 内部区 相关
		String InnerConnectAddr = "yonyouvertxsend";
		String InnerConnectAddrStr = "yonyouvertxsendStr";
	}

	/**
	 * Redis tab key
	 * 
	 */
	interface RedisTabKey {
		/**
		 * A hash whose fields and values are both server ids, written by
		 * IdentityData.setServerListData.
		 */
		String ServerTab = "galnovex-iuapserver-table";

		// 连接地址（identity-userkey）到 identity 的哈希表
		String ConnectTab = "galnovex-iuapconnect-table";
	}

	/**
	 * vertx集群参数
	 * 
	 */
	interface ClusterParameter {
		int EventLoopPoolSize = 32;
	}
}

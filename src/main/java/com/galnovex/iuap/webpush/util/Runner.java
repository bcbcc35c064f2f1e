/*
 * Starts a Vertx instance, clustered or not as the options say, and deploys one verticle into it
 * by class name. A clustered start completes asynchronously, so deployment waits for its callback.
 * Failures at either step are only logged.
 */
package com.galnovex.iuap.webpush.util;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 创建 Vertx（选项要求集群时为集群模式）并部署指定的 verticle
 */
public class Runner {

	private static final Logger logger = LoggerFactory.getLogger(Runner.class);

	public static void runExample(String dir, Class<?> clazz, VertxOptions options,
			DeploymentOptions deploymentOptions) {
		// A null deployment config falls back to defaults; options must be non-null, because
		// isClustered is called on it.
		DeploymentOptions deployment = deploymentOptions == null ? new DeploymentOptions() : deploymentOptions;
		// Shared by both branches; a failed deployment is logged with the class name and not
		// rethrown.
		Handler<AsyncResult<String>> deployed = res -> {
			if (res.failed()) {
				logger.error("部署失败: " + clazz.getName(), res.cause());
			}
		};
		if (options.isClustered()) {
			Vertx.clusteredVertx(options, res -> {
				if (res.succeeded()) {
					res.result().deployVerticle(clazz.getName(), deployment, deployed);
				} else {
					logger.error("集群启动失败", res.cause());
				}
			});
		} else {
			Vertx.vertx(options).deployVerticle(clazz.getName(), deployment, deployed);
		}
	}
}

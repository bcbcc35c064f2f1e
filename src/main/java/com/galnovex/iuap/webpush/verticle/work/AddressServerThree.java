/*
 * Starts a separate clustered Vert.x instance of its own instead of using the deploying one, and
 * registers a consumer there that prints each body and replies with a fixed text.
 */
package com.galnovex.iuap.webpush.verticle.work;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

public class AddressServerThree extends  AbstractVerticle{

	private volatile Vertx clusterVertx = null;

	@Override
	public void start(){

		VertxOptions clusteroptions = new VertxOptions();
		Vertx.clusteredVertx(clusteroptions, res -> {
			if (res.succeeded()) {
				clusterVertx = res.result();
				clusterVertx.eventBus().consumer("galnovex.vertx.server", this::feedReply);				
			} else {
				System.out.println("Failed:"+res.cause());
			}
		});


	}
	@Override
	public void stop(){
		// The instance stays null if clustering failed or has not finished, so there is nothing to
		// close.
		if (clusterVertx != null) {
			clusterVertx.close();
		}
	}

	private void feedReply(Message<JsonObject> msg){
		System.out.println(msg.body());
		msg.reply("three 消息收到！");
	}

}

/*
 * Listens on a fixed event-bus address and replies to every message with a fixed acknowledgement,
 * ignoring its body.
 */
package com.galnovex.iuap.webpush.verticle.work;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

public class AddressServerOne extends  AbstractVerticle{

	@Override
	public void start(){
		vertx.eventBus().consumer("server1001", this::feedReply);
	}
	private void feedReply(Message<JsonObject> msg){
		msg.reply("one 应答消息收到！");
	}
}

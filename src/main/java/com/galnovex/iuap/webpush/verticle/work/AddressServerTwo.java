/*
 * Consumes push requests from the shared send address and resolves recipients, then sends each one
 * a JSON message carrying sendtime and message fields on the address identity-userkey. When the
 * request has no userkeys array, or an empty one, recipients are read from the Redis set named by
 * identity. Every instance keeps its own outSenderMap of producers per address and reuses them on
 * later pushes. The send loop runs in executeBlocking.
 */
package com.galnovex.iuap.webpush.verticle.work;

import com.galnovex.iuap.webpush.redis.RedisClientProxy;

import io.netty.util.internal.StringUtil;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageProducer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.redis.RedisClient;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class AddressServerTwo extends  AbstractVerticle{

	//消息发送队列
	private ConcurrentHashMap<String, MessageProducer<Object>> outSenderMap = new ConcurrentHashMap<String, MessageProducer<Object>>();
	Vertx sendVertx = null;
	EventBus evtBus=null;
	
	@Override
	public void start(Future<Void> fut){
		
		sendVertx = this.getVertx();
		evtBus = sendVertx.eventBus();
		// The consumer is registered before the future completes, so a deployed instance is
		// already receiving on the send address.
		evtBus.consumer("yonyouvertxsend", this::workerHandlerMessage);
		fut.complete();
	}

	private void handReceiveMessage(JsonObject sendInfo){
		
		if (sendInfo == null){
			return;
		}
		String identity = sendInfo.getString("identity");
		String message = sendInfo.getString("message");
		JsonArray users = sendInfo.getJsonArray("users");
		
		// Unordered with no result handler: batches from different requests may overlap on worker
		// threads.
		sendVertx.executeBlocking(future->{

			for (Iterator<Object> iterators = users.iterator();iterators.hasNext();){

				String key = (String)iterators.next();
				JsonObject replyMessage =new JsonObject();
				replyMessage.put("sendtime", System.currentTimeMillis());
				replyMessage.put("message", message);
				// Example: identity "app1" and key "u42" give "app1-u42", matching the outbound
				// permit RealtimeServer adds for that client.
				String outUri = identity+"-"+key;
				//从消息发送队列中获取发送者
				MessageProducer<Object> sender = outSenderMap.get(outUri);
				// A producer is created only the first time an address is seen by this instance;
				// later pushes to the same user reuse the cached one.
				if (sender == null){
					sender = evtBus.sender(outUri);
					if(sender!=null){
						outSenderMap.put(outUri, sender);//放入消息发送队列
					}
				}			
				
				if (sender != null){
					sender.send(replyMessage);
				}

			}
			future.complete();

		}, false,null);
		
	}
	
	/**
	 * Chains one send per user from the reply callback, with a 1 ms timeout per send.
	 */
	private void asyncSend(String identity,String message,Iterator<Object> iterators){
		if(iterators.hasNext()){
			JsonObject replyMessage =new JsonObject();
			replyMessage.put("sendtime", System.currentTimeMillis());
			replyMessage.put("message", message);
			String user = (String)iterators.next();
			DeliveryOptions delivery =new DeliveryOptions();
			delivery.setSendTimeout(1);
			
			sendVertx.eventBus().send(identity+"-"+user, replyMessage,delivery,reply -> {
				if (reply.failed()){					
					
				}

				asyncSend(identity, message, iterators);				
			});
		}
	}
	
	RedisClient redisCli = null;
	private void workerHandlerMessage(Message<JsonObject> msg){

		if (msg == null){
			return;
		}

		JsonObject json = msg.body();

		if (json == null){
			return;
		}


		String type = json.getString("type");      //类型
		if(StringUtil.isNullOrEmpty(type)){
			type ="1";
		}
		
		// The message may be any JSON value; a nested object or array is sent as its JSON text. A
		// null or empty message drops the request.
		Object jsonMsg = json.getValue("message");          
		String message = jsonMsg == null ? null : jsonMsg.toString();  //消息体

		String identity = json.getString("identity");              //标识符
		JsonArray userArr = json.getJsonArray("userkeys");  //接收方id的集合
		
		if (StringUtil.isNullOrEmpty(message)){
			return;
		}	

		// Refetched on each message and kept in the field, where pushToRentAppAllUser's callback
		// reads it.
		redisCli = RedisClientProxy.getInstance().getClient();
		// No recipient list means push to every user recorded under the identity.
		if(userArr ==null ||userArr.isEmpty()){//全租户/全员工
			this.pushToRentAppAllUser(identity, message);

		}else{  //全租户/指定员工

			this.pushSpecifyUser(identity, userArr, message);
		}
		
	}

	private void pushToRentAppAllUser(String identity,String message){

		// A failed lookup or empty set yields no users, so nothing is sent.
		redisCli.smembers(identity, handler->{

			JsonArray users = handler.result();

			if (users != null && users.size() > 0){

				JsonObject sendInfo = new JsonObject();
				sendInfo.put("identity", identity);
				sendInfo.put("message", message);
				sendInfo.put("users", users);
				
				handReceiveMessage(sendInfo);
				
			}
		});
	}

	private void pushSpecifyUser(String identity,JsonArray users,String message){

		if(users.size()==0){

			return;
		}

		JsonObject sendInfo = new JsonObject();
		sendInfo.put("identity", identity);
		sendInfo.put("message", message);
		sendInfo.put("users", users);
		
		handReceiveMessage(sendInfo);

	}
	
}

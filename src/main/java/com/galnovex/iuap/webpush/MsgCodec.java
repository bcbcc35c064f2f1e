/*
 * Lets Message travel on the Vert.x event bus. encodeToWire appends a four-byte length and then
 * the JSON, decodeFromWire reads them back from a given offset, and transform serves local
 * delivery.
 */
package com.galnovex.iuap.webpush;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import io.vertx.core.json.JsonObject;

/**
 * Message 的编解码：集群中以长度加 JSON {type, body} 传输，本地直接传递对象
 */
public class MsgCodec implements MessageCodec<Message, Message> {

    @Override
    public void encodeToWire(Buffer buffer, Message message) {
        Buffer json = new JsonObject().put("type", message.getType()).put("body", message.getBody()).toBuffer();
        buffer.appendInt(json.length()).appendBuffer(json);
    }

    @Override
    public Message decodeFromWire(int pos, Buffer buffer) {
        int length = buffer.getInt(pos);
        // Offsets are relative to pos because other bytes can precede the message: with 4 bytes in
        // front, pos is 4, the length sits at 4 to 7, and the JSON starts at 8.
        JsonObject json = new JsonObject(buffer.getBuffer(pos + 4, pos + 4 + length));
        Message message = new Message();
        message.setType(json.getString("type"));
        message.setBody(json.getString("body"));
        return message;
    }

    @Override
    public Message transform(Message message) {
        // Local receivers get the sender's own instance, so a change on either side is seen by the
        // other.
        return message;
    }

    @Override
    public String name() {
        return "msgCodec";
    }

    @Override
    public byte systemCodecID() {
        // -1 marks a user-defined codec, which Vert.x requires for codecs it does not supply
        // itself.
        return -1;
    }
}

/*
 * Runs MainVerticle.main and checks its console output for both the request and the reply, then
 * checks that MsgCodec's wire form reads back from an offset. System.out and System.err are sent
 * into one buffer and restored in finally, so a failure still leaves the console usable.
 */
package com.galnovex.iuap.webpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.buffer.Buffer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainVerticleTest {

    @Test
    public void requestIsAnsweredThroughWorkVerticleAndMsgCodec() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream err = System.err;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        System.setErr(System.out);
        try {
            MainVerticle.main(new String[0]);
            // Polls for the reply text up to 100 times at 100 ms, about ten seconds, because main
            // returns before the asynchronous exchange ends.
            for (int i = 0; i < 100 && !printed.toString("UTF-8").contains("这是反馈"); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text, text.contains("我来请求get数据！！" + System.lineSeparator() + "get"));
        assertTrue(text, text.contains("MainVerticle - 消息已收到！！！这是反馈your消息"));
    }

    @Test
    public void wireFormReadsBackFromItsPlaceInTheBuffer() {
        Message message = new Message();
        message.setType("get");
        message.setBody("数据");
        Buffer wire = Buffer.buffer("head");
        new MsgCodec().encodeToWire(wire, message);
        wire.appendString("tail");
        // Four bytes of head precede the encoding, so decoding starts at 4, and the trailing tail
        // must not be read.
        Message read = new MsgCodec().decodeFromWire(4, wire);
        assertEquals("get 数据", read.getType() + " " + read.getBody());
    }
}

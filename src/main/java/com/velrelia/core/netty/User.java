/*
 * Wraps a channel and writes one HTTP 200 response with Connection: close. sendAndDisconnect also
 * closes the channel once that write completes.
 */
package com.velrelia.core.netty;

import com.alibaba.fastjson.JSON;
import com.velrelia.PayServer.util.KernelCharset;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

public class User {
    private final Channel channel;

    public User(Channel channel) {
        this.channel = channel;
    }

    public ChannelFuture send(Object msg) {
        // null becomes an empty body and a String is sent as is. Any other object becomes JSON,
        // e.g. {"ret":0,"msg":"success"}.
        String body = msg == null ? "" : msg instanceof String ? (String) msg : JSON.toJSONString(msg);
        FullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                Unpooled.copiedBuffer(body, KernelCharset.UTF8));
        // The length is counted in UTF-8 bytes, not characters, so Chinese messages get the right
        // length.
        resp.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, resp.content().readableBytes());
        resp.headers().set(HttpHeaderNames.CONNECTION, "close");
        return channel.writeAndFlush(resp);
    }

    public void sendAndDisconnect(Object msg) {
        send(msg).addListener(ChannelFutureListener.CLOSE);
    }
}

/*
 * Netty HTTP front end. bind starts one acceptor thread and a default worker group, and each
 * connection gets its own HttpServer holding a User. channelRead0 merges query and body parameters
 * into one JSONObject. It passes that object and the path to PooledCmdHandler, which replies
 * through the User.
 */
package com.velrelia.core.netty;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velrelia.PayServer.util.KernelCharset;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.QueryStringDecoder;

public class HttpServer extends SimpleChannelInboundHandler<FullHttpRequest> {
    private final PooledCmdHandler handler;
    /**
     * Per-connection state set in channelActive, so each channel needs its own instance, which
     * initChannel creates.
     */
    private User user;

    private HttpServer(PooledCmdHandler handler) {
        this.handler = handler;
    }

    public static void bind(int port, PooledCmdHandler handler) throws InterruptedException {
        new ServerBootstrap().group(new NioEventLoopGroup(1), new NioEventLoopGroup())
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The aggregator joins a request of up to 1 MiB (1 << 20 bytes) into one
                        // FullHttpRequest.
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20), new HttpServer(handler));
                    }
                }).bind(port).sync();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        user = new User(ctx.channel());
        handler.sessionCreated(user, this);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        handler.sessionRemoved(user, this);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
        QueryStringDecoder query = new QueryStringDecoder(req.uri());
        JSONObject params = new JSONObject();
        // Only the first value of a repeated key is kept.
        query.parameters().forEach((k, v) -> params.put(k, v.get(0)));
        String body = req.content().toString(KernelCharset.UTF8).trim();
        // Body values overwrite query values with the same key. A JSON object body is merged as
        // is, and any other non-empty body is read as form fields, e.g. name=a&data={}.
        if (body.startsWith("{")) {
            params.putAll(JSON.parseObject(body));
        } else if (!body.isEmpty()) {
            new QueryStringDecoder(body, false).parameters().forEach((k, v) -> params.put(k, v.get(0)));
        }
        handler.handleRequest(user, query.path(), params);
    }
}

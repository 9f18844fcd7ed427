/*
 * Routes incoming HTTP request paths to handler classes through one shared instance built on the
 * pooled command base. init maps each path to its handler class, and handleRequest logs every
 * request before passing it to the base dispatch. Favicon requests are closed without a reply
 * body. Overload and logic failures both answer with a default error message from MsgFactory.
 */
package com.velrelia.PayServer;

import com.alibaba.fastjson.JSONObject;
import com.velrelia.PayServer.data.MsgFactory;
import com.velrelia.PayServer.handler.IOSPayHandler;
import com.velrelia.PayServer.handler.OpenHandler;
import com.velrelia.PayServer.handler.OrderHandler;
import com.velrelia.PayServer.handler.QuickSDKServiceHandler;
import com.velrelia.core.netty.PooledCmdHandler;
import com.velrelia.core.netty.User;

import io.netty.channel.ChannelHandlerAdapter;

import org.apache.log4j.Logger;

public class MainHandler extends PooledCmdHandler {
    private static Logger logger = Logger.getLogger(MainHandler.class);
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static MainHandler instance = new MainHandler();

    public static MainHandler getInstance() {
        return instance;
    }
    
    private MainHandler() {
        super(8, 16, 20000);
    }
    
    @Override
    public void init() {
        this.addRequestHandler("/p/buy", OrderHandler.class);
        // The health path shares OrderHandler with the buy path, so health checks go through the
        // order handler.
        this.addRequestHandler("/health", OrderHandler.class);        
        this.addRequestHandler("/api/open/pay/sycnData", OpenHandler.class);
        this.addRequestHandler("/api/open/pay/reloadData", OpenHandler.class);
        this.addRequestHandler("/p/quickCallbackNotify/cb", QuickSDKServiceHandler.class);
        this.addRequestHandler("/p/IOSPay/cb", IOSPayHandler.class);	
    }

    /**
     * Both session hooks are empty, so no per-connection state is kept here.
     */
    @Override
    public void sessionCreated(User user, ChannelHandlerAdapter adapter) {

    }

    @Override
    public void sessionRemoved(User user, ChannelHandlerAdapter adapter) {

    }

    @Override
    public void handleRequest(User user, String cmd, JSONObject params) {
        logger.info("-------收到http消息:cmd=" + cmd + ",params=" + params + "-------");
        // Favicon requests from browsers get a null payload and a disconnect instead of reaching
        // the path map.
        if ("/favicon.ico".equals(cmd)) {
            user.sendAndDisconnect(null);
            return;
        } else {
            super.handleRequest(user, cmd, params);
        }
    }

    @Override
    public void handleOutOfMaxTaskSize(User user, String cmd, JSONObject params) {
    	logger.error("系统繁忙,params="+params.toString());    	
    	user.sendAndDisconnect(MsgFactory.getDefaultErrorMsg("系统繁忙"));        
    }

    /**
     * Unlike the busy case, this reply keeps the connection open, and the exception message
     * becomes the error text.
     */
    @Override
    public void caughtLogicException(User user, String cmd, JSONObject params, Throwable e) {
    	logger.error(e.getMessage(), e);        
        user.send(MsgFactory.getDefaultErrorMsg(e.getMessage()));
    }
}

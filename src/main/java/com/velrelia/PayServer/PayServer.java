/*
 * Starts the payment server: takes the port from the first argument (8080 without one), loads
 * settings from the database into the cache, initialises the handler, then binds HTTP.
 */
package com.velrelia.PayServer;

import com.velrelia.PayServer.data.GlobalCache;
import com.velrelia.core.netty.HttpServer;

import org.apache.log4j.Logger;

public class PayServer {
    private static Logger logger = Logger.getLogger(PayServer.class);

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        GlobalCache.load();
        MainHandler.getInstance().init();
        HttpServer.bind(port, MainHandler.getInstance());
        logger.info("PayServer started on port " + port);
    }
}

/*
 * Admin endpoints for payment settings. sycnData parses one platform's JSON, stores it and caches
 * it. reloadData re-reads all pay_config rows into the cache.
 */
package com.velrelia.PayServer.handler;

import cn.hutool.db.Db;

import com.alibaba.fastjson.JSONObject;
import com.velrelia.PayServer.data.Constants;
import com.velrelia.PayServer.data.GlobalCache;
import com.velrelia.PayServer.data.MsgFactory;
import com.velrelia.core.netty.Cmd;
import com.velrelia.core.netty.User;

import java.util.Objects;

import org.apache.log4j.Logger;

public class OpenHandler {

    static Logger logger = Logger.getLogger(OpenHandler.class);

    @Cmd("/api/open/pay/sycnData")
    public void sycnData(User user, JSONObject params) throws Exception {
        String name = params.getString("name");
        String data = params.getString("data");
        // Parsing runs before the write, so an unknown name throws before any row is stored. The
        // test expects ret -1 and no row for the name Nothing.
        Constants.PlatformOption option = Objects.requireNonNull(GlobalCache.parse(name, data));
        // REPLACE overwrites any existing row with the same name. The cache is updated only after
        // the database write succeeds.
        Db.use().execute("REPLACE INTO pay_config (name, data) VALUES (?, ?)", name, data);
        GlobalCache.putPfConfig(name, option);
        logger.info("同步配置:" + name);
        user.sendAndDisconnect(MsgFactory.getErrorMsg(0, "success"));
    }

    @Cmd("/api/open/pay/reloadData")
    public void reloadData(User user, JSONObject params) throws Exception {
        GlobalCache.load();
        user.sendAndDisconnect(MsgFactory.getErrorMsg(0, "success"));
    }
}

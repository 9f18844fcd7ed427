/*
 * Keeps per-platform settings in a concurrent map keyed by platform name. load parses every
 * pay_config row's JSON into the PlatformOption subclass named by that row, and the sync handler
 * writes into the same map.
 */
package com.velrelia.PayServer.data;

import cn.hutool.db.Db;
import cn.hutool.db.Entity;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalCache {
    private static final Map<String, Constants.PlatformOption> pfConfigs = new ConcurrentHashMap<>();

    public static Constants.PlatformOption getPfConfig(String name) {
        return pfConfigs.get(name);
    }

    public static void putPfConfig(String name, Constants.PlatformOption option) {
        pfConfigs.put(name, option);
    }

    public static Constants.PlatformOption parse(String name, String data) throws ClassNotFoundException {
        // Builds the nested class name, e.g. IOSPay gives Constants$PlatformOption$IOSPay. An
        // unknown name throws ClassNotFoundException, which stops load at that row.
        Class<? extends Constants.PlatformOption> c = Class.forName(Constants.PlatformOption.class.getName() + "$" + name)
                .asSubclass(Constants.PlatformOption.class);
        return JSON.parseObject(data, c);
    }

    public static void load() throws SQLException, ClassNotFoundException {
        for (Entity row : Db.use().findAll("pay_config")) {
            putPfConfig(row.getStr("name"), parse(row.getStr("name"), row.getStr("data")));
        }
    }
}

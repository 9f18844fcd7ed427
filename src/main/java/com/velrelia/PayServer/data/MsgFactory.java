/*
 * Builds the JSON reply {ret, msg} that handlers send. The default form uses ret -1.
 */
package com.velrelia.PayServer.data;

import com.alibaba.fastjson.JSONObject;

public class MsgFactory {
    public static JSONObject getErrorMsg(int ret, String msg) {
        JSONObject json = new JSONObject();
        json.put("ret", ret);
        json.put("msg", msg);
        return json;
    }

    public static JSONObject getDefaultErrorMsg(String msg) {
        return getErrorMsg(-1, msg);
    }
}

/*
 * Handles QuickSDK payment notices. md5Sign must equal the MD5 of nt_data, sign and md5Key joined
 * in that order. nt_data is then decoded with callbackKey into XML, and the order in game_order is
 * marked paid with order_no as its transaction id. The reply is plain text: SUCCESS only when
 * status is 0 and an unpaid order changed, FAILED otherwise.
 */
package com.velrelia.PayServer.handler;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.XmlUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.db.Db;

import com.alibaba.fastjson.JSONObject;
import com.velrelia.PayServer.data.Constants;
import com.velrelia.PayServer.data.GlobalCache;
import com.velrelia.PayServer.util.KernelCharset;
import com.velrelia.core.netty.Cmd;
import com.velrelia.core.netty.User;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class QuickSDKServiceHandler {

    static Logger logger = Logger.getLogger(QuickSDKServiceHandler.class);

    @Cmd("/p/quickCallbackNotify/cb")
    public void callback(User user, JSONObject params) throws Exception {
        String ntData = params.getString("nt_data");
        Constants.PlatformOption.QuickSDK pfConfig = (Constants.PlatformOption.QuickSDK) GlobalCache.getPfConfig("QuickSDK");
        String result = "FAILED";
        if (pfConfig != null && ntData != null
                && SecureUtil.md5(ntData + params.getString("sign") + pfConfig.md5Key).equals(params.getString("md5Sign"))) {
            Map<?, ?> message = (Map<?, ?>) XmlUtil.xmlToMap(decode(ntData, pfConfig.callbackKey)).get("message");
            logger.info("QuickSDK通知:" + message);
            // Because of the status=0 condition, a repeated notice updates nothing and answers
            // FAILED, as the test checks.
            if ("0".equals(message.get("status")) && Db.use().execute("UPDATE pay_order SET status=1, trans_id=? WHERE order_id=? AND status=0",
                    message.get("order_no"), message.get("game_order")) == 1) {
                result = "SUCCESS";
            }
        }
        user.sendAndDisconnect(result);
    }

    /**
     * Reverses an additive cipher. The input is '@'-separated decimal numbers; empty parts, such
     * as the one before a leading '@', are dropped. Each number minus the key byte at the same
     * position, modulo key length, gives one UTF-8 byte. For example, 167 with key byte 107 gives
     * 60, which is '<'.
     */
    static String decode(String src, String key) {
        byte[] keys = key.getBytes(KernelCharset.UTF8);
        List<String> nums = StrUtil.split(src, '@', true, true);
        byte[] data = new byte[nums.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (Integer.parseInt(nums.get(i)) - (keys[i % keys.length] & 0xff));
        }
        return new String(data, KernelCharset.UTF8);
    }
}

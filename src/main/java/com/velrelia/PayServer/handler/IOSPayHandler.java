/*
 * Confirms an iOS purchase. It looks up the order and verifies the receipt, retrying once on
 * status 21007. It marks the order paid only when an in_app item matches the product configured
 * for the order's channel and product index. Replies are ret -1 for a missing order or receipt, -2
 * for a failed verification, -3 for a product mismatch or an already paid order, and 0 for
 * success.
 */
package com.velrelia.PayServer.handler;

import cn.hutool.db.Db;
import cn.hutool.db.Entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velrelia.PayServer.data.Constants;
import com.velrelia.PayServer.data.GlobalCache;
import com.velrelia.PayServer.data.MsgFactory;
import com.velrelia.PayServer.util.IosVerifyUtil;
import com.velrelia.core.netty.Cmd;
import com.velrelia.core.netty.User;

import org.apache.commons.lang3.StringUtils;

public class IOSPayHandler {

    @Cmd("/p/IOSPay/cb")
    public void callback(User user, JSONObject params) throws Exception {
        String orderId = params.getString("orderId");
        String receipt = params.getString("receipt");
        Entity order = Db.use().get("pay_order", "order_id", orderId);
        if (order == null || StringUtils.isEmpty(receipt)) {
            user.sendAndDisconnect(MsgFactory.getErrorMsg(-1, "订单或收据不存在"));
            return;
        }
        // 21007: 沙箱收据
        JSONObject verify = JSON.parseObject(IosVerifyUtil.buyAppVerify(receipt, 1));
        if (verify != null && verify.getIntValue("status") == 21007) {
            verify = JSON.parseObject(IosVerifyUtil.buyAppVerify(receipt, 0));
        }
        if (verify == null || verify.getIntValue("status") != 0) {
            user.sendAndDisconnect(MsgFactory.getErrorMsg(-2, "收据验证失败"));
            return;
        }
        Constants.PlatformOption.IOSPay iosPfConfig = (Constants.PlatformOption.IOSPay) GlobalCache.getPfConfig("IOSPay");
        // Maps channel_code to an app and pro_idx to a store product id. For example, channel ios
        // with index 3 gives com.game.gem_60 in the test config.
        String productId = iosPfConfig.apps.get(order.getStr("channel_code")).products.get(order.getStr("pro_idx"));
        for (Object o : verify.getJSONObject("receipt").getJSONArray("in_app")) {
            JSONObject inApp = (JSONObject) o;
            // The status=0 guard lets the update change a row only while the order is unpaid, so a
            // replayed receipt falls through to -3. The loop stops at the first item that pays.
            if (inApp.getString("product_id").equals(productId) && Db.use().execute("UPDATE IGNORE pay_order SET status=1, trans_id=? WHERE order_id=? AND status=0",
                    inApp.getString("transaction_id"), orderId) == 1) {
                user.sendAndDisconnect(MsgFactory.getErrorMsg(0, "success"));
                return;
            }
        }
        user.sendAndDisconnect(MsgFactory.getErrorMsg(-3, "商品不符或订单已支付"));
    }
}

/*
 * Handles two network commands: a purchase request and a health check. The purchase path checks
 * that the numeric ids are digit strings and picks an order id not yet in the pay_order table. It
 * then inserts a new order with status 0 and adds a product id and callback URL from cached
 * platform config. Finally it sends the order back as JSON and disconnects the client.
 */
package com.velrelia.PayServer.handler;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.db.Db;
import cn.hutool.db.Entity;

import com.alibaba.fastjson.JSONObject;
import com.velrelia.PayServer.data.Constants;
import com.velrelia.PayServer.data.GlobalCache;
import com.velrelia.PayServer.data.MsgFactory;
import com.velrelia.PayServer.po.Pay_Order;
import com.velrelia.PayServer.util.HelperRandom;
import com.velrelia.core.netty.Cmd;
import com.velrelia.core.netty.User;

import java.sql.SQLException;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class OrderHandler {

    static Logger logger = Logger.getLogger(OrderHandler.class);
    /**
     * 下单接口  channelCode:渠道名 idx:商品索引 c:ext扩展字段 u:user_id
     *
     */

    @Cmd("/p/buy")
    public void buy(User user, JSONObject params) {
        // 下单
        String serverId = params.getString("s");//服id
        String playerId = params.getString("p");//角色uid
        String proIdx = params.getString("idx");//商品索引
        String ext = params.getString("c");//ext扩展字段
        String money = params.getString("money");//价格
        String userId = params.getString("u");//user_id
        String appCode = params.getString("wc");//app编号（某个包的编号）
        String orderType = params.getString("aTest");//订单类型
        String channel = params.getString("chl");//渠道
        String channelCode = params.getString("channelCode"); //渠道名

        // StringUtils.isNumeric is false for null, empty or signed input, so such ids fail here.
        // Digit strings too long for int or long still pass, and the later parse then throws
        // NumberFormatException.
        if (StringUtils.isNumeric(serverId) && StringUtils.isNumeric(playerId) && StringUtils.isNumeric(proIdx) && StringUtils.isNumeric(userId)) {

            //根据时间戳生成订单id
            String orderId = HelperRandom.randSecondId(System.currentTimeMillis(), 8, playerId.hashCode());
            try {
                //检查订单id是否存在。存在的话，重新生成
                Entity checkEntity = Db.use().get(Entity.create("pay_order").set("order_id", orderId));
                // Retries with a fresh timestamp until the lookup finds no row with that order_id.
                // Each try costs one database query.
                while(!ObjectUtil.isEmpty(checkEntity)){
                    orderId = HelperRandom.randSecondId(System.currentTimeMillis(), 8, playerId.hashCode());
                    checkEntity = Db.use().get(Entity.create("pay_order").set("order_id", orderId));
                }
                Pay_Order order = new Pay_Order();
                order.setOrder_id(orderId);
                order.setOrder_type(orderType);
                order.setChannel_code(channelCode);
                order.setPid(Integer.parseInt(playerId));
                order.setSid(Integer.parseInt(serverId));
                order.setPro_idx(Integer.parseInt(proIdx));
                order.setUser_id(Long.parseLong(userId));
                order.setChannel(channel);
                //支付的金额字段
                if (!StringUtils.isEmpty(money)) {
                    order.setPay_price(Float.parseFloat(money));
                }
                order.setStatus(0);
                order.setCreate_time(System.currentTimeMillis());
                //插入数据库
                Db.use().insert(Entity.parse(order, true, true));
                order.setExt(ext);

                String productId = "";
                String callBackUrl = "";

                // For app code "100" the product index is replaced with the number at the end of
                // the configured iOS product name. This happens after the insert, so the reply's
                // pro_idx can differ from the stored one. A missing channel or index in the config
                // makes these lookups throw.
                if (null != appCode && appCode.equals("100")) { // 苹果渠道特殊处理
                    Constants.PlatformOption.IOSPay iosPfConfig = (Constants.PlatformOption.IOSPay) GlobalCache.getPfConfig("IOSPay");
                    if (null != iosPfConfig) {
                        // 根据proIdx从iosPfConfig中取出productName
                        String productNameIOS = iosPfConfig.apps.get(channelCode).products.get(proIdx);
                        // 根据"_"截取productNameIOS中的productId
                        productId = productNameIOS.substring(productNameIOS.lastIndexOf("_") + 1);
                        if (NumberUtil.isNumber(productId)) {
                            order.setPro_idx(Integer.valueOf(productId));
                        } else {
                            // 去掉非数字字符后作为商品索引
                            order.setPro_idx(Integer.valueOf(Pattern.compile("[^0-9]").matcher(productId).replaceAll("").trim()));
                        }

                    }
                }

                Constants.PlatformOption.Product pfConfig = (Constants.PlatformOption.Product) GlobalCache.getPfConfig("Product");
                if (!ObjectUtil.isEmpty(pfConfig)) {
                    // The config key is channelCode followed by appCode, e.g. "abc" + "100" =
                    // "abc100". If no entry exists, productId keeps the iOS value or stays empty.
                    if(!ObjectUtil.isEmpty(pfConfig.apps.get(channelCode + appCode))) {
                        productId = pfConfig.apps.get(channelCode + appCode).products.get(proIdx);
                        callBackUrl = pfConfig.apps.get(channelCode + appCode).callbackUrl;
                    }
                }
                JSONObject result = new JSONObject();
                // Converts the order's fields, including ext and any rewritten pro_idx, into the
                // reply's data object.
                JSONObject data = (JSONObject) JSONObject.toJSON(order);
                data.put("product_id", productId);
                data.put("callBackUrl", callBackUrl);
                result.put("ret", 0);
                result.put("msg", "success");
                result.put("data", data);
                logger.info("result:" + result);
                // Each purchase request gets exactly one reply, and the connection is closed after
                // it.
                user.sendAndDisconnect(result);
            } catch (SQLException e) {
                // Database errors are rethrown unchecked, so no reply is sent on this path.
                throw new RuntimeException(e);
            }
        } else {
            logger.info("参数为必须为数字" + "serverId:" + serverId + "," + "playerId:" + playerId + "," + "proIdx:" + proIdx + "," + "userId:" + userId);
            user.sendAndDisconnect(MsgFactory.getErrorMsg(-1, "参数错误"));
        }
    }

    @Cmd("/health")
    public void health(User user, JSONObject params) {
        // Unlike buy, this reply leaves the connection open.
        user.send("connected");
    }
}

/*
 * End-to-end tests. Before any test runs, the Apple receipt stub starts over HTTPS and the real
 * server starts on a free port. The tests then call the server over HTTP and read pay_order rows
 * straight from the database. All tests share one server, database and cache, so settings written
 * by sync stay in force for later tests.
 */
package com.velrelia.PayServer;

import static org.junit.Assert.assertEquals;

import apple.VerifyReceiptStub;

import cn.hutool.core.net.NetUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.db.Db;
import cn.hutool.db.Entity;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class PayServerTest {
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Keystore and truststore use the same PKCS12 file, so the stub presents a certificate
        // that HTTPS clients in this JVM also trust.
        for (String p : new String[] {"keyStore", "trustStore"}) {
            System.setProperty("javax.net.ssl." + p, "stubs/apple.p12");
            System.setProperty("javax.net.ssl." + p + "Password", "changeit");
        }
        // Port 0 lets the stub take any free port, read back from its address.
        String apple = "https://localhost:" + VerifyReceiptStub.start(0).getAddress().getPort();
        System.setProperty("ios.verifyUrl", apple + "/verifyReceipt");
        System.setProperty("ios.sandboxUrl", apple + "/sandbox/verifyReceipt");
        int port = NetUtil.getUsableLocalPort();
        PayServer.main(new String[] {String.valueOf(port)});
        base = "http://127.0.0.1:" + port;
    }

    static String get(String path) {
        return HttpUtil.get(base + path);
    }

    static String post(String path, String form) {
        return HttpUtil.post(base + path, form);
    }

    static JSONObject buy(String channelCode, int idx) {
        return JSON.parseObject(get("/p/buy?s=1&p=1001&u=77&wc=1&chl=ch&money=6&c=ext&channelCode=" + channelCode + "&idx=" + idx)).getJSONObject("data");
    }

    static String row(String orderId) throws Exception {
        Entity e = Db.use().get("pay_order", "order_id", orderId);
        // Gives status and trans_id as one string, e.g. "0 null" for a new order or "1 T<id>" once
        // paid.
        return e.getInt("status") + " " + e.getStr("trans_id");
    }

    static String sync(String name, String data) {
        return post("/api/open/pay/sycnData", "name=" + name + "&data=" + data);
    }

    @Test
    public void healthAndDispatch() {
        assertEquals("connected", get("/health"));
        assertEquals(-1, JSON.parseObject(get("/no/such/path")).getIntValue("ret"));
    }

    @Test
    public void buyCreatesOrder() throws Exception {
        assertEquals("0 null", row(buy("qk", 2).getString("order_id")));
        // A non-numeric s is expected to give ret -1 with a parameter-error message.
        assertEquals("{\"ret\":-1,\"msg\":\"参数错误\"}", post("/p/buy", "s=x&p=1&idx=2&u=77"));
    }

    @Test
    public void syncAndReloadSettings() throws Exception {
        sync("Product", "{\"apps\":{\"qk11\":{\"products\":{\"2\":\"gem_60\"},\"callbackUrl\":\"http://cb\"}}}");
        assertEquals("http://cb", buy("qk1", 2).getString("callBackUrl"));
        // Changing only the database row leaves replies unchanged until reloadData refreshes the
        // cache, as the next asserts show.
        Db.use().execute("UPDATE pay_config SET data=REPLACE(data, 'gem_60', 'gem_300') WHERE name='Product'");
        assertEquals("gem_60", buy("qk1", 2).getString("product_id"));
        assertEquals("{\"ret\":0,\"msg\":\"success\"}", get("/api/open/pay/reloadData"));
        assertEquals("gem_300", buy("qk1", 2).getString("product_id"));

        // An unknown name must fail without a stored row, because parse runs before REPLACE.
        assertEquals(-1, JSON.parseObject(sync("Nothing", "{}")).getIntValue("ret"));
        assertEquals(0, Db.use().count(Entity.create("pay_config").set("name", "Nothing")));
    }

    static String encode(String text, String key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Inverse of QuickSDKServiceHandler.decode: each char plus the key char at the same
            // position, written as '@' and the decimal sum.
            sb.append('@').append(text.charAt(i) + key.charAt(i % key.length()));
        }
        return sb.toString();
    }

    @Test
    public void quickSdkNoticePaysOrder() throws Exception {
        sync("QuickSDK", "{\"callbackKey\":\"key123\",\"md5Key\":\"md5key\"}");
        String id = buy("qk", 2).getString("order_id");
        String ntData = encode("<quicksdk_message><message><game_order>" + id + "</game_order><order_no>Q" + id
                + "</order_no><status>0</status></message></quicksdk_message>", "key123");
        // The hash covers the encoded nt_data, sign and md5Key in the server's order.
        String sign = "@1", md5Sign = SecureUtil.md5(ntData + sign + "md5key");
        String form = "nt_data=" + ntData + "&sign=" + sign + "&md5Sign=";
        // A bad md5Sign leaves the order unpaid. The third post repeats a valid notice and fails
        // because the order is already paid.
        assertEquals("FAILED", post("/p/quickCallbackNotify/cb", form + "bad"));
        assertEquals("0 null", row(id));
        assertEquals("SUCCESS", post("/p/quickCallbackNotify/cb", form + md5Sign));
        assertEquals("1 Q" + id, row(id));
        assertEquals("FAILED", post("/p/quickCallbackNotify/cb", form + md5Sign));
    }

    static int iosPay(String orderId, String receiptOf) {
        return JSON.parseObject(post("/p/IOSPay/cb", "orderId=" + orderId + "&receipt=R" + receiptOf)).getIntValue("ret");
    }

    @Test
    public void iosReceiptPaysOrder() throws Exception {
        sync("IOSPay", "{\"apps\":{\"ios\":{\"products\":{\"3\":\"com.game.gem_60\"}}}}");
        String first = buy("ios", 3).getString("order_id");
        // Before pay registers the receipt, the stub answers 21003, so the server gives -2.
        assertEquals(-2, iosPay(first, first));
        VerifyReceiptStub.pay("R" + first, "com.game.gem_60", "T" + first, false);
        assertEquals(0, iosPay(first, first));
        assertEquals("1 T" + first, row(first));

        String second = buy("ios", 3).getString("order_id");
        // A sandbox receipt makes the production path answer 21007 and exercises the retry.
        VerifyReceiptStub.pay("R" + second, "com.game.gem_60", "T" + second, true);
        assertEquals(0, iosPay(second, second));
        assertEquals("1 T" + second, row(second));

        String third = buy("ios", 3).getString("order_id");
        // The second order's receipt matches the product. A -3 result therefore needs UPDATE
        // IGNORE to change no row, which holds when trans_id is unique in pay_order.
        assertEquals(-3, iosPay(third, second));
        assertEquals("0 null", row(third));
    }
}

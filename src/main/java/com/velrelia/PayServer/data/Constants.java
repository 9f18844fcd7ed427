/*
 * Holds the shapes of per-platform payment settings that GlobalCache parses from JSON. The nested
 * subclass name must equal the config name, so a new platform needs a subclass here.
 */
package com.velrelia.PayServer.data;

import java.util.Map;

public class Constants {
    public static class PlatformOption {
        public Map<String, App> apps;

        public static class App {
            public Map<String, String> products;
            public String callbackUrl;
        }

        public static class IOSPay extends PlatformOption {
        }

        public static class Product extends PlatformOption {
        }

        public static class QuickSDK extends PlatformOption {
            public String callbackKey;
            public String md5Key;
        }
    }
}

// Stand-in for SK Planet's IAP sample helper response (developer guide helper, not served here): the parsed result fields the SDK reads.
package com.skplanet.dev.guide.pdu;

import java.util.List;

public class Response {

    public Result result;

    public static class Result {
        public String code;
        public String message;
        public List<Product> product;
    }

    public static class Product {
        public String id;
        public int validity;
    }
}

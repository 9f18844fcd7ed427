/*
 * Lombok @Data bean whose fields match pay_order columns. The handlers use status 0 for unpaid and
 * 1 for paid.
 */
package com.velrelia.PayServer.po;

import lombok.Data;

@Data
public class Pay_Order {
    private String order_id;
    private String order_type;
    private String channel_code;
    private String channel;
    private String ext;
    private int pid;
    private int sid;
    private int pro_idx;
    private int status;
    private long user_id;
    private long create_time;
    private Float pay_price;
}

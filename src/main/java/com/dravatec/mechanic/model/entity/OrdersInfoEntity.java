/*
 * Holds an order's call status and order number. It is Serializable because it travels inside the
 * mechanic entities when they are passed between screens.
 */
package com.dravatec.mechanic.model.entity;

import java.io.Serializable;

/**
 * 技师的订单信息(ordersinfo)
 *
 */
public class OrdersInfoEntity implements Serializable {
    private String call_status; // "1"/"2" 为待拨打
    private String ordersn;

    public String getCall_status() {
        return call_status;
    }

    public void setCall_status(String call_status) {
        this.call_status = call_status;
    }

    public String getOrdersn() {
        return ordersn;
    }

    public void setOrdersn(String ordersn) {
        this.ordersn = ordersn;
    }
}

/*
 * Holds a prepay response: the fields PayActivity copies into the payment request, plus the order
 * number it saves. The field is named packageValue because package is a Java keyword, while its
 * accessors are still named getPackage and setPackage.
 */
package com.dravatec.mechanic.model.entity;

/**
 * 微信预支付返回(由WxEntityParser填充)
 *
 */
public class WxPayEntity {
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String packageValue; // json键为package
    private String sign;
    /**
     * Stored as a double. PayActivity casts it to long before turning it into text, so 1.7E9
     * becomes "1700000000" rather than "1.7E9".
     */
    private double timestamp;
    /**
     * The order number that PayActivity stores in CApplication once a prepay succeeds.
     */
    private String ordersn;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public void setPartnerid(String partnerid) {
        this.partnerid = partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public void setPrepayid(String prepayid) {
        this.prepayid = prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public void setNoncestr(String noncestr) {
        this.noncestr = noncestr;
    }

    public String getPackage() {
        return packageValue;
    }

    public void setPackage(String packageValue) {
        this.packageValue = packageValue;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public String getOrdersn() {
        return ordersn;
    }

    public void setOrdersn(String ordersn) {
        this.ordersn = ordersn;
    }
}

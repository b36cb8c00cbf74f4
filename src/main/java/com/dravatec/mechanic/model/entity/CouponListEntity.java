/*
 * Holds a coupon list response: count and totalMoney as strings, plus a list of CouponDetailEntity
 * items, each with an id, a value, a provide time and a deadline, all stored as strings.
 */
package com.dravatec.mechanic.model.entity;

import java.util.List;

/**
 * 代金券列表返回
 *
 */
public class CouponListEntity {
    /**
     * Count and total are kept as strings, so any numeric use must parse them first.
     */
    private String count;
    private String totalMoney;
    /**
     * Null until set; callers should check it before iterating.
     */
    private List<CouponDetailEntity> list;

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getTotalMoney() {
        return totalMoney;
    }

    public void setTotalMoney(String totalMoney) {
        this.totalMoney = totalMoney;
    }

    public List<CouponDetailEntity> getList() {
        return list;
    }

    public void setList(List<CouponDetailEntity> list) {
        this.list = list;
    }

    /** 代金券 */
    public static class CouponDetailEntity {
        private String coupon_id;
        private String coupon_value;
        private String provide_time;
        private String deadline;

        public String getCoupon_id() {
            return coupon_id;
        }

        public void setCoupon_id(String coupon_id) {
            this.coupon_id = coupon_id;
        }

        public String getCoupon_value() {
            return coupon_value;
        }

        public void setCoupon_value(String coupon_value) {
            this.coupon_value = coupon_value;
        }

        public String getProvide_time() {
            return provide_time;
        }

        public void setProvide_time(String provide_time) {
            this.provide_time = provide_time;
        }

        public String getDeadline() {
            return deadline;
        }

        public void setDeadline(String deadline) {
            this.deadline = deadline;
        }
    }
}

/*
 * Holds a count and a list of MyIncallDetailEntity call records, each of which may link to a
 * MyIncallPerson. All data is kept as Strings or nested holders exactly as set, with no parsing or
 * checks, so durations, money amounts and dates must be converted by the caller. The detail and
 * person classes are static nested types and can be built on their own.
 */
package com.dravatec.mechanic.model.entity;

import java.util.List;

/**
 * 我的来电记录列表返回
 *
 */
public class MyIncallListEntity {
    /**
     * count is a String set independently of list, so it need not equal list.size(). Parse it
     * before doing any arithmetic.
     */
    private String count;
    private List<MyIncallDetailEntity> list;

    public List<MyIncallDetailEntity> getList() {
        return list;
    }

    public void setList(List<MyIncallDetailEntity> list) {
        this.list = list;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    /**
     * Thirteen String fields plus a person. Unlike MyOutcallDetailEntity, this class does not
     * implement Serializable, so it cannot be passed through Java serialization as it stands.
     */
    public static class MyIncallDetailEntity{
        private String consume_id;
        private String call_begins;
        private String call_end;
        private String cdr_main_unique_id;
        /**
         * Naming mixes camelCase (callDuration, customerNumber, clientNumber, endReason) with
         * underscores elsewhere. Getter names mirror each spelling exactly, so renaming a field
         * changes its property name.
         */
        private String callDuration;
        private String customerNumber;
        private String clientNumber;
        private String endReason;
        private String status;
        private String ordersn;
        private String c_date;
        /**
         * consume_money is text. Parse it with a decimal type before doing sums, so values are not
         * altered by floating-point rounding.
         */
        private String consume_money;
        private String call_status;

        /**
         * person may be null, and it carries only a city.
         */
        private MyIncallPerson person;

        public String getConsume_id() {
            return consume_id;
        }

        public void setConsume_id(String consume_id) {
            this.consume_id = consume_id;
        }

        public String getCall_begins() {
            return call_begins;
        }

        public void setCall_begins(String call_begins) {
            this.call_begins = call_begins;
        }

        public String getCall_end() {
            return call_end;
        }

        public void setCall_end(String call_end) {
            this.call_end = call_end;
        }

        public String getCdr_main_unique_id() {
            return cdr_main_unique_id;
        }

        public void setCdr_main_unique_id(String cdr_main_unique_id) {
            this.cdr_main_unique_id = cdr_main_unique_id;
        }

        public String getCallDuration() {
            return callDuration;
        }

        public void setCallDuration(String callDuration) {
            this.callDuration = callDuration;
        }

        public String getCustomerNumber() {
            return customerNumber;
        }

        public void setCustomerNumber(String customerNumber) {
            this.customerNumber = customerNumber;
        }

        public String getClientNumber() {
            return clientNumber;
        }

        public void setClientNumber(String clientNumber) {
            this.clientNumber = clientNumber;
        }

        public String getEndReason() {
            return endReason;
        }

        public void setEndReason(String endReason) {
            this.endReason = endReason;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getOrdersn() {
            return ordersn;
        }

        public void setOrdersn(String ordersn) {
            this.ordersn = ordersn;
        }

        public String getC_date() {
            return c_date;
        }

        public void setC_date(String c_date) {
            this.c_date = c_date;
        }

        public String getConsume_money() {
            return consume_money;
        }

        public void setConsume_money(String consume_money) {
            this.consume_money = consume_money;
        }

        public String getCall_status() {
            return call_status;
        }

        public void setCall_status(String call_status) {
            this.call_status = call_status;
        }

        public MyIncallPerson getPerson() {
            return person;
        }

        public void setPerson(MyIncallPerson person) {
            this.person = person;
        }
    }

    /**
     * Carries only city, unlike the MechanicDetailEntity that MyOutcallDetailEntity links to.
     */
    public static class MyIncallPerson{
        private String city;

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }
    }
}

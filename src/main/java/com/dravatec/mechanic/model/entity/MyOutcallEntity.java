/*
 * Holds one page of call records as a count, curr_time and errcode alongside a list of
 * MyOutcallDetailEntity. The detail type repeats the thirteen String fields of
 * MyIncallListEntity's detail, but it links each record to a MechanicDetailEntity and implements
 * Serializable, so single records can be passed through Java serialization. Nothing is parsed or
 * validated, and every value stays the String it was set to.
 */
package com.dravatec.mechanic.model.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 我的去电记录列表返回
 *
 */
public class MyOutcallEntity {
    /**
     * count, curr_time and errcode are all Strings set independently of list, and count is not
     * kept in step with the list size.
     */
    private String count;
    private String curr_time;
    /**
     * errcode is only stored here. Reading it as a number needs a conversion like the one in
     * ErrorCodeParser.GetErrorCode, which works on raw JSON rather than on this object.
     */
    private String errcode;
    private List<MyOutcallDetailEntity> list;

    public List<MyOutcallDetailEntity> getList() {
        return list;
    }

    public void setList(List<MyOutcallDetailEntity> list) {
        this.list = list;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getCurr_time() {
        return curr_time;
    }

    public void setCurr_time(String curr_time) {
        this.curr_time = curr_time;
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    /**
     * Only this nested class implements Serializable, not the outer MyOutcallEntity. With no
     * declared serialVersionUID, the runtime derives one from the class structure, so adding,
     * removing or renaming fields makes previously serialized records unreadable.
     */
    public static class MyOutcallDetailEntity implements Serializable {

        private String consume_id;
        private String call_begins;
        private String call_end;
        private String cdr_main_unique_id;
        private String callDuration;
        private String customerNumber;
        private String clientNumber;
        private String endReason;
        private String status;
        private String ordersn;
        private String c_date;
        /**
         * Money and time values arrive as text. Convert them before comparing or adding, because
         * String ordering differs from numeric ordering: "10" sorts before "9".
         */
        private String consume_money;
        private String call_status;

        /**
         * Serializing a record with a non-null person also requires MechanicDetailEntity to be
         * serializable; otherwise writing the object throws NotSerializableException.
         */
        private MechanicDetailEntity person;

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

        public MechanicDetailEntity getPerson() {
            return person;
        }

        public void setPerson(MechanicDetailEntity person) {
            this.person = person;
        }
    }
}

/*
 * Wraps a list of feedback records, each a FeedbackDetail whose eleven fields are all Strings held
 * as received. No method transforms or checks data: getters and setters pass references straight
 * through, so a null or empty content list is returned exactly as it was set.
 */
package com.dravatec.mechanic.model.entity;

import java.util.List;

/**
 * 车主评价师傅列表
 *
 */
public class FeedbackEntity {

    /**
     * The list reference is shared with whoever set it, so changes made through getContent() are
     * visible to every holder of the same list.
     */
    private List<FeedbackDetail> content;

    public List<FeedbackDetail> getContent() {
        return content;
    }

    public void setContent(List<FeedbackDetail> content) {
        this.content = content;
    }

    /**
     * Static nested, so instances exist independently of a FeedbackEntity. Identifiers such as
     * eva_id, m_id and orders_id are Strings, so comparisons must use equals rather than numeric
     * checks.
     */
    public static class FeedbackDetail{
        private String eva_id;
        private String m_id;
        private String m_name;
        private String valuator_id;
        private String valuator_name;
        /**
         * label_type, like every field here, is unparsed text, and no set of allowed values is
         * enforced.
         */
        private String label_type;
        /**
         * Not to be confused with the outer class's content list: this is a single String, and
         * comment_content is a separate field.
         */
        private String content;
        private String orders_id;
        private String addtime;
        private String content_type;
        private String comment_content;

        public String getEva_id() {
            return eva_id;
        }

        public void setEva_id(String eva_id) {
            this.eva_id = eva_id;
        }

        public String getM_id() {
            return m_id;
        }

        public void setM_id(String m_id) {
            this.m_id = m_id;
        }

        public String getM_name() {
            return m_name;
        }

        public void setM_name(String m_name) {
            this.m_name = m_name;
        }

        public String getValuator_id() {
            return valuator_id;
        }

        public void setValuator_id(String valuator_id) {
            this.valuator_id = valuator_id;
        }

        public String getValuator_name() {
            return valuator_name;
        }

        public void setValuator_name(String valuator_name) {
            this.valuator_name = valuator_name;
        }

        public String getLabel_type() {
            return label_type;
        }

        public void setLabel_type(String label_type) {
            this.label_type = label_type;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getOrders_id() {
            return orders_id;
        }

        public void setOrders_id(String orders_id) {
            this.orders_id = orders_id;
        }

        public String getAddtime() {
            return addtime;
        }

        public void setAddtime(String addtime) {
            this.addtime = addtime;
        }

        public String getContent_type() {
            return content_type;
        }

        public void setContent_type(String content_type) {
            this.content_type = content_type;
        }

        public String getComment_content() {
            return comment_content;
        }

        public void setComment_content(String comment_content) {
            this.comment_content = comment_content;
        }
    }


}

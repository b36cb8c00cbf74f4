/*
 * Holds a three-branch tree of evaluation labels: the outer object carries one
 * EvaluateContentListEntity under each of label_10, label_11 and label_12, and each of those pairs
 * a list of EvaluateContentEntity items (son) with an EvaluateParent. Every class here is a
 * mutable getter/setter holder with no logic, so nothing is validated and any field may stay null
 * until set.
 */
package com.dravatec.mechanic.model.entity;

import java.util.List;

/**
 * 评价标签返回
 *
 */
public class EvaluateMechanicEntity {

    /**
     * All three branches share one type, and nothing ties a branch to the parent field of the same
     * name inside it, so callers must pick the matching getter themselves.
     */
    private EvaluateContentListEntity label_10;

    private EvaluateContentListEntity label_11;

    private EvaluateContentListEntity label_12;

    public EvaluateContentListEntity getLabel_10() {
        return label_10;
    }

    public void setLabel_10(EvaluateContentListEntity label_10) {
        this.label_10 = label_10;
    }

    public EvaluateContentListEntity getLabel_11() {
        return label_11;
    }

    public void setLabel_11(EvaluateContentListEntity label_11) {
        this.label_11 = label_11;
    }

    public EvaluateContentListEntity getLabel_12() {
        return label_12;
    }

    public void setLabel_12(EvaluateContentListEntity label_12) {
        this.label_12 = label_12;
    }

    /**
     * A single label entry. Every field, addtime included, is kept as a raw String, so any numeric
     * or time handling is up to the caller.
     */
    public static class EvaluateContentEntity{

        private String label_id;

        private String label_name;

        private String label_type;

        private String addtime;

        public String getLabel_id() {
            return label_id;
        }

        public void setLabel_id(String label_id) {
            this.label_id = label_id;
        }

        public String getLabel_name() {
            return label_name;
        }

        public void setLabel_name(String label_name) {
            this.label_name = label_name;
        }

        public String getLabel_type() {
            return label_type;
        }

        public void setLabel_type(String label_type) {
            this.label_type = label_type;
        }

        public String getAddtime() {
            return addtime;
        }

        public void setAddtime(String addtime) {
            this.addtime = addtime;
        }
    }

    /**
     * Static nested, so it can be created without an EvaluateMechanicEntity instance. The son list
     * reference is stored as given, not copied.
     */
    public static class EvaluateContentListEntity{
        private List<EvaluateContentEntity> son;

        private EvaluateParent parent;

        public List<EvaluateContentEntity> getSon() {
            return son;
        }

        public void setSon(List<EvaluateContentEntity> son) {
            this.son = son;
        }

        public EvaluateParent getParent() {
            return parent;
        }

        public void setParent(EvaluateParent parent) {
            this.parent = parent;
        }
    }

    /**
     * Carries three String fields named like the outer object's branches, but they hold plain text
     * rather than nested lists.
     */
    public static class EvaluateParent{
        private String label_10;

        private String label_11;

        private String label_12;

        public String getLabel_10() {
            return label_10;
        }

        public void setLabel_10(String label_10) {
            this.label_10 = label_10;
        }

        public String getLabel_11() {
            return label_11;
        }

        public void setLabel_11(String label_11) {
            this.label_11 = label_11;
        }

        public String getLabel_12() {
            return label_12;
        }

        public void setLabel_12(String label_12) {
            this.label_12 = label_12;
        }
    }
}

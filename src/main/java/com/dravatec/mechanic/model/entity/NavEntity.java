/*
 * Models the navigation data: a list of provinces, each holding its cities in son, and a list of
 * vehicle brands in cate_name. The three nested classes are plain holders. Const builds its
 * "select all" entry from VehicleEntity with initial "#" and no cm_id.
 */
package com.dravatec.mechanic.model.entity;

import java.util.List;

/**
 * 导航栏数据返回(服务地区与车型)
 *
 */
public class NavEntity {
    private List<ProvinceEntity> region;
    private List<VehicleEntity> cate_name;

    public List<ProvinceEntity> getRegion() {
        return region;
    }

    public void setRegion(List<ProvinceEntity> region) {
        this.region = region;
    }

    public List<VehicleEntity> getCate_name() {
        return cate_name;
    }

    public void setCate_name(List<VehicleEntity> cate_name) {
        this.cate_name = cate_name;
    }

    /** 省份 */
    public static class ProvinceEntity {
        private String region_name;
        /**
         * The cities of this province; null until set.
         */
        private List<CityEntity> son;

        public String getRegion_name() {
            return region_name;
        }

        public void setRegion_name(String region_name) {
            this.region_name = region_name;
        }

        public List<CityEntity> getSon() {
            return son;
        }

        public void setSon(List<CityEntity> son) {
            this.son = son;
        }
    }

    /** 城市 */
    public static class CityEntity {
        private String region_name;

        public String getRegion_name() {
            return region_name;
        }

        public void setRegion_name(String region_name) {
            this.region_name = region_name;
        }
    }

    /** 车型品牌 */
    public static class VehicleEntity {
        private String category_name;
        /**
         * "#" is the value the select-all entry uses, which matches the first label in
         * MyLetterListView.
         */
        private String initial; // 首字母
        /**
         * Left null on the select-all entry from Const.
         */
        private String cm_id;

        public String getCategory_name() {
            return category_name;
        }

        public void setCategory_name(String category_name) {
            this.category_name = category_name;
        }

        public String getInitial() {
            return initial;
        }

        public void setInitial(String initial) {
            this.initial = initial;
        }

        public String getCm_id() {
            return cm_id;
        }

        public void setCm_id(String cm_id) {
            this.cm_id = cm_id;
        }
    }
}

/*
 * Describes one mechanic in a list. It is Serializable so it can be put in an Intent. Its location
 * is split into province and city, and it has a working_life field. It has no certificate images
 * or is_authority, so it cannot stand in for MechanicDetailEntity even though many fields match.
 */
package com.dravatec.mechanic.model.entity;

import java.io.Serializable;

/**
 * 技师列表中的技师(extra "mechanic")
 *
 */
public class MechanicEntity implements Serializable {
    /**
     * Every value, including m_price and working_life, is a string, so numeric use needs parsing
     * by the caller.
     */
    private String m_id;
    private String m_name;
    private String grade_name;
    private String avatar;
    private String profess_name;
    /**
     * Province and city are separate here, while the detail entity has only city.
     */
    private String province;
    private String city;
    private String working_life;
    private String m_price;
    private String company_name;
    private String experience;
    private String iphone;
    /**
     * May be null; serialization carries the null through along with the rest of this object.
     */
    private OrdersInfoEntity ordersinfo; // 我与该技师的订单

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

    public String getGrade_name() {
        return grade_name;
    }

    public void setGrade_name(String grade_name) {
        this.grade_name = grade_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getProfess_name() {
        return profess_name;
    }

    public void setProfess_name(String profess_name) {
        this.profess_name = profess_name;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getWorking_life() {
        return working_life;
    }

    public void setWorking_life(String working_life) {
        this.working_life = working_life;
    }

    public String getM_price() {
        return m_price;
    }

    public void setM_price(String m_price) {
        this.m_price = m_price;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getExperience() {
        return experience;
    }

    public void setExperience(String experience) {
        this.experience = experience;
    }

    public String getIphone() {
        return iphone;
    }

    public void setIphone(String iphone) {
        this.iphone = iphone;
    }

    public OrdersInfoEntity getOrdersinfo() {
        return ordersinfo;
    }

    public void setOrdersinfo(OrdersInfoEntity ordersinfo) {
        this.ordersinfo = ordersinfo;
    }
}

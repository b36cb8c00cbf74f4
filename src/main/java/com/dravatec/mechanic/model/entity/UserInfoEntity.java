/*
 * Holds the current user's profile as returned by the login and user info requests: identity,
 * location, brand skills, pricing, certificates, status flags and income figures. Everything is a
 * string except the certificate list. Unlike the mechanic entities it is not Serializable, so it
 * cannot go into an Intent as it is. Of its fields, PayActivity reads only m_id, through
 * CApplication.
 */
package com.dravatec.mechanic.model.entity;

import java.util.List;

/**
 * 用户信息返回(登录与user_info)
 *
 */
public class UserInfoEntity {
    /**
     * Sent as from_m_id when an order is requested in PayActivity.
     */
    private String m_id;
    private String iphone;
    private String m_name;
    /**
     * Age is stored as text, not as a number.
     */
    private String age;
    private String province;
    private String city;
    /**
     * Nothing here ties the id list to the name list, so both must be updated together.
     */
    private String professional; // 擅长品牌id, 逗号分隔
    private String profess_name; // 擅长品牌名, 逗号分隔
    private String experience;
    private String company_name;
    private String grade_name;
    private String m_price;
    /**
     * A full address is made by putting the host in front, as PayActivity does for the mechanic
     * avatar.
     */
    private String avatar; // 头像路径(不含主机)
    /**
     * The getter returns the stored list itself, not a copy.
     */
    private List<String> certificate_img_src;
    private String is_mechanic; // "2" 为已认证技师
    private String is_authority; // "1" 为拒绝接单
    /**
     * The money amounts are strings; parse them before doing any arithmetic.
     */
    private String income; // 总收入
    private String withdraw_money; // 已提现

    public String getM_id() {
        return m_id;
    }

    public void setM_id(String m_id) {
        this.m_id = m_id;
    }

    public String getIphone() {
        return iphone;
    }

    public void setIphone(String iphone) {
        this.iphone = iphone;
    }

    public String getM_name() {
        return m_name;
    }

    public void setM_name(String m_name) {
        this.m_name = m_name;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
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

    public String getProfessional() {
        return professional;
    }

    public void setProfessional(String professional) {
        this.professional = professional;
    }

    public String getProfess_name() {
        return profess_name;
    }

    public void setProfess_name(String profess_name) {
        this.profess_name = profess_name;
    }

    public String getExperience() {
        return experience;
    }

    public void setExperience(String experience) {
        this.experience = experience;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getGrade_name() {
        return grade_name;
    }

    public void setGrade_name(String grade_name) {
        this.grade_name = grade_name;
    }

    public String getM_price() {
        return m_price;
    }

    public void setM_price(String m_price) {
        this.m_price = m_price;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public List<String> getCertificate_img_src() {
        return certificate_img_src;
    }

    public void setCertificate_img_src(List<String> certificate_img_src) {
        this.certificate_img_src = certificate_img_src;
    }

    public String getIs_mechanic() {
        return is_mechanic;
    }

    public void setIs_mechanic(String is_mechanic) {
        this.is_mechanic = is_mechanic;
    }

    public String getIs_authority() {
        return is_authority;
    }

    public void setIs_authority(String is_authority) {
        this.is_authority = is_authority;
    }

    public String getIncome() {
        return income;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    public String getWithdraw_money() {
        return withdraw_money;
    }

    public void setWithdraw_money(String withdraw_money) {
        this.withdraw_money = withdraw_money;
    }
}

/*
 * Serializable holder of eight text fields read from an identity card. All are strings with plain
 * getters and setters and no checks, so any field may be null or hold whatever text was set.
 * Because every field is a String, the whole object can travel in an Intent or Bundle.
 */
package com.belleria.faceu.sdk.common.model;

import java.io.Serializable;

/**
 * The text read from both sides of the card, shown on the card info screen.
 */
public class IDCardText implements Serializable {

    private String name;
    private String gender;
    private String race;
    private String birth;
    private String address;
    /**
     * Kept as text rather than a number so a final X and leading zeros survive;
     * IdCardUtil.isValidIdCardNo can check it.
     */
    private String idNo;
    private String issuedBy;
    private String validDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRace() {
        return race;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIdNo() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public String getIssuedBy() {
        return issuedBy;
    }

    public void setIssuedBy(String issuedBy) {
        this.issuedBy = issuedBy;
    }

    public String getValidDate() {
        return validDate;
    }

    public void setValidDate(String validDate) {
        this.validDate = validDate;
    }
}

/*
 * Mutable holder for one user account's identity and session data, with public fields plus
 * matching getters and setters.
 */
package com.bravitor.user.listener;

/**
 * Fields are public, so they can be read and written directly as well as through the accessors,
 * which add no checks.
 */
public class YDAccountModel {

    /**
     * String fields start empty and authState at 0, so an unset value reads as empty rather than
     * null unless a setter or constructor passes null.
     */
    public String uid = "";
    public String accountName = "";
    public String password = "";
    public String phoneNumber = "";
    public String birthday = "";
    public int authState = 0;
    public String token = "";
    public String openId = "";
    public String ts = "";
    public String sign = "";

    public YDAccountModel() {
    }

    /**
     * Uid, birthday, token, openId, ts and sign keep their empty defaults here, and authState
     * stays 0.
     */
    public YDAccountModel(String accountName, String password, String phoneNumber) {
        this.accountName = accountName;
        this.password = password;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Same as the three-argument form but also sets uid.
     */
    public YDAccountModel(String uid, String accountName, String password, String phoneNumber) {
        this.uid = uid;
        this.accountName = accountName;
        this.password = password;
        this.phoneNumber = phoneNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getPassword() {
        return password;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getBirthday() {
        return birthday;
    }

    public int getAuthState() {
        return authState;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setAuthState(int authState) {
        this.authState = authState;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * Only uid, accountName, password and phoneNumber are printed; the other fields are left out.
     */
    @Override
    public String toString() {
        return "YDAccountModel{" +
                "uid ='" + uid + '\'' +
                "accountName='" + accountName + '\'' +
                ", password='" + password + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                '}';
    }

}

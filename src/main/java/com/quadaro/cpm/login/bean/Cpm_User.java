/*
 * Plain holder for one user's record, filled and read through Gson, which matches JSON keys to
 * these field names exactly, underscores included; the accessors only copy values.
 */
package com.quadaro.cpm.login.bean;

/**
 * 用户信息
 */
public class Cpm_User {
    /**
     * A record without userno leaves it at 0.
     */
    private int userno;
    private String username;
    private String idcode;
    private String sex;
    private String cellphone;
    private String brief;
    private String verify_token;
    /**
     * The token and time fields stay as the server's text; nothing here parses, compares or checks
     * them.
     */
    private String token_valid_time;
    private String send_time;
    private String valid_time;

    public int getUserno() {
        return userno;
    }

    public void setUserno(int userno) {
        this.userno = userno;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getIdcode() {
        return idcode;
    }

    public void setIdcode(String idcode) {
        this.idcode = idcode;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getVerify_token() {
        return verify_token;
    }

    public void setVerify_token(String verify_token) {
        this.verify_token = verify_token;
    }

    public String getToken_valid_time() {
        return token_valid_time;
    }

    public void setToken_valid_time(String token_valid_time) {
        this.token_valid_time = token_valid_time;
    }

    public String getSend_time() {
        return send_time;
    }

    public void setSend_time(String send_time) {
        this.send_time = send_time;
    }

    public String getValid_time() {
        return valid_time;
    }

    public void setValid_time(String valid_time) {
        this.valid_time = valid_time;
    }
}

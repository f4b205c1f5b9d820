/*
 * Plain data holder for one entry, with a jmq group of fields (id, code, name, address, tel,
 * brief), a jg group with the same kinds of fields plus jgtype, and token, type and dealkind. It
 * has no logic beyond getters and setters, so any value can be set, including null.
 * SelectAreaAdapter reads jmqname and jgname from it to build each row's label. Unlike FileBean,
 * which holds jmqid as a String, this class holds jmqid as an int, so passing it between the two
 * needs a conversion.
 */
package com.quadaro.cpm.homepage.bean;

public class Cpm_Jmq {
    public int getJmqid() {
        return jmqid;
    }

    public void setJmqid(int jmqid) {
        this.jmqid = jmqid;
    }

    public String getJmqcode() {
        return jmqcode;
    }

    public void setJmqcode(String jmqcode) {
        this.jmqcode = jmqcode;
    }

    public String getJmqname() {
        return jmqname;
    }

    public void setJmqname(String jmqname) {
        this.jmqname = jmqname;
    }

    public String getJmqaddress() {
        return jmqaddress;
    }

    public void setJmqaddress(String jmqaddress) {
        this.jmqaddress = jmqaddress;
    }

    public String getJmqtel() {
        return jmqtel;
    }

    public void setJmqtel(String jmqtel) {
        this.jmqtel = jmqtel;
    }

    public String getJmqbrief() {
        return jmqbrief;
    }

    public void setJmqbrief(String jmqbrief) {
        this.jmqbrief = jmqbrief;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDealkind() {
        return dealkind;
    }

    public void setDealkind(String dealkind) {
        this.dealkind = dealkind;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getJgid() {
        return jgid;
    }

    public void setJgid(int jgid) {
        this.jgid = jgid;
    }

    public String getJgcode() {
        return jgcode;
    }

    public void setJgcode(String jgcode) {
        this.jgcode = jgcode;
    }

    public String getJgname() {
        return jgname;
    }

    public void setJgname(String jgname) {
        this.jgname = jgname;
    }

    public String getJgtype() {
        return jgtype;
    }

    public void setJgtype(String jgtype) {
        this.jgtype = jgtype;
    }

    public String getJgaddress() {
        return jgaddress;
    }

    public void setJgaddress(String jgaddress) {
        this.jgaddress = jgaddress;
    }

    public String getJgtel() {
        return jgtel;
    }

    public void setJgtel(String jgtel) {
        this.jgtel = jgtel;
    }

    public String getJgbrief() {
        return jgbrief;
    }

    public void setJgbrief(String jgbrief) {
        this.jgbrief = jgbrief;
    }

    /**
     * The int ids default to 0 and the String fields default to null until a setter runs, so code
     * that reads them must allow for null.
     */
    private int jmqid;
    private String jmqcode;
    private String jmqname;
    private String jmqaddress;
    private String jmqtel;
    private String jmqbrief;

    /**
     * Same names as fields in FileBean; values copied between the two have the same String type.
     */
    private String token;
    private String type;
    private String dealkind;

    /**
     * The jg fields mirror the jmq fields above, with jgtype added.
     */
    private int jgid;
    private String jgcode;
    private String jgname;
    private String jgtype;
    private String jgaddress;
    private String jgtel;
    private String jgbrief;
}

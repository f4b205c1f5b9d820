/*
 * Plain data holder for one file record, with identifiers, type and dealkind, token, jmqid,
 * counts, camera and time-range strings, a path, a size and a detail string. Most String fields
 * start as "" so reading them before any setter runs gives empty text rather than null. The
 * exceptions are filedetail, which starts as null, and the three ints, which start at 0. jmqid is
 * a String here, unlike the int jmqid in Cpm_Jmq. Getters and setters add no checks, so setters
 * can still store null.
 */
package com.quadaro.cpm.homepage.bean;

public class FileBean {
    /**
     * Starting these Strings at "" means string concatenation and isEmpty checks give empty
     * results, not null, until a setter replaces them.
     */
    private String fileno = "";
    private String s_dest_code = "";
    private String type = "";
    private String dealkind = "";
    private String filename = "";
    private String filesuffix = "";
    private String token = "";
    private String jmqid = "";
    private String overflag = "";
    /**
     * Both counts start at 0, and no code here keeps successfulcount at or below singlecount.
     */
    private int singlecount = 0;
    private int successfulcount = 0;
    private String logincellphone = "";
    private String reqflag = "";
    private String camerasn = "";
    private String datetimestart = "";
    private String datetimeend = "";
    private String filepath = "";
    /**
     * Has no initializer, so it is 0 like the counts above.
     */
    private int filesize;
    /**
     * The one String field with no initializer, so it is null until setFiledetail is called.
     */
    private String filedetail;
    private String reqno = "";

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilesuffix() {
        return filesuffix;
    }

    public void setFilesuffix(String filesuffix) {
        this.filesuffix = filesuffix;
    }

    public int getFilesize() {
        return filesize;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    public String getFiledetail() {
        return filedetail;
    }

    public void setFiledetail(String filedetail) {
        this.filedetail = filedetail;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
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

    public String getJmqid() {
        return jmqid;
    }

    /**
     * Accepts any String, including null or non-numeric text; a value taken from Cpm_Jmq.getJmqid
     * must be converted from int first.
     */
    public void setJmqid(String jmqid) {
        this.jmqid = jmqid;
    }

    public String getLogincellphone() {
        return logincellphone;
    }

    public void setLogincellphone(String logincellphone) {
        this.logincellphone = logincellphone;
    }

    public String getFileno() {
        return fileno;
    }

    public void setFileno(String fileno) {
        this.fileno = fileno;
    }

    public String getS_dest_code() {
        return s_dest_code;
    }

    public void setS_dest_code(String s_dest_code) {
        this.s_dest_code = s_dest_code;
    }

    public String getReqflag() {
        return reqflag;
    }

    public void setReqflag(String reqflag) {
        this.reqflag = reqflag;
    }

    public String getCamerasn() {
        return camerasn;
    }

    public void setCamerasn(String camerasn) {
        this.camerasn = camerasn;
    }

    public String getDatetimestart() {
        return datetimestart;
    }

    public void setDatetimestart(String datetimestart) {
        this.datetimestart = datetimestart;
    }

    public String getDatetimeend() {
        return datetimeend;
    }

    public void setDatetimeend(String datetimeend) {
        this.datetimeend = datetimeend;
    }

    public int getSinglecount() {
        return singlecount;
    }

    public void setSinglecount(int singlecount) {
        this.singlecount = singlecount;
    }

    public int getSuccessfulcount() {
        return successfulcount;
    }

    public void setSuccessfulcount(int successfulcount) {
        this.successfulcount = successfulcount;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getReqno() {
        return reqno;
    }

    public void setReqno(String reqno) {
        this.reqno = reqno;
    }

    public String getOverflag() {
        return overflag;
    }

    public void setOverflag(String overflag) {
        this.overflag = overflag;
    }
}

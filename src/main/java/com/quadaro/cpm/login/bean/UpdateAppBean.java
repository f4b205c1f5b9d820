/*
 * Carries the details of one app update, such as version number and code, update content, date,
 * flag and file path, plus three integer settings that start at 3, 5 and 5. Every member is a
 * plain getter and setter pair with no checks or derived values.
 */
package com.quadaro.cpm.login.bean;

public class UpdateAppBean {
    private int versionno;// 版本号
    private String versioncode;// 版本号
    private String updconext;// 更新内容
    private String upddate;//更新时间
    private String updflag;// 更新标志
    private String updfile;// 更新文件路径

    /**
     * Starts at 3 and keeps that value until setSys_mobile_sschecktime replaces it; no range check
     * is applied.
     */
    private int sys_mobile_sschecktime = 3;

    /**
     * Starts at 5; the setter accepts any int, including zero or negative values.
     */
    private int sys_mobile_sserrorcount = 5;

    /**
     * Unlike the other fields this one is public, so code can change it directly as well as
     * through setSys_mobile_ssmincount.
     */
    public int sys_mobile_ssmincount = 5;

    public int getVersionno() {
        return versionno;
    }

    public void setVersionno(int versionno) {
        this.versionno = versionno;
    }

    public String getVersioncode() {
        return versioncode;
    }

    public void setVersioncode(String versioncode) {
        this.versioncode = versioncode;
    }

    public String getUpdconext() {
        return updconext;
    }

    public void setUpdconext(String updconext) {
        this.updconext = updconext;
    }

    public String getUpddate() {
        return upddate;
    }

    public void setUpddate(String upddate) {
        this.upddate = upddate;
    }

    public String getUpdflag() {
        return updflag;
    }

    public void setUpdflag(String updflag) {
        this.updflag = updflag;
    }

    public String getUpdfile() {
        return updfile;
    }

    public void setUpdfile(String updfile) {
        this.updfile = updfile;
    }

    public int getSys_mobile_sschecktime() {
        return sys_mobile_sschecktime;
    }

    public void setSys_mobile_sschecktime(int sys_mobile_sschecktime) {
        this.sys_mobile_sschecktime = sys_mobile_sschecktime;
    }

    public int getSys_mobile_sserrorcount() {
        return sys_mobile_sserrorcount;
    }

    public void setSys_mobile_sserrorcount(int sys_mobile_sserrorcount) {
        this.sys_mobile_sserrorcount = sys_mobile_sserrorcount;
    }

    public int getSys_mobile_ssmincount() {
        return sys_mobile_ssmincount;
    }

    public void setSys_mobile_ssmincount(int sys_mobile_ssmincount) {
        this.sys_mobile_ssmincount = sys_mobile_ssmincount;
    }
}

/*
 * Gson fills this reply holder by field name; data stays a raw JsonElement so callers convert it
 * later with UitlBase.ObjectToObject or ObjectToList.
 */
package com.quadaro.cpm.base;

import com.google.gson.JsonElement;

/**
 * 服务器应答：retcode 执行结果（0 为成功），retmsg 文字说明，data 任意形状的数据
 */
public class ReturnResult {
    /**
     * A reply without retcode leaves it at 0, which reads as success.
     */
    private int retcode;
    private String retmsg;
    private JsonElement data;

    public int getRetcode() {
        return retcode;
    }

    public void setRetcode(int retcode) {
        this.retcode = retcode;
    }

    public String getRetmsg() {
        return retmsg;
    }

    public void setRetmsg(String retmsg) {
        this.retmsg = retmsg;
    }

    public JsonElement getData() {
        return data;
    }

    public void setData(JsonElement data) {
        this.data = data;
    }
}

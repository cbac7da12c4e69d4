/*
 * Generic envelope that Gson fills from a collector reply; callers check isSuccess or isLimit
 * before reading data.
 */
package com.quatatec.plus.statistic.bean;

/**
 * Collector reply: {"code":0,"msg":"...","data":...}. Code 0 is success, 429 is rate limiting.
 */
public class XNResponse<T> {

    /**
     * Stays -1 when a reply carries no code, so such a reply counts as neither success nor limit.
     */
    public int code = -1;
    public String msg;
    public T data;

    public boolean isSuccess() {
        return code == 0;
    }

    public boolean isLimit() {
        return code == 429;
    }

    public T getData() {
        return data;
    }
}

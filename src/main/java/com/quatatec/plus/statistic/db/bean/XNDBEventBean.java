/*
 * Carries one row of the event table between XNDBEventDao and its callers. The id and the event
 * JSON are fixed when the bean is built, and the url tag can be changed afterwards.
 */
package com.quatatec.plus.statistic.db.bean;

/**
 * One stored event row: id, event JSON and the url tag that says which upload stream holds it.
 */
public class XNDBEventBean {

    private final long id;
    private final String event;
    /**
     * Not final, so setUrl can move a row to another stream in memory; XNDBEventDao.update then
     * writes the new tag back by id.
     */
    private String url;

    public XNDBEventBean(long id, String event, String url) {
        this.id = id;
        this.event = event;
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public String getEvent() {
        return event;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

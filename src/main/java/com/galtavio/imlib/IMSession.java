/*
 * Plain mutable holder of a session's id and mts strings; the no-argument constructor leaves both
 * null until they are set.
 */
package com.galtavio.imlib;

public class IMSession {

    private String id;
    private String mts;

    public IMSession() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMts() {
        return mts;
    }

    public void setMts(String mts) {
        this.mts = mts;
    }
}

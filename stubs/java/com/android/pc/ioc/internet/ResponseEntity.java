/*
 * Stand-in: replaces ResponseEntity of the com.android.pc.ioc (Android IOC) library.
 * getStatus() is 0 for an HTTP 200 answer and 1 for any failure; getContentAsString() the body.
 */
package com.android.pc.ioc.internet;

public class ResponseEntity {

    private final int status;
    private final String content;

    ResponseEntity(int status, String content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public String getContentAsString() {
        return content;
    }
}

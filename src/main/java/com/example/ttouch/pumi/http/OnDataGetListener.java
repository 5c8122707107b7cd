/*
 * Receives a request's outcome: success for status 0, failure for status 1.
 */
package com.example.ttouch.pumi.http;

import com.android.pc.ioc.internet.ResponseEntity;

public interface OnDataGetListener {
	public void onGetDataSucceed(ResponseEntity status);
	
	public void onGetDataFailed(ResponseEntity status);

}

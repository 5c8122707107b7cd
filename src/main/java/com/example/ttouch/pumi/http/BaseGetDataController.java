/*
 * Concrete request object whose getDatas overloads forward unchanged to the matching getData
 * overloads of BaseDataConnect.
 */
package com.example.ttouch.pumi.http;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;

public class BaseGetDataController extends BaseDataConnect {

	public BaseGetDataController(Context context, OnDataGetListener listener) {
		super(context, listener);
	}
	
	public void getDatas(String url,LinkedHashMap<String, String> params){
		getData(url, params);
	}
	

	public void getDatas(String url){
		getData(url);
	}

    /**
     * Takes a LinkedHashMap of files where the base method accepts any HashMap.
     */
    public void getDatas(String url,LinkedHashMap<String,String> params,LinkedHashMap<String,File> fileparams){
        getData(url,params,fileparams);
    }

}

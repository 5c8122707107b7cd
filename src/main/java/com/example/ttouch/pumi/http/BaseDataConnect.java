/*
 * Wraps FastHttp requests and relays each result to the OnDataGetListener given at construction,
 * through one shared AjaxCallBack. The getData overloads choose a plain or a multipart request;
 * the callback reports status 0 as success and 1 as failure.
 */
package com.example.ttouch.pumi.http;

import android.content.Context;
import android.util.Log;

import com.android.pc.ioc.internet.AjaxCallBack;
import com.android.pc.ioc.internet.FastHttp;
import com.android.pc.ioc.internet.ResponseEntity;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

public abstract class BaseDataConnect {
	public	Context mContext;
	public HashMap<String, String> params = new HashMap<String, String>();
    public OnDataGetListener listener;

	public BaseDataConnect(Context context, OnDataGetListener listener){
        this.mContext=context;
        this.listener=listener;
	}

    /**
     * Shared by every getData call on this instance; a status other than 0 or 1 reaches neither
     * listener method.
     */
    AjaxCallBack callBack = new AjaxCallBack() {
        @Override
        public boolean stop() {
            return false;
        }
        @Override
        public void callBack(ResponseEntity status) {
            switch (status.getStatus()) {
                case 0: // request succeeded
                    listener.onGetDataSucceed(status);
                    break;
                case 1: // request failed
                    listener.onGetDataFailed(status);
                    break;
            }
        }
    };

	public void getData(String url,LinkedHashMap<String, String> params){
		// only the parameter names are logged, the values carry tokens
		Log.v("params---->", params.keySet().toString());
		Log.v("url---->", url);
        FastHttp.ajax(url,params,callBack);
	}

    public void getData(String url){
        FastHttp.ajax(url,callBack);
    }

    /**
     * A null params map becomes empty, and only a non-null files map switches to the multipart
     * ajaxForm call.
     */
    public void getData(String url,LinkedHashMap<String, String> params,HashMap<String,File> files){
        if(params==null){
            params=new LinkedHashMap<String,String>();
        }
        if(files==null){
            FastHttp.ajax(url,params,callBack);
        }else{
            FastHttp.ajaxForm(url, params, files, callBack);
        }
    }
}

/*
 * Shows the feedback page in a WebView and lets that page submit feedback through a JavaScript
 * bridge. Links to the feedback host over https stay in the WebView, and every other URL is handed
 * to whatever app handles ACTION_VIEW. The page calls addSuggest with a JSON string. Its fields
 * are merged with a time value, an MD5 token and the stored authToken, then posted to the server.
 * A progress dialog is raised and lowered through ac_mHandler around each request, and a status of
 * "1" in the reply closes the screen.
 */
package com.example.ttouch.pumi.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.http.BaseGetDataController;
import com.example.ttouch.pumi.http.OnDataGetListener;
import com.example.ttouch.pumi.utils.HttpUtil;
import com.example.ttouch.pumi.utils.JsonUtil;
import com.example.ttouch.pumi.utils.Tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SuggestionActivity extends BaseActivity {
    /**
     * Its host is the only one isSuggestionSite accepts, so pages on any other host open outside
     * the app.
     */
    private static final String SUGGESTION_URL = "https://www.feedback-site.example/suggestion/";
    private Context mContext;
    private WebView webview;
private Button btn;
    private EditText et;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseSetContentView(R.layout.activity_suggestion);
        setActivityTitle("意见反馈");
        mContext = this;
        // initView must run before initWebview, because initWebview calls methods on the webview
        // field that initView fills; in the other order it throws a NullPointerException.
        initView();
        initWebview();
    }

    private void initView() {

        webview = (WebView) findViewById(R.id.webview);

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebview() {
        webview.setVisibility(View.VISIBLE);
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        // JavaScript is needed both by the page itself and for the ttouch bridge added at the end
        // of this method to be reachable.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebChromeClient(new WebChromeClient());
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // DOM storage lets the page keep its localStorage data.
        webview.getSettings().setDomStorageEnabled(true);
        webview.loadUrl(SUGGESTION_URL);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (isSuggestionSite(uri)) {
                    view.loadUrl(url);// 使用当前WebView处理跳转
                    return true;// true表示此事件在此处被处理，不需要再广播
                }
                // If no installed app can open the URI, the exception is swallowed and the tap
                // does nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
        // Page scripts reach the bridge as window.ttouch, and only methods marked
        // @JavascriptInterface, such as addSuggest, are callable from them.
        webview.addJavascriptInterface(new WebAppInterface(mContext), "ttouch");
    }

    /**
     * Both the scheme and the host comparisons ignore case. A URI with no scheme or no host, such
     * as a relative or mailto one, returns false.
     */
    private boolean isSuggestionSite(Uri uri) {
        String scheme = uri.getScheme();
        String host = Uri.parse(SUGGESTION_URL).getHost();
        return scheme != null
                && "https".equalsIgnoreCase(scheme)
                && host != null && host.equalsIgnoreCase(uri.getHost());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The btn_right case has no action of its own, so clicks only get the base class handling
        // above.
        switch (v.getId()) {
            case R.id.btn_right:
                break;
            default:
                break;
        }

    }

    /**
     * Posts the text of et as a type 2 suggestion. The success and failure callbacks both close
     * the dialog shown first.
     */
    private void commitSuggestion() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = status.getContentAsString();
                        HashMap<String, Object> data = JsonUtil
                                .parseJsonFinal(jsonStr);
                        // Only a status of "1" counts as success: the server msg is shown and the
                        // screen closes. Any other status shows msg and keeps the screen open.
                        if (Tools.formatString(data.get("status")).equals("1")) {

                            Toast.makeText(mContext,
                                    Tools.formatString(data.get("msg")),
                                    Toast.LENGTH_SHORT).show();
                            finish();

                        } else {
                            Toast.makeText(mContext,
                                    Tools.formatString(data.get("msg")),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onGetDataFailed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT)
                                .show();
                    }
                });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // Keeps the first ten digits of the millisecond clock, which are whole seconds:
        // 1234567890123 becomes "1234567890".
        String time = String.valueOf(System.currentTimeMillis()).substring(0,
                10);
        // The token is the MD5 of that same time string followed by HttpUtil.KEY, so it changes
        // with the time value sent beside it.
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        // An empty authToken is sent when none has been stored.
        params.put("authToken", sp.getString("authToken", ""));
        params.put("type", "2");
        params.put("content", et.getText().toString());
        controller.getData("http://203.0.113.4/index.php/ApiUser/Suggestion", params);
    }

    /**
     * Non-static so its callbacks can use the activity's ac_mHandler, sp and finish. Its own
     * mContext field is the one set in the constructor.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void addSuggest(String json) {

            // The page's JSON becomes the map whose entries are copied into the request below.
            HashMap<String,Object> map=JsonUtil.parseJsonFinal(json);
            ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
            final BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
                @Override
                public void onGetDataSucceed(ResponseEntity status) {
                    ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                    String jsonStr = status.getContentAsString();
                    HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                    // Same success rule as commitSuggestion: status "1" shows msg and finishes,
                    // and anything else only shows msg.
                    if (Tools.formatString(data.get("status")).equals("1")) {

                        Tools.showToast(mContext, Tools.formatString(data.get("msg")));
                        finish();

                    } else {
                        Tools.showToast(mContext, Tools.formatString(data.get("msg")));
                    }
                }

                @Override
                public void onGetDataFailed(ResponseEntity status) {
                    ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                    Tools.showToast(mContext, "网络错误");
                }
            });
            String time = String.valueOf(System.currentTimeMillis()).substring(
                    0, 10);
            LinkedHashMap<String,String> params=new LinkedHashMap<String,String>();
            params.put("token", MD5.Md5(time + HttpUtil.KEY));
            params.put("time", time);
            params.put("authToken", sp.getString("authToken", ""));
            // Every page field is added after the three signing fields. A page key equal to token,
            // time or authToken replaces that value, while the key keeps its first position in the
            // LinkedHashMap.
            Set<Map.Entry<String, Object>> entrys = map.entrySet();
            Iterator<Map.Entry<String, Object>> iter = entrys.iterator();
            while(iter.hasNext()){
                Map.Entry<String,Object> entry = iter.next();
                String key = Tools.formatString(entry.getKey());
                String val = Tools.formatString(entry.getValue());
                params.put(key, val);
            }
            // No fixed type or content field is added here; the request carries only the signing
            // fields plus whatever fields the page sent.
            controller.getData("http://203.0.113.4/index.php/ApiUser/UserSuggestion",params);
        }
    }
}

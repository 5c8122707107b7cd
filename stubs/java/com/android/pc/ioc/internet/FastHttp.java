/*
 * Stand-in: replaces FastHttp of the com.android.pc.ioc (Android IOC) library.
 * A small HTTP client on java.net.HttpURLConnection (so http.proxyHost/http.proxyPort apply):
 * each call runs on a background thread, reads the body as UTF-8 and calls the callback
 * on the main thread.
 */
package com.android.pc.ioc.internet;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FastHttp {

    private static final int TIMEOUT = 10000;

    /** Requests not yet answered (their answer not yet posted to the main thread); tests wait for none. */
    public static final AtomicInteger inFlight = new AtomicInteger();

    /** What a request sends after its headers; null for a GET. */
    private interface Body {
        void write(OutputStream out) throws Exception;
    }

    /** POST, params form-encoded in UTF-8. */
    public static void ajax(String url, final LinkedHashMap<String, String> params, AjaxCallBack callBack) {
        request(url, "application/x-www-form-urlencoded; charset=UTF-8", new Body() {
            @Override
            public void write(OutputStream out) throws Exception {
                StringBuilder sb = new StringBuilder();
                if (params != null) {
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        if (sb.length() > 0) {
                            sb.append('&');
                        }
                        sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
                        if (e.getValue() != null) {
                            sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
                        }
                    }
                }
                out.write(sb.toString().getBytes("UTF-8"));
            }
        }, callBack);
    }

    /** GET. */
    public static void ajax(String url, AjaxCallBack callBack) {
        request(url, null, null, callBack);
    }

    /** POST multipart/form-data with the params and the files. */
    public static void ajaxForm(String url, final LinkedHashMap<String, String> params,
                                final HashMap<String, File> files, AjaxCallBack callBack) {
        final String boundary = "----FastHttpBoundary" + System.currentTimeMillis();
        request(url, "multipart/form-data; boundary=" + boundary, new Body() {
            @Override
            public void write(OutputStream out) throws Exception {
                if (params != null) {
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        out.write(("--" + boundary + "\r\n"
                                + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                                + (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes("UTF-8"));
                    }
                }
                if (files != null) {
                    for (Map.Entry<String, File> e : files.entrySet()) {
                        File file = e.getValue();
                        String name = file.getName();
                        String lower = name.toLowerCase();
                        String type = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                                ? "image/jpeg" : "application/octet-stream";
                        out.write(("--" + boundary + "\r\n"
                                + "Content-Disposition: form-data; name=\"" + e.getKey()
                                + "\"; filename=\"" + name + "\"\r\n"
                                + "Content-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
                        InputStream in = new FileInputStream(file);
                        copy(in, out);
                        in.close();
                        out.write("\r\n".getBytes("UTF-8"));
                    }
                }
                out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
        }, callBack);
    }

    /** Runs the request on a background thread and answers the callback on the main thread. */
    private static void request(final String url, final String contentType, final Body body,
                                final AjaxCallBack callBack) {
        inFlight.incrementAndGet();
        new Thread() {
            @Override
            public void run() {
                ResponseEntity entity;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    try {
                        if (body != null) {
                            conn.setRequestMethod("POST");
                            conn.setDoOutput(true);
                            conn.setRequestProperty("Content-Type", contentType);
                            OutputStream out = conn.getOutputStream();
                            body.write(out);
                            out.close();
                        }
                        if (conn.getResponseCode() != 200) {
                            entity = new ResponseEntity(1, null);
                        } else {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            InputStream in = conn.getInputStream();
                            copy(in, bytes);
                            in.close();
                            entity = new ResponseEntity(0, new String(bytes.toByteArray(), "UTF-8"));
                        }
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    entity = new ResponseEntity(1, null);
                }
                final ResponseEntity answer = entity;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!callBack.stop()) {
                            callBack.callBack(answer);
                        }
                    }
                });
                inFlight.decrementAndGet();
            }
        }.start();
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}

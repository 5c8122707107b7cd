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

public class FastHttp {

    private static final int TIMEOUT = 10000;

    /** POST, params form-encoded in UTF-8. */
    public static void ajax(final String url, final LinkedHashMap<String, String> params, final AjaxCallBack callBack) {
        new Thread() {
            @Override
            public void run() {
                ResponseEntity entity;
                try {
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
                    HttpURLConnection conn = open(url);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(sb.toString().getBytes("UTF-8"));
                    out.close();
                    entity = read(conn);
                } catch (Exception e) {
                    entity = new ResponseEntity(1, null);
                }
                deliver(callBack, entity);
            }
        }.start();
    }

    /** GET. */
    public static void ajax(final String url, final AjaxCallBack callBack) {
        new Thread() {
            @Override
            public void run() {
                ResponseEntity entity;
                try {
                    HttpURLConnection conn = open(url);
                    conn.setRequestMethod("GET");
                    entity = read(conn);
                } catch (Exception e) {
                    entity = new ResponseEntity(1, null);
                }
                deliver(callBack, entity);
            }
        }.start();
    }

    /** POST multipart/form-data with the params and the files. */
    public static void ajaxForm(final String url, final LinkedHashMap<String, String> params,
                                final HashMap<String, File> files, final AjaxCallBack callBack) {
        new Thread() {
            @Override
            public void run() {
                ResponseEntity entity;
                try {
                    String boundary = "----FastHttpBoundary" + System.currentTimeMillis();
                    HttpURLConnection conn = open(url);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    OutputStream out = conn.getOutputStream();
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
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = in.read(buf)) != -1) {
                                out.write(buf, 0, n);
                            }
                            in.close();
                            out.write("\r\n".getBytes("UTF-8"));
                        }
                    }
                    out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                    out.close();
                    entity = read(conn);
                } catch (Exception e) {
                    entity = new ResponseEntity(1, null);
                }
                deliver(callBack, entity);
            }
        }.start();
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    private static ResponseEntity read(HttpURLConnection conn) throws Exception {
        try {
            int code = conn.getResponseCode();
            if (code != 200) {
                return new ResponseEntity(1, null);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return new ResponseEntity(0, new String(bytes.toByteArray(), "UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    private static void deliver(final AjaxCallBack callBack, final ResponseEntity entity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!callBack.stop()) {
                    callBack.callBack(entity);
                }
            }
        });
    }
}

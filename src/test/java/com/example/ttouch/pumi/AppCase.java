package com.example.ttouch.pumi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.internet.AjaxCallBack;
import com.android.pc.ioc.internet.FastHttp;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.example.ttouch.pumi.utils.HttpUtil;
import com.example.ttouch.pumi.utils.JsonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import pumi.server.PumiServer;

/** What the job tests share: the server stand-in, a logged-in user, and waiting for answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected static PumiServer server;

    @Before
    public void startServer() {
        if (server == null) {
            server = PumiServer.start(Integer.parseInt(System.getProperty("stub.port", "18765")));
        }
        server.reset();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds with every request answered: the app's calls
     * answer on other threads, and a screen that asks twice must not be overwritten by a late answer.
     */
    protected static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                boolean answered = FastHttp.inFlight.get() == 0;
                shadowOf(Looper.getMainLooper()).idle();
                if (answered && condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static void awaitToast(final String text) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Posts one ApiUser call as the app does and returns the parsed answer. */
    protected static HashMap<String, Object> call(String name, String... keysAndValues) {
        final ResponseEntity[] answer = new ResponseEntity[1];
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        FastHttp.ajax("http://203.0.113.10/index.php/ApiUser/" + name, params, new AjaxCallBack() {
            public boolean stop() {
                return false;
            }

            public void callBack(ResponseEntity status) {
                answer[0] = status;
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return answer[0] != null;
            }
        });
        return JsonUtil.parseJsonFinal(answer[0].getContentAsString());
    }

    /** Registers and logs in through the server, keeps the login as LoginActivity does; answers the authToken. */
    protected static String login(String mobile) {
        call("SendSms", "mobile", mobile);
        call("Register", "mobile", mobile, "code", server.smsCode(mobile));
        call("SendSms", "mobile", mobile);
        HashMap<String, Object> answer = call("Login", "mobile", mobile, "code", server.smsCode(mobile));
        String authToken = (String) answer.get("authToken");
        app().getSharedPreferences("pumi", 0).edit().putBoolean("isLogin", true)
                .putString("mobile", mobile).putString("authToken", authToken).commit();
        return authToken;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that the given one started last, built and shown. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + ", got " + intent);
        }
        return start(type, intent);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until `from` has started an activity (after a server answer or a timer), then builds it as next() does. */
    protected static <T extends Activity> T awaitNext(final Activity from, Class<T> type) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return next(from, type);
    }

    /** Waits until the pull-to-refresh list id shows n data rows (its header and footer rows left out). */
    protected static ListView awaitRows(Activity activity, int id, final int n) {
        final ListView list = ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n;
            }
        });
        return list;
    }
}

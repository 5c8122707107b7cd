/*
 * The start: the app in its host, Robolectric (a stand-in for a device). It starts the server
 * stand-in, launches SplashActivity as the launcher would, follows the activities it starts to
 * MainActivity, pressing the guide's button on a first run, and prints the texts the screen shows.
 * Run it with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package pumi.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.ttouch.pumi.MainActivity;
import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.ui.GuideActivity;
import com.example.ttouch.pumi.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PumiServer server = PumiServer.start(Integer.parseInt(System.getProperty("stub.port", "18765")));
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            while (!(activity instanceof MainActivity)) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                for (int i = 0; next == null && i < 500; i++) {
                    idle();
                    next = shadowOf(activity).getNextStartedActivity();
                }
                System.out.println("started: " + next.getComponent().getShortClassName());
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                if (activity instanceof GuideActivity) {
                    activity.findViewById(R.id.btn_experience).performClick();
                }
            }
            LinearLayout banners = (LinearLayout) activity.findViewById(R.id.ll_dian2);
            LinearLayout categories = (LinearLayout) activity.findViewById(R.id.ll_dian);
            for (int i = 0; i < 500 && (banners.getChildCount() == 0 || categories.getChildCount() == 0); i++) {
                idle();
            }
            System.out.println("MainActivity shows:");
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

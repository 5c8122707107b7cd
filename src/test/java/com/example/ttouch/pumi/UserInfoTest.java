/*
 * Drives the avatar popup and the logout of UserInfoActivity, answering for the gallery, crop and
 * camera apps itself. popupButton and answer both return the next intent the activity started for
 * a result, so each step of the avatar chain is read as the request that follows the previous
 * answer. A gallery pick leads to a crop of the picked image, a camera capture to a crop of its
 * output uri, and a crop result to an upload.
 */
package com.example.ttouch.pumi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.example.ttouch.pumi.ui.LoginActivity;
import com.example.ttouch.pumi.ui.UserInfoActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 14: a new avatar from the gallery or the camera, cropped and uploaded; logout. */
public class UserInfoTest extends AppCase {

    static Intent popupButton(UserInfoActivity info, int id) {
        click(info, R.id.rl_head);
        // The popup is found as the application's latest PopupWindow, so the click on the head row
        // must come first.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        return shadowOf(info).getNextStartedActivityForResult().intent;
    }

    static Intent answer(UserInfoActivity info, Intent request, Intent data) {
        shadowOf(info).receiveResult(request, Activity.RESULT_OK, data);
        return shadowOf(info).getNextStartedActivityForResult().intent;
    }

    @Test
    public void avatar() throws Exception {
        login("13800000002");
        UserInfoActivity info = start(UserInfoActivity.class, new Intent());
        assertEquals("13800000002", text(info, R.id.tv_mobile));

        Intent pick = popupButton(info, R.id.item_popupwindows_Photo);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        Intent crop = answer(info, pick, new Intent().setData(image));
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(image, crop.getData());

        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The crop answer carries the picture as a Bitmap under the data extra. After the upload
        // the stored imgUrl must point at the avatar host, and the one file saved in the external
        // pumi folder must match, byte for byte, what the server serves at that url.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
        awaitToast("上传成功");
        String url = app().getSharedPreferences("pumi", 0).getString("imgUrl", "");
        assertTrue(url, url.startsWith("http://203.0.113.4/"));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "pumi").listFiles();
        assertEquals(1, saved.length);
        InputStream in = new URL(url).openConnection().getInputStream();
        assertTrue(Arrays.equals(Files.readAllBytes(saved[0].toPath()), in.readAllBytes()));
        in.close();

        Intent capture = popupButton(info, R.id.item_popupwindows_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A camera answer has no data intent, so the crop has to take the photo from the
        // EXTRA_OUTPUT uri that the capture request handed to the camera.
        crop = answer(info, capture, null);
        assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
    }

    @Test
    public void logout() {
        login("13800000003");
        // MainActivity is opened first so the test can check that logout finishes it as well as
        // the info screen.
        MainActivity main = start(MainActivity.class, new Intent());
        UserInfoActivity info = start(UserInfoActivity.class, new Intent());
        click(info, R.id.btn_logout);
        SharedPreferences sp = app().getSharedPreferences("pumi", 0);
        assertTrue(sp.getAll().isEmpty());
        assertTrue(main.isFinishing());
        assertTrue(info.isFinishing());

        // peek leaves the intent queued for next(), which then follows it; isLogout is checked on
        // both hops, into MainActivity and from there to LoginActivity.
        Intent intent = shadowOf(info).peekNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isLogout", false));
        MainActivity again = next(info, MainActivity.class);
        Intent toLogin = shadowOf(again).peekNextStartedActivity();
        assertTrue(toLogin.getBooleanExtra("isLogout", false));
        LoginActivity login = next(again, LoginActivity.class);
        click(login, R.id.iv_back);
        assertTrue(login.isFinishing());
        next(login, MainActivity.class);
    }
}

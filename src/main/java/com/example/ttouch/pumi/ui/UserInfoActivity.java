/*
 * Shows the signed-in user's mobile number and avatar from shared preferences, and lets the user
 * replace the avatar or log out. Tapping the avatar row opens a bottom popup. The camera or
 * gallery choice starts an activity whose result reaches onActivityResult, which passes the image
 * to cropImage; the crop result is then saved to a file and uploaded by uploadAvatar.
 * mImageCaptureUri carries the chosen image from the capture or pick step to the crop step, and
 * file carries the saved crop to the upload. On a successful upload the returned address is stored
 * under imgUrl, which getUserInfo reads the next time the screen opens.
 */
package com.example.ttouch.pumi.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.util.MD5;
import com.example.ttouch.pumi.MainActivity;
import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.application.ApplicationManager;
import com.example.ttouch.pumi.http.BaseGetDataController;
import com.example.ttouch.pumi.http.OnDataGetListener;
import com.example.ttouch.pumi.newView.CircleImageView;
import com.example.ttouch.pumi.utils.FileUtils;
import com.example.ttouch.pumi.utils.HttpUtil;
import com.example.ttouch.pumi.utils.JsonUtil;
import com.example.ttouch.pumi.utils.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class UserInfoActivity extends BaseActivity {

    /**
     * onActivityResult switches on these codes to tell the camera, gallery and crop results apart.
     */
    protected static final int REQUEST_CAPTURE = 0;
    protected static final int REQUEST_SELECT = 1;

    protected static final int REQUEST_CROP = 3;
    private TextView tv_mobile;
    private DisplayImageOptions options;
    private RelativeLayout rl_head;/* 头像 */
    private CircleImageView civ_head;
    private Button btn_logout;
    private Context mContext = UserInfoActivity.this;
    /**
     * 存放裁剪后的头像图片保存的路径
     */
    private File file;
    /**
     * 头像的地址（标记）
     */
    protected Uri mImageCaptureUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseSetContentView(R.layout.activity_user_info);
        setActivityTitle("用户信息");
        // The same default picture stands in while loading, for an empty URL and on failure. A
        // corner radius of 0 leaves the bitmap corners square.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.mipmap.mine_user_1x)
                .showImageForEmptyUri(R.mipmap.mine_user_1x)
                .showImageOnFail(R.mipmap.mine_user_1x).cacheInMemory(true)
                .cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(0)).build();//根据圆角半径处理Bitmap的显示
        // initView must run first, because getUserInfo displays into civ_head, which initView
        // looks up.
        initView();
        getUserInfo();

    }

    /**
     * 初始化组件
     */
    private void initView() {
        //头像下的用户名
        tv_mobile = (TextView) findViewById(R.id.tv_mobile);
        // With no stored mobile, the null default leaves the text view empty.
        tv_mobile.setText(sp.getString("mobile", null));
        //头像
        rl_head = (RelativeLayout) findViewById(R.id.rl_head);
        // Both clickable views use the activity as their listener, so their taps arrive in onClick
        // below.
        rl_head.setOnClickListener(this);
        //退出按钮
        btn_logout = (Button) findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(this);
        civ_head = (CircleImageView) findViewById(R.id.civ_head);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_head:
                updateAvatar();
                break;
            case R.id.btn_logout:
                logout();
                break;
            default:
                break;
        }
    }

    /**
     * 显示本地保存的头像地址对应的头像
     */
    private void getUserInfo() {
        // Only a non-empty stored address is loaded; otherwise civ_head keeps the image set in the
        // layout.
        if (!(sp.getString("imgUrl","").equals(""))){
            imageLoader.displayImage(sp.getString("imgUrl",""), civ_head, options, null);

        }
    }

    /**
     * 底部Popu
     */
    private void updateAvatar() {

        // Every button ends by dismissing the popup, and the dismiss listener then restores full
        // window opacity, undoing the 0.5 dim set at the end of this method.
        final View view = View.inflate(mContext, R.layout.popupwindows_main, null);
        final PopupWindow pw = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
        pw.setAnimationStyle(R.style.PopupAnimation2);
        // A non-null background is what lets the outside touch enabled below dismiss the popup.
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.setFocusable(true);
        pw.setOutsideTouchable(true);
        pw.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        pw.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
                pw.dismiss();
            }
        });
        pw.update();


        Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
        Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
        Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
                pw.dismiss();
            }
        });
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhoto();
                pw.dismiss();
            }
        });
        bt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
        backgroundAlpha(0.5f);
    }

    /**
     * 设置窗口背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        // The alpha applies to the whole window, from 0 (transparent) to 1 (opaque).
        LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    /**
     * 拍照
     */
    protected void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture target is kept in the field because the REQUEST_CAPTURE branch of
        // onActivityResult crops this same URI. The millisecond suffix gives each photo its own
        // name.
        mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                "pumi_avatar_" + String.valueOf(System.currentTimeMillis())
                        + ".jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        // Only a missing camera app is caught, and in that case nothing happens.
        try {
            intent.putExtra("return-data", true);
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * 从相册选取
     */
    protected void selectPhoto() {
        Intent intent_photo = new Intent();
        intent_photo.setType("image/*");
        intent_photo.setAction(Intent.ACTION_GET_CONTENT);
        // The picked image's URI comes back as the data of the result intent.
        startActivityForResult(intent_photo, REQUEST_SELECT);
    }

    /**
     * 注销
     */
    private void logout() {
        // Clearing the whole preference file also drops authToken, mobile and imgUrl.
        SharedPreferences.Editor edit = sp.edit();
        edit.clear();
        edit.commit();
        Tools.showToast(mContext, "注销成功");
        // AppExit is called before MainActivity is started with the isLogout extra set to true,
        // and this screen finishes last.
        ApplicationManager.AppExit();
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("isLogout", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed step ends the flow here, leaving file and civ_head unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // 拍照
            case REQUEST_CAPTURE:
                try {
                    // The camera wrote to the mImageCaptureUri set in takePhoto, so that URI, not
                    // the result intent, is cropped.
                    cropImage(mImageCaptureUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // 从相册选取返回
            case REQUEST_SELECT:
                try {

                    // The gallery returns the image URI in data. Any exception, such as one from a
                    // null data intent, is printed and the flow stops.
                    mImageCaptureUri = data.getData();
                    cropImage(mImageCaptureUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // 剪切结束返回
            case REQUEST_CROP:
                try {
                    // 存储裁剪后的照片文件并上传
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // Because cropImage asks for return-data, the cropped bitmap arrives in
                        // the extras under "data".
                        final Bitmap mLogPhoto = (Bitmap) extras.get("data");
                        String filename = String.valueOf(System.currentTimeMillis());
                        // The bitmap must be saved before uploadAvatar runs, since the upload
                        // sends the file field, not the bitmap.
                        file = FileUtils.saveBitmap(mLogPhoto, filename);
                        uploadAvatar(mLogPhoto);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 用intent调用系统的剪切程序进行剪切
     *
     * @param imageUri
     */
    protected void cropImage(Uri imageUri) {
        // Asks for a 1:1 crop scaled to 200 by 200 pixels, returned as a bitmap in the result
        // rather than written to a file. The REQUEST_CROP branch reads that bitmap.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);// 定义剪切照片的输出大小
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * 提交服务器，上传头像，并更新
     *
     * @param mLogPhoto
     */
    private void uploadAvatar(final Bitmap mLogPhoto) {
        // Sends the saved crop as the file field avatar, along with the time, token and authToken
        // fields. The dialog is closed in both callbacks.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext,
                new OnDataGetListener() {

                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = status.getContentAsString();
                        HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                        if (Tools.formatString(data.get("status")).equals("1")) {
                            Toast.makeText(UserInfoActivity.this, Tools.formatString(data.get("msg")), Toast.LENGTH_SHORT)
                                    .show();
                            // On status "1" the new bitmap is shown at once, and the server's data
                            // value is stored as imgUrl, the address getUserInfo loads later.
                            civ_head.setImageBitmap(mLogPhoto);
                            edit.putString("imgUrl", Tools.formatString(data.get("data"))).commit();
                        } else {
                            Toast.makeText(UserInfoActivity.this, Tools.formatString(data.get("msg")), Toast.LENGTH_SHORT)
                                    .show();
                        }

                    }

                    @Override
                    public void onGetDataFailed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        Toast.makeText(UserInfoActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
        LinkedHashMap<String, File> fileparams = new LinkedHashMap<String, File>();
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The same signing as elsewhere: the first ten digits of the millisecond clock are whole
        // seconds, so 1234567890123 gives "1234567890". The token is the MD5 of that string
        // followed by HttpUtil.KEY.
        String time = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        params.put("token", MD5.Md5(time + HttpUtil.KEY));
        params.put("time", time);
        params.put("authToken", sp.getString("authToken", ""));
        fileparams.put("avatar", file);
        controller.getData("http://203.0.113.4/index.php/ApiUser/UpdateUserAvatar", params, fileparams);
    }
}

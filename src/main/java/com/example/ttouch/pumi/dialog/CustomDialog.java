/*
 * Applies the given theme, sets the layout resource as the content, then writes width and height
 * into the window's layout params with centered gravity.
 */
package com.example.ttouch.pumi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 自定义布局的对话框，宽高为px
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int width, int height, int layout, int style) {
        super(context, style);
        setContentView(layout);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The values go in unchanged, so constants such as ViewGroup.LayoutParams.MATCH_PARENT can
        // also be passed as the width or height.
        params.width = width;
        params.height = height;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }
}

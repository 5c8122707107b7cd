/*
 * Lays out its content in code rather than from a layout resource: a vertical, centered
 * LinearLayout holds the ProgressBar first and the message below it in white text, inside the
 * given theme.
 */
package com.example.ttouch.pumi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.ttouch.pumi.utils.Tools;

/**
 * 加载中对话框：转圈和提示文字
 */
public class ShowProgressDialog extends Dialog {

    public ShowProgressDialog(Context context, int theme, String message) {
        super(context, theme);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Applies 16dp of padding on every side, converted to pixels. At a density of 2 that is
        // 32px, and the text gets half of that, 16px, above it.
        int padding = Tools.DPtoPX(16, context);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        layout.addView(progressBar);

        TextView textView = new TextView(context);
        textView.setText(message);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(0, padding / 2, 0, 0);
        layout.addView(textView);

        setContentView(layout);
    }
}

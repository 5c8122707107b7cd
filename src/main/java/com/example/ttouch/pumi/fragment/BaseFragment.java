/*
 * Serves as the base for the app's fragments. On creation it builds a loading progress dialog and
 * opens the private preferences file named pumi, exposing the preferences and one shared editor to
 * subclasses. Subclasses show or hide the dialog by sending SHOW_DIALOG or CLOSE_DIALOG to
 * ac_mHandler.
 */
package com.example.ttouch.pumi.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.dialog.ShowProgressDialog;

public class BaseFragment extends Fragment {
    //SharedPreferences对象
    public SharedPreferences sp;
    //SharedPreferences的编辑对象
    public SharedPreferences.Editor edit;
    /**
     * 显示dialog
     */
    public final static int SHOW_DIALOG = 0;
    /**
     * 关闭dialog
     */
    public final static int CLOSE_DIALOG = 1;

    private ShowProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is created in onCreate, so ac_mHandler must not receive messages before
        // onCreate has run.
        dialog = new ShowProgressDialog(getActivity(), R.style.progress_dialog, "正在加载");
        sp = getActivity().getSharedPreferences("pumi", Context.MODE_PRIVATE);
        edit = sp.edit();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    /**
     * Built with the no-argument constructor during field initialisation, so the handler uses the
     * Looper of the thread that constructs the fragment.
     */
    public Handler ac_mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_DIALOG:
                    // The isShowing checks make repeated show or close messages harmless.
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                    break;
                case CLOSE_DIALOG:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
            }
        }
    };
}

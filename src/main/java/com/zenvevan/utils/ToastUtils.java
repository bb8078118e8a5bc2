package com.zenvevan.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    /**
     * Shows the text as a short toast.
     */
    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

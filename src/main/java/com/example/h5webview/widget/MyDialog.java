/*
 * Dialog in the given theme that shows a supplied view.
 */
package com.example.h5webview.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class MyDialog extends Dialog {

    /** A width or height of 0 keeps the layout's own size. */
    public MyDialog(Context context, int width, int height, View layout, int style) {
        super(context, style);
        setContentView(layout);
        // Both sizes must be positive; if either is 0, e.g. 600 by 0, neither is applied and the
        // window keeps its default layout.
        if (width > 0 && height > 0) {
            getWindow().setLayout(width, height);
        }
    }
}

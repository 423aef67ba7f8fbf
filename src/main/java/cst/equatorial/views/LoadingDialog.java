/*
 * Dialog that keeps the context it was built with, so that a back press it handles is also passed
 * on to the activity that owns it.
 */
package cst.equatorial.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class LoadingDialog extends Dialog {
    private Context mContext;

    public LoadingDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    protected LoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only an Activity context gets the forwarded back press; with any other context only the
        // dialog reacts.
        if (mContext instanceof Activity)
            ((Activity) mContext).onBackPressed();
    }
}

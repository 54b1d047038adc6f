/*
 * Stand-in for the social network's sign-in client, which is not served as a jar: it keeps no
 * account and reaches no server. authorize makes the session valid at once and completes; dialog
 * shows a plain dialog naming the action and its message, whose OK completes and whose Cancel
 * cancels. Only the members that the app calls are here.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
    private boolean mSessionValid;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
    }

    public boolean isSessionValid() {
        return mSessionValid;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        mSessionValid = true;
        listener.onComplete(new Bundle());
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public void dialog(Context context, String action, DialogListener listener) {
        dialog(context, action, new Bundle(), listener);
    }

    public void dialog(Context context, String action, Bundle parameters,
            final DialogListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(action)
                .setMessage(parameters.getString("message"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onComplete(new Bundle());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .show();
    }
}

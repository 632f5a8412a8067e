// Stand-in for the Facebook SDK's LoginManager (Facebook sign-in can't be reached here): it signs in
// the account that the system properties facebook.userId and facebook.email name, and reports a
// cancel when none is set.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final String userId = System.getProperty("facebook.userId", "");
        final String email = System.getProperty("facebook.email", "");
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (userId.isEmpty()) {
                    target.onCancel();
                } else {
                    target.onSuccess(new LoginResult(new AccessToken(userId, email)));
                }
            }
        });
    }

    public void logOut() {
    }
}

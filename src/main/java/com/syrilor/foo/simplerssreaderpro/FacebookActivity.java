/*
 * Sign-in screen that applies the saved theme, then either signs in with Facebook or lets the user
 * go on without an account. A Facebook login result comes back through onActivityResult to the
 * CallbackManager. The success callback then fires an asynchronous Graph "me" request, and only
 * when that completes are the shared Utiles fields set and enter called. The skip button sets
 * socialId to "*" and calls enter directly. enter registers the user with the server, opens the
 * channel explorer when no channels are stored and the list otherwise, and then finishes this
 * screen.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import database.DatabaseHelper;

import org.json.JSONObject;

import java.util.Arrays;

// Sign-in: with a Facebook account, or going on without one ("*").
public class FacebookActivity extends AppCompatActivity {

    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView to take effect; the same
        // preferences file and key are read by RssSearch.
        SharedPreferences prefs = getSharedPreferences("com.syrilor.foo.simplerssreader", Context.MODE_PRIVATE);
        Utiles.nightmode = prefs.getBoolean("nightmode", false);
        setTheme(Utiles.nightmode ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook);

        // Comparing from the constant side keeps a missing extra (null) from throwing.
        if ("logout".equals(getIntent().getStringExtra("opcion"))) {
            LoginManager.getInstance().logOut();
            Utiles.socialId = "";
            Utiles.socialService = "";
            Utiles.socialName = "";
            Utiles.isloggedIn = false;
        }

        // Created in onCreate, before any login can start, because onActivityResult forwards to it
        // unconditionally.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                final AccessToken token = loginResult.getAccessToken();
                GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // Set inside the Graph callback, so the shared state changes only after
                        // the profile request returns; a null object (failed request) still
                        // enters, with an empty email.
                        Utiles.socialId = token.getUserId();
                        Utiles.socialService = "facebook";
                        Utiles.isloggedIn = true;
                        enter(object == null ? "" : object.optString("email"));
                    }
                }).executeAsync();
            }

            // A cancelled login leaves the user on this screen with nothing changed.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(FacebookActivity.this, getString(R.string.general_error), Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.btn_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(FacebookActivity.this, Arrays.asList("public_profile", "email"));
            }
        });
        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utiles.socialId = "*";
                Utiles.socialService = "";
                enter("");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding the result is what lets the SDK call the callback registered above.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    // registers the user, then opens the list, or the channel explorer on a first run
    private void enter(String email) {
        // On the skip path this registers the id "*" with an empty email.
        new FeedExtractor().addUserToServer(this, Utiles.socialId, email);
        DatabaseHelper db = new DatabaseHelper(this);
        // No stored channels means a first run: firstTime is raised and the explorer opens instead
        // of the list.
        if (db.getFavoritesCount() < 1) {
            Utiles.firstTime = true;
            startActivity(new Intent(this, RssSearch.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        db.close();
        // Finishing removes the sign-in screen from the back stack.
        finish();
    }
}

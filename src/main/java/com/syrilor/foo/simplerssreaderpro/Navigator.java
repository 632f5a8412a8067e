/*
 * Shows one feed entry from the intent in a WebView. It either loads the stored HTML directly or
 * fetches the full text from an extraction service and then appends a list of related search
 * results. The fetched text is wrapped with a footer link and a title/date header, cleaned with
 * Jsoup and written back through DatabaseHelper before the related-news task renders it. Menu
 * actions drive text-to-speech, a Spritz reader page, night mode, font size, sharing and saving a
 * favorite. Font size and night mode live in static Utiles fields and shared preferences, and each
 * finished page load re-applies them by injecting a CSS asset.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import database.DatabaseHelper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class Navigator extends AppCompatActivity {
    private DatabaseHelper db;
    private RssFeedModel feed;
    private WebView webView;
    private int color;
    private LinearLayout contentLayout;
    private AdView mAdView;
    private Menu menu;
    private ProgressBar loadingBar;
    private LinearLayout.LayoutParams sBarLayParams;
    private SeekBar ttsRateBar, fontSizeBar;
    private TextToSpeech textToSpeech; //texto a voz
    /**
     * descHTMLold holds the page to return to when the Spritz view is toggled off. It starts as
     * the entry's stored HTML and is later replaced by the fetched page plus related links.
     */
    private String ttsError, descHTMLold, relatedNews, current_url, channelURL;
    /**
     * Pieces of the title and description, spoken one after another. ttsStringPosi indexes the
     * current piece and is shared with the utterance listener in onCreate.
     */
    private String[] ttsStrings;
    /**
     * Maximum piece size passed to Utiles.splitToNChar when the spoken text is split.
     */
    private final int ttsLength = 500;
    private int ttsStringPosi = 0;
    /**
     * ttsPaused stops onDone from starting the next piece after a pause or a rate change. spritzed
     * records which of the two views the Spritz menu item is showing.
     */
    private boolean ttsPaused = false, vistaCompleta = false, themeChanged = false, spritzed = false;
    private Context mContext;
    private ProgressDialog progressBar;

    public Navigator() {
        relatedNews = "";
        spritzed = false;
        channelURL = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //recover saved data
        SharedPreferences prefs = getSharedPreferences("com.syrilor.foo.simplerssreader", Context.MODE_PRIVATE);
        // Font size is a step from 0 to 5 (the range of fontSizeBar), and the default 0 selects
        // the 100 stylesheet in injectCSS.
        Utiles.tamFuente = prefs.getInt("fontsize", 0);
        Utiles.nightmode = prefs.getBoolean("nightmode", false);

        // The theme must be set before super.onCreate and before any view is built, or the stored
        // night mode would not take effect.
        setTheme(Utiles.nightmode ? R.style.AppThemeDark : R.style.AppTheme); // Set the current theme
        super.onCreate(savedInstanceState);
        mContext = this;

        // This dialog stays up until the first page finishes loading or the fetch fails.
        progressBar = ProgressDialog.show(mContext, getString(R.string.opening_feed), getString(R.string.opening_feed));

        final Activity activity = this;
        db = new DatabaseHelper(this);

        //Text to Speech
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.ERROR) {
                    Toast.makeText(activity, getString(R.string.tts_init_failed), Toast.LENGTH_SHORT).show();
                } else if (status == TextToSpeech.SUCCESS) {
                    textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            // A pause or rate change sets ttsPaused first, so a piece cut short by
                            // stop() does not advance the position.
                            if (ttsPaused)
                                return;

                            textToSpeech.stop();
                            // For example, with three pieces, finishing piece 0 or 1 speaks the
                            // next one, and finishing piece 2 restores the play button and rewinds
                            // to 0.
                            if (ttsStringPosi < ttsStrings.length - 1) {
                                ttsStringPosi++;
                                speakOut();
                            } else {
                                resetPlayButton(false);
                                ttsStringPosi = 0;
                            }
                        }

                        @Override
                        public void onError(String utteranceId) {
                            //called on the engine's thread: toasts must be shown from the UI thread
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(activity, getString(R.string.tts_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                    // The language check runs only after a successful init because it queries the
                    // engine. It sets ttsError, which speakOut checks before speaking.
                    setTextToSpeechLanguage();
                }
            }
        });
        Intent thisIntent = getIntent(); // gets the previously created intent
        feed = (RssFeedModel) thisIntent.getSerializableExtra("objeto");
        current_url = thisIntent.getStringExtra("current_url");
        // channelURL is taken from the entry's description field and is later sent with each
        // server entry.
        channelURL = feed.description;

        descHTMLold = feed.descHTML; //old full content in HTML

        contentLayout = new LinearLayout(this);
        contentLayout.setBackgroundColor(Color.parseColor(Utiles.nightmode ? "#1D3435" : "#FFFFFF")); // Set the background color
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;

        webView = new WebView(this);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        WebViewClient wvClient = new WebViewClient() {
            // Both error overloads end here, so the message is shown as a toast on every API
            // level.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }

            public void onPageFinished(WebView view, String url) {
                //addition of the theme
                Navigator.this.injectCSS(Utiles.tamFuente, Utiles.nightmode);
                if (Navigator.this.progressBar.isShowing())
                    Navigator.this.progressBar.dismiss();
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each link tapped in the page opens through an ACTION_VIEW intent. Returning true
                // keeps the WebView itself from navigating.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            }
        };
        webView.setWebViewClient(wvClient);

        SeekBar.OnSeekBarChangeListener seekBarChangeListener =
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Changing the rate stops the current piece and restarts the same piece at
                        // the new rate. ttsPaused is held true meanwhile so onDone does not skip
                        // ahead.
                        ttsPaused = true;
                        if (textToSpeech != null) {
                            textToSpeech.stop();
                        }
                        resetPlayButton(false);
                        // The bar runs from 0 to 3. Step 0 maps to half speed and the other steps
                        // are used as the rate itself, so the default step 2 means twice normal
                        // speed.
                        if (progress == 0) {
                            textToSpeech.setSpeechRate(0.5f);
                        } else {
                            textToSpeech.setSpeechRate(progress);
                        }
                        resetPlayButton(true);
                        speakOut();
                        ttsPaused = false;
                    }

                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                };

        ttsRateBar = new SeekBar(this); // make seekbar object
        ttsRateBar.setMax(3);
        ttsRateBar.setProgress(2);
        ttsRateBar.setOnSeekBarChangeListener(seekBarChangeListener); // set listener
        ttsRateBar.setVisibility(View.GONE);

        SeekBar.OnSeekBarChangeListener fontChange =
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Each step is applied at once and persisted, so the next launch reads it
                        // back in onCreate.
                        Utiles.tamFuente = progress;
                        Navigator.this.injectCSS(Utiles.tamFuente, Utiles.nightmode);
                        SharedPreferences spref = mContext.getSharedPreferences("com.syrilor.foo.simplerssreader", Context.MODE_PRIVATE); // 0 - for private mode
                        SharedPreferences.Editor editor = spref.edit();
                        editor.putInt("fontsize", progress);
                        editor.apply();
                    }

                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                };

        fontSizeBar = new SeekBar(this); // make seekbar object
        fontSizeBar.setMax(5);
        fontSizeBar.setProgress(Utiles.tamFuente);
        fontSizeBar.setOnSeekBarChangeListener(fontChange); // set listener
        fontSizeBar.setVisibility(View.GONE);

        loadingBar = new ProgressBar(this);
        loadingBar.setVisibility(View.GONE);
        // Matches the rate bar's initial step 2.
        textToSpeech.setSpeechRate(2f);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        AdView mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mAdView.setVisibility(View.VISIBLE);

        // Views stack top to bottom as ad, speech-rate bar, loading bar, font bar and page, all
        // full width. The bars stay hidden until their menu actions show them.
        contentLayout.addView(mAdView, params);
        contentLayout.addView(ttsRateBar, params);
        contentLayout.addView(loadingBar, params);
        contentLayout.addView(fontSizeBar, params);
        contentLayout.addView(webView, params);
        contentLayout.setVisibility(View.VISIBLE);
        setContentView(contentLayout);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //load the full content of the feed
        feedCompleto();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView's history first and closes the screen only when there is
        // nothing left to go back to.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            //handle back button.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //inject night/day theme and save preferences
    private void injectCSS(int tamFuente, boolean nightmode) {
        // The file name is built from the size step: step 0 gives style-100.css, and step 2 in
        // night mode gives style-120-night.css.
        String cssFile = "style-" + (tamFuente * 10 + 100); // 100,110,120...
        cssFile = (nightmode ? cssFile + "-night" : cssFile) + ".css";

        //save nightmode
        SharedPreferences spref = mContext.getSharedPreferences("com.syrilor.foo.simplerssreader", Context.MODE_PRIVATE); // 0 - for private mode
        SharedPreferences.Editor editor = spref.edit();
        editor.putBoolean("nightmode", nightmode);
        editor.apply();

        try {
            InputStream inputStream = getAssets().open(cssFile);

            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            // The CSS is Base64-encoded so its quotes and line breaks cannot break the JavaScript
            // string literal. The page decodes it with atob and appends it to the head as a new
            // style element.
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

            webView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    // Tell the browser to BASE64-decode the CSS string
                    "style.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(style)" +
                    "})()");
        } catch (Exception error) {
            Toast.makeText(this, error.getMessage().toString(), Toast.LENGTH_LONG).show();
        }
    }

    //opciones menu superior
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_navigator, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // If user modify theme, he/she has to reload feeds.
                if (themeChanged) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("intentURL", current_url);
                    startActivity(intent);
                }
                finish();
                return true;
            case R.id.spritz:
                // toggle between the spritz reader and the previous content
                if (spritzed) {
                    spritzed = false;
                    // Switching back shows descHTMLold, which by then may include the related-news
                    // links.
                    webView.loadDataWithBaseURL("", descHTMLold, "text/html", "UTF-8", "");
                } else {
                    spritzed = true;
                    spritz();
                }
                return true;
            case R.id.action_text2speech:
                // Speaking resumes at ttsStringPosi. Only when it is 0 does speakOut rebuild the
                // pieces.
                ttsPaused = false;
                resetPlayButton(true);
                speakOut();

                return true;
            case R.id.action_text2speech_pause:
                ttsPaused = true;
                resetPlayButton(false);
                if (textToSpeech != null) {
                    textToSpeech.stop();
                }
                return true;
            case R.id.setup_font:
                // The bar is only shown here. Moving it applies and saves the size straight away.
                fontSizeBar.setVisibility(View.VISIBLE);
                return true;
            case R.id.action_openurl:
                Toast.makeText(mContext, getString(R.string.opening_link_wb), Toast.LENGTH_LONG).show();
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(this.feed.link));
                startActivity(i);
                return true;
            case R.id.modo_noche:
                themeChanged = true;
                // Flipping the mode marks themeChanged, so the home action will restart the list.
                Utiles.nightmode = !Utiles.nightmode;
                injectCSS(Utiles.tamFuente, Utiles.nightmode);
                return true;
            case R.id.action_share:
                Toast.makeText(this.findViewById((R.id.action_share)).getContext(), getString(R.string.sharing) + " " + feed.title, Toast.LENGTH_LONG).show();

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, feed.link);
                shareIntent.setType("text/plain");

                this.findViewById((R.id.action_share)).getContext().startActivity(shareIntent);
                return true;
            case R.id.action_save_favorite:
                // A result of -1 from insertSavedFeed is treated as a failed save. Only a
                // successful save is also sent to the server with the favorite flag set.
                if (db.insertSavedFeed(feed.title, feed.descHTML, feed.link, feed.thumbnail, feed.pubDate, 0, feed.category) == -1)
                    Toast.makeText(mContext, getString(R.string.error_saving_favorite), Toast.LENGTH_LONG).show();
                else {
                    FeedExtractor fe = new FeedExtractor();
                    String thumb = (!TextUtils.isEmpty(feed.thumbnail)) ? feed.thumbnail : "";
                    fe.addEntryToServer(feed.link, Utiles.socialId, Utiles.socialService, true, thumb, channelURL, mContext);
                    Toast.makeText(mContext, getString(R.string.feed_saved_favorites), Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        //the engine is only stopped here: it is shut down in onDestroy, so play works again on return
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    //hyperlinks
    public void display_html_links() {
        // The task takes the URL in a one-element array and fetches that page in the background.
        String[] oString = new String[1];
        oString[0] = feed.link;
        new RetrieveLinks(oString, mContext).execute();
    }

    //search in google for related news
    public void search_google() {
        // The entry title becomes the search query; SearchGoogleAsync drops anything from the
        // first "##" on.
        String[] oString = new String[1];
        oString[0] = feed.title;
        new SearchGoogleAsync(oString, mContext).execute();
    }

    public void spritz() {
        StringBuilder sb = new StringBuilder();
        try {
            // The asset is a template: %CONTENT% becomes the plain text of the entry and %TITLE%
            // its title.
            InputStream inputStream = getAssets().open("LectorSpritz.html");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String str = new String(buffer);
            str = str.replace("%CONTENT%", Utiles.html2text(feed.descHTML));
            str = str.replace("%TITLE%", feed.title);
            webView.loadDataWithBaseURL("", str, "text/html", "UTF-8", "");
        } catch (Exception error) {
            Toast.makeText(this, error.getMessage().toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void resetPlayButton(final boolean playing) {
        // The menu changes are posted to the UI thread because this is also called from onDone,
        // which runs on the speech engine's thread.
        new Thread() {
            public void run() {
                Navigator.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // This relies on the menu order: item 0 is play and item 1 is pause.
                        // Playing shows pause and the rate bar, and stopping shows play and hides
                        // the bar.
                        if (!playing) {
                            ttsRateBar.setVisibility(View.GONE);
                            menu.getItem(0).setVisible(true);
                            menu.getItem(1).setVisible(false);
                        } else {
                            ttsRateBar.setVisibility(View.VISIBLE);
                            menu.getItem(1).setVisible(true);
                            menu.getItem(0).setVisible(false);
                        }
                    }
                });
            }
        }.start();
    }

    private void speakOut() {
        // A non-empty ttsError set by setTextToSpeechLanguage blocks all speech and shows its
        // message instead.
        if (!TextUtils.isEmpty(ttsError)) {
            Toast.makeText(this, ttsError, Toast.LENGTH_LONG).show();
            return;
        }

        // The text is split only at the start of a reading, so resuming after a pause continues
        // with the same pieces.
        if (ttsStringPosi == 0) {
            Toast.makeText(this, getString(R.string.speaking), Toast.LENGTH_SHORT).show();
            ttsStrings = Utiles.splitToNChar(feed.title + " " + feed.description, ttsLength);
        }

        // Both paths queue the current piece with QUEUE_ADD, and onDone then advances to the next
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ttsGreater21(ttsStrings[ttsStringPosi]);
        } else {
            ttsUnder20(ttsStrings[ttsStringPosi]);
        }
    }

    @SuppressWarnings("deprecation")
    private void ttsUnder20(String text) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID");
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, map);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void ttsGreater21(String text) {
        String utteranceId = UUID.randomUUID().toString();
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
    }

    private void setTextToSpeechLanguage() {
        Locale voice;
        // The locale comes from the current voice on Lollipop and later, from getLanguage below
        // Jelly Bean MR2, and from getDefaultLanguage in between.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            voice = textToSpeech.getVoice().getLocale();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            voice = textToSpeech.getLanguage();
        } else {
            voice = textToSpeech.getDefaultLanguage();
        }

        if (voice == null) {
            ttsError = getString(R.string.no_lang_selected);
        } else {
            int result = textToSpeech.setLanguage(voice);

            // Missing data and unsupported language each store their own message. Any other result
            // clears ttsError so speaking is allowed.
            if (result == TextToSpeech.LANG_MISSING_DATA) {
                ttsError = getString(R.string.missing_lang);
            } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                ttsError = getString(R.string.lang_not_supported);
            } else {
                ttsError = "";
                textToSpeech.setLanguage(voice);
            }
        }
    }

    private boolean feedCompleto() {
        // The full text is fetched when read equals 2 or no stored HTML exists. Otherwise the
        // stored HTML is shown at once and nothing is fetched.
        if (feed.read == 2 || TextUtils.isEmpty(feed.descHTML)) {
            ttsStringPosi = 0;
            RequestQueue queue = Volley.newRequestQueue(this);
            String uri, st_url = "";

            try {
                // If encoding fails, the id stays empty and the request is still sent.
                st_url = URLEncoder.encode(feed.link, "utf-8");
            } catch (Exception e) {
            }

            uri = "http://feedextract.example/feedextract?id=" + st_url;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, uri,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            String hdr = Utiles.htmlfooter;
                            hdr = hdr.replace("%FEtextlinkFE%", getString(R.string.open_website));
                            hdr = hdr.replace("%FElinkFE%", feed.link);

                            //check if title has subtitle
                            String[] tt = (feed.title + "##").split("##");
                            String taddDate = "<h2>" + TextUtils.htmlEncode(tt[0]) + "</h2><h4>";
                            if (tt.length > 1) {
                                if (!TextUtils.isEmpty(tt[1]))
                                    taddDate += TextUtils.htmlEncode(tt[1]) + "<br>";
                            } else
                                taddDate += TextUtils.htmlEncode(String.valueOf(Utiles.channelName)) + "<br>";
                            String ldate = Utiles.getLocalizedDate(feed.pubDate);
                            if (null != ldate && !TextUtils.isEmpty(ldate)) {
                                taddDate += ldate;
                            }

                            taddDate += "</h4>";
                            String strResponse = response;
                            // When the response contains the error marker after its first
                            // character and a description exists, that description is used
                            // instead. For example, "nullSome text" becomes "Some text". Otherwise
                            // the response's plain text replaces the description used by
                            // text-to-speech.
                            if (response.indexOf("error ocurred!") > 0 && !TextUtils.isEmpty(feed.description)) {
                                if (feed.description.length() >= 4 && feed.description.substring(0, 4).equalsIgnoreCase("null")) {
                                    feed.description = feed.description.substring(4, feed.description.length());
                                }
                                strResponse = feed.description;
                            } else
                                feed.description = Utiles.html2text(response);
                            // Jsoup's relaxed whitelist strips scripts and other tags outside that
                            // list before the text joins the page.
                            strResponse = Jsoup.clean(strResponse, Whitelist.relaxed());
                            feed.descHTML = hdr + Utiles.htmlheader + "<p>" + taddDate + "</p>" + strResponse;
                            //if no oldDescription , use new description as backup
                            if (TextUtils.isEmpty(descHTMLold))
                                descHTMLold = feed.descHTML;

                            // Entries with read 2, or opened from a latest-feeds or search-feeds
                            // list, are inserted as new saved rows and reported to the server.
                            // Other entries only get their stored HTML updated.
                            if (feed.read == 2 || current_url.indexOf("lastfeeds?") > 0 || current_url.indexOf("searchfeeds?") > 0) {
                                db.insertSavedFeed(feed.title, feed.descHTML, feed.link, feed.thumbnail, feed.pubDate, 1, feed.category);
                                FeedExtractor fe = new FeedExtractor();
                                String thumb = (!TextUtils.isEmpty(feed.thumbnail)) ? feed.thumbnail : "";
                                fe.addEntryToServer(feed.link, Utiles.socialId, Utiles.socialService, false, thumb, channelURL, mContext);

                            } else
                                db.updateSavedFeed(feed.link, feed.read, feed.descHTML);

                            db.close();
                            // The page is not loaded here: the related-news task's onPostExecute
                            // loads feed.descHTML with the links appended.
                            search_google();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure, the earlier description is shown with the footer if one exists
                    // and is saved by the same rules as a successful fetch. With no earlier
                    // description, only an error toast appears.
                    vistaCompleta = false;
                    if (progressBar.isShowing())
                        progressBar.dismiss();

                    //if there is an old description, use it as backup
                    if (!TextUtils.isEmpty(descHTMLold)) {
                        String hdr = Utiles.htmlfooter;
                        hdr = hdr.replace("%FEtextlinkFE%", getString(R.string.open_website));
                        hdr = hdr.replace("%FElinkFE%", feed.link);
                        feed.descHTML = hdr + descHTMLold;

                        if (feed.read == 2 || current_url.indexOf("lastfeeds?") > 0 || current_url.indexOf("searchfeeds?") > 0) {
                            db.insertSavedFeed(feed.title, feed.descHTML, feed.link, feed.thumbnail, feed.pubDate, 1, feed.category);
                            FeedExtractor fe = new FeedExtractor();
                            String thumb = (!TextUtils.isEmpty(feed.thumbnail)) ? feed.thumbnail : "";
                            fe.addEntryToServer(feed.link, Utiles.socialId, Utiles.socialService, false, thumb, channelURL, mContext);

                        } else
                            db.updateSavedFeed(feed.link, feed.read, feed.descHTML);

                        db.close();
                        search_google();
                    } else
                        Toast.makeText(mContext, getString(R.string.error_loading_page), Toast.LENGTH_LONG).show();

                }
            }
            );

            queue.add(
                    stringRequest
            );
        } else {
            webView.loadDataWithBaseURL("", feed.descHTML, "text/html", "UTF-8", "");
            return true;
        }
        return true;
    }

    class SearchGoogleAsync extends AsyncTask<Void, Integer, Boolean> {
        private String urlLinks[];
        private String htmlLinks;
        private Context mcontext;

        public SearchGoogleAsync(String[] urls, Context context) {
            mcontext = context;
            urlLinks = urls;
            htmlLinks = "";
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // The query is the title up to its first "##", and at most ten results are requested.
            String urlGoogle = "https://www.google.com/search?q=" + Utiles.URLEscape((urlLinks[0] + "##").split("##")[0]) + "&num=10";

            try {
                Document doc = Jsoup.connect(urlGoogle).userAgent("Jsoup client").timeout(5000).get();
                Elements links = doc.select("a[href]");

                // Set to avoid duplicated links
                Set<String> visitedLinks = new HashSet<String>();

                for (Element link : links) {
                    String urlt = link.text();
                    String urla = link.attr("href");
                    // Only result links are kept: the href must start with "/url?q=", the link
                    // text must not be empty, the class must not start with "_Zkb", and the domain
                    // must not be webcache.googleusercontent.com.
                    if (!link.attr("class").startsWith("_Zkb") && urla.startsWith("/url?q=") && !TextUtils.isEmpty(urlt) &&
                            !Utiles.findDomainName(urla).equalsIgnoreCase("webcache.googleusercontent.com")) {
                        String target = urla.replace("/url?q=", "") + "\"";
                        int ssa = target.indexOf("&sa");
                        if (ssa > -1)
                            target = target.substring(0, ssa);
                        visitedLinks.add("<p><a href=\"" + TextUtils.htmlEncode(target) + "\">" + TextUtils.htmlEncode(urlt) + "</a><br>" + TextUtils.htmlEncode(String.valueOf(Utiles.findDomainName(urla))) + "</p>");
                    }
                }

                for (String u : visitedLinks) {
                    htmlLinks += u;
                }
            } catch (Exception e) {
                // Any failure replaces the whole list with the load-error message, which still
                // appears under the related-news heading.
                htmlLinks = mcontext.getString(R.string.error_loading_page);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            htmlLinks = "<br><b><u>" + mcontext.getString(R.string.related_news) + ":</u></b><br>" + htmlLinks;
            // Saving the combined page in descHTMLold lets the Spritz toggle return to it, related
            // links included.
            descHTMLold = feed.descHTML + htmlLinks;
            webView.loadDataWithBaseURL("", feed.descHTML + htmlLinks, "text/html", "UTF-8", "");
        }

    }

    class RetrieveLinks extends AsyncTask<Void, Integer, Boolean> {
        private String urlLinks[];
        private String htmlLinks;
        private Context mcontext;

        public RetrieveLinks(String[] urls, Context context) {
            mcontext = context;
            urlLinks = urls;
            htmlLinks = "";
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                URL url = new URL(urlLinks[0]);
                URLConnection urlConnection = url.openConnection();
                InputStream in = urlConnection.getInputStream();
                String htmlStr = Utiles.getStringFromInputStream(in);

                Document doc = Jsoup.parse(htmlStr);
                Elements links = doc.select("a[href]");

                for (Element link : links) {
                    // Every anchor on the fetched page is listed with its href and text
                    // HTML-encoded, one per line, in page order.
                    htmlLinks += "<a href=\"" + TextUtils.htmlEncode(link.attr("href")) + "\">" + TextUtils.htmlEncode(link.text()) + "</a><br>";
                }
            } catch (Exception e) {
                htmlLinks = mcontext.getString(R.string.error_loading_page);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list replaces the whole page, and no stylesheet is injected until the load
            // finishes.
            webView.loadDataWithBaseURL("", htmlLinks, "text/html", "UTF-8", "");
        }

    }

}

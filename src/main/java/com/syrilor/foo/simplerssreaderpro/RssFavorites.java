/*
 * Shows the user's saved feed channels in a pull-to-refresh list and lets them add an RSS address
 * or a Twitter handle or search as a new channel. Each load runs GetUserChannels, which clears the
 * shared favoritesList on the UI thread and downloads the server's channel list for
 * Utiles.socialId in the background. Back on the UI thread, it keeps the server entries that match
 * a local database row by URL, then builds a fresh FavoritesAdapter over the list. If the load
 * fails or returns nothing usable, it shows every local favorite instead. The add dialogs check
 * for duplicates against that same list, insert into the database, append to the adapter if it
 * exists, and register the feed through FeedExtractor.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import database.DatabaseHelper;
import database.model.Favorite;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import view.FavoritesAdapter;

public class RssFavorites extends AppCompatActivity {

    /**
     * Shared by the loader and both add dialogs: it is cleared and refilled on each load, appended
     * to after a successful add, and used as the duplicate-check source.
     */
    private List<Favorite> favoritesList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private FavoritesAdapter mAdapter;
    private DatabaseHelper db;
    /**
     * Holds the last address typed into either add dialog, rewritten into its final feed URL
     * before the duplicate check and the insert.
     */
    private String url;
    private ArrayList<Favorite> itemsData;
    private Context mContext;
    private SwipeRefreshLayout mSwipeLayout;
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The font size and night mode are read with defaults 0 and false when unset. The theme is
        // applied before super.onCreate and setContentView, so the inflated views pick it up.
        SharedPreferences preferencias = getSharedPreferences(
                "com.syrilor.foo.simplerssreader", Context.MODE_PRIVATE);
        Utiles.tamFuente = preferencias.getInt("fontsize",0);
        Utiles.nightmode = preferencias.getBoolean("nightmode",false);
        setTheme(Utiles.nightmode ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss_favorites);
        // The activity is kept as a context for the dialog listeners and the background task,
        // where this refers to the inner object.
        mContext=this;
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Pull-to-refresh starts a full reload, which empties favoritesList and replaces
                // the adapter when it finishes.
                new GetUserChannels(Utiles.socialId, mContext).execute((Void) null);
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        db = new DatabaseHelper(this);
        // First load; mAdapter stays null and the list stays empty until this task's onPostExecute
        // runs.
        new GetUserChannels(Utiles.socialId, mContext).execute((Void) null);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_favorites, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The up arrow closes this screen and returns to the previous one in the back
                // stack.
                this.finish();
                return true;

            case R.id.mnu_explore_rss:
                Intent myIntent = new Intent(this,RssSearch.class);
                startActivity(myIntent);
                return true;

            case R.id.mnu_add_rss:
                // Adding a channel needs a signed-in social id and a network connection; otherwise
                // only a toast is shown and no dialog opens.
                if (TextUtils.isEmpty(Utiles.socialId)){
                    Toast.makeText(mContext, mContext.getString(R.string.error_addchan_nouser),Toast.LENGTH_LONG).show();
                }else{
                    if (!Utiles.isNetworkConnected(mContext)){
                        Toast.makeText(mContext,mContext.getString(R.string.no_internet),Toast.LENGTH_LONG).show();
                    }else{
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                        dlgAlert.setTitle(getString(R.string.alert_add_rss));
                        dlgAlert.setMessage(getString(R.string.alert_enter_rss));
                        // The EditText is final so the positive-button listener can read what was
                        // typed after the dialog is shown.
                        final EditText input = new EditText(this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        input.setLayoutParams(lp);
                        dlgAlert.setView(input);
                        dlgAlert.setPositiveButton(getString(R.string.alert_button_save),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Runs when Save is pressed; empty text shows an error
                                        // toast and adds nothing.
                                        url = input.getText().toString();
                                        if (TextUtils.isEmpty(url)) {
                                            Toast.makeText(mContext,getString(R.string.enter_valid_rss),Toast.LENGTH_LONG).show();
                                        } else {
                                            if ((!url.toLowerCase().startsWith("http://")) && (!url.toLowerCase().startsWith("https://"))){
                                                url = "https://"+url;
                                            }
                                            boolean esNuevo = true;
                                            for(Favorite f: favoritesList){
                                                // The address, with the scheme that is stored with
                                                // it, trimmed and lowercased, is compared with each
                                                // stored URL.
                                                if (f.getURL().trim().toLowerCase().equals(url.trim().toLowerCase())){
                                                    esNuevo=false;
                                                    break;
                                                }
                                            }
                                            if (!esNuevo){
                                                Toast.makeText(mContext, getString(R.string.error_url_exists), Toast.LENGTH_LONG).show();
                                            }else{
                                                // The three extra columns start empty; the code
                                                // treats a returned id of -1 as a failed insert.
                                                long favoriteId = db.insertFavorite(url,"","","");
                                                if (favoriteId==-1){
                                                    Toast.makeText(mContext,getString(R.string.error_adding_rss),Toast.LENGTH_LONG).show();
                                                }else {
                                                    Toast.makeText(mContext, getString(R.string.rss_saved), Toast.LENGTH_LONG).show();
                                                    Favorite nFav = new Favorite();
                                                    nFav.setId(favoriteId);
                                                    nFav.setURL(url);
                                                    // mAdapter is assigned only in onPostExecute: before
                                                    // the first channel load has finished, that load
                                                    // lists the new channel.
                                                    if (mAdapter != null) {
                                                        favoritesList.add(nFav);
                                                        // The new row is appended at the end, so with three
                                                        // channels listed it is announced at position 3.
                                                        mAdapter.notifyItemInserted(favoritesList.size() - 1);
                                                    }
                                                    FeedExtractor fe = new FeedExtractor();
                                                    // The RSS path only registers the feed with the
                                                    // server through FeedExtractor. The Twitter path
                                                    // also links the new channel to the current user.
                                                    fe.addRSStoServer(mContext, url);
                                                }
                                            }
                                        }
                                    } //ok
                                });
                        dlgAlert.setNegativeButton(getString(R.string.alert_button_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Cancel only closes the dialog; nothing is stored.
                                        dialog.cancel();
                                    } //cancel
                                });
                        dlgAlert.show();
                    }
                }
                // The menu event counts as handled whether or not the dialog was shown.
                return true;

            case R.id.mnu_add_twitter:
                if (TextUtils.isEmpty(Utiles.socialId)){
                    Toast.makeText(mContext, mContext.getString(R.string.error_addchan_nouser),Toast.LENGTH_LONG).show();
                }else{
                    if (!Utiles.isNetworkConnected(mContext)){
                        Toast.makeText(mContext,mContext.getString(R.string.no_internet),Toast.LENGTH_LONG).show();
                    }else{
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                        dlgAlert.setTitle(getString(R.string.alert_add_twitter));
                        dlgAlert.setMessage(getString(R.string.alert_enter_twitter));
                        final EditText input = new EditText(this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        input.setLayoutParams(lp);
                        dlgAlert.setView(input);
                        dlgAlert.setPositiveButton(getString(R.string.alert_button_save),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Same flow as the RSS dialog, except that the typed text
                                        // is rewritten into a twitrss.me feed URL instead of
                                        // getting a scheme.
                                        url = input.getText().toString();
                                        if (TextUtils.isEmpty(url)) {
                                            Toast.makeText(mContext,getString(R.string.enter_valid_rss),Toast.LENGTH_LONG).show();
                                        } else {
                                            // The text is non-empty here because of the isEmpty
                                            // check above, so substring(0, 1) cannot throw.
                                            // "@name" becomes the user-to-RSS feed of the
                                            // escaped handle without the '@'. Any other text
                                            // becomes an escaped search term, and both branches
                                            // below build the same URL. The feed URL is what is
                                            // compared with the stored ones.
                                            if (url.substring(0, 1).equalsIgnoreCase("@")) {
                                                // For example, "@somebody" gives the user-to-RSS URL
                                                // with user=somebody, after Utiles.URLEscape has
                                                // escaped the handle.
                                                url = "https://twitrss.me/twitter_user_to_rss/?user=" + Utiles.URLEscape(url.substring(1, url.length()));
                                            }else{
                                                if (url.toLowerCase().indexOf("www.facebook")>0){
                                                    url = "https://twitrss.me/twitter_search_to_rss/?term=" + Utiles.URLEscape(url);
                                                }else{
                                                    url = "https://twitrss.me/twitter_search_to_rss/?term=" + Utiles.URLEscape(url);
                                                }
                                            }
                                            boolean esNuevo = true;
                                            for(Favorite f: favoritesList){
                                                // Matching is trimmed and case-insensitive, so a
                                                // handle that differs only in letter case counts as
                                                // already saved.
                                                if (f.getURL().trim().toLowerCase().equals(url.trim().toLowerCase())){
                                                    esNuevo=false;
                                                    break;
                                                }
                                            }
                                            if (!esNuevo){
                                                Toast.makeText(mContext, getString(R.string.error_url_exists), Toast.LENGTH_LONG).show();
                                            }else{
                                                long favoriteId = db.insertFavorite(url,"","","");
                                                if (favoriteId==-1){
                                                    Toast.makeText(mContext,getString(R.string.error_adding_twitter),Toast.LENGTH_LONG).show();
                                                }else {
                                                    Toast.makeText(mContext, getString(R.string.twitter_saved), Toast.LENGTH_LONG).show();
                                                    Favorite nFav = new Favorite();
                                                    nFav.setId(favoriteId);
                                                    nFav.setURL(url);
                                                    if (mAdapter != null) {
                                                        favoritesList.add(nFav);
                                                        mAdapter.notifyItemInserted(favoritesList.size() - 1);
                                                    }
                                                    FeedExtractor fe = new FeedExtractor();
                                                    fe.addRSStoServer(mContext, url);
                                                    // Unlike the RSS path, this one also calls
                                                    // addUserChannel with the current socialId and the
                                                    // new feed URL.
                                                    fe.addUserChannel(mContext, Utiles.socialId, url);
                                                }
                                            }
                                        }
                                    } //ok
                                });
                        dlgAlert.setNegativeButton(getString(R.string.alert_button_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    } //cancel
                                });
                        dlgAlert.show();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }



    /**
     * Three steps run in order. onPreExecute decides on the UI thread whether to go online,
     * doInBackground fetches the raw JSON on a worker thread, and onPostExecute rebuilds the list
     * and adapter on the UI thread. The Boolean result is false when there is no network or the
     * request failed.
     */
    private class GetUserChannels extends AsyncTask<Void, Integer, Boolean> {
        private boolean inetActive=false;
        private String jsonString;
        private Context mcontext;
        private String socialId;

        public GetUserChannels(String user, Context c) {
            socialId = user;
            mcontext=c;
        }

        @Override
        protected void onPreExecute() {
            // The list is emptied before loading, so repeated refreshes rebuild it from scratch
            // instead of appending duplicates.
            mSwipeLayout.setRefreshing(true);
            favoritesList.clear();
            // Both the "*" test and a missing connection leave inetActive false. doInBackground
            // then returns false at once, and onPostExecute lists only local favorites.
            if (socialId=="*"){
                inetActive=false;
            }else{
                if (!Utiles.isNetworkConnected(mcontext)) {
                    inetActive=false;
                    Toast.makeText(mcontext, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }else{
                    inetActive=true;
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean load = true;
            // inetActive was set in onPreExecute, which the task framework always runs before this
            // method.
            if (!inetActive) { return false; }
            InputStream in = null;
            try {
                // The escaped social id and Utiles.socialService are sent as query parameters, and
                // the whole response body becomes jsonString.
                URL url = new URL("https://channels.example/getupdatedchannelsforuser?id=" + Utiles.URLEscape(socialId) + "&origen=" + Utiles.socialService);
                in = url.openConnection().getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder out = new StringBuilder();
                String line;
                // readLine drops line endings, so a '\n' is added back after each line; the JSON
                // parse that follows ignores this whitespace anyway.
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                    out.append('\n');
                }
                jsonString = out.toString();
            } catch (Exception e) {
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, getString(R.string.error_loading_page),Toast.LENGTH_LONG).show();
                    }
                });
                // A failed request makes onPostExecute fall back to local favorites.
                load = false;
            } finally {
                // The stream is closed on both the success and the error path, and any error while
                // closing is ignored.
                try { if (in != null) in.close(); } catch (Exception e) { }
            }
            return load;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mSwipeLayout.setRefreshing(false);
            if (!success) {
                // Failure path: every stored favorite is listed, with no new-content markers.
                favoritesList.addAll(db.getAllFavorites());
                // A new adapter and layout manager are set on each load, replacing whatever the
                // previous load or an add had shown.
                mAdapter = new FavoritesAdapter(mContext, favoritesList);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                mRecyclerView.setLayoutManager(mLayoutManager);
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                mRecyclerView.setAdapter(mAdapter);
                // Registering the list lets long presses on its items raise context-menu events
                // for this activity.
                registerForContextMenu(mRecyclerView);
            } else{
                // Marca con '*' los canales con novedades desde la última consulta local
                Gson gson = new Gson();
                try {
                    // The TypeToken keeps the generic element type, so Gson builds Favorite
                    // objects. An empty body gives null here, and malformed JSON is caught and
                    // also gives null.
                    itemsData = gson.fromJson(jsonString, new TypeToken<List<Favorite>>(){}.getType());
                } catch (Exception e) {
                    itemsData = null;
                }
                // An empty server array, an empty answer or one that isn't a list of channels falls
                // back to every local favorite, the same as a failed load.
                if (itemsData != null && itemsData.size()>0){
                    for (int i = 0; i < itemsData.size(); i++) {
                        Favorite fav = itemsData.get(i);
                        String online_timestamp = fav.getTimestamp();
                        // Each server entry is matched to a local row by its URL. Entries with no
                        // local row (-1) are skipped, so only channels present in both appear, in
                        // the server's order.
                        int favId = db.getFavoriteIdByLink(fav.getURL());
                        if (favId != -1){
                            Favorite elFav = db.getFavorite(favId);
                            // The server's thumbnail replaces the local one before any marker is
                            // added.
                            elFav.setThumb(fav.getThumb());
                            String local_timestamp = elFav.getLastquery();
                            String fechaSql="yyyy-MM-dd HH:mm:ss";
                            try {
                                // Both timestamps use the same SQL-style pattern, and
                                // Locale.ENGLISH keeps parsing independent of the device language.
                                SimpleDateFormat sdf = new SimpleDateFormat(fechaSql, Locale.ENGLISH);
                                Date on_timestamp = sdf.parse(online_timestamp);
                                Date lc_timestamp = sdf.parse(local_timestamp);
                                // The check is strictly later: an online time of 10:05:00 against
                                // a local last query of 10:00:00 turns thumb "t" into "*t", while
                                // equal times leave it unmarked.
                                if (on_timestamp.after(lc_timestamp)) {
                                    elFav.setThumb("*" + elFav.getThumb());
                                }
                            } catch (Exception e) {
                            } finally {
                                // The finally block lists the channel even when either timestamp
                                // is missing or fails to parse; such a channel just gets no
                                // marker.
                                favoritesList.add(elFav);
                            }
                        }
                    }
                }else{
                    // This branch also covers a server answer of an empty array.
                    favoritesList.addAll(db.getAllFavorites());
                }
                // Built after both branches so the adapter sees the list as finally filled, even
                // when no server entry matched and the list is empty.
                mAdapter = new FavoritesAdapter(mContext, favoritesList);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                mRecyclerView.setLayoutManager(mLayoutManager);
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                mRecyclerView.setAdapter(mAdapter);
                registerForContextMenu(mRecyclerView);
            }
        }

    } //AsyncTask





}

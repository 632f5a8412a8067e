/*
 * Fetches lists of channels as JSON from a web service and shows them in a RecyclerView through
 * RssSearchAdapter. The "numtab" argument selects the mode: 0 loads categories for the app
 * language on creation, 1 shows a search box and loads matches when the button is pressed or the
 * list is refreshed, and 2 loads the user's own channels by social id and service. Each load is a
 * FetchFeedTask, which checks the network on the UI thread, downloads in the background, then
 * parses with Gson and installs a new adapter. Unfinished tasks are cancelled when the view is
 * destroyed. The fragment also acts as the FavoriteFeedsCallBack handed to the adapter and reloads
 * the current mode when it is called.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import database.model.SearchChannelsModel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import view.RssSearchAdapter;

public class RssSearchFragment extends Fragment implements FavoriteFeedsCallBack {

    /**
     * Activity base context, used for the layout manager, toasts, the network check and the
     * adapter.
     */
    private Context context;
    private EditText txsearch;
    private Button btnsearch;
    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView recyclerView;
    /**
     * Mode chosen from the arguments; 0, 1 and 2 are handled, and any other value loads nothing.
     */
    private int numtab = 0;
    private ArrayList<SearchChannelsModel> itemsData;
    private RssSearchAdapter adapter;
    /**
     * One handle per kind of request, kept so onDestroyView can cancel whichever is still running.
     */
    private AsyncTask searchTask;
    private AsyncTask myChannelsTask;
    private AsyncTask categoriesTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity().getBaseContext();
        View root = inflater.inflate(R.layout.fragment_rss_search, container, false);

        txsearch = (EditText) root.findViewById(R.id.txsearch);
        btnsearch = (Button) root.findViewById(R.id.btnsearch);
        mSwipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);

        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        // Put the value passed in bundle as parameter in the Fragment.
        numtab = getArguments().getInt("numtab", 0);
        switch (numtab) {
            case 0:
                txsearch.setVisibility(View.GONE);
                btnsearch.setVisibility(View.GONE);
                // Only the devmode query value, 1 or 0, differs between the two requests.
                if (Utiles.devMode)
                    categoriesTask = new FetchFeedTask(new String[]{"http://feeds-api.example/listcategories?lang=" + Utiles.app_lang + "&devmode=1"}).execute((Void) null);
                else
                    categoriesTask = new FetchFeedTask(new String[]{"http://feeds-api.example/listcategories?lang=" + Utiles.app_lang + "&devmode=0"}).execute((Void) null);
                break;
            case 1:
                txsearch.setVisibility(View.VISIBLE);
                btnsearch.setVisibility(View.VISIBLE);
                break;
            case 2:
                txsearch.setVisibility(View.GONE);
                btnsearch.setVisibility(View.GONE);
                myChannelsTask = new FetchFeedTask(new String[]{"http://feeds-api.example/searchchannels?search=&id=" + Utiles.socialId + "&origen=" + Utiles.socialService}).execute((Void) null);
                break;
        }


        // Pull-to-refresh repeats the current mode's request.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refrescar();
            }
        });

        btnsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is visible only in mode 1, so in practice it starts a search.
                switch (numtab) {
                    case 0:
                        categoriesTask = new FetchFeedTask(new String[]{"http://feeds-api.example/listcategories?lang=" + Utiles.app_lang}).execute((Void) null);
                        break;
                    case 1:
                        searchChannel();
                        break;
                    case 2:
                        myChannelsTask = new FetchFeedTask(new String[]{"http://feeds-api.example/searchchannels?search=&id=" + Utiles.socialId + "&origen=" + Utiles.socialService}).execute((Void) null);
                        break;
                }
            }
        });
        return root;
    }

    // Refresh Function
    public void refrescar() {
        // Sends the same requests as onCreateView; mode 1 searches the text currently in the box.
        switch (numtab) {
            case 0:
                if (Utiles.devMode)
                    categoriesTask = new FetchFeedTask(new String[]{"http://feeds-api.example/listcategories?lang=" + Utiles.app_lang + "&devmode=1"}).execute((Void) null);
                else
                    categoriesTask = new FetchFeedTask(new String[]{"http://feeds-api.example/listcategories?lang=" + Utiles.app_lang + "&devmode=0"}).execute((Void) null);
                break;
            case 1:
                searchChannel();
                break;
            case 2:
                myChannelsTask = new FetchFeedTask(new String[]{"http://feeds-api.example/searchchannels?search=&id=" + Utiles.socialId + "&origen=" + Utiles.socialService}).execute((Void) null);
                break;
        }

        return;
    }

    @Override
    public void onFavoriteFeedsClick() {
        refrescar();
    }

    private void searchChannel() {
        String[] sureq = new String[1];
        // The text is put through Utiles.stripAccents and then URL-encoded as UTF-8, so "rss news"
        // is sent as "rss+news".
        sureq[0] = Utiles.stripAccents(txsearch.getText().toString());
        try {
            sureq[0] = URLEncoder.encode(sureq[0], "utf-8");
        } catch (Exception e) {
            // keep the unencoded search text
        }
        // The own-channels request uses this same endpoint with an empty search term.
        sureq[0] = "http://feeds-api.example/searchchannels?search=" + sureq[0] + "&id=" + Utiles.socialId + "&origen=" + Utiles.socialService;
        searchTask = new FetchFeedTask(sureq).execute((Void) null);

        return;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Prevent null pointer exception if one of the asynctasks have not triggered yet
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
        }
        if (myChannelsTask != null && myChannelsTask.getStatus() != AsyncTask.Status.FINISHED) {
            myChannelsTask.cancel(true);
        }
        if (categoriesTask != null && categoriesTask.getStatus() != AsyncTask.Status.FINISHED) {
            categoriesTask.cancel(true);
        }
        // On the first run, open the main activity when leaving.
        if (Utiles.firstTime) {
            Utiles.firstTime = false;
            startActivity(new Intent(context, MainActivity.class));
        }
    }

    // ================
    // Private classes
    // ================
    private class FetchFeedTask extends AsyncTask<Void, Integer, Boolean> {

        private String[] urlLinks;

        /**
         * Set on the UI thread in onPreExecute and read by doInBackground, which skips the
         * download when it is false.
         */
        private boolean inetActive = false;
        /**
         * Body of the last URL read; each URL overwrites it, so only the final response is parsed.
         */
        String jsonString = "";

        public FetchFeedTask(String[] urlLinks) {
            this.urlLinks = urlLinks;
        }

        @Override
        protected void onPreExecute() {
            // The refresh spinner shows for the whole load and is turned off in onPostExecute.
            mSwipeLayout.setRefreshing(true);
            if (!Utiles.isNetworkConnected(context)) {
                Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            } else {
                inetActive = true;
            }

        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            if (!inetActive) {
                return false;
            }

            boolean result = false;
            // Each non-empty URL is read in full with lines joined by '\n'; the first failure
            // returns false at once, a blank URL still counts as success, and an empty array
            // returns false.
            for (int i = 0; i < urlLinks.length; i++) {

                String urlLink = urlLinks[i].trim();
                if (!TextUtils.isEmpty(urlLink)) {
                    InputStream input = null;
                    try {
                        URL url = new URL(urlLink);
                        URLConnection connection = url.openConnection();

                        input = connection.getInputStream();

                        BufferedReader r = new BufferedReader(new InputStreamReader(input));

                        StringBuilder total = new StringBuilder();
                        String line;
                        while ((line = r.readLine()) != null) {
                            total.append(line).append('\n');
                        }
                        jsonString = total.toString();

                    } catch (Exception e) {
                        // Toasts can't be shown from this background thread; onPostExecute reports the error
                        return false;
                    } finally {
                        // The stream is closed whether the read succeeded or failed; errors while
                        // closing are ignored.
                        try { if (input != null) input.close(); } catch (Exception e) { }
                    }
                }
                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mSwipeLayout.setRefreshing(false);
            ArrayList<SearchChannelsModel> parsed = null;
            try {
                // An empty body makes Gson return null and a malformed one throws, so either way
                // parsed stays null.
                parsed = new Gson().fromJson(jsonString, new TypeToken<List<SearchChannelsModel>>() {
                }.getType());
            } catch (Exception e) {
                // an answer that isn't a list of channels counts as a failed load
            }
            // Each successful load replaces the adapter and its item list; a failed download or
            // parse leaves the current list in place and shows an error.
            if (result && parsed != null) {
                itemsData = parsed;
                adapter = new RssSearchAdapter(itemsData, context, mLayoutManager, RssSearchFragment.this);
                recyclerView.setAdapter(adapter);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
            } else {
                String message = getString(R.string.error_loading_page);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}

/*
 * Lists feed-directory search results and lets the user browse categories, open a feed, or add and
 * remove it from their favorites. Each row's rss_link decides its kind: "Back" returns through the
 * callback, "Feeds:" names a category whose channels GetChannelsByCategory loads from the
 * directory server and installs as the new list, and any other row is a feed. For a feed, the
 * title and description open MainActivity with its URL. The icon button toggles the favorite in
 * the local database and on the server, using the text in the cates field to remember whether the
 * row shows as added. In dev mode the cates and caten fields are visible and the context menu
 * sends category changes to the server.
 */
package view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrilor.foo.simplerssreaderpro.FavoriteFeedsCallBack;
import com.syrilor.foo.simplerssreaderpro.FeedExtractor;
import com.syrilor.foo.simplerssreaderpro.MainActivity;
import com.syrilor.foo.simplerssreaderpro.R;
import com.syrilor.foo.simplerssreaderpro.Utiles;

import database.DatabaseHelper;
import database.model.Favorite;
import database.model.SearchChannelsModel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class RssSearchAdapter extends RecyclerView.Adapter<RssSearchAdapter.ViewHolder> {
    /**
     * Replaced by each successful category load; listeners and the menu read rows through this
     * field.
     */
    private List<SearchChannelsModel> itemsData;
    private Context mContext;
    /**
     * Row index set by a long press on the icon or by opening the context menu; the dev-mode menu
     * reads it.
     */
    private int position;
    /**
     * Scrolled back to the top after a category loads.
     */
    public RecyclerView.LayoutManager lm;
    /**
     * Category of the list now shown; starts empty and is set only after a successful load.
     */
    private String selcat="";
    /**
     * May be null; each use is guarded by a null check.
     */
    FavoriteFeedsCallBack callback;

    public RssSearchAdapter(List<SearchChannelsModel> itemsData, Context context, RecyclerView.LayoutManager linearlm, FavoriteFeedsCallBack favoriteFeedsCallBack) {
        this.itemsData = itemsData;
        this.lm = linearlm;
        this.callback = favoriteFeedsCallBack;
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the row is created without the RecyclerView's layout
        // params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_rss_search, null);
        ViewHolder viewHolderSearch = new ViewHolder(v);
        return viewHolderSearch;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        final SearchChannelsModel itemsView = itemsData.get(position);
        // First character of the title; a title starting with # gets the delete icon and the
        // ic_delete marker, and the # is stripped from the displayed title. Titles must be
        // non-empty, as substring(0, 1) throws on an empty string.
        final String rssType = itemsView.getRss_titulo().substring(0, 1);


        viewHolder.txtitle.setText(itemsView.getRss_titulo().replace("#",""));
        if (!TextUtils.isEmpty(itemsView.getRss_desc())) {
            // Shows the link, with the description on a second line when there is one.
            viewHolder.txdesc.setText(itemsView.getRss_link() + "\n" + itemsView.getRss_desc());
        } else {
            viewHolder.txdesc.setText(itemsView.getRss_link());
        }
        viewHolder.txtURL.setText(itemsView.getURL());

        // This image view is always hidden; imgAddChannel carries the row's action icon.
        viewHolder.imgViewIcon.setVisibility(View.GONE);
        // Sets the icon by row kind: an arrow for Back, a folder for a category, delete for a
        // #-prefixed feed and add otherwise. In dev mode the Back row shows the selected category
        // in cates, clearing both fields when it is NO CATEGORY, and a category row shows its own
        // title.
        if (itemsView.getRss_link().equalsIgnoreCase("Back")) {
            if (Utiles.devMode) {
                if (selcat.equalsIgnoreCase("NO CATEGORY")) {
                    viewHolder.txcates.setText("");
                    viewHolder.txcaten.setText("");
                } else {
                    viewHolder.txcates.setText(selcat);
                }
            }
            viewHolder.imgAddChannel.setImageResource(R.drawable.ic_arrowback);
        } else if (itemsView.getRss_link().equalsIgnoreCase("Feeds:")) {
            if (Utiles.devMode) { viewHolder.txcates.setText(itemsView.getRss_titulo()); }
            viewHolder.imgAddChannel.setImageResource(R.drawable.ic_folder);
        } else if (rssType.equalsIgnoreCase("#")) {
            viewHolder.imgAddChannel.setImageResource(R.drawable.ic_delete);
            // The text ic_delete in cates is the state flag the icon click reads to choose between
            // removing and adding.
            viewHolder.txcates.setText("ic_delete");
        } else {
            viewHolder.imgAddChannel.setImageResource(R.drawable.ic_add_channel);
            viewHolder.txcates.setText("");
        }
        viewHolder.imgAddChannel.setLongClickable(true);

        // Title and description taps behave alike: Back calls the callback, a category row starts
        // a category load, and a feed opens MainActivity with its URL under intentURL.
        viewHolder.txtitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (itemsView.getRss_link().equalsIgnoreCase("Back")) {
                    if (callback != null) { callback.onFavoriteFeedsClick(); }
                } else {
                    if (itemsView.getRss_link().equalsIgnoreCase("Feeds:")) {
                        new GetChannelsByCategory(itemsView.getRss_titulo(), mContext, lm).execute();
                    } else {
                        Intent _intent = new Intent(view.getContext(), MainActivity.class);
                        _intent.putExtra("intentURL", itemsView.getURL());
                        view.getContext().startActivity(_intent);
                    }
                }
            }
        });

        viewHolder.txdesc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (itemsView.getRss_link().equalsIgnoreCase("Back")) {
                    if (callback != null) { callback.onFavoriteFeedsClick(); }
                } else {
                    if (itemsView.getRss_link().equalsIgnoreCase("Feeds:")) {
                        new GetChannelsByCategory(itemsView.getRss_titulo(), mContext, lm).execute();
                    } else {
                        Intent _intent = new Intent(view.getContext(), MainActivity.class);
                        _intent.putExtra("intentURL", itemsView.getURL());
                        view.getContext().startActivity(_intent);
                    }
                }
            }
        });

        // The icon adds or removes a feed only when a social id is set and the network is up; Back
        // and category rows act as they do on a title tap.
        viewHolder.imgAddChannel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                    if (itemsView.getRss_link().equalsIgnoreCase("Back")) {
                        if (callback != null) { callback.onFavoriteFeedsClick(); }
                    } else {
                        if (itemsView.getRss_link().equalsIgnoreCase("Feeds:")) {
                            new GetChannelsByCategory(itemsView.getRss_titulo(), mContext, lm).execute();
                        } else {
                            if (TextUtils.isEmpty(Utiles.socialId)) {
                                Toast.makeText(mContext, mContext.getString(R.string.error_addchan_nouser), Toast.LENGTH_LONG).show();
                            } else {
                                if (Utiles.isNetworkConnected(mContext)) {
                                    List<Favorite> allFavorite = new ArrayList<Favorite>();
                                    Favorite current = null;
                                    boolean sInsert = true;
                                    // Reads the row through the position captured at bind time.
                                    SearchChannelsModel curr = itemsData.get(position);
                                    String URL = curr.getURL();
                                    String Title = curr.getRss_titulo();
                                    DatabaseHelper dbhelper = new DatabaseHelper(mContext);
                                    // Finds an existing favorite whose URL matches once both are
                                    // trimmed and lower-cased, so a stray space or a case
                                    // difference still counts as the same feed; a match clears
                                    // sInsert and keeps that favorite for deletion.
                                    allFavorite.addAll(dbhelper.getAllFavorites());
                                    for (Favorite fav : allFavorite) {
                                        if (fav.getURL().trim().toLowerCase().equals(URL.trim().toLowerCase())) {
                                            sInsert = false;
                                            current = fav;
                                            break;
                                        }
                                    }

                                    // When the row is marked as added, the icon flips back to add,
                                    // the local favorite is deleted if one matched, and the
                                    // channel is removed on the server by URL even when no local
                                    // copy existed.
                                    if (viewHolder.txcates.getText().toString().equalsIgnoreCase("ic_delete")) {
                                        viewHolder.imgAddChannel.setImageResource(R.drawable.ic_add_channel);
                                        viewHolder.txcates.setText("");
                                        if (!sInsert) {
                                            dbhelper.deleteFavorite(current);
                                        }
                                        FeedExtractor feed = new FeedExtractor();
                                        feed.delUserChannel(mContext,Utiles.socialId,URL);
                                        Toast.makeText(mContext, mContext.getString(R.string.removed), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Only a URL not yet saved is inserted, and the icon flips
                                        // to delete before the insert result is known;
                                        // insertFavorite returning -1 reports failure, otherwise
                                        // the new id fills a Favorite added to the local
                                        // allFavorite list.
                                        if (sInsert) {
                                        viewHolder.imgAddChannel.setImageResource(R.drawable.ic_delete);
                                        viewHolder.txcates.setText("ic_delete");
                                        long res = dbhelper.insertFavorite(URL, "", Title, "");
                                        if (res == -1) {
                                            Toast.makeText( mContext, mContext.getString(R.string.error_adding_rss), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(mContext, mContext.getString(R.string.rss_saved), Toast.LENGTH_LONG).show();
                                            Favorite newFavorite = new Favorite();
                                            newFavorite.setId(res);
                                            newFavorite.setURL(URL);
                                            newFavorite.setTitle(Title);
                                            allFavorite.add(newFavorite);
                                        }
                                    }
                                        else {
                                            // An already saved URL still reports success.
                                            Toast.makeText(mContext, mContext.getString(R.string.rss_saved), Toast.LENGTH_LONG).show();
                                        }
                                    // The server add runs both after an insert and when the URL
                                    // was already saved.
                                    FeedExtractor feeder = new FeedExtractor();
                                        feeder.addRSStoServer(mContext,URL);
                                    }

                                } else {
                                    Toast.makeText(mContext, mContext.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
            }
        });

        // Stores the row index without consuming the long press.
        viewHolder.imgAddChannel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                setPosition(position);
                return false;
            }
        });
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getItemCount() {
        return itemsData.size();
    }

    /**
     * Loads one category's channels in three steps: onPreExecute checks the network and empties
     * the list, doInBackground downloads the JSON text, and onPostExecute parses it and installs
     * it with a Back row on top. The later steps read the inetActive flag set by the first.
     */
    private class GetChannelsByCategory extends AsyncTask<Void, Integer, Boolean> {

        private String category;
        private String jsonString;
        private Context mcontext;
        private RecyclerView.LayoutManager lm;
        /**
         * Set on the UI thread in onPreExecute before doInBackground runs, so the background step
         * can skip the download when offline.
         */
        private boolean inetActive=false;

        public GetChannelsByCategory(String category, Context context, RecyclerView.LayoutManager lm) {
            this.category = category;
            this.mcontext = context;
            this.lm = lm;
        }

        @Override
        protected void onPreExecute() {
            // Offline, the current list is kept and only a toast is shown.
            if (!Utiles.isNetworkConnected(mcontext)) {
                inetActive=false;
                Toast.makeText(mcontext, mcontext.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            } else {
                inetActive=true;
                //the list is emptied here, on the UI thread, and the shown rows with it
                itemsData.clear();
                notifyDataSetChanged();
            }

        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Returns false without making a request when offline.
            if (!inetActive) { return false; }
            boolean loadOK = true;
            String url = null;
            InputStream is = null;
            try {
            //getRSSByCategory
                url = "http://rssdirectory.example/listchannelsbycategory?lang=" + Utiles.app_lang + "&cat=" + Utiles.URLEscape(category) + "&id=" + Utiles.socialId + "&origen=" + Utiles.socialService;

                // The query carries the app language, the escaped category, the social id and the
                // social service; the whole body is read line by line, each line ending in a
                // newline.
                URLConnection urlConnection = new URL(url).openConnection();
                is = urlConnection.getInputStream();
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(is));
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    responseStrBuilder.append(inputStr).append('\n');
                }
                //Convert the buffered reader into a json string object as well
                 jsonString = responseStrBuilder.toString();
           } catch (Exception e) {
             // Any failure while building the URL, connecting or reading makes the result false;
             // the stream is closed in finally either way.
             loadOK = false;
           } finally {
             try { if (is != null) is.close(); } catch (Exception e) { }
           }
          return loadOK;
        }

        @Override
        protected void onPostExecute(Boolean result) {
                // Parsing runs on the UI thread; malformed text throws and leaves parsed null.
                List<SearchChannelsModel> parsed = null;
                try {
                    parsed = new Gson().fromJson(jsonString, new TypeToken<List<SearchChannelsModel>>() {
                    }.getType());
                } catch (Exception e) {
                    //an answer that isn't a list of channels counts as a failed load
                }
                // Success needs both a completed download and a parsed list: the category is
                // recorded, the parsed list replaces itemsData and a Back row goes in at index 0,
                // e.g. 10 channels become 11 rows with Back first. The error toast shows only when
                // the network was up, since the offline case already toasted in onPreExecute.
                if (result && parsed != null) {
                    selcat = category;
                    itemsData = parsed;
                    SearchChannelsModel tmp = new SearchChannelsModel();
                    tmp.setRss_titulo(mcontext.getString(R.string.back));
                    tmp.setRss_desc("");
                    tmp.setRss_link("Back");
                    itemsData.add(0, tmp);

                    notifyDataSetChanged();
                    // Scrolls to the top so the Back row is visible.
                    lm.scrollToPosition(0);
                } else if (inetActive) {
                    // loading failed; toasts must be shown on the UI thread
                    Toast.makeText(RssSearchAdapter.this.mContext, mcontext.getString(R.string.error_loading_page), Toast.LENGTH_LONG).show();
                }
         }
    }

    /**
     * Row views; cates and caten are editable fields shown only in dev mode, and cates also holds
     * the ic_delete marker.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener
    {
        public TextView txtitle, txdesc, txtURL;
        public EditText txcates,txcaten;
        public ImageView imgViewIcon;
        public ImageView imgAddChannel;

        /**
         * Acts only in dev mode, on the row at the stored position. Id 1 renames the category
         * named by the row title and needs both the ES and EN texts; id 2 moves a feed row, not
         * Back or a category, to a new category and needs at least one of the two texts.
         */
        private final MenuItem.OnMenuItemClickListener popupMnu = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem chk) {

                if (Utiles.devMode) {
                    SearchChannelsModel currRSS = itemsData.get(position);
                    switch (chk.getItemId()) {
                        case 1:
                            String trEs = txcates.getText().toString();
                            String trEn = txcaten.getText().toString();
                            if (!TextUtils.isEmpty(trEs) && !TextUtils.isEmpty(trEn)) {
                                FeedExtractor feed = new FeedExtractor();
                                feed.changeCat(mContext, currRSS.getRss_titulo(), trEs, trEn);
                            }
                            break;
                        case 2:
                            if (!(currRSS.getRss_link().equalsIgnoreCase("Back")||currRSS.getRss_link().equalsIgnoreCase("Feeds:"))) {
                                String feedCatEs = txcates.getText().toString();
                                String feedCatEn = txcaten.getText().toString();
                                if (!(TextUtils.isEmpty(feedCatEs) && TextUtils.isEmpty(feedCatEn))) {
                                    FeedExtractor feedExtractor = new FeedExtractor();
                                    feedExtractor.changeCatFeed(mContext, currRSS.getURL(), feedCatEs, feedCatEn);
                                }
                            }
                            break;
                    }
                }
                return true;
            }};

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            txtitle = (TextView) itemLayoutView.findViewById(R.id.rss_titulo);
            txdesc = (TextView) itemLayoutView.findViewById(R.id.rss_desc);
            txtURL = (TextView) itemLayoutView.findViewById(R.id.url);
            imgViewIcon = (ImageView)itemLayoutView.findViewById(R.id.del_url);
            imgAddChannel = (ImageView) itemLayoutView.findViewById(R.id.fetch_url);
            txcates =(EditText) itemLayoutView.findViewById(R.id.cates);
            txcaten =(EditText) itemLayoutView.findViewById(R.id.caten);
            // Outside dev mode the category fields keep the layout's own visibility.
            if (Utiles.devMode) {
                txcates.setVisibility(View.VISIBLE);
                txcates.setHint("Cat.ES");

                txcaten.setHint("Cat.EN");
                txcaten.setVisibility(View.VISIBLE);
            }

            itemLayoutView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Records the row index first, since the menu listener reads it later.
            setPosition(getAdapterPosition());
            menu.setHeaderTitle(mContext.getString(R.string.select_action));
            MenuItem opt1 = menu.add(0, 1, 1, mContext.getString(R.string.changecat));
            MenuItem opt2 = menu.add(0, 2, 1, mContext.getString(R.string.changecatfeed));
            opt1.setOnMenuItemClickListener(popupMnu);
            opt2.setOnMenuItemClickListener(popupMnu);

        }
    }
}

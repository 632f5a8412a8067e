/*
 * Shows feed entries as cards in a RecyclerView, with text filtering, a long-press menu that
 * copies an entry to the clipboard, and swipe actions that save or remove entries. The adapter
 * keeps the full list given to the constructor and a filtered view of it. Binding, item count, the
 * context menu and swipes all index the filtered view. Both start as the same list object, so
 * until a filter publishes a new list, a swipe removal also changes the caller's list. The context
 * recorded in onCreateViewHolder is later used for toasts, the clipboard and the database, so a
 * holder must be created before any swipe or menu action.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.RequestManager;

import database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class RssFeedListAdapter extends RecyclerView.Adapter<RssFeedListAdapter.FeedModelViewHolder>
        implements Filterable, SwipeAndDragHelper.ActionCompletionContract {

    /**
     * Full list as handed in; it is the source for every filter pass and is never changed by the
     * adapter itself.
     */
    private List<RssFeedModel> mRssFeedModels;
    /**
     * List currently shown; positions from RecyclerView, the context menu and swipes all refer to
     * this list.
     */
    private List<RssFeedModel> mRssFeedModelsFiltered;
    private Context mContext;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private int position;
    /**
     * Entry under the last opened context menu; onCreateContextMenu sets it and the menu item
     * listener reads it.
     */
    private RssFeedModel feedContextMenu;
    private DatabaseHelper db;
    private RequestManager requestManager = null;
    private FavoriteFeedsCallBack listener;
    /**
     * Card view of the most recently constructed holder, reassigned for each new holder; used as
     * the anchor view for swipe snackbars.
     */
    private CardView cv;
    private ItemTouchHelper touchHelper;


    public RssFeedListAdapter(List<RssFeedModel> mRssFeedModels) {
        this.mRssFeedModels = mRssFeedModels;
        // Both fields point to the same list object; the list is not copied.
        this.mRssFeedModelsFiltered = mRssFeedModels;
    }

    @Override
    public FeedModelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View postView = inflater.inflate(R.layout.item_rss_feed, viewGroup, false);
        FeedModelViewHolder viewHolder = new FeedModelViewHolder(postView);
        // The hosting context must implement FavoriteFeedsCallBack, otherwise this cast throws
        // ClassCastException.
        mContext = viewGroup.getContext();
        // This is the way to connect the activity with the fragment using an interface
        listener = (FavoriteFeedsCallBack) mContext;
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final FeedModelViewHolder viewHolder, final int i) {
        // Positions index the filtered list, not the full one.
        RssFeedModel rssFeedModel = mRssFeedModelsFiltered.get(i);

        String srthumbnail = "";
        MyAppGlideModule glide = new MyAppGlideModule();
        if (!TextUtils.isEmpty(rssFeedModel.thumbnail)) {
            srthumbnail = rssFeedModel.thumbnail.toLowerCase();
        }
        if (srthumbnail.indexOf("jpg") >= 0 || srthumbnail.indexOf("png") >= 0 || srthumbnail.indexOf("jpeg") >= 0) {
            glide.loadImage(rssFeedModel.thumbnail, viewHolder.imageView, mContext);
        } else {
            // No usable image: show the site's favicon instead
            String urliconfav = "";
            // With no thumbnail, the favicon comes from the current channel link in Utiles;
            // otherwise it comes from the lowercased thumbnail URL itself.
            if (TextUtils.isEmpty(srthumbnail)) {
                urliconfav = "http://s2.googleusercontent.com/s2/favicons?domain_url=" + Utiles.URLEscape(Utiles.channelLink);
            } else {
                urliconfav = "http://s2.googleusercontent.com/s2/favicons?domain_url=" + Utiles.URLEscape(srthumbnail);
            }
            glide.loadImage(urliconfav, viewHolder.imageView, mContext);
        }
        // The title may carry the site name after "##"
        String[] srsite = (rssFeedModel.title + "## ").split("##");
        String title = srsite[0];
        String sitio = srsite[1].trim();
        String sdate = Utiles.getLocalizedDate(rssFeedModel.pubDate);
        // If the date can't be localized, the raw pubDate string is shown instead.
        if (TextUtils.isEmpty(sdate) && rssFeedModel.pubDate != null) {
            sdate = rssFeedModel.pubDate.toString();
        }
        // The second line is the date alone, the site alone when there is no date, or "date\nsite"
        // when both exist.
        if (TextUtils.isEmpty(sitio)) {
            sitio = sdate;
        } else {
            if (!TextUtils.isEmpty(sdate)) {
                sitio = sdate + "\n" + sitio;
            }
        }
        viewHolder.title.setText(Html.fromHtml(title));
        viewHolder.description.setText(sitio);

        // The position is read when the click happens rather than taken from i, so it stays
        // correct after rows are inserted or removed; setOnItemClickListener must have been called
        // before any click.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemClick(viewHolder.getAdapterPosition(), viewHolder.cardView);
            }
        };

        // The card is made long-clickable so a long press can open the context menu registered in
        // FeedModelViewHolder.
        viewHolder.cardView.setLongClickable(true);
        viewHolder.cardView.setOnClickListener(clickListener);
        viewHolder.rssFeedView.setLongClickable(true);
        viewHolder.title.setOnClickListener(clickListener);
        viewHolder.description.setOnClickListener(clickListener);
        viewHolder.imageView.setOnClickListener(clickListener);
        viewHolder.pubDate.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        // A null filtered list counts as empty.
        return (null != mRssFeedModelsFiltered ? mRssFeedModelsFiltered.size() : 0);
    }

    /**
     * Size of the full list, whatever filter is active.
     */
    public int getUnfilteredItemCount() {
        return (null != mRssFeedModels ? mRssFeedModels.size() : 0);
    }

    public List<RssFeedModel> getFeeds() {
        // Returns the live filtered list itself, so changes made by the caller show up in the
        // adapter.
        return mRssFeedModelsFiltered;
    }

    // Return the Filter instance to access the implemented methods to reload the filter result and filter the feeds.
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // An empty query publishes the full list object itself; otherwise a new list is
                // built from case-insensitive substring matches.
                String charString = charSequence.toString();
                List<RssFeedModel> filteredList = new ArrayList<>();
                if (charString.isEmpty()) {
                    filteredList = mRssFeedModels;
                } else {
                    for (RssFeedModel feedcat : mRssFeedModels) {
                        try {
                            // Fields are checked in order and the test stops at the first match,
                            // so a null field reached before any match throws, and the empty catch
                            // silently leaves that entry out.
                            if (feedcat.title.toLowerCase().contains(charString.toLowerCase()) ||
                                    feedcat.descHTML.toLowerCase().contains(charString.toLowerCase()) ||
                                    feedcat.category.toLowerCase().contains(charString.toLowerCase()) ||
                                    feedcat.description.toLowerCase().contains(charString.toLowerCase()) ||
                                    feedcat.pubDate.toLowerCase().contains(charString.toLowerCase())) {
                                filteredList.add(feedcat);
                            }
                        } catch(Exception e){}
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.count = filteredList.size();
                filterResults.values = filteredList;
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults results) {
                // Runs on the UI thread after performFiltering, swaps in the new list and redraws
                // every row.
                mRssFeedModelsFiltered = (ArrayList<RssFeedModel>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Binds the views of one card and provides the long-press menu for its entry.
     */
    public class FeedModelViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        protected ImageView imageView;
        protected TextView title;
        protected TextView description;
        protected TextView pubDate;
        private View rssFeedView;
        protected CardView cardView;

        public FeedModelViewHolder(View view) {
            super(view);
            this.rssFeedView = view;
            this.title = (TextView) view.findViewById(R.id.titleText);
            this.description = (TextView) view.findViewById(R.id.descriptionText);
            this.imageView = (ImageView) view.findViewById(R.id.image_view);
            this.cardView = (CardView)view.findViewById(R.id.cardview);
            this.pubDate = (TextView) view.findViewById(R.id.pubDateText);
            // The whole item view gets the context menu listener.
            view.setOnCreateContextMenuListener(this);
            // Overwrites the adapter-wide snackbar anchor with this holder's card.
            cv = (CardView)view.findViewById(R.id.cardview);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Remembers which entry the menu belongs to, since the menu item listener has no
            // position of its own.
            setFeedContextMenu(mRssFeedModelsFiltered.get(getAdapterPosition()));
            menu.setHeaderTitle(mContext.getString(R.string.select_action));
            MenuItem opt1 = menu.add(0, 1, 1, mContext.getString(R.string.copy_url));
            MenuItem opt2 = menu.add(0, 2, 2, mContext.getString(R.string.copy_title_desc));
            opt1.setOnMenuItemClickListener(popupMnu);
            opt2.setOnMenuItemClickListener(popupMnu);
        }

        /**
         * Item id 1 copies the link and id 2 copies the title, a space and the description; a
         * toast names what was copied.
         */
        private final MenuItem.OnMenuItemClickListener popupMnu = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                String labelCp = null;
                String contentCp = null;
                switch (item.getItemId()) {
                    case 1:
                        labelCp = "URL";
                        contentCp = feedContextMenu.link;
                        break;
                    case 2:
                        labelCp = "Title + Description";
                        contentCp = feedContextMenu.title + " " + feedContextMenu.description;
                        break;
                }
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Feeds Content", contentCp);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(mContext, labelCp + " " + mContext.getString(R.string.copied_clipboard), Toast.LENGTH_LONG).show();

                return true;
            }
        };
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public OnItemLongClickListener getOnItemLongClickListener() {
        return onItemLongClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public void setFeedContextMenu(RssFeedModel feedmodel) {
        this.feedContextMenu = feedmodel;
    }

    @Override
    public void onViewMoved(int oldPosition, int newPosition) {
        return;
    }

    @Override
    public void onViewSwiped(final int feedpos, final boolean toright) {
        try {
            final RssFeedModel rssfeedmodel = mRssFeedModelsFiltered.get(feedpos);
            final String ftitle = rssfeedmodel.title;
            final String fdescHTML = rssfeedmodel.descHTML;
            final String fdescription = rssfeedmodel.description;
            final String furllink = rssfeedmodel.link;
            final String furlthumbnail = rssfeedmodel.thumbnail;
            final String fcategory = rssfeedmodel.category;
            final String fpubDate = rssfeedmodel.pubDate;
            final int fread = rssfeedmodel.read;
            // Values of the entry's read field: 2 means not saved, 1 saved as read, 0 saved as
            // favorite.
            final int unsaved = 2;
            final int read = 1;
            final int fav = 0;
            // The row is removed before any database work, so the list changes even if a later
            // step throws.
            mRssFeedModelsFiltered.remove(feedpos);
            notifyItemRemoved(feedpos);
            // Rebinds the rows after the removed one so their positions stay in step.
            notifyItemRangeChanged(feedpos, mRssFeedModelsFiltered.size());
            db = new DatabaseHelper(mContext);
            // An unsaved entry is saved: a left swipe stores it as favorite with value 0, and a
            // right swipe stores it as read with value 1 and server flag false.
            if (fread == unsaved) {
                final FeedExtractor feedextractor = new FeedExtractor();

                String title = mContext.getString(R.string.entry_swipe_favorite);
                boolean isfavorite = true;
                if (toright) {
                    title = mContext.getString(R.string.entry_swipe_read);
                    isfavorite = false;
                }
                final boolean isfav = isfavorite;
                db.insertSavedFeed(ftitle, "", furllink, furlthumbnail, fpubDate, isfav ? fav : read, fcategory);
                feedextractor.addEntryToServer(furllink, Utiles.socialId, Utiles.socialService, isfav, furlthumbnail, fdescription, mContext);
                // Undo puts the same object back at its old index and reverses both the local
                // insert and the server addition using the same state value.
                Snackbar.make(cv, title, Snackbar.LENGTH_LONG)
                        .setAction(mContext.getString(R.string.undo), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mRssFeedModelsFiltered.add(feedpos, rssfeedmodel);
                                notifyItemInserted(feedpos);
                                db.deleteSavedFeed(furllink,isfav ? fav : read);
                                feedextractor.delUserEntry(furllink, Utiles.socialId, Utiles.socialService, isfav, mContext);
                                Snackbar.make(cv, mContext.getString(R.string.undo_changes), Snackbar.LENGTH_SHORT).show();
                            }
                        }).show();
            } else {
                // An entry that was already saved is deleted with its stored state; the server
                // call gets true only when that state is 0 (favorite).
                db.deleteSavedFeed(furllink,fread);
                FeedExtractor service = new FeedExtractor();
                service.delUserEntry(furllink, Utiles.socialId, Utiles.socialService, fread == fav, mContext);
            }
            db.close();
        } catch (Exception e) {
            Toast.makeText(mContext, mContext.getString(R.string.general_error), Toast.LENGTH_SHORT).show();
        }
        return;
    }


    public void setTouchHelper(ItemTouchHelper helper) {
        touchHelper = helper;
    }
}

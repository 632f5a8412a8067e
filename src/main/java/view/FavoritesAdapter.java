/*
 * Shows the saved favorite feeds in a RecyclerView, one row per Favorite, with its title or URL, a
 * favicon and a badge holding the count stored in the thumb field. Tapping a title opens
 * MainActivity with the favorite's id. A long press or opening the row's context menu records the
 * row index in the shared position field. The context menu then reads that index to copy the URL
 * to the clipboard, or to show a confirmation dialog that deletes the favorite from the database,
 * the list and the user's channels on the server. Rows are removed from the same list object the
 * caller passed in.
 */
package view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrilor.foo.simplerssreaderpro.FeedExtractor;
import com.syrilor.foo.simplerssreaderpro.MainActivity;
import com.syrilor.foo.simplerssreaderpro.MyAppGlideModule;
import com.syrilor.foo.simplerssreaderpro.R;
import com.syrilor.foo.simplerssreaderpro.Utiles;

import database.DatabaseHelper;
import database.model.Favorite;

import java.net.URLEncoder;
import java.util.List;

public class FavoritesAdapter
        extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {

    /**
     * Held by reference, so a confirmed delete removes the entry from the caller's list too.
     */
    private List<Favorite> mFavorites;
    private Context mContext;
    /**
     * Row index chosen by the last long press or context-menu open; the copy action and the delete
     * dialog read it later, so it must be set before either runs.
     */
    private int position;
    /**
     * Assigned only when a delete is confirmed.
     */
    private DatabaseHelper db;

    public FavoritesAdapter(Context context, List<Favorite> Favorites) {
        mFavorites = Favorites;
        mContext = context;
    }

    /**
     * Passing the parent with attachToRoot false lets the row take the RecyclerView's layout
     * params without being attached twice.
     */
    @Override
    public FavoritesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View favView = inflater.inflate(R.layout.favorite_row,
                parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(favView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(FavoritesAdapter.ViewHolder viewHolder,
                                 final int position) {

        // Get the data model based on position
        Favorite fav = mFavorites.get(position);

        // Set item views based on your views and data model
        TextView textView = viewHolder.nameTextView;
        TextView textView2 = viewHolder.channelTitle;
        TextView tvPendingRead=viewHolder.tvPendingRead;
        // The thumb field holds a number with an optional asterisk: "12*" gives count 12 and a red
        // badge, "12" a plain badge, and text that is not a number leaves count at 0.
        int count=0;
        try {
            count=Integer.parseInt(fav.getThumb().replace("*",""));
        } catch (NumberFormatException nfe) {}
        if (fav.getThumb().indexOf("*")>=0) {
            tvPendingRead.setBackgroundResource(R.drawable.circle_background_red);
        } else {
            tvPendingRead.setBackgroundResource(R.drawable.circle_background);
        }

        // Counts below 1 hide the badge; above 999 it shows 1K+, otherwise the digits without the
        // asterisk, e.g. 1500 shows 1K+ and 42 shows 42.
        if (count<1) {
            tvPendingRead.setVisibility(View.GONE);

        } else {
            if (count>999) {
                tvPendingRead.setText("1K+");
            } else {
                tvPendingRead.setText(fav.getThumb().replace("*",""));
            }
            tvPendingRead.setVisibility(View.VISIBLE);
        }
        // The URL always fills the url view; the title view falls back to the URL when the
        // favorite has no title.
        textView.setText(fav.getURL());

        if (!TextUtils.isEmpty(fav.getTitle())) {
             textView2.setText(fav.getTitle());
        } else {
            textView2.setText(fav.getURL());
        }

        textView2.setLongClickable(true);
        // Restores full opacity, since a recycled holder may still carry the 0.5 alpha set by an
        // earlier tap.
        textView2.setAlpha(1);
        ImageView imageView = viewHolder.channelThumb;
        MyAppGlideModule glide = new MyAppGlideModule();
        // The favicon is requested from a public favicon service keyed by the URL-encoded link;
        // with no link, or when encoding or loading throws, the bundled ic_public drawable is
        // shown.
        try {
            if (TextUtils.isEmpty(fav.getLink())) {
                glide.loadImageFromDrawable("ic_public",imageView,mContext);
            } else {
                glide.loadImage("http://s2.googleusercontent.com/s2/favicons?domain_url="+ URLEncoder.encode(fav.getLink(),"utf-8"),imageView,mContext);
            }
        } catch (Exception e) {
            glide.loadImageFromDrawable("ic_public",imageView,mContext);
        }
        // Returning false leaves the long press unconsumed, so the context menu still opens after
        // the index is stored.
        textView2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                setPosition(position);
                return false;
            }
        });
        textView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dims the title as tap feedback, then opens MainActivity with the favorite's
                // database id under intentID.
                view.setAlpha(0.5f);
                Favorite fav = mFavorites.get(position);
                Intent _intent = new Intent(view.getContext(), MainActivity.class);
                _intent.putExtra("intentID", fav.getId());
                view.getContext().startActivity(_intent);
            }
        });
    }

    /**
     * Shared by the long-press listener, the context menu and the delete dialog.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getItemCount() {
        return mFavorites.size();

    }

    /**
     * Builds the delete confirmation without showing it; the positive button acts on whatever
     * index getPosition returns when it is pressed.
     */
    private AlertDialog AskOption() {
        AlertDialog deleteDialogBox =new AlertDialog.Builder(mContext)
                //set message, title, and icon
                .setTitle(mContext.getString(R.string.delete))
                .setMessage(mContext.getString(R.string.question_delete))
                .setIcon(R.drawable.ic_delete)
                .setPositiveButton(mContext.getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int pos = getPosition();
                        // get the favorite
                        Favorite fav = mFavorites.get(pos);
                        // The database row goes first, then the list entry and adapter notice so
                        // the row disappears, then the server channel is removed by the favorite's
                        // URL.
                        db = new DatabaseHelper(mContext);
                        db.deleteFavorite(fav);
                        // removing the RSS from the list
                        mFavorites.remove(pos);
                        notifyItemRemoved(pos);
                        // Rebinds the rows from pos onward so their bound positions match the
                        // shortened list.
                        notifyItemRangeChanged(pos, mFavorites.size());
                        // remove the user channel on the server too
                        FeedExtractor feed = new FeedExtractor();
                        feed.delUserChannel(mContext,Utiles.socialId,fav.getURL());
                        Toast.makeText(mContext, mContext.getString(R.string.removed), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();

                    }

                })



                .setNegativeButton(mContext.getString(R.string.cancelar), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }

                })

                .create();
        return deleteDialogBox;

    }

    /**
     * Holds one row's views and acts as that row's context-menu listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView nameTextView;
        public TextView channelTitle;
        public ImageView channelThumb;
        public TextView tvPendingRead;

        /**
         * Item id 1 copies the URL of the favorite at the stored position under the label URL; id
         * 2 opens the delete dialog. Returning true marks the click as handled.
         */
        private final MenuItem.OnMenuItemClickListener popupMnu = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        Favorite currRSS = mFavorites.get(position);
                        ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("URL", currRSS.getURL());
                        clipboard.setPrimaryClip(clip);
                        break;
                    case 2:
                        AlertDialog diaBox = AskOption();
                        diaBox.show();
                        break;

                }
                return true;
            }
        };

        public ViewHolder(View itemView) {
            super(itemView);
            nameTextView = (TextView) itemView
                    .findViewById(R.id.url);
            channelTitle = (TextView) itemView
                    .findViewById(R.id.channel_title);
            channelThumb = (ImageView) itemView.findViewById(R.id.channel_thumb);
            tvPendingRead = (TextView) itemView.findViewById(R.id.tvPendingRead);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Stores this holder's current adapter position before the menu appears, so the
            // listener and the dialog act on this row.
            setPosition(getAdapterPosition());
            menu.setHeaderTitle(mContext.getString(R.string.select_action));
            MenuItem opt1 = menu.add(0, 1, 1, mContext.getString(R.string.copy_url));
            MenuItem opt2 = menu.add(0, 2, 2, mContext.getString(R.string.delete));
            opt2.setOnMenuItemClickListener(popupMnu);
            opt1.setOnMenuItemClickListener(popupMnu);
        }
    }
}

/*
 * Keeps two SQLite tables: favorites, the user's channels, and saved_feeds, entries held in a
 * state. The favorites methods return Favorite objects in id (insertion) order, and every text
 * column except URL becomes "" when null. saved_feeds is unique on (link, read), so one link can
 * be stored once per state, and a repeated insert is ignored instead of failing. Saved entries
 * come back newest first. Each call opens the database through the helper, and callers close the
 * helper when done.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrilor.foo.simplerssreaderpro.RssFeedModel;

import database.model.Favorite;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The local database: the user's channels (favorites) and the saved entries, keyed by link
 * and state (read: 0 favourite, 1 read, 2 not saved).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Changing this version number makes onUpgrade run, which erases all stored data.
     */
    private static final String DATABASE_NAME = "rss_db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_FAVORITES = "favorites";
    private static final String TABLE_SAVED = "saved_feeds";
    /**
     * The column order here fixes the cursor indices that queryFavorites and querySavedFeeds read.
     */
    private static final String[] FAVORITE_COLUMNS = {"id", "URL", "link", "title", "thumb", "lastquery"};
    private static final String[] SAVED_COLUMNS = {"title", "descHTML", "link", "thumbnail", "pubDate", "read", "category"};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, URL TEXT, link TEXT,"
                + " title TEXT, thumb TEXT, lastquery TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_SAVED + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, descHTML TEXT,"
                + " link TEXT, thumbnail TEXT, pubDate TEXT, read INTEGER, category TEXT, UNIQUE (link, read))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops both tables and recreates them empty, so channels and saved entries are
        // lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SAVED);
        onCreate(db);
    }

    /**
     * lastquery starts empty; the result is the new row id, or -1 if the insert fails.
     */
    public long insertFavorite(String url, String link, String title, String thumb) {
        ContentValues values = new ContentValues();
        values.put("URL", url);
        values.put("link", link);
        values.put("title", title);
        values.put("thumb", thumb);
        values.put("lastquery", "");
        return getWritableDatabase().insert(TABLE_FAVORITES, null, values);
    }

    /**
     * Returns null when no row has this id.
     */
    public Favorite getFavorite(long id) {
        List<Favorite> favorites = queryFavorites("id = ?", new String[]{String.valueOf(id)});
        return favorites.isEmpty() ? null : favorites.get(0);
    }

    public List<Favorite> getAllFavorites() {
        return queryFavorites(null, null);
    }

    public int getFavoritesCount() {
        // COUNT(*) always yields exactly one row, so reading the first row is sound even for an
        // empty table.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_FAVORITES, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /** The id of the channel with this feed URL, or -1. */
    public int getFavoriteIdByLink(String url) {
        List<Favorite> favorites = queryFavorites("URL = ?", new String[]{url});
        // When several rows share the URL, the lowest id wins because queryFavorites orders by id.
        return favorites.isEmpty() ? -1 : (int) favorites.get(0).getId();
    }

    /** Stores the channel's fields, and now as the time of its last local query. */
    public int updateFavorite(Favorite favorite) {
        ContentValues values = new ContentValues();
        values.put("URL", favorite.getURL());
        values.put("link", favorite.getLink());
        values.put("title", favorite.getTitle());
        values.put("thumb", favorite.getThumb());
        // Stored as local time in the "yyyy-MM-dd HH:mm:ss" form; the result is the number of rows
        // changed, 0 when the id is absent.
        values.put("lastquery", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
        return getWritableDatabase().update(TABLE_FAVORITES, values, "id = ?", new String[]{String.valueOf(favorite.getId())});
    }

    public void deleteFavorite(Favorite favorite) {
        getWritableDatabase().delete(TABLE_FAVORITES, "id = ?", new String[]{String.valueOf(favorite.getId())});
    }

    private List<Favorite> queryFavorites(String selection, String[] args) {
        List<Favorite> favorites = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_FAVORITES, FAVORITE_COLUMNS, selection, args, null, null, "id");
        while (cursor.moveToNext()) {
            Favorite favorite = new Favorite();
            favorite.setId(cursor.getLong(0));
            // URL is copied as stored, so it can be null, unlike the fields below.
            favorite.setURL(cursor.getString(1));
            favorite.setLink(nonNull(cursor.getString(2)));
            favorite.setTitle(nonNull(cursor.getString(3)));
            favorite.setThumb(nonNull(cursor.getString(4)));
            favorite.setLastquery(nonNull(cursor.getString(5)));
            favorites.add(favorite);
        }
        cursor.close();
        return favorites;
    }

    /** Saves an entry in a state; -1 when its link is already stored in that state. */
    public long insertSavedFeed(String title, String descHTML, String link, String thumbnail, String pubDate, int read, String category) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("descHTML", descHTML);
        values.put("link", link);
        values.put("thumbnail", thumbnail);
        values.put("pubDate", pubDate);
        values.put("read", read);
        values.put("category", category);
        // With CONFLICT_IGNORE, for example, inserting link L in state 0 twice returns -1 the
        // second time, while L in state 1 still inserts.
        return getWritableDatabase().insertWithOnConflict(TABLE_SAVED, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Only descHTML changes, and only on the row for this link in this state; returns 0 when there
     * is none.
     */
    public int updateSavedFeed(String link, int read, String descHTML) {
        ContentValues values = new ContentValues();
        values.put("descHTML", descHTML);
        return getWritableDatabase().update(TABLE_SAVED, values, "link = ? AND read = ?", new String[]{link, String.valueOf(read)});
    }

    public void deleteSavedFeed(String link, int read) {
        getWritableDatabase().delete(TABLE_SAVED, "link = ? AND read = ?", new String[]{link, String.valueOf(read)});
    }

    /** The entries saved in exactly this state, or (exact false) in this state or below. */
    public List<RssFeedModel> getAllSavedFeeds(int read, boolean exact) {
        // For example, read 1 with exact false returns states 0 and 1 but not 2.
        return querySavedFeeds(exact ? "read = ?" : "read <= ?", new String[]{String.valueOf(read)});
    }

    /** The saved (favourite) entries whose title or text holds every word of the keywords. */
    public List<RssFeedModel> getAllSavedFeedsByKeyword(String keywords) {
        // For example, "iceland volcano" gives read = 0 AND (title LIKE ? OR descHTML LIKE ?)
        // twice, with args %iceland%, %iceland%, %volcano%, %volcano%. Blank keywords split to a
        // single empty word, which is skipped, so every favourite is returned. A % or _ inside a
        // word acts as a wildcard.
        StringBuilder selection = new StringBuilder("read = 0");
        List<String> args = new ArrayList<>();
        for (String word : keywords.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            selection.append(" AND (title LIKE ? OR descHTML LIKE ?)");
            args.add("%" + word + "%");
            args.add("%" + word + "%");
        }
        return querySavedFeeds(selection.toString(), args.toArray(new String[0]));
    }

    private List<RssFeedModel> querySavedFeeds(String selection, String[] args) {
        List<RssFeedModel> feeds = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_SAVED, SAVED_COLUMNS, selection, args, null, null, "id DESC");
        while (cursor.moveToNext()) {
            // Cursor indices follow SAVED_COLUMNS: 0 title, 2 link, 1 descHTML, 3 thumbnail, 4
            // pubDate, 5 read, 6 category; the third argument is always empty.
            feeds.add(new RssFeedModel(cursor.getString(0), cursor.getString(2), "", cursor.getString(1),
                    cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getString(6)));
        }
        cursor.close();
        return feeds;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}

/*
 * Shows a list of feed entries and lets the user switch between sources, search, sort, filter by
 * category and mark entries as read. onCreate picks the theme and language and sends users without
 * a social id to FacebookActivity. Otherwise it chooses a source from the intent extras (a
 * favorite id, an explicit intentURL or a default latest-feeds query) and starts FetchFeedTask.
 * The task loads entries from local DatabaseHelper queries for the pseudo-sources "Saved_Feeds",
 * "Read_Feeds" and "Filter_Feeds?search=", from server JSON parsed with Gson, or through
 * Utiles.getFeedsFromURL. onPostExecute then sorts the entries, builds the category drawer and
 * calls fillRecyclerView, which binds a new RssFeedListAdapter. The task and the handlers share
 * mFeedModelListMain and current_url, and most menu choices relaunch this activity with a
 * different intentURL extra.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import database.DatabaseHelper;
import database.model.Favorite;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

/**
 * onFavoriteFeedsClick, the FavoriteFeedsCallBack method, reloads whatever source current_url
 * holds in a fresh instance of this activity.
 */
public class MainActivity extends AppCompatActivity implements FavoriteFeedsCallBack {
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Holds this activity; dialogs, toasts, FetchFeedTask and the GuideView builders all use it.
	 */
	private Context context;

	/**
	 * Loaded only when the activity is opened with an intentID extra; onPostExecute writes the
	 * channel title and link back into it after a non-empty load.
	 */
	private Favorite fav;
	private DatabaseHelper db;
	private DrawerLayout mDrawerLayout;

	private SearchView searchView;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * The entries on screen; each fetch assigns a new list rather than clearing this one, and
	 * fillRecyclerView builds its adapter over whatever list is here at that moment.
	 */
	private ArrayList<RssFeedModel> mFeedModelListMain = new ArrayList<>();
	private RecyclerView mRecyclerView;
	private RssFeedListAdapter adapter;
	private TextView mFeedTitleTextView;
	private TextView mFeedDescriptionTextView;
	private TextView mFeedLinkTextView;

	private EditText mEditText;
	private Button mFetchFeedButton;

	private MenuItem _menuItem;
	private FloatingActionButton fab;

	/**
	 * Time the last fetch finished in doInBackground; AskOption passes it to updatePendingRead.
	 */
	private Date lastQuery;

	/**
	 * Written in onPause and read in onResume to restore the scroll position.
	 */
	private int currentVisiblePosition = 0;
	/**
	 * -1 means the screen was not opened for a stored favorite; onCreate and onPostExecute branch
	 * on this value.
	 */
	private long idchannel = -1;
	/**
	 * Source of the most recently started fetch, set in the FetchFeedTask constructor; it can be a
	 * real URL or a pseudo-source such as "Saved_Feeds".
	 */
	String current_url = "";
	private ListView lvCategories;
	private ListView lvNavigation;
	/**
	 * Distinct, sorted categories of the current entries; it backs the left drawer, so a drawer
	 * position indexes straight into it.
	 */
	ArrayList<String> categoryList = new ArrayList<>();
	/**
	 * Backs the right drawer; RightDrawerItemClickListener treats position 0 as newest first and
	 * position 1 as oldest first.
	 */
	ArrayList<String> navList = new ArrayList<>();
	Map<String, Integer> hm = new HashMap<String, Integer>();

	/**
	 * Reduced in onCreate to "en" or "es" and appended to the latest-feeds queries.
	 */
	private String app_language;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = getSharedPreferences("com.syrilor.foo.simplerssreader",Context.MODE_PRIVATE);
		
		// Both values are copied into static Utiles fields, so other screens read them without
		// opening the preferences; font size defaults to 0 and night mode to false when nothing is
		// stored.
		Utiles.tamFuente = prefs.getInt("fontsize", 0);
		
		Utiles.nightmode = prefs.getBoolean("nightmode", false);

		// The theme must be set before setContentView, otherwise the inflated views keep the
		// default theme.
		setTheme(Utiles.nightmode ? R.style.AppThemeDark : R.style.AppTheme);
		
		setContentView(R.layout.activity_main);
		context = this;

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        lvCategories = (ListView) findViewById(R.id.left_drawer);
        lvCategories.setOnItemClickListener(new DrawerItemClickListener());
        lvNavigation = (ListView) findViewById(R.id.right_drawer);


		// The order of these two adds fixes the meaning of positions 0 and 1 in the right drawer.
		navList.add(context.getString(R.string.nav_order_desc));
		navList.add(context.getString(R.string.nav_order_asc));

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,R.layout.listview_item,navList);
        lvNavigation.setAdapter(arrayAdapter);
        lvNavigation.setOnItemClickListener(new RightDrawerItemClickListener());		

		String lang = Locale.getDefault().getLanguage().toLowerCase();
		app_language = Utiles.getRightString(lang,2);
		// Any language other than en or es falls back to en, except ca, which maps to es; for
		// example "fr" becomes "en" and "ca" becomes "es".
		if (!app_language.equalsIgnoreCase("en") && !app_language.equalsIgnoreCase("es")) {
			if(app_language.equalsIgnoreCase("ca")) {
				app_language = "es";
			}
			else {
				app_language =  "en";				
			}
		}
		Utiles.app_lang = app_language;

		// Without a social id the user is sent to FacebookActivity and this instance finishes; the
		// views and the db used elsewhere are bound only in the else branch.
		if(TextUtils.isEmpty(Utiles.socialId)) {
			Intent intent = new Intent(context, FacebookActivity.class);
			context.startActivity(intent);
			finish();
		}
		else {
			mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
			mFeedTitleTextView = (TextView) findViewById(R.id.feedTitle);
			mFeedDescriptionTextView = (TextView) findViewById(R.id.feedDescription);
			mFeedLinkTextView = (TextView) findViewById(R.id.feedLink);

			// Pull-to-refresh refetches the source held in mFeedDescriptionTextView, which
			// onCreate sets to the URL it loads.
			mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					String sURL = mFeedDescriptionTextView.getText().toString();
					String[] urls = new String[1];
					urls[0] = sURL;
					new FetchFeedTask(urls,context).execute((Void) null);
				}
			});

			// Kept hidden until fillRecyclerView decides whether the mark-as-read action applies
			// to the current source.
			fab = (FloatingActionButton) findViewById(R.id.fab);
			fab.setVisibility(View.GONE);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AskOption().show();
				}
			});


			//recyclerview
			mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
			LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
			mRecyclerView.setLayoutManager(llm);
			mRecyclerView.setItemAnimator(new DefaultItemAnimator());


			db = new DatabaseHelper(this);

			// After recreation, the saved entries, labels and current_url are restored and shown
			// at once through fillRecyclerView; the keys match those written in
			// onSaveInstanceState.
			if (savedInstanceState != null && savedInstanceState.containsKey("key")) {
				mFeedModelListMain = savedInstanceState.getParcelableArrayList("key");
				mFeedDescriptionTextView.setText(savedInstanceState.getString("key1"));
				mFeedTitleTextView.setText(savedInstanceState.getString("key2"));
				current_url = savedInstanceState.getString("key3");
				mFeedLinkTextView.setText("");
				fillRecyclerView(current_url);
			}

			Intent extra_i = getIntent();
			// Two extras drive this screen: "intentID", the id of a stored favorite, and
			// "intentURL", a source string that other parts of this class also put into relaunch
			// intents.
			idchannel = extra_i.getLongExtra("intentID", -1);
			String linkinterno = extra_i.getStringExtra("intentURL");

			if(idchannel == -1 && TextUtils.isEmpty(linkinterno)) {
				// With no favorites, or with socialId "*", the default is the language-wide latest
				// feeds; otherwise it is the user's own latest feeds, built from the escaped
				// social id and the service.
				if (db.getFavoritesCount() < 1 || Utiles.socialId == "*") {
					linkinterno = "http://rssreader.example/viewlastfeeds?lang=" + app_language;
				}
				else {
					linkinterno = "http://rssreader.example/lastfeeds?id=" + Utiles.URLEscape(Utiles.socialId) + "&origen=" + Utiles.socialService;
				}
			}

			// The defaulting above leaves either an id or a non-empty link on every path, so a
			// fetch starts here every time this branch runs, also after a restore.
			if (idchannel != -1 || !TextUtils.isEmpty(linkinterno)) {
				final String[] urls = new String[1];
				if (idchannel != -1) {
					// For a favorite, the URL comes from the stored record, and updateFavorite
					// runs on it before the fetch.
					fav = db.getFavorite(idchannel);
					db.updateFavorite(fav);
					mFeedDescriptionTextView.setText(fav.getURL());
					urls[0] = fav.getURL();
				} else {
					mFeedDescriptionTextView.setText(linkinterno);
					urls[0] = linkinterno;
				}
				new FetchFeedTask(urls, context).execute((Void) null);
			}
		}
	}
	/**
	 * Any exception thrown while clearing the cache directory is swallowed.
	 */
	public static void deleteCache(Context context) {
		try {
			File dir = context.getCacheDir();
			deleteDir(dir);
		} catch (Exception e) { }
	}

	/**
	 * Deletes depth-first and stops at the first child that fails, returning false and leaving the
	 * remaining entries; a null path or one that is neither a file nor a directory also yields
	 * false.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
			return dir.delete();
		} else if(dir!= null && dir.isFile()) {
			return dir.delete();
		} else {
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		// Runs on every destroy, including the one caused by a configuration change.
		deleteCache(context);
		super.onDestroy();
	}
	/**
	 * Builds a new adapter over the current list on each call, so listeners set on an earlier
	 * adapter do not carry over.
	 */
	void fillRecyclerView(String sURL) {
		adapter = new RssFeedListAdapter(MainActivity.this.mFeedModelListMain);
		// For sources that are not latest-feeds queries and have a channel name, each entry's
		// description is overwritten with the source string; AskOption later collects these
		// descriptions to mark sources as read.
		if ((sURL.indexOf("lastfeeds?") < 0)) {
			if (!TextUtils.isEmpty(Utiles.channelName)) {
				for (int i = 0; i < mFeedModelListMain.size(); i++) {
					RssFeedModel item = mFeedModelListMain.get(i);
					item.description = sURL;
					mFeedModelListMain.set(i, item);
				}
			}
		}
		fab.setVisibility(View.GONE);
		// The mark-as-read button is shown only for regular sources with at least one entry;
		// "Saved_Feeds", "Read_Feeds", local filters and the language-wide latest feeds keep it
		// hidden.
		if ((sURL.indexOf("viewlastfeeds?lang=") < 0) && (sURL.indexOf("Filter_Feeds?search=") < 0) && (sURL.indexOf("Read_Feeds") < 0) && (sURL.indexOf("Saved_Feeds") < 0)) {
			if (mFeedModelListMain.size() > 0) fab.setVisibility(View.VISIBLE);
		}
		Utiles.currentURL = sURL;//STORE CURRENT URL

		// The touch helper is attached only after the adapter is set, so swipes and drags reach
		// the new adapter.
		SwipeAndDragHelper swipeAndDragHelper = new SwipeAndDragHelper(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeAndDragHelper);
        adapter.setTouchHelper(touchHelper);
        mRecyclerView.setAdapter(adapter);
        touchHelper.attachToRecyclerView(mRecyclerView);
	}
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// The keys written here are the ones onCreate reads back; if putting the list throws, the
		// exception is ignored and only the three strings are saved.
		try { outState.putParcelableArrayList("key", mFeedModelListMain); } catch(Exception ex) {}
		outState.putString("key1", mFeedDescriptionTextView.getText().toString());
		outState.putString("key2", mFeedTitleTextView.getText().toString());
		outState.putString("key3", current_url);
		super.onSaveInstanceState(outState);
		outState.clear();
	}
	@Override
	public void onPause() {
		super.onPause();
		//STORE ACTUAL POSITION OF LIST
		currentVisiblePosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}
	@Override
	public void onResume() {
		super.onResume();
		//RESTORE ACTUAL POSITION OF LIST
		((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPosition(currentVisiblePosition);
                // Reset so that a later resume without a saved position starts at the top.
                currentVisiblePosition = 0;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// The search item is kept in _menuItem so that FetchFeedTask can hide it when a fetch
		// returns no entries.
		final MenuItem mSearchMenu = _menuItem = menu.findItem(R.id.action_search);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setMaxWidth(Integer.MAX_VALUE);
		searchView.setQueryHint(getString(R.string.filter_feeds));
		searchView.setIconifiedByDefault(true);

		ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
		// Closing the search clears and collapses it, then resets the title to the unfiltered
		// count, for example "Results: 12 - " followed by the channel name.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) findViewById(R.id.search_src_text);
				et.setText("");
				searchView.setQuery("",false);
				searchView.onActionViewCollapsed();
				mSearchMenu.collapseActionView();
				mFeedTitleTextView.setText(getString(R.string.results)+adapter.getUnfilteredItemCount()+" - "+Utiles.channelName);
			}
		});
		
		// Submitting and typing both filter the adapter and refresh the count in the title;
		// returning false leaves the default SearchView handling in place.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				adapter.getFilter().filter(query);
				mFeedTitleTextView.setText(getString(R.string.results)+adapter.getItemCount()+" - "+Utiles.channelName);
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				adapter.getFilter().filter(newText);
				mFeedTitleTextView.setText(getString(R.string.results)+adapter.getItemCount()+" - "+Utiles.channelName);
				return false;
			}
		});

		return true;
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Most choices here relaunch this activity with a different intentURL extra, which
		// onCreate turns into a fetch.
		switch (item.getItemId()) {
		case R.id.action_search:
			return true;
		case R.id.mnu_last_news:
			// This is the same test that onCreate uses for its default, so a plain relaunch with
			// no extras already shows the language-wide latest feeds here.
			if (db.getFavoritesCount() < 1 || Utiles.socialId == "*") {
				Intent intent = new Intent(MainActivity.this, MainActivity.class);
				startActivity(intent);
			}
			else {			
				LayoutInflater li = getLayoutInflater();
				View connfirm_searchall_dialog = li.inflate(R.layout.show_todayheadlines_dialog, null);
				final RadioGroup radioGroup = (RadioGroup) connfirm_searchall_dialog.findViewById(R.id.rg);
				final List<String>  lstOptions = new ArrayList<>();
				lstOptions.add(context.getString(R.string.searchall_sub));
				lstOptions.add(context.getString(R.string.searchall_fe));
				for(int i=0;i<lstOptions.size();i++){
					RadioButton rb=new RadioButton(context); // dynamically creating RadioButton and adding to RadioGroup.
					// The radio ids are set to the list index, so getCheckedRadioButtonId returns
					// 0 or 1 and can be compared directly with those positions.
					rb.setId(i);
					rb.setText(lstOptions.get(i));
					radioGroup.addView(rb);
				}
				radioGroup.check(0);
				
				final AlertDialog.Builder editalert = new AlertDialog.Builder(this);
				editalert.setTitle("");
				editalert.setMessage(getString(R.string.last_news));
				editalert.setView(connfirm_searchall_dialog);
				editalert.setPositiveButton(getString(R.string.search),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									int selectedId=radioGroup.getCheckedRadioButtonId();
									// Id 0 relaunches with no extras, which makes onCreate load
									// the user's own latest feeds; id 1 requests the language-wide
									// latest feeds explicitly.
									if (selectedId==0) {
										Intent intent = new Intent(MainActivity.this, MainActivity.class);
										startActivity(intent);
									}
									else {
										String sURL = "http://rssreader.example/viewlastfeeds?lang=" + app_language;
										Intent intent = new Intent(MainActivity.this, MainActivity.class);
										intent.putExtra("intentURL", sURL);
										startActivity(intent);
										finish();
									}
								}
							});
					editalert.setNegativeButton(getString(R.string.alert_button_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.cancel();
									}
								});
				editalert.show();
			}
			return true;
		case R.id.mnu_trendingtopics:
			// Same language-wide query with trends=1 appended.
			String sURL = "http://rssreader.example/viewlastfeeds?lang=" + app_language +"&trends=1";
			Intent intent = new Intent(MainActivity.this, MainActivity.class);
			intent.putExtra("intentURL", sURL);
			startActivity(intent);
			finish();
			return true;
		case R.id.mnu_man_rss:
			manageRSS();
			return true;
		case R.id.mnu_view_saved:
			// "Saved_Feeds" is a pseudo-source that doInBackground answers from the database; this
			// instance stays open, so Back returns to it.
			intent = new Intent(MainActivity.this, MainActivity.class);
			intent.putExtra("intentURL", "Saved_Feeds");
			startActivity(intent);
			return true;
case R.id.mnu_view_read:
			// "Read_Feeds" works the same way, but this instance finishes.
			intent = new Intent(MainActivity.this, MainActivity.class);
			intent.putExtra("intentURL", "Read_Feeds");
			startActivity(intent);
			finish();
			return true;
		case R.id.mnu_search_all:
			LayoutInflater li = getLayoutInflater();
			View connfirm_searchall_dialog = li.inflate(
					R.layout.show_searchall_dialog, null);
			final EditText input = (EditText) connfirm_searchall_dialog
					.findViewById(R.id.input);

			// The options map to ids 0, 1 and 2: a server search with empty id and origen, a
			// server search tied to the logged-in user, and a local search of stored entries.
			final RadioGroup radioGroup = (RadioGroup) connfirm_searchall_dialog.findViewById(R.id.rg);
			final List<String>  lstOptions = new ArrayList<>();
			lstOptions.add(context.getString(R.string.searchall_fe));
			lstOptions.add(context.getString(R.string.searchall_sub));
			lstOptions.add(context.getString(R.string.searchall_entries));
			for(int i=0;i<lstOptions.size();i++){
				RadioButton rb=new RadioButton(context); // dynamically creating RadioButton and adding to RadioGroup.
				rb.setId(i);
				rb.setText(lstOptions.get(i));
				radioGroup.addView(rb);
			}
			radioGroup.check(0);

			final AlertDialog.Builder editalert = new AlertDialog.Builder(this);
			editalert.setTitle(getString(R.string.mnu_search_all));
			editalert.setMessage(getString(R.string.enter_valid_search));
			editalert.setView(connfirm_searchall_dialog);

			editalert.setPositiveButton(getString(R.string.search),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Getting edit text value
								String searchText = input.getText().toString();
								if (TextUtils.isEmpty(searchText)) {
									Toast.makeText(MainActivity.this, getString(R.string.enter_valid_search), Toast.LENGTH_LONG).show();
								} else {
									// Accents are stripped first. Only the two server options
									// URL-encode the text, so "world news" becomes "world+news";
									// the local filter keeps it raw because doInBackground reads
									// it straight back out of the string.
									String plainSearchText = Utiles.stripAccents(searchText);
									final String[] urls = new String[1];
									urls[0] = plainSearchText;
									String surl = "";//searchURL
									int selectedId=radioGroup.getCheckedRadioButtonId();
									if (selectedId!=0 && selectedId!=1) surl = urls[0];
									else {
										try {
											surl = URLEncoder.encode(urls[0], "utf-8");
										} catch (Exception ex) {
											surl = urls[0];
										}
									}
									if (selectedId==0) {
										urls[0] = "http://rssreader.example/searchfeeds?search="+ surl+ "&id=&origen=";
										new FetchFeedTask(urls, context).execute((Void) null);
									}
									else {
										if(selectedId==1) {
											// A social id of "*" cannot run a user-scoped search,
											// so only a toast is shown.
											if(Utiles.socialId == "*") {
												Toast.makeText(context, getString(R.string.mustlogin), Toast.LENGTH_LONG).show();
											}
											else {
												urls[0] = "http://rssreader.example/searchfeeds?search="+ surl+ "&id="+Utiles.socialId+"&origen="+Utiles.socialService;
												new FetchFeedTask(urls, context).execute((Void) null);
											}
										}
										else {
											// The text after "search=" is what doInBackground
											// later passes to getAllSavedFeedsByKeyword.
											String sURL = "Filter_Feeds?search="+surl;
											Intent iSearch = new Intent(MainActivity.this, MainActivity.class);
											iSearch.putExtra("intentURL", sURL);
											startActivity(iSearch);
										}
									}
								}
							}
						});
				editalert.setNegativeButton(getString(R.string.alert_button_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							});
				editalert.show();						
			return true;
		case R.id.mnu_logout:
			// The "opcion" extra with the value "logout" is passed to FacebookActivity.
			Intent logoutIntent = new Intent(MainActivity.this, FacebookActivity.class);
			logoutIntent.putExtra("opcion", "logout");
			startActivity(logoutIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public void onBackPressed() {
	    // When the search field is expanded, Back only collapses it.
	    if( ! searchView.isIconified()) {
	        searchView.setIconified(true);
	        return;
	    }
	    super.onBackPressed();
	}
	@Override
	public void onFavoriteFeedsClick() {
		Intent intent = new Intent(MainActivity.this, MainActivity.class);
		intent.putExtra("intentURL", current_url);
		startActivity(intent);
		finish();
	}
	public void manageRSS() {
		Intent intent = new Intent(this, RssFavorites.class);
		startActivity(intent);
	}

	/**
	 * FetchFeedTask runs one load: onPreExecute gates on connectivity, doInBackground fills a new
	 * list, and onPostExecute shapes that list and displays it.
	 */
	private class FetchFeedTask extends AsyncTask<Void, Integer, Boolean> {

		private String[] urlLinks;
		private Context mcontext;
		private boolean inetActive = false;
		String jsonString = "";
		/**
		 * Runs on the caller's thread, sets current_url from the first link and clears the channel
		 * name and link, so values left from an earlier source never appear; onPostExecute reads
		 * both.
		 */
		public FetchFeedTask(String[] ur, Context ctx) {
			mcontext = ctx;
			urlLinks = ur;
			current_url = urlLinks[0];
			Utiles.channelName = "";
			Utiles.channelLink = "";
		}

		@Override
		protected void onPreExecute() {
			mSwipeLayout.setRefreshing(true);
			// Local pseudo-sources skip the connectivity check; all other sources need a network
			// connection, otherwise inetActive stays false.
			if ((current_url.indexOf("Filter_Feeds?search=")>=0) || (current_url.trim().equals("Saved_Feeds")) || (current_url.trim().equals("Read_Feeds"))) {
				inetActive = true;
				mFeedTitleTextView.setText(getString(R.string.working));
			}
			else if (!Utiles.isNetworkConnected(mcontext)) {
				mFeedTitleTextView.setText(getString(R.string.no_internet));
				Toast.makeText(mcontext, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
			}
			else {
				inetActive = true;
				mFeedTitleTextView.setText(getString(R.string.working));
			}
			mFeedLinkTextView.setText("");
		}
		@Override
		protected Boolean doInBackground(Void... params) {

			boolean rssOK = false;
			// When inetActive is false the task returns false, and onPostExecute then hides search
			// and shows the enter_valid_rss toast.
			if (!inetActive) {
				return false;
			}
			//a new list: the one on screen stays as it is until onPostExecute shows this one
			mFeedModelListMain = new ArrayList<>();
			hm.clear();

			// Empty links are skipped. rssOK becomes true for every other link, even when the
			// download below throws; in that case the list stays the new empty one and the error
			// toast appears.
			for (int i = 0; i < urlLinks.length; i++) {
				String urlLink = urlLinks[i].trim();
				if (TextUtils.isEmpty(urlLink))
					continue;

				if ((urlLink.indexOf("Filter_Feeds?search=")>=0)) {
					
					// The source is split on '?' and "search=" is removed from the last piece, so
					// "Filter_Feeds?search=rain" yields "rain". The code reads current_url rather
					// than urlLink; with one link they are the same string.
					final String[] temp = current_url.split("\\?");	
					String realquery = temp[temp.length-1].replace("search=", "");
					db = new DatabaseHelper(getApplicationContext());
					mFeedModelListMain.addAll(db.getAllSavedFeedsByKeyword(realquery));
				}
				else if ((urlLink.trim().equals("Saved_Feeds"))) {
					db = new DatabaseHelper(getApplicationContext());
					mFeedModelListMain.addAll(db.getAllSavedFeeds(0,false));
				}
				else if ((urlLink.trim().equals("Read_Feeds"))) {
					db = new DatabaseHelper(getApplicationContext());
					mFeedModelListMain.addAll(db.getAllSavedFeeds(1,true));
				}				
				else {
					// A position greater than 0 is required, so the marker must follow a scheme
					// and host, as in every URL this class builds.
					if ((urlLink.indexOf("searchfeeds?") > 0) || (urlLink.indexOf("lastfeeds?") > 0) ) {
						InputStream in = null;
						try {
							URL urlQuery = new URL(urlLink);
							in = urlQuery.openConnection().getInputStream();
							BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
							StringBuilder stringBuilder = new StringBuilder();
							String line;
							while ((line = bufferedReader.readLine()) != null) {
								stringBuilder.append(line).append('\n');
							}
							jsonString = stringBuilder.toString();
							Gson gsonP = new Gson();
							// The whole response is parsed as a JSON array of RssFeedModel and
							// replaces the list; Gson returns null for an empty body, which the
							// next line turns into an empty list.
							mFeedModelListMain  = gsonP.fromJson(jsonString, new TypeToken<List<RssFeedModel>>(){}.getType());
							if (mFeedModelListMain == null) mFeedModelListMain = new ArrayList<>();//an empty answer
							
						} catch(Exception ex) {
							//TOASTS MUST BE SHOWN FROM THE UI THREAD
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, getString(R.string.error_loading_page), Toast.LENGTH_LONG).show();
								}
							});
						} finally {
							try { if (in != null) in.close(); } catch (Exception ex) { }
						}
					
					}
					else {
						// Any other URL is treated as a direct feed address and loaded by
						// Utiles.getFeedsFromURL.
						mFeedModelListMain = Utiles.getFeedsFromURL(urlLink, mcontext);
					}
				}
				rssOK = true;
			}
			lastQuery = Calendar.getInstance().getTime();
			return rssOK;
		}
		@Override
		protected void onPostExecute(Boolean success) {
			mSwipeLayout.setRefreshing(false);
			if (success) {
				mFeedTitleTextView.setText("");

				// _menuItem is null until the options menu exists; the resulting exception is
				// ignored.
				try { _menuItem.setVisible(mFeedModelListMain.size() > 0); } catch (Exception ex) { }

				//WHEN LINK TYPE IS ERROR
				boolean errorLink = false;
				// A single entry titled "#ERROR#" carries a replacement link in item.link. It is
				// sent to addRSStoServer, the favorite stored under current_url takes that link,
				// and a new instance opens on it, while this one skips the display steps below.
				if(mFeedModelListMain.size()==1) {
					RssFeedModel item = mFeedModelListMain.get(0);
					if (item.title.equalsIgnoreCase("#ERROR#")) {
						//ADD ALTERNATE URL TO FAVORITES
						FeedExtractor fExtractor = new FeedExtractor();
						fExtractor.addRSStoServer(mcontext,item.link); 
						//CHANGE PROPOSED URL IN FAVORITES DATABASE
						int fav_id = db.getFavoriteIdByLink(current_url);
						if(fav_id!=-1) {
							Favorite _thisfav = db.getFavorite(fav_id);
							_thisfav.setURL(item.link);				
							db.updateFavorite(_thisfav);
						}
						errorLink = true;//STOP QUEST
						super.onPostExecute(success);
						Intent intent = new Intent(mcontext, MainActivity.class);
						intent.putExtra("intentURL",item.link);
						context.startActivity(intent);
					}
				}//END ERROR LINK DETECTION
				
				if (!errorLink) {
					if ((current_url.trim().equals("Saved_Feeds"))) {
						mFeedTitleTextView.setText(getString(R.string.results) + mFeedModelListMain.size() + " - "+getString(R.string.mnu_view_saved));
					} else if ((current_url.trim().equals("Read_Feeds"))) {
						mFeedTitleTextView.setText(getString(R.string.results) + mFeedModelListMain.size() + " - "+getString(R.string.mnu_view_read));
					} else {
						// The title shows the query part of the source: everything after the last
						// '?' up to the first '&'. For "…searchfeeds?search=rain&id=&origen=" that
						// is "search=rain", and for "Filter_Feeds?search=rain" it is also
						// "search=rain".
						if ((current_url.indexOf("searchfeeds?") > 0) || (current_url.indexOf("Filter_Feeds?search=")>=0) ) {
							final String[] temp = current_url.split("\\?");
							String realquery = temp[temp.length-1];
							if (realquery.indexOf("&")>-1) {
								realquery = realquery.substring(0,realquery.indexOf("&"));
							}
							mFeedTitleTextView.setText(getString(R.string.results) + mFeedModelListMain.size() + " - "+realquery);
						}
						else if ((current_url.indexOf("lastfeeds?") < 0) && (mFeedModelListMain.size() < 1)) {
							RequestQueue queue = FeedExtractor.getQueue(mcontext);
							String url = "";
							try {
								url = URLEncoder.encode(current_url, "utf-8");
							} catch (Exception ex) {}
							url = "http://rssreader.example/channelerr?id=" + url;
							StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
								}
							});
							queue.add(stringRequest);
						}
					}
					if (current_url.indexOf("lastfeeds?") > 0) {
						Utiles.channelName = getString(R.string.last_news);
					}

					//IT'S NOT VIEWING SAVED FEEDS ALTERNATIVE VIEW MODE?
					if (!((current_url.trim().equals("Saved_Feeds")) || (current_url.trim().equals("Read_Feeds")) || (current_url.indexOf("Filter_Feeds?search=")>=0))) {
						//FILTER ITEM IN FEEDS-LIST YOU DON'T WANT TO NOTIFY USER
						List<RssFeedModel> sSavedFeedsList = db.getAllSavedFeeds(1,false);
						mFeedModelListMain.removeAll(sSavedFeedsList);

					}

					//ORDER LIST BY PUBDATE
					for (int j = 0; j < mFeedModelListMain.size(); j++) {
						RssFeedModel item = mFeedModelListMain.get(j);
						if (!(TextUtils.isEmpty(item.pubDate))) {
							item.pubDated = DateUtils.parseDate(item.pubDate);
						} else {
							item.pubDated = null;
						}
						mFeedModelListMain.set(j, item);
					}
					// Newest first, with undated entries last: entries dated t1 earlier than t2
					// plus one undated entry come out as t2, t1, undated.
					Collections.sort(mFeedModelListMain, new Comparator<RssFeedModel>() {
						public int compare(RssFeedModel left, RssFeedModel right) {
							if (left.pubDated == null && right.pubDated == null)
								return 0;
							else if (left.pubDated == null)
								return 1;
							else if (right.pubDated == null)
								return -1;
							else if (left.pubDated.after(right.pubDated))
								return -1;
							else if (right.pubDated.after(left.pubDated))
								return 1;
							return 0;
						}
					});

					// Only when none of the branches above set a title, which is the case for
					// plain feeds and the latest-feeds queries.
					if (TextUtils.isEmpty(mFeedTitleTextView.getText())) {
						mFeedTitleTextView.setText(getString(R.string.results) + mFeedModelListMain.size() + " - "+ Utiles.channelName);
					}
				

					// A favorite opened by id takes the channel title and link from this load, but
					// only when the load returned entries.
					if (idchannel != -1) {
						if (mFeedModelListMain.size() > 0) {
							if (!TextUtils.isEmpty(Utiles.channelName)) fav.setTitle(Utiles.channelName);
							if (!TextUtils.isEmpty(Utiles.channelLink)) fav.setLink(Utiles.channelLink);
							db.updateFavorite(fav);
						}
					}
				
					categoryList.clear();
					for (int j = 0; j < mFeedModelListMain.size(); j++) {
						RssFeedModel item = mFeedModelListMain.get(j);
						if (!TextUtils.isEmpty(item.category)) {
							categoryList.add(item.category);
						}
					}

					// Duplicates are removed through a HashSet, and the result is sorted so that
					// the drawer order does not depend on set iteration; ["b","a","b"] becomes
					// ["a","b"].
					Set<String> unique = new HashSet<String>(categoryList);
					categoryList.clear();
					categoryList.addAll(unique);
					Collections.sort(categoryList);

					ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,R.layout.listview_item,categoryList);
					lvCategories.setAdapter(arrayAdapter);

					mFeedLinkTextView.setText("");
					// fillRecyclerView creates a new adapter, so the click listener has to be set
					// after this call to land on the adapter that is shown.
					fillRecyclerView(current_url);
					adapter.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(int position, CardView v) {
							// The position is read from adapter.getFeeds(), the list the adapter
							// currently shows, which can be filtered and so differ from
							// mFeedModelListMain.
							final RssFeedModel item =  adapter.getFeeds().get(position);
							Toast.makeText(mcontext, getString(R.string.opening_feed), Toast.LENGTH_LONG).show();
							//NAVIGATE TO READER
							try {
								Intent intent = new Intent(mcontext, Navigator.class);
								// The entry travels to Navigator as a Serializable extra together
								// with the current source; any failure while starting it becomes a
								// toast.
								intent.putExtra("objeto", (Serializable) item);
								intent.putExtra("current_url", current_url);
								mcontext.startActivity(intent);
							} catch (Exception ex) {
								Toast.makeText(mcontext, getString(R.string.error_opening_feed), Toast.LENGTH_LONG).show();
							}
						}
					});//END OnItemClickListener

					// With no favorites, a three-step guide runs: the manage-RSS menu item, then
					// the left drawer, then the right drawer. Each step is built and shown from
					// the previous step's onDismiss, which also opens or closes the drawer it
					// needs.
					if (db.getFavoritesCount()<1) {
						GuideView mGuideView = new GuideView.Builder(context)
								.setTitle(getString(R.string.titlehelp1))
								.setContentText(getString(R.string.help1))
								.setGravity(smartdevelop.ir.eram.showcaseviewlib.config.Gravity.auto) //optional
								.setDismissType(DismissType.anywhere) //optional
								.setTargetView(findViewById(R.id.mnu_man_rss))
								.setContentTextSize(12)//optional
								.setTitleTextSize(14)//optional
								.setGuideListener(new GuideListener() {
									@Override
									public void onDismiss(View view) {
										mDrawerLayout.openDrawer(GravityCompat.START, true);
										GuideView mGuideView2 = new GuideView.Builder(context)
												.setTitle(getString(R.string.titlehelp2))
												.setContentText(getString(R.string.help2))
												.setGravity(smartdevelop.ir.eram.showcaseviewlib.config.Gravity.center) //optional
												.setDismissType(DismissType.anywhere) //optional
												.setTargetView(findViewById(R.id.tvshowcase))
												.setContentTextSize(12)//optional
												.setTitleTextSize(14)//optional
												.setGuideListener(new GuideListener() {
													@Override
													public void onDismiss(View view) {
														mDrawerLayout.closeDrawers();
														mDrawerLayout.openDrawer(GravityCompat.END, true);
														final GuideView mGuideView3 = new GuideView.Builder(context)
																.setTitle(getString(R.string.titlehelp3))
																.setContentText(getString(R.string.help3))
																.setGravity(smartdevelop.ir.eram.showcaseviewlib.config.Gravity.center) //optional
																.setDismissType(DismissType.anywhere) //optional
																.setTargetView(findViewById(R.id.tvshowcaseright))
																.setContentTextSize(12)//optional
																.setTitleTextSize(14)//optional
																.setGuideListener(new GuideListener() {
																	@Override
																	public void onDismiss(View view2) {
																		mDrawerLayout.closeDrawers();
																	}
																})
																.build();
														mGuideView3.show();
													}
												})
												.build();
										mGuideView2.show();
									}
								})
								.build();
						mGuideView.show();
					}
				}
			} else {
				try { _menuItem.setVisible(false); } catch (Exception ex) { }
				Toast.makeText(mcontext, getString(R.string.enter_valid_rss),
						Toast.LENGTH_LONG).show();
			}

			// Runs on both the success and the failure branch.
			db.close();
		}

	}

	/**
	 * Confirms marking the current list as read. It collects each entry's description (the source
	 * string that fillRecyclerView wrote), uses a local map to reduce these to distinct values,
	 * and calls updatePendingRead once per value with lastQuery. It then starts a new fetch of the
	 * same source.
	 */
	private AlertDialog AskOption() {
		return new AlertDialog.Builder(context)
				.setTitle("")
				.setMessage(getString(R.string.mark_as_read))
				.setIcon(R.drawable.ic_eye)
				.setPositiveButton(context.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								ArrayList<String> savethem = new ArrayList<>();
								for(int j=0;j<mFeedModelListMain.size();j++) {
									savethem.add(mFeedModelListMain.get(j).description);
								}
								Map<String, Integer> hm = new HashMap<String, Integer>();

								for (String str : savethem) {
									Integer val = hm.get(str);
									if (val != null) {
										val++;
									} else {
										val = 1;
									}
									hm.put(str, val);
								}

								FeedExtractor fExtractor = new FeedExtractor();
								for (Map.Entry<String, Integer> item : hm.entrySet()) {
									fExtractor.updatePendingRead(item.getKey(), Utiles.socialId,Utiles.socialService,lastQuery, context);
								}

								// Posting to the swipe layout starts the refresh and the new
								// FetchFeedTask on the UI thread, after the dialog click handler
								// returns.
								mSwipeLayout.post(new Runnable() {
										@Override
										public void run() {
											mSwipeLayout.setRefreshing(true);
											String sURL = mFeedDescriptionTextView.getText().toString();
											String[] urls = new String[1];
											urls[0] = sURL;
											new FetchFeedTask(urls, context).execute((Void) null);
										}
									});
									dialog.dismiss();
								}

						}).setNegativeButton(context.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

	}

    /**
     * Filters the adapter by the category text at the tapped position, which matches categoryList
     * because that list backs the left drawer.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String selected = categoryList.get(position);
            adapter.getFilter().filter(selected);
			mDrawerLayout.closeDrawers();
        }
    }
	
    /**
     * Sorts the list the adapter was built over, notifies the adapter and scrolls back to the top;
     * any position other than 0 or 1 leaves the order unchanged.
     */
    private class RightDrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch(position) {
			case 0:
				Collections.sort(mFeedModelListMain, new Comparator<RssFeedModel>() {
					public int compare(RssFeedModel left, RssFeedModel right) {
						if (left.pubDated==null && right.pubDated==null)
							return 0;
						else if (left.pubDated==null)
							return 1;
						else if (right.pubDated==null)
							return -1;
						else if (left.pubDated.after(right.pubDated))
							return -1;
						else if (right.pubDated.after(left.pubDated))
							return 1;
						return 0;
					}
				});
				break;
			case 1:
				// Ascending order still keeps undated entries last, because a null date on the
				// left returns 1 in both comparators: t2, undated, t1 becomes t1, t2, undated.
				Collections.sort(mFeedModelListMain, new Comparator<RssFeedModel>() {
					public int compare(RssFeedModel left, RssFeedModel right) {
						if (left.pubDated==null && right.pubDated==null)
							return 0;
						else if (left.pubDated==null)
							return 1;
						else if (right.pubDated==null)
							return -1;
						else if (left.pubDated.after(right.pubDated))
							return 1;
						else if (right.pubDated.after(left.pubDated))
							return -1;
						return 0;
					}
				});
				break;
			}
            adapter.notifyDataSetChanged();
			mRecyclerView.scrollToPosition(0);//GO TO FIRST ITEM AFTER NAVIGATION
			mDrawerLayout.closeDrawers();
        }
    }
}

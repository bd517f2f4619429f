/*
 * Shows the user's library for the product type passed in the launching intent's "product_type"
 * extra. In category mode it shows one pager tab per category, and a "downloaded_" prefix switches
 * to a single flat list of books. PrepareLibrary runs SyncData and then, in onPostExecute, reads
 * the stored category JSON or book list and fills the tab strip, pager, grid and list. A shared
 * displayChild value (0 grid, 1 list) keeps the all-books view and every pager page in the same
 * layout. The search toolbar filters both book adapters, and long-pressing a book opens a dialog
 * to download, read, remove or start a test.
 */
package com.synolix.ereader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.synolix.ereader.components.AppRater;
import com.synolix.ereader.components.CircularImageView;
import com.synolix.ereader.components.LibrarySlidingTabStrip;
import com.synolix.ereader.settings.AppSettings;
import com.synolix.ereader.settings.DownloadFile;
import com.synolix.ereader.settings.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LibraryActivity extends MainFoundationActivity {

    /**
     * Holds one LibraryDetailedFragment per category; it is given an adapter only once
     * onPostExecute finds at least one category.
     */
    private ViewPager pager;

    // Tab strip showing the product categories
    private LibrarySlidingTabStrip tabs;

    /**
     * Rebuilt on every PrepareLibrary run, so a refresh replaces all category pages with new
     * fragments.
     */
    private LibraryPagerAdapter adapter;

    /**
     * Child 1 is shown for downloaded mode and while searching, and child 2 carries the
     * empty-state title and description; onPrepareOptionsMenu and onOptionsItemSelected act only
     * on children 0 and 1.
     */
    private ViewFlipper mainLibrarySwitcher;
    /**
     * Flips between grid (child 0) and list (child 1) inside allBooksView, driven by displayChild.
     */
    private ViewFlipper allBooksLibrarySwitcher;
    /**
     * Its tag holds the drawable id of the icon it currently shows: list_view_icon while the grid
     * is active, grid_view_icon while the list is active; the click handler reads this tag to
     * decide which way to switch.
     */
    private ImageView libraryViewChange;
    private ImageView allBooksLibraryViewChange;

    /**
     * Defaults to "ebook"; a "downloaded_" prefix selects downloaded mode, and the value also
     * names the category JSON file and is passed to Utils.readBooksList and every fragment.
     */
    private String productTypes;

    private RelativeLayout allBooksView;

    /**
     * The grid and list adapters are built over the same book list, and the search watcher filters
     * both with the same text so the two views show the same matches.
     */
    private BooksAdapter gridViewAdapter;
    private BooksAdapter listViewAdapter;

    private InputMethodManager imm;

    private EditText searchBooksText;

    /**
     * Replaced by whatever Utils.readBooksList returns whenever the library is prepared.
     */
    private List<HashMap<String, String>> fullBooksList =
            new ArrayList<HashMap<String, String>>();

    /**
     * 0 means grid, 1 means list; LibraryPagerAdapter.getItem reads it so pages created later open
     * in the current layout.
     */
    private int displayChild = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for showing the keyboard when search opens and hiding it when search closes.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        getLayoutInflater().inflate(R.layout.library_main, contentFrame);

        // Category mode and downloaded mode are chosen from this extra alone.
        productTypes = getIntent().getStringExtra("product_type");

        // A missing or empty extra falls back to "ebook".
        if (productTypes == null || productTypes.isEmpty() || productTypes.equals("")) {
            productTypes = "ebook";
        }

        // The status bar colour API exists only from API 21; translucent status must be cleared
        // for the colour to show.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().
                    getColor(R.color.action_bar_background_dark));
        }

        mainLibrarySwitcher = (ViewFlipper) findViewById(R.id.main_library_switcher);
        // Downloaded mode jumps to the flat list at once, before PrepareLibrary has loaded
        // anything.
        mainLibrarySwitcher.setDisplayedChild(0);

        if (productTypes.startsWith("downloaded_")) {
            mainLibrarySwitcher.setDisplayedChild(1);
        }

        // Prepare Library
        new PrepareLibrary(this, false).execute();

        // The guard adds the search view only when the switcher still has just its first child, so
        // the same switcher never receives a second search view.
        if (dashboardToolbarSwitcher.getChildCount() == 1) {
            dashboardToolbarSwitcher.
                addView(getLayoutInflater().inflate(R.layout.search_view, null));
        }

        dashboardToolbarSwitcher.setInAnimation(
            AnimationUtils.loadAnimation(this, R.animator.slide_in_up));
        dashboardToolbarSwitcher.setOutAnimation(
            AnimationUtils.loadAnimation(this, R.animator.slide_out_up));

        searchBooksText = (EditText) findViewById(R.id.search_view_search_text);

        tabs = (LibrarySlidingTabStrip) findViewById(R.id.library_tabs);

        pager = (ViewPager) findViewById(R.id.library_pager);

        allBooksView = (RelativeLayout) findViewById(R.id.all_books_view);

        allBooksLibrarySwitcher = (ViewFlipper) allBooksView.
                findViewById(R.id.my_library_switcher);

        allBooksLibraryViewChange = (CircularImageView) allBooksView.
                findViewById(R.id.all_books_library_view_change);

        // Starts at list_view_icon, meaning grid mode is active; this matches displayChild = 0.
        allBooksLibraryViewChange.setTag(Integer.valueOf(R.drawable.list_view_icon));

        libraryViewChange = (CircularImageView) findViewById(R.id.library_view_change);

        libraryViewChange.setTag(Integer.valueOf(R.drawable.list_view_icon));

        // Listener click switcher icon and add view change logic
        libraryViewChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getTag returns the Integer stored with setTag and the int resource id is boxed,
                // so equals compares the two ids by value.
                if (libraryViewChange.getTag().equals(R.drawable.list_view_icon)) {
                    displayChild = 1; // List view...
                    libraryViewChange.setTag(Integer.valueOf(R.drawable.grid_view_icon));
                    libraryViewChange.setImageResource(R.drawable.grid_view_icon);

                    // Both toggle icons are set to the same state so each one still shows the
                    // layout the user would switch to next.
                    allBooksLibraryViewChange
                            .setTag(Integer.valueOf(R.drawable.grid_view_icon));
                    allBooksLibraryViewChange
                            .setImageResource(R.drawable.grid_view_icon);

                    // GA Event...
                    Utils.triggerGAEvent(LibraryActivity.this,
                            "My_Library_View", "List_View", customerId);

                } else if (libraryViewChange.getTag().equals(R.drawable.grid_view_icon)) {
                    displayChild = 0; // Grid view...
                    libraryViewChange.setTag(Integer.valueOf(R.drawable.list_view_icon));
                    libraryViewChange.setImageResource(R.drawable.list_view_icon);

                    allBooksLibraryViewChange
                            .setTag(Integer.valueOf(R.drawable.list_view_icon));
                    allBooksLibraryViewChange
                            .setImageResource(R.drawable.list_view_icon);

                    // GA Event...
                    Utils.triggerGAEvent(LibraryActivity.this,
                            "My_Library_View", "Grid_View", customerId);
                }

                // Only pages the pager currently holds as children are flipped here; pages it
                // creates later pick up displayChild through getItem.
                allBooksLibrarySwitcher.setDisplayedChild(displayChild);
                for (int i = 0; i < (pager.getChildCount()); i++) {
                    ViewFlipper librarySwitcher = (ViewFlipper) pager.getChildAt(
                            i).findViewById(R.id.my_library_switcher);
                    librarySwitcher.setDisplayedChild(displayChild);
                }
            }
        });
    }

    /**
     * Closes the search bar. Downloaded mode stays on child 1 because that is its only book view,
     * while category mode returns to the tabs. Clearing the text passes an empty string through
     * the TextWatcher to both adapter filters.
     */
    public void OnSearchViewBackButtonClick(View v) {
        if (!productTypes.startsWith("downloaded_")) {
            mainLibrarySwitcher.setDisplayedChild(0);
        }
        dashboardToolbarSwitcher.setDisplayedChild(0);
        imm.hideSoftInputFromWindow(searchBooksText.getWindowToken(), 0);
        searchBooksText.setText("");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When the empty-state child (2) is showing, no menu is added and the view toggle is
        // hidden.
        if (mainLibrarySwitcher.getDisplayedChild() == 0 || mainLibrarySwitcher.
                getDisplayedChild() == 1) {
            // The menu is prepared again each time it opens, so its items are added only once.
            if (menu.findItem(R.id.search_icon) == null) {
                getMenuInflater().inflate(R.menu.library_menu, menu);
            }
        } else {
            libraryViewChange.setVisibility(View.GONE);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mainLibrarySwitcher.getDisplayedChild() == 0 || mainLibrarySwitcher.
                getDisplayedChild() == 1) {
            switch (item.getItemId()) {
                case R.id.search_icon:
                    // Search shows the all-books view (child 1) under the search toolbar, so
                    // results come from the full book list and not from a single category tab.
                    dashboardToolbarSwitcher.setDisplayedChild(1);
                    mainLibrarySwitcher.setDisplayedChild(1);
                    searchBooksText.requestFocus();
                    imm.showSoftInput(searchBooksText, InputMethodManager.SHOW_IMPLICIT);
                    break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Without a network connection the back key always works normally. With a network connection
     * it works normally only while a stored "RateApp" choice is still inside its reminder window.
     * A missing entry, an unknown choice, or an expired window shows the rate dialog instead, and
     * the activity stays open.
     */
    @Override
    public void onBackPressed() {
        // Show Rate App Dialog Box if user want
        boolean shouldBackPress = false;

        if (Utils.isNetworkConnected(LibraryActivity.this)) {
            AppSettings appSettings = AppSettings.getInstance(LibraryActivity.this);
            String appRated = appSettings.get("RateApp");

            // Has expiration time
            if (appRated != null && !appRated.isEmpty() && appRated != "") {
                // The stored value has the form "choice|millis": the first part is compared with
                // the AppRater constants and the second part is the time of that choice.
                String[] appRatedArray = appRated.split("\\|");
                int remindDays = -1;

                if (appRatedArray[0].equals(AppRater.RATE_NOW)) {
                    remindDays = AppRater.RATE_NOW_REMIND_DAYS;

                } else if (appRatedArray[0].equals(AppRater.REMIND_LATER)) {
                    remindDays = AppRater.REMIND_LATER_REMIND_DAYS;

                } else if (appRatedArray[0].equals(AppRater.NO_THANKS)) {
                    remindDays = AppRater.NO_THANKS_REMIND_DAYS;
                }

                if (remindDays > 0) {
                    // The cast to long comes before the multiply. For 25 days, 25 × 86,400,000 =
                    // 2,160,000,000, which is past the int limit of 2,147,483,647. As a worked
                    // case, a choice stored at t with 7 reminder days allows a normal back press
                    // until t + 604,800,000 ms.
                    long remindTime = Long.parseLong(appRatedArray[1]) +
                        ((long) remindDays * 24 * 60 * 60 * 1000);

                    // While the reminder time is still in the future the user has recently
                    // answered, so back works normally.
                    if (remindTime >= System.currentTimeMillis()) {
                        shouldBackPress = true;
                    }
                }
            }
        } else {
            // Back key normal...
            shouldBackPress = true;
        }

        if (!shouldBackPress) {
            AppRater.showRateDialog(LibraryActivity.this);
        } else {
            // finish is also called so the activity closes even when the base back handling does
            // not finish it.
            super.onBackPressed();
            finish();
        }
    }

    // Sync latest data from API
    @Override
    protected void syncDataFromAPI() {
        if (Utils.isNetworkConnected(LibraryActivity.this)) {
            if (searchBooksText.getText().toString().length() > 0) {
                searchBooksText.setText("");
            }

            Utils.triggerGAEvent(LibraryActivity.this,
                "REFRESH", customerId, "");

            // Prepare Library
            new PrepareLibrary(LibraryActivity.this, true).execute();

        } else {
            // Network not available Alert Box
            Utils.networkNotAvailableAlertBox(LibraryActivity.this);
        }
    }

    /**
     * FragmentStatePagerAdapter keeps only saved state for pages out of range and rebuilds them
     * through getItem. A rebuilt page therefore takes the current displayChild and not the layout
     * it had before.
     */
    public class LibraryPagerAdapter extends FragmentStatePagerAdapter {

        private List<String> tabItems;
        private Context mContext;

        public LibraryPagerAdapter(FragmentManager fm, Context mContext,
                                   List<String> tabItems) {
            super(fm);
            this.mContext = mContext;
            this.tabItems = tabItems;
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }

        @Override
        public Fragment getItem(int position) {
            // position is the category index in tabItems, and the fragment receives it together
            // with productTypes, so the fragment picks its own category's books.
            return new LibraryDetailedFragment(mContext, productTypes, position,
                displayChild);
        }
    }

    /**
     * The message and flag go to SyncData, and its onPostExecute runs first. When syncFromAPI is
     * true, as from syncDataFromAPI, the superclass is asked to fetch fresh data; when it is
     * false, as from onCreate, it is not.
     */
    private class PrepareLibrary extends SyncData {

        /**
         * A new PrepareLibrary is created for each run, so the category names never pile up across
         * refreshes.
         */
        private List<String> categoryList = new ArrayList<String>();

        public PrepareLibrary(Context mContext, boolean syncFromAPI) {
            super(mContext, "Preparing Library, Please wait...", syncFromAPI);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Pull/Refresh Library contents
            try {
                if (productTypes.startsWith("downloaded_")) {
                    fullBooksList = Utils.readBooksList(LibraryActivity.this,
                        productTypes);

                    if (fullBooksList.size() > 0) {
                        mainLibrarySwitcher.setDisplayedChild(1);
                        showAllBookList(fullBooksList);

                    } else {
                        JSONObject emptyDetailsJsonObject = new JSONObject();

                        // Downloaded mode has no JSON file to read, so the empty-state texts are
                        // built here in a JSONObject and shown through the same path as the
                        // category empty case.
                        emptyDetailsJsonObject.put("title", "0 Downloaded Books");
                        emptyDetailsJsonObject.put("description", "Download any books " +
                            "by clicking on it and save it offline for reading without " +
                            "internet connection.");

                        mainLibrarySwitcher.setDisplayedChild(2);
                        TextView emptyTitle = (TextView) findViewById(R.id.library_empty_title);
                        emptyTitle.setText(emptyDetailsJsonObject.getString("title"));

                        TextView emptyDescription =
                                (TextView) findViewById(R.id.library_empty_description);
                        emptyDescription.setText(
                                Html.fromHtml(emptyDetailsJsonObject.
                                                getString("description")));
                        // TextViewLinkHandler makes links in the HTML description clickable.
                        emptyDescription.setMovementMethod(TextViewLinkHandler.
                                getInstance());
                    }

                } else {
                    // Every run of spaces and commas becomes one underscore; for example, "ebook,
                    // mock_test" becomes "ebook_mock_test_by_categories.json".
                    String jsonFileName = productTypes.replaceAll("(\\s|,)+",
                        "_") + "_by_categories.json";

                    File jsonFile = new File(Utils.getDirectory(LibraryActivity.this) +
                        jsonFileName);

                    FileInputStream jsonFileInputStream = new FileInputStream(jsonFile);

                    // The whole file is read into one buffer sized by available(). The bytes are
                    // Base64 text that decodes to the JSON object holding "products" and
                    // "empty_details".
                    byte[] fileRead = new byte[jsonFileInputStream.available()];
                    jsonFileInputStream.read(fileRead);
                    jsonFileInputStream.close();

                    JSONObject productTypeJsonObject = new JSONObject(new String(
                            Base64.decode(fileRead, Base64.DEFAULT)));

                    JSONArray categoriesJsonArray = productTypeJsonObject.
                            getJSONArray("products");

                    if (categoriesJsonArray.length() > 0) {
                        mainLibrarySwitcher.setDisplayedChild(0);
                        for (int i = 0; i < categoriesJsonArray.length(); i++) {
                            JSONObject categoryJsonObject = categoriesJsonArray.getJSONObject(i);
                            // Tab names follow the order of the "products" array, and tab position
                            // i maps to pager page i.
                            categoryList.add(categoryJsonObject.getString("name"));
                        }

                        tabs.setTabNames(categoryList);
                        int offScreenPageLimit = categoryList.size();
                        // Up to 4 categories are all kept alive off screen; above that only 3 are
                        // kept. So 4 categories keep 4, and 5 categories keep 3.
                        if (offScreenPageLimit > 4) {
                            offScreenPageLimit = 3;
                        }

                        pager.setOffscreenPageLimit(offScreenPageLimit);
                        adapter = new LibraryPagerAdapter(
                            getSupportFragmentManager(),
                            LibraryActivity.this, categoryList);

                        pager.setAdapter(adapter);
                        // 4 dp is converted to pixels for the current screen; at a density of 2.0
                        // this gives 8 px between pages.
                        final int pageMargin = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 4,
                            getResources().getDisplayMetrics());

                        pager.setPageMargin(pageMargin);
                        // The pager must already have its adapter here, because the tab strip is
                        // bound to it after setAdapter.
                        tabs.setViewPager(pager);

                    } else {
                        // For an empty category list the server JSON supplies its own empty-state
                        // title and description.
                        JSONObject emptyDetailsJsonObject =
                                productTypeJsonObject.getJSONObject("empty_details");

                        mainLibrarySwitcher.setDisplayedChild(2);
                        TextView emptyTitle = (TextView) findViewById(R.id.library_empty_title);
                        emptyTitle.setText(emptyDetailsJsonObject.getString("title"));

                        TextView emptyDescription =
                                (TextView) findViewById(R.id.library_empty_description);
                        emptyDescription.setText(
                                Html.fromHtml(
                                    emptyDetailsJsonObject.
                                                getString("description")));
                        emptyDescription.setMovementMethod(
                                TextViewLinkHandler.getInstance());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The menu is rebuilt because the displayed child may have changed, and
            // onPrepareOptionsMenu shows or hides items by that child.
            invalidateOptionsMenu();

            if (pDialog.isShowing())
                pDialog.dismiss();

            AppSettings appSettings = AppSettings.getInstance(LibraryActivity.this);
            String versionPopupExpiryTime = appSettings.get("version_popup_expiry_time");

            // Version update Alert Box
            if (versionPopupExpiryTime == null || versionPopupExpiryTime.isEmpty() ||
                versionPopupExpiryTime.equals("") || System.currentTimeMillis() >
                Long.parseLong(versionPopupExpiryTime)) {

                if (Utils.isNetworkConnected(LibraryActivity.this)) {
                    new GetLatestVersion().execute();
                }
            }

            // Show Category selected "All Books" library contents
            fullBooksList = Utils.readBooksList(LibraryActivity.this, productTypes);
            // This runs for every product type, so in category mode the all-books grid and list
            // used by search are filled too.
            showAllBookList(fullBooksList);
        }

        /**
         * Does nothing for an empty list, so the toggle listener, adapters and search watcher are
         * only set up when there are books.
         */
        public void showAllBookList(List<HashMap<String, String>> allBooksList) {
            try {
                if (allBooksList.size() > 0) {

                    allBooksLibraryViewChange.setOnClickListener(
                        new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The all-books toggle delegates to the main toggle, so both icons,
                            // displayChild and every page stay in step from either button.
                            libraryViewChange.performClick();
                        }
                    });

                    // Create grid and list view adapter list your array
                    gridViewAdapter = new BooksAdapter(getContext(), "GridView",
                            allBooksList);

                    listViewAdapter = new BooksAdapter(getContext(), "ListView",
                            allBooksList);

                    // Set the adapter for grid view
                    GridView libraryGridView = (GridView) allBooksView.
                            findViewById(R.id.books_grid);

                    libraryGridView.setAdapter(gridViewAdapter);
                    // Scrolling cache is turned off and friction doubled on both views, so flings
                    // stop sooner than the default.
                    libraryGridView.setScrollingCacheEnabled(false);
                    libraryGridView.setFriction(ViewConfiguration.
                            getScrollFriction() * 2);

                    // List view...
                    ListView libraryListView = (ListView) allBooksView.
                            findViewById(R.id.books_list);

                    libraryListView.setAdapter(listViewAdapter);
                    libraryListView.setScrollingCacheEnabled(false);
                    libraryListView.setFriction(ViewConfiguration.
                            getScrollFriction() * 2);

                    // Set the onitemclick listener for grid view
                    libraryGridView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                // Download selected ebook from server and open
                                downloadAndOpenPDFFile((HashMap<String, String>)
                                        parent.getAdapter().getItem(position), v);
                            }
                        });

                    libraryGridView.setOnItemLongClickListener(
                        new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                                // Book options dialog box
                                createBookOptionsDialog((HashMap<String, String>)
                                        parent.getAdapter().getItem(position), v);
                                // Returning true consumes the long press, so a normal item click
                                // does not also fire.
                                return true;
                            }
                        });


                    // Set the onitemclick listener for list view
                    libraryListView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                // Download selected ebook from server and open
                                downloadAndOpenPDFFile((HashMap<String, String>)
                                        parent.getAdapter().getItem(position), v);
                            }
                        });

                    libraryListView.setOnItemLongClickListener(
                        new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                                // Book options dialog box
                                createBookOptionsDialog((HashMap<String, String>)
                                        parent.getAdapter().getItem(position), v);
                                return true;
                            }
                        });

                    //Code for Search View filter
                    searchBooksText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // The same text goes to both filters, so switching between grid and
                            // list during a search keeps the same results.
                            String searchText = searchBooksText.getText().toString();
                            if (searchText != null) {
                                // Search grid view contents
                                gridViewAdapter.getFilter().filter(searchText);
                                // Search list view contents
                                listViewAdapter.getFilter().filter(searchText);
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Ebooks open from local storage if the file for the link already exists. Otherwise they
         * are downloaded with DownloadFile, which receives the link and id, and only when a
         * network connection is present. Test types need a network connection and open in
         * WebViewActivity. Any other product type does nothing.
         */
        private void downloadAndOpenPDFFile(HashMap<String, String> clickedBook,
                                            View bookView) {

            String productType = clickedBook.get("product_type");
            String productId = clickedBook.get("product_id");

            if (productType.equals("ebook")) {
                String pdfUrl = clickedBook.get("product_link");

                // The local path is derived from the download link, so the existence check tells
                // whether this book has been downloaded.
                File pdfFile = new File(Utils.getFileDownloadPath(getContext(),
                        pdfUrl));

                if (!pdfFile.exists()) {
                    // Check and Download pdf file if not exists
                    if (Utils.isNetworkConnected(getContext())) {
                        new DownloadFile(getContext(), clickedBook, bookView).execute(
                                pdfUrl, productId);

                    } else {
                        Utils.networkNotAvailableAlertBox(getContext());
                    }
                } else {
                    Utils.openPDFFile(getContext(), clickedBook);
                }

            } else if (productType.equals("test_preparation") || productType.
                    equals("mock_test")) {

                if (Utils.isNetworkConnected(getContext())) {
                    Intent webViewIntent = new Intent(getContext(),
                            WebViewActivity.class);

                    // CLEAR_TOP with NEW_TASK makes an existing WebViewActivity in the task
                    // receive this launch, and the activities above it are cleared.
                    webViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    webViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // WebViewActivity receives the id, type and the link to load.
                    webViewIntent.putExtra("product_id", productId);
                    webViewIntent.putExtra("product_type", productType);
                    webViewIntent.putExtra("web_url", clickedBook.get("product_link"));

                    startActivity(webViewIntent);
                    ((Activity) getContext()).getIntent().
                            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                } else {
                    Utils.networkNotAvailableAlertBox(getContext());
                }
            }
        }

        /**
         * The options depend on product type and, for ebooks, on whether the local file exists.
         * The position of each option in its array is the "which" value handled in the listener.
         * Other product types get a dialog with only the title.
         */
        private void createBookOptionsDialog(
                final HashMap<String, String> clickedBook,
                final View bookView) {

            AlertDialog.Builder bookOptionsBuilder = new AlertDialog.Builder(getContext());
            String bookName = clickedBook.get("name");

            bookOptionsBuilder.setTitle(bookName);
            // Titles over 50 characters are cut to 47 characters plus "...", which makes 50. For
            // example, a 60-character name shows its first 47 characters, and a name of exactly 50
            // is kept as it is.
            if(bookName.length() > 50) {
                bookOptionsBuilder.setTitle(bookName.substring(0, 47) + "...");
            }

            String productType = clickedBook.get("product_type");

            if (productType.equals("test_preparation") || productType.equals("mock_test")) {
                String[] bookOptions = {"Start Test Now", "Cancel"};

                bookOptionsBuilder.setItems(bookOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case 0:
                                downloadAndOpenPDFFile(clickedBook, bookView);
                                break;

                            case 1:
                                dialog.cancel();
                                break;

                            default:
                                break;
                        }
                    }
                });
            } else if (productType.equals("ebook")) {
                String pdfUrl = clickedBook.get("product_link");
                final String productId = clickedBook.get("product_id");

                final File pdfFile = new File(Utils.getFileDownloadPath(getContext(),
                        pdfUrl));

                // The file check happens once, when the dialog is built, so the options reflect
                // the state at the long press.
                if (!pdfFile.exists()) {
                    String[] bookOptions = {"Download on device", "Cancel"};

                    bookOptionsBuilder.setItems(bookOptions,
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // A tap here downloads the book, because the file was missing
                                    // when the dialog was built.
                                    downloadAndOpenPDFFile(clickedBook, bookView);
                                    break;

                                case 1:
                                    dialog.cancel();
                                    break;

                                default:
                                    break;
                            }
                        }
                    });

                } else {
                    String[] bookOptions = {"Read", "Remove from device", "Cancel"};

                    bookOptionsBuilder.setItems(bookOptions,
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    downloadAndOpenPDFFile(clickedBook, bookView);
                                    break;

                                case 1:
                                    // Remove from device
                                    pdfFile.delete();
                                    // GA Event...
                                    Utils.triggerGAEvent(getContext(), "Pdf_Delete",
                                            productId, customerId);

                                    // A row view holds either the grid or the list depiction, so
                                    // one of these lookups returns null; the checks switch only
                                    // the icon that exists to cloud_icon.
                                    ImageView bookGridDepiction = (ImageView) bookView.
                                            findViewById(R.id.book_grid_depiction);

                                    ImageView bookListDepiction = (ImageView) bookView.
                                            findViewById(R.id.book_list_depiction);

                                    if (bookGridDepiction != null) {
                                        bookGridDepiction.setImageResource(R.drawable.cloud_icon);
                                    }

                                    if (bookListDepiction != null) {
                                        bookListDepiction.setImageResource(R.drawable.cloud_icon);
                                    }

                                    // For "Downloaded eBooks" book list should be updated...
                                    if (productTypes.startsWith("downloaded_")) {
                                        gridViewAdapter.removeItem(clickedBook);
                                        listViewAdapter.removeItem(clickedBook);
                                    }
                                    break;

                                case 2:
                                    dialog.cancel();
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
                }
            }

            AlertDialog bookOptionsDialog = bookOptionsBuilder.create();

            // A touch outside the dialog closes it, as Cancel does.
            bookOptionsDialog.setCanceledOnTouchOutside(true);

            bookOptionsDialog.show();
        }
    }
}

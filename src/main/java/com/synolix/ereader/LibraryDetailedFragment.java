/*
 * Shows one category of books in a grid and a list inside a ViewFlipper, both fed from a single
 * list that PrepareDetailedLibrary reads off the UI thread. Each book is a map of string fields
 * such as product_type, product_id, product_link and name. A tap goes to downloadAndOpenPDFFile,
 * which downloads or opens an ebook PDF or starts WebViewActivity for a test. A long press goes to
 * createBookOptionsDialog, which offers the same action or, for a downloaded ebook, removal from
 * the device. The two adapter fields are set only once loading finishes, and every path that
 * touches them runs from listeners attached at that same point.
 */
package com.synolix.ereader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.synolix.ereader.components.CircularProgressView;
import com.synolix.ereader.settings.AppSettings;
import com.synolix.ereader.settings.DownloadFile;
import com.synolix.ereader.settings.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LibraryDetailedFragment extends Fragment {

	/**
	 * Set by the constructor, or from getActivity() after recreation; downloadAndOpenPDFFile casts
	 * it to Activity.
	 */
	private Context mContext;
	private String productTypes;
	private int categoryPosition;
	/**
	 * Index of the flipper child to show when the view is first created.
	 */
	private int displayChild;
	private View rootView;
	private ViewFlipper librarySwitcher;
	private GridView libraryGridView;
	private ListView libraryListView;
	/**
	 * Both adapters are built from the same list object, so a removal is applied to each so that
	 * grid and list stay in step.
	 */
	private BooksAdapter gridViewAdapter;
	private BooksAdapter listViewAdapter;
	/**
	 * Sent as the last argument of every Utils.triggerGAEvent call made here.
	 */
	private String customerId;

	/**
	 * The system uses this when it recreates the fragment; all fields stay null or zero until
	 * onCreateView fills them.
	 */
	public LibraryDetailedFragment() {}
	
	/**
	 * customerId is read once here and reused for every analytics event this fragment sends. The
	 * product types and category are kept as arguments too, for when the system recreates the
	 * fragment through the empty constructor.
	 */
	public LibraryDetailedFragment(Context mContext,String productTypes, int categoryPosition, int displayChild) {
		this.mContext = mContext;
		this.productTypes = productTypes;
		this.categoryPosition = categoryPosition;
		this.displayChild = displayChild;
		AppSettings aSetting = AppSettings.getInstance(mContext);
		this.customerId = aSetting.get("CUSTOMER_ID");
		Bundle arguments = new Bundle();
		arguments.putString("product_types", productTypes);
		arguments.putInt("category_position", categoryPosition);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Recreated through the empty constructor, the fragment takes its fields back from the
		// arguments; displayChild stays 0 (grid), as the recreated activity's does.
		if(mContext == null){
			mContext = getActivity();
			productTypes = getArguments().getString("product_types");
			categoryPosition = getArguments().getInt("category_position");
			customerId = AppSettings.getInstance(mContext).get("CUSTOMER_ID");
		}
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.library_detail, container, false);
		librarySwitcher = (ViewFlipper) rootView.findViewById(R.id.my_library_switcher);
		// Set before loading starts, so the chosen view is already showing behind the progress
		// spinner.
		librarySwitcher.setDisplayedChild(displayChild);
		// Runs each time the view is created, so the book list is read again after every view
		// recreation.
		new PrepareDetailedLibrary().execute();
        return rootView;
    }

	/**
	 * Chooses the action by product_type: ebook checks for the local PDF, test_preparation and
	 * mock_test open the product link in WebViewActivity, and any other type does nothing.
	 */
	private void downloadAndOpenPDFFile(final HashMap<String,String> clickedBook,View bookView){
		
		String productType = clickedBook.get("product_type");
		String productId = clickedBook.get("product_id");
		
		if(productType.equals("ebook")){
			
			String pdfUrl = clickedBook.get("product_link");
			// The local path comes from the product link, so whether this file exists is what
			// marks a book as downloaded.
			File pdfFile = new File(Utils.getFileDownloadPath(mContext, pdfUrl));
			if(!pdfFile.exists()){
				//Checks if network is available or not
				if(Utils.isNetworkConnected(mContext)){
					//Starts Download task
					new DownloadFile(mContext,clickedBook,bookView).execute(pdfUrl,productId);
				}else{
					Utils.networkNotAvailableAlertBox(mContext);
				}
			}else{
				Utils.openPDFFile(mContext,clickedBook);
			}		
		}else if(productType.equals("test_preparation") || productType.equals("mock_test")){
			//Checks if network is available or not
			if(Utils.isNetworkConnected(mContext)){
				Intent webViewIntent = new Intent(mContext,WebViewActivity.class);
				// CLEAR_TOP brings an existing WebViewActivity in the task to the front and closes
				// the activities above it, instead of stacking a new copy.
				webViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				webViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				webViewIntent.putExtra("product_id", productId);
				webViewIntent.putExtra("product_type", productType);
				webViewIntent.putExtra("web_url", clickedBook.get("product_link"));
				startActivity(webViewIntent);
				((Activity) mContext).getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}else{
				Utils.networkNotAvailableAlertBox(mContext);
			}
		}
		
	}
	
	/**
	 * The dialog's items depend on type and file state: tests get Start Test Now and Cancel, a
	 * missing ebook gets Download on device and Cancel, and a present ebook gets Read, Remove from
	 * device and Cancel; any other type gets a dialog with only a title.
	 */
	private void createBookOptionsDialog(final HashMap<String,String> clickedBook,final View bookView){
	
		AlertDialog.Builder bookOptionsBuilder = new AlertDialog.Builder(mContext);		
        
		String bookName = clickedBook.get("name");
		bookOptionsBuilder.setTitle(bookName);
		// Long names are cut to 47 characters plus "...", exactly 50; a 60-character name becomes
		// its first 47 characters followed by "...".
		if(bookName.length() > 50){
			bookOptionsBuilder.setTitle(bookName.substring(0,47) + "...");
		}
		
		String productType = clickedBook.get("product_type");
		
		if(productType.equals("test_preparation") || productType.equals("mock_test")){

			final String[] items = new String[]{"Start Test Now","Cancel"};

			bookOptionsBuilder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(final DialogInterface dialog, final int itemPosition) {
					switch(itemPosition){ 
						case 0: 
							downloadAndOpenPDFFile(clickedBook,bookView);
						    break;
						case 1:
						    dialog.cancel();
							break;
					}
			    }
			});
		
		}else if(productType.equals("ebook")){
			
			final String pdfUrl = clickedBook.get("product_link");
			final String productId = clickedBook.get("product_id");
			// File existence is checked once, when the dialog is built, so the items match the
			// state at the moment of the long press.
			final File pdfFile = new File(Utils.getFileDownloadPath(mContext, pdfUrl));
			
			if(!pdfFile.exists()){
				final String[] items = new String[]{"Download on device","Cancel"};
	
				bookOptionsBuilder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(final DialogInterface dialog, final int itemPosition) {
						switch(itemPosition){ 
							case 0: 
								downloadAndOpenPDFFile(clickedBook,bookView);
							    break;
							case 1:
							    dialog.cancel();
								break;
						}
				    }
				});
			
			}else{
			
				final String[] items = new String[]{"Read","Remove from device","Cancel"};
	
				bookOptionsBuilder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(final DialogInterface dialog, final int itemPosition) {
						switch(itemPosition){ 
							case 0: 
								downloadAndOpenPDFFile(clickedBook,bookView);
							    break;
							case 1:
								pdfFile.delete();
								Utils.triggerGAEvent(mContext,"Pdf_Delete",productId,customerId);
								// bookView is a grid cell or a list row, so only one of these
								// lookups finds an image; the null checks let one path serve both
								// layouts.
								ImageView bookGridDepiction = (ImageView) bookView.findViewById(R.id.book_grid_depiction);
								ImageView bookListDepiction = (ImageView) bookView.findViewById(R.id.book_list_depiction);
								if(bookGridDepiction != null)
									bookGridDepiction.setImageResource(R.drawable.cloud_icon);
								if(bookListDepiction != null)
									bookListDepiction.setImageResource(R.drawable.cloud_icon);
								// In a listing of downloaded books, a removed book no longer
								// belongs there, so it leaves both adapters.
								if(productTypes.startsWith("downloaded_")){
									gridViewAdapter.removeItem(clickedBook);
									listViewAdapter.removeItem(clickedBook);
								}
								break;
							case 2:
							    dialog.cancel();
								break;
						}
				    }
				});
			}
		}
		
		AlertDialog bookOptionsDialog = bookOptionsBuilder.create();
		bookOptionsDialog.setCanceledOnTouchOutside(true);
		bookOptionsDialog.show();
	
	}
	
	/**
	 * onPreExecute shows the spinner on the UI thread, doInBackground reads the list, and
	 * onPostExecute binds adapters and listeners on the UI thread.
	 */
	private class PrepareDetailedLibrary extends AsyncTask<Void, Void, List<HashMap<String, String>>>{
		
		private CircularProgressView booksLoadingProgress;
		
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	booksLoadingProgress = (CircularProgressView) rootView.findViewById(R.id.books_loading_progress);
        	booksLoadingProgress.setVisibility(View.VISIBLE);
        }

		@Override
		protected List<HashMap<String, String>> doInBackground(Void... params) {
			// Starts as an empty list, so if readBooksList throws, an empty list is returned and
			// onPostExecute binds nothing.
			List<HashMap<String, String>> booksList = new ArrayList<HashMap<String, String>>();
			try {
				booksList = Utils.readBooksList(mContext, productTypes, categoryPosition);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return booksList;
		}

		@Override
		protected void onPostExecute(final List<HashMap<String, String>> booksList) {
			try{
				// With no books, no adapters or listeners are set; since the dialog is reachable
				// only through these listeners, removeItem never runs while the adapters are
				// unset.
				if(booksList.size() > 0){
					gridViewAdapter = new BooksAdapter(mContext,"GridView",booksList);
					listViewAdapter = new BooksAdapter(mContext,"ListView",booksList);
					
					libraryGridView = (GridView) rootView.findViewById(R.id.books_grid);
					libraryGridView.setAdapter(gridViewAdapter);
					libraryGridView.setScrollingCacheEnabled(false);
					// Doubling the friction makes a fling slow down faster than the platform
					// default.
					libraryGridView.setFriction(ViewConfiguration.getScrollFriction() * 2);
					
					libraryListView = (ListView) rootView.findViewById(R.id.books_list);
					libraryListView.setAdapter(listViewAdapter); 
					libraryListView.setScrollingCacheEnabled(false);
					libraryListView.setFriction(ViewConfiguration.getScrollFriction() * 2);
					
					libraryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							// The map is read from the adapter at the tapped position, so it
							// follows any removals made through removeItem.
							downloadAndOpenPDFFile((HashMap<String, String>)parent.getAdapter().getItem(position),v);
						}
					});
					
					libraryGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
							createBookOptionsDialog((HashMap<String, String>)parent.getAdapter().getItem(position),v);
							return true;
						}
					});
					
					libraryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							downloadAndOpenPDFFile((HashMap<String, String>)parent.getAdapter().getItem(position),v);
						}
					});
					
					libraryListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
							createBookOptionsDialog((HashMap<String, String>)parent.getAdapter().getItem(position),v);
							return true;
						}
					});
				}
				// Hidden for both an empty and a filled list, once binding is done.
				booksLoadingProgress.setVisibility(View.GONE);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
}

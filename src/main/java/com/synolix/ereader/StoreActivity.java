/*
 * Builds the store screen in two stages: PrepareStore runs SyncData's work under a progress
 * dialog, and then, if the device is online, GetCategories fetches the category tree over HTTP.
 * The JSON reply becomes an ordered map of top-level names to child objects, which fills an
 * ExpandableListView whose adapter also handles child clicks. PrepareStore passes its dialog on to
 * GetCategories, which dismisses it once the categories are shown; offline, PrepareStore dismisses
 * it itself and shows the other flipper child. A refresh runs the same chain with syncFromAPI set
 * to true.
 */
package com.synolix.ereader;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.ViewFlipper;

import com.synolix.ereader.settings.AppSettings;
import com.synolix.ereader.settings.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StoreActivity extends MainFoundationActivity {

	private ViewFlipper storeFlip;
	/**
	 * LinkedHashMap keeps the groups in server order; a repeated name replaces the earlier child
	 * list but keeps its first position.
	 */
	private LinkedHashMap<String, List<JSONObject>> categoriesSubCategories;
	private ExpandableListAdapter expandableListAdapter;
	private ExpandableListView expandableListView;
	/**
	 * Holds the one group left open, or -1 when none is tracked.
	 */
	private int lastExpandedGroupPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getLayoutInflater().inflate(R.layout.store_home, contentFrame);
        storeFlip = (ViewFlipper) findViewById(R.id.store_flip);
        expandableListView = (ExpandableListView) findViewById(R.id.categories_list_view);
        
        // The first load passes false for syncFromAPI; a refresh passes true.
        new PrepareStore(StoreActivity.this,false).execute();        
    }
    
    @Override
    protected void syncDataFromAPI(){
		if(Utils.isNetworkConnected(StoreActivity.this)){
			Utils.triggerGAEvent(StoreActivity.this, "REFRESH", customerId, "");
			new PrepareStore(StoreActivity.this,true).execute();
		}else{
			Utils.networkNotAvailableAlertBox(StoreActivity.this);
		}
    }
    
    private class GetCategories extends AsyncTask<String, Void, String> {
		private ProgressDialog pDialog;
		public GetCategories(ProgressDialog pDialog) {
			this.pDialog = pDialog;
		}
		@Override
		protected String doInBackground(String... params) {
			String response = null;
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        	// Encoded into the query string, for example customer id 42 gives
        	// "customer_id=42&login_source=android_app" after the route parameter.
        	postParams.add(new BasicNameValuePair("customer_id",customerId));
    		postParams.add(new BasicNameValuePair("login_source","android_app"));
			try{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				String paramsString = URLEncodedUtils.format(postParams, "utf-8");
				HttpGet httpGet = new HttpGet(AppSettings.getInstance(StoreActivity.this).get(AppSettings.API_URL)+"index.php?route=account/applogin/getCategoriesList&"+paramsString);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				// Any failure leaves response null, and onPostExecute then only dismisses the
				// dialog.
				response = EntityUtils.toString(httpEntity);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return response;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result != null){
				categoriesSubCategories = new LinkedHashMap<String, List<JSONObject>>();
				try {
					// Expects an array of objects, each with a "name" and a "children" array;
					// since the map is created before the try, a parse error keeps the groups read
					// so far.
					JSONArray topCategoriesJsonArray = new JSONArray(result);
					for(int topCategory = 0; topCategory < topCategoriesJsonArray.length(); topCategory++){
						List<JSONObject> subCategories = new ArrayList<JSONObject>();
						JSONArray subCategoriesJsonArray = topCategoriesJsonArray.getJSONObject(topCategory).getJSONArray("children");
						for(int subCategory = 0; subCategory < subCategoriesJsonArray.length(); subCategory++){
							JSONObject subCat = subCategoriesJsonArray.getJSONObject(subCategory);
							subCategories.add(subCat);
						}
						categoriesSubCategories.put(topCategoriesJsonArray.getJSONObject(topCategory).getString("name"), subCategories);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// With no categories, the adapter and listeners already set are left untouched.
				if(categoriesSubCategories != null && categoriesSubCategories.size() > 0){
					expandableListAdapter = new ExpandableListAdapter(StoreActivity.this, new ArrayList<String>(categoriesSubCategories.keySet()), categoriesSubCategories);
					expandableListView.setAdapter(expandableListAdapter);
					expandableListView.setOnChildClickListener(expandableListAdapter);
					expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
						public void onGroupExpand(int groupPosition) {
							// Keeps one group open: opening 2 with none open sets last to 2, and
							// opening 5 then collapses 2 and sets 5; if 5 expands again while
							// tracked, it collapses, last becomes -1, and expandGroup re-enters
							// here to reopen and track 5.
							if(lastExpandedGroupPosition > -1)
								expandableListView.collapseGroup(lastExpandedGroupPosition);
							if(lastExpandedGroupPosition != groupPosition)
								lastExpandedGroupPosition = groupPosition;
							else{
								lastExpandedGroupPosition = -1;
								expandableListView.expandGroup(groupPosition);
							}
						}
					});
				}
			}
			// The dialog came from PrepareStore and is closed here whether or not categories
			// arrived.
			if(pDialog.isShowing()) pDialog.dismiss();
		}
	}
    
    private class PrepareStore extends SyncData{
    	
        public PrepareStore(Context context,boolean syncFromAPI) {
			super(context,"Preparing Store, Please wait...",syncFromAPI);
		}

		@Override
		protected void onPostExecute(String result) {
			// SyncData's own completion runs first; categories are requested only after it.
			super.onPostExecute(result);
			
			if(Utils.isNetworkConnected(StoreActivity.this)){
				new GetCategories(pDialog).execute();
	        }else{
	        	// GetCategories is not started offline, so the dialog has to be closed here
	        	// instead.
	        	storeFlip.setDisplayedChild(1);
	        	if(pDialog.isShowing()) pDialog.dismiss();
	        }

		}
	}
}

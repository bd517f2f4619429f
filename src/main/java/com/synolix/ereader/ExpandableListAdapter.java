/*
 * Backs an ExpandableListView with category names as groups and, for each group, the JSON objects
 * stored under that name in subCategories; the same object also handles child taps. groupNames
 * sets the order and must hold only names that are keys of subCategories, because child counts and
 * children are looked up by the group's name. Rows are plain one-line text views: a group shows
 * its name, a child its "name" field. A child tap sends that child's "href" to WebViewActivity as
 * web_url.
 */
package com.synolix.ereader;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The store's categories as groups and their subcategories as children; a subcategory tap opens
 * its page in WebViewActivity.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener {

	private Context context;
	private List<String> groupNames;
	private LinkedHashMap<String, List<JSONObject>> subCategories;

	public ExpandableListAdapter(Context context, List<String> groupNames, LinkedHashMap<String, List<JSONObject>> subCategories) {
		this.context = context;
		// Both collections are kept as passed, not copied, so the caller's later changes show on
		// the next redraw.
		this.groupNames = groupNames;
		this.subCategories = subCategories;
	}

	@Override
	public int getGroupCount() {
		return groupNames.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return subCategories.get(getGroup(groupPosition)).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return groupNames.get(groupPosition);
	}

	@Override
	public JSONObject getChild(int groupPosition, int childPosition) {
		return subCategories.get(getGroup(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids only count within a group, so two groups share ids; hasStableIds returning
		// false tells the list not to rely on them.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Both row kinds go through textRow, which casts the layout's root to a TextView, as the
		// root of each platform layout used here is.
		return textRow(android.R.layout.simple_expandable_list_item_1, getGroup(groupPosition), convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// optString gives an empty string when the child has no "name", so the row is blank
		// instead of throwing.
		return textRow(android.R.layout.simple_list_item_1, getChild(groupPosition, childPosition).optString("name"), convertView, parent);
	}

	private View textRow(int layout, String text, View convertView, ViewGroup parent) {
		// A recycled row is reused and only its text is replaced.
		TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false));
		row.setText(text);
		return row;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The child's "href" travels as the web_url extra, which WebViewActivity loads.
		context.startActivity(new Intent(context, WebViewActivity.class).putExtra("web_url", getChild(groupPosition, childPosition).optString("href")));
		// Returning true marks the tap as handled.
		return true;
	}
}

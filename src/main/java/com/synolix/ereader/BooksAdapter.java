/*
 * Keeps two lists of book maps: books, the full set given at construction, and shownBooks, what
 * the view displays. getCount, getItem and getView all read shownBooks, so a filter pass that
 * replaces it changes the grid or list once notifyDataSetChanged runs. The filter searches books
 * and publishes its matches as the new shownBooks. removeItem takes a book out of both lists, so
 * it stays gone after the next filter. Each row's icon depends on whether the book's PDF file
 * exists on the device.
 */
package com.synolix.ereader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolix.ereader.settings.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Shows books as grid cells ("GridView") or list rows ("ListView"); the name filter keeps the books
 * whose name holds the text, in any case.
 */
public class BooksAdapter extends BaseAdapter implements Filterable {

	private Context context;
	private boolean gridView;
	private List<HashMap<String, String>> books;
	private List<HashMap<String, String>> shownBooks;

	public BooksAdapter(Context context, String viewType, List<HashMap<String, String>> books) {
		this.context = context;
		// Any view type other than exactly "GridView" gives list rows.
		this.gridView = viewType.equals("GridView");
		// Both lists are copies, so later changes to the caller's list don't reach the adapter;
		// books and shownBooks start as separate lists holding the same maps.
		this.books = new ArrayList<HashMap<String, String>>(books);
		this.shownBooks = new ArrayList<HashMap<String, String>>(books);
	}

	@Override
	public int getCount() {
		return shownBooks.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return shownBooks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position in shownBooks, so it changes when a filter narrows the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is, since the grid or list choice is fixed for the whole
		// adapter.
		View bookView = convertView != null ? convertView : LayoutInflater.from(context)
				.inflate(gridView ? R.layout.book_grid_item : R.layout.book_list_item, parent, false);
		HashMap<String, String> book = getItem(position);
		((TextView) bookView.findViewById(R.id.book_name)).setText(book.get("name"));
		// An e-book that is not on the device shows the cloud.
		boolean inCloud = "ebook".equals(book.get("product_type"))
				&& !Utils.getBookFile(context, book).exists();
		((ImageView) bookView.findViewById(gridView ? R.id.book_grid_depiction : R.id.book_list_depiction))
				.setImageResource(inCloud ? R.drawable.cloud_icon : R.drawable.book_icon);
		return bookView;
	}

	/** Drops the book from the adapter's books and from what it shows. */
	public void removeItem(HashMap<String, String> book) {
		// HashMap equality compares contents, so the first map equal to book is removed from each
		// list.
		books.remove(book);
		shownBooks.remove(book);
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence searchText) {
				// Both sides are lower-cased with the default locale, so the match ignores case:
				// "alg" matches a book named "Linear ALGEBRA". A null search text is treated as
				// empty, which every name contains, so all books show.
				String text = searchText == null ? "" : searchText.toString().toLowerCase(Locale.getDefault());
				List<HashMap<String, String>> matchingBooks = new ArrayList<HashMap<String, String>>();
				// This runs on the filter's worker thread and walks a copy of books taken when the
				// pass starts.
				for (HashMap<String, String> book : new ArrayList<HashMap<String, String>>(books)) {
					if (book.get("name").toLowerCase(Locale.getDefault()).contains(text)) matchingBooks.add(book);
				}
				FilterResults results = new FilterResults();
				results.values = matchingBooks;
				results.count = matchingBooks.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence searchText, FilterResults results) {
				// This runs on the main thread; shownBooks becomes the new matches list, while
				// books stays the full set.
				shownBooks = (List<HashMap<String, String>>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}

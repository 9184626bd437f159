/*
 * Keeps the full list in items and, in shown, the indexes of the entries that pass the current
 * query. Each refresh rebuilds shown before the views are notified, and count, items and ids are
 * all read through it. After items changes, notifyDataSetChanged must be called, or positions go
 * on pointing at the old indexes.
 */
package app.ui.handlers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of push addresses: title over address, bold where the address is in marked. A search
 * shows the entries whose title or address holds its text; a row's id is its entry's place in
 * items.
 */
public final class LiveUrlAdapter extends BaseAdapter {
    public final Context context;
    public final ArrayList items;
    public final ArrayList marked;
    /**
     * Indexes into items, in list order; the list is rebuilt on each notifyDataSetChanged.
     */
    public final ArrayList<Integer> shown = new ArrayList<>();
    public String query = "";

    public LiveUrlAdapter(Context context, ArrayList items, ArrayList marked) {
        this.context = context;
        this.items = items;
        this.marked = marked;
        // Called in the constructor so that shown is filled before the first getCount.
        notifyDataSetChanged();
    }

    public final void setQuery(String text) {
        // The query is lowercased once with Locale.ROOT to match the lowercased fields; null
        // becomes "", and since contains("") is true, every entry is shown.
        this.query = text == null ? "" : text.toLowerCase(Locale.ROOT);
        notifyDataSetChanged();
    }

    @Override
    public final void notifyDataSetChanged() {
        this.shown.clear();
        for (int i = 0; i < this.items.size(); i++) {
            LivePushUrl url = (LivePushUrl) this.items.get(i);
            if (String.valueOf(url.title).toLowerCase(Locale.ROOT).contains(this.query)
                    || AppUtils.buildUrl(url).toLowerCase(Locale.ROOT).contains(this.query)) {
                this.shown.add(i);
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return this.shown.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(this.shown.get(position));
    }

    @Override
    public final long getItemId(int position) {
        // The id is the entry's index in items, which stays correct under a filter where the
        // position does not.
        return this.shown.get(position);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(this.context).inflate(android.R.layout.simple_list_item_2, parent, false);
        LivePushUrl url = (LivePushUrl) getItem(position);
        String address = AppUtils.buildUrl(url);
        TextView title = view.findViewById(android.R.id.text1);
        title.setText(url.title);
        // marked is checked against the built address string, so only an entry whose buildUrl
        // result equals an element of marked turns bold.
        title.setTypeface(null, this.marked != null && this.marked.contains(address) ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) view.findViewById(android.R.id.text2)).setText(address);
        return view;
    }
}

/*
 * Builds its section index once, in the constructor. After sorting, one pass records each new
 * section label and the first position where that label appears. getSectionForPosition maps a row
 * back to its label's index, and getPositionForSection maps an index to that first row. getView
 * uses both so the header shows only on a section's first row. Later changes to the list are not
 * reflected in the sections.
 */
package com.ixberia.client.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixberia.client.R;
import com.ixberia.client.ui.view.ContactItemComparator;
import com.ixberia.client.ui.view.ContactItemInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * City rows sorted by their index text, each section headed by its first letter. Items with no
 * index text (hot cities) sort first under "热". The list is sorted in place, so the caller's
 * positions match the rows.
 */
public class CityAdapter extends ArrayAdapter<ContactItemInterface> implements SectionIndexer {
    private static final String HOT = "热";
    private int mResource;
    private List<String> mSections = new ArrayList<String>();
    private List<Integer> mSectionStarts = new ArrayList<Integer>();

    public CityAdapter(Context context, int resource, List<ContactItemInterface> items) {
        super(context, resource, items);
        mResource = resource;
        // Sorting after super still takes effect, because ArrayAdapter keeps the same list object,
        // so the rows follow the new order.
        Collections.sort(items, new ContactItemComparator());
        // Example: the sorted indexes "", "beijing", "baoding", "chengdu" give the sections 热, B
        // and C, with starts 0, 1 and 3.
        for (int i = 0; i < items.size(); i++) {
            String section = getSection(items.get(i));
            if (!mSections.contains(section)) {
                mSections.add(section);
                mSectionStarts.add(i);
            }
        }
    }

    private static String getSection(ContactItemInterface item) {
        String index = item.getItemForIndex();
        // Only the first character counts, upper-cased, so "beijing" and "Baoding" share section
        // B.
        return TextUtils.isEmpty(index) ? HOT : index.substring(0, 1).toUpperCase();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mResource, null);
        }
        ContactItemInterface item = getItem(position);
        TextView tv_index = (TextView) convertView.findViewById(R.id.tv_index);
        int section = getSectionForPosition(position);
        tv_index.setVisibility(getPositionForSection(section) == position ? View.VISIBLE : View.GONE);
        tv_index.setText(mSections.get(section));
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.getDisplayInfo());
        return convertView;
    }

    @Override
    public Object[] getSections() {
        return mSections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        // Clamps the section into range. With three sections, 7 gives the start of the last
        // section and -1 gives the start of the first.
        return mSectionStarts.get(Math.max(0, Math.min(section, mSectionStarts.size() - 1)));
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSections.indexOf(getSection(getItem(position)));
    }
}

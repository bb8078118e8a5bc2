/*
 * Serves the photo grid straight from the static picList: the count and items come from that list,
 * each item's id is its position, and each cell shows the photo's bitmap, decoded on first display
 * and then kept in its LoadImage. Because the list is static, every PhotoAdapter instance shows
 * the same entries.
 */
package com.elnodex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo grid's adapter. picList is shared with ImagePagerActivity, which pages through it and
 * deletes from it.
 */
public class PhotoAdapter extends BaseAdapter {
	public static List<PhotoActivity.LoadImage> picList = new ArrayList<PhotoActivity.LoadImage>();
	private LayoutInflater inflater;

	public PhotoAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return picList.size();
	}

	@Override
	public Object getItem(int position) {
		return picList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The photo_item layout's root must itself be an ImageView, since getView casts the
			// whole cell view to one.
			convertView = inflater.inflate(R.layout.photo_item, parent, false);
		}
		((ImageView) convertView).setImageBitmap(picList.get(position).getBitmap());
		return convertView;
	}
}

package com.elnodex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.util.Arrays;

/**
 * The saved photos (.jpg in the photo folder) in a grid; a tap opens ImagePagerActivity at that
 * photo.
 */
public class PhotoActivity extends BaseActivity {
	private GridView gridView;
	private PhotoAdapter adapter;

	/**
	 * One saved photo: its path, and its picture, decoded on first use.
	 */
	public static class LoadImage {
		private String fileName;
		private Bitmap bitmap;

		public LoadImage(String fileName) {
			this.fileName = fileName;
		}

		public String getFileName() {
			return fileName;
		}

		public Bitmap getBitmap() {
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeFile(fileName);
			}
			return bitmap;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		gridView = (GridView) findViewById(R.id.photo_grid);
		adapter = new PhotoAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(PhotoActivity.this, ImagePagerActivity.class);
				intent.putExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, position);
				startActivity(intent);
			}
		});
	}

	/**
	 * The folder is read again on every resume, so a photo deleted in the pager is gone from the
	 * grid.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		PhotoAdapter.picList.clear();
		String[] names = new File(FileManageSys.get_snapshot_path()).list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				if (name.endsWith(".jpg")) {
					PhotoAdapter.picList.add(new LoadImage(FileManageSys.get_snapshot_path() + name));
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
}

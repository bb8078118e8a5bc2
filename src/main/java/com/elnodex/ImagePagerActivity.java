/*
 * Shows the images in PhotoAdapter.picList as swipeable pages in a ViewPager, and lets the user
 * delete the current one. Each page is a freshly inflated view whose PhotoView shows the item's
 * bitmap. The page-change listener keeps currentposition in step with the visible page. The delete
 * button opens a confirmation dialog. Confirming removes the file on disk and the list entry at
 * currentposition, then rebuilds the adapter, or closes the activity when no images remain.
 */
package com.elnodex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenvevan.photoView.PhotoView;
import com.zenvevan.photoView.PhotoViewAttacher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "InflateParams", "CutPasteId", "ClickableViewAccessibility" })
public class ImagePagerActivity extends BaseActivity {
	public static final String EXTRA_IMAGE_INDEX = "image_index";

	private ImagePagerAdapter mAdapter;
	private ViewPager mPager;
	private List<PhotoActivity.LoadImage> urls = new ArrayList<PhotoActivity.LoadImage>();
	private View hackyview = null;
	private ImageView hackdelete;
	private PhotoActivity.LoadImage scanimg;
	private int currentposition;
	private boolean firstScrolled;

	public HackyHolder holder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		mPager = (ViewPager) findViewById(R.id.pager);
		hackdelete = (ImageView) findViewById(R.id.hackdelete);
		FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// Places the delete icon near the top-right corner: the left margin is 90% of the
		// landscape width and the top margin is 1% of the height. For example, a width of 1920
		// gives a left margin of 1728.
		deleteParams.setMargins((int) (MyApplication.width * 0.9), (int) (MyApplication.height * 0.01),
				(int) (MyApplication.width * 0.01), 0);
		hackdelete.setLayoutParams(deleteParams);
		// This is the same list object as PhotoAdapter.picList, not a copy, so deletions here also
		// shrink that shared list.
		urls = PhotoAdapter.picList;
		// Arms the first onPageScrolled callback to record the starting page into currentposition.
		firstScrolled = true;
		mAdapter = new ImagePagerAdapter(urls);

		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(pageChangListener);
		holder = new HackyHolder();
		// Falls back to page 0 when the launching intent carries no index.
		int pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		mPager.setCurrentItem(pagerPosition);
		hackdelete.setOnClickListener(new DelectListener());
	}

	// Each call replaces the shared holder and hackyview fields with a new inflated page, so
	// instantiateItem must read them right after calling this.
	private void findHackyView() {
		holder = new HackyHolder();
		hackyview = LayoutInflater.from(this).inflate(R.layout.image_pagerview, null);
		holder.image1 = (PhotoView) hackyview.findViewById(R.id.photoview);
		hackyview.setTag(holder);
	}

	public void onHackyClick(View view) {
		switch (view.getId()) {
		case R.id.hackyback:
			finish();
			break;
		default:
			break;
		}
	}

	private class HackyHolder {
		public PhotoView image1;
		public ImageView image2;
	}

	private class ImagePagerAdapter extends PagerAdapter {

		public List<PhotoActivity.LoadImage> fileList = new ArrayList<PhotoActivity.LoadImage>();

		public ImagePagerAdapter(List<PhotoActivity.LoadImage> urls) {
			this.fileList = urls;
		}

		@Override
		public int getCount() {
			// A null list shows zero pages instead of failing.
			return fileList == null ? 0 : fileList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			findHackyView();
			PhotoActivity.LoadImage image = fileList.get(position);
			String photopath = image.getFileName();
			// The bitmap is set only when the item has a file name; otherwise the PhotoView keeps
			// whatever the layout gives it.
			if (photopath != null) {
				holder.image1.setImageBitmap(image.getBitmap());
			}
			holder.image1.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
				}
			});
			container.addView(hackyview);
			return hackyview;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			System.out.println("viewadapter: destroyItem(" + position + ")");
			// Pages are the views themselves, so the object handed back from instantiateItem can
			// be removed directly.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	class DelectListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builderdel = new AlertDialog.Builder(ImagePagerActivity.this);
			builderdel.setTitle("Are you sure to delete this picture?");
			// "Yes" sits on the negative button, so deletion runs from deletelistener there; "No"
			// on the positive button only dismisses the dialog.
			builderdel.setNegativeButton("Yes", deletelistener);
			builderdel.setPositiveButton("No", null);
			builderdel.create().show();
		}
	}

	private DialogInterface.OnClickListener deletelistener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Example with three images, currentposition 2: index 2 is removed, leaving 2 items,
			// so the adapter is rebuilt and the pager is moved to page 2. Then 2 + 1 > 2, so
			// currentposition drops to 1, the last valid index.
			scanimg = urls.get(currentposition);
			if (scanimg.getFileName() != null) {
				File filep = new File(scanimg.getFileName());
				if (filep.exists()) {
					filep.delete();
				}
			}
			urls.remove(currentposition);
			// With the last image gone, the adapter is told about the empty list before the
			// activity closes.
			if (urls.size() == 0) {
				mAdapter.notifyDataSetChanged();
				finish();
			} else {
				mAdapter = new ImagePagerAdapter(urls);
				mPager.setAdapter(mAdapter);
				// A fresh adapter starts on page 0, so in these cases firstScrolled is re-armed to
				// pick up the position again from the next scroll callback.
				if (currentposition == 0 || urls.size() == 1) {
					firstScrolled = true;
					mPager.setOnPageChangeListener(pageChangListener);
				} else {
					mPager.setCurrentItem(currentposition);
				}
				if ((currentposition + 1) > mPager.getAdapter().getCount()) {
					currentposition = mPager.getAdapter().getCount() - 1;
				}
			}
		}
	};

	private ViewPager.OnPageChangeListener pageChangListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			// The pages are refreshed while the pager settles onto its target.
			if (state == ViewPager.SCROLL_STATE_SETTLING) {
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Only the first scroll after arming writes the position; later ones leave
			// currentposition to onPageSelected.
			if (firstScrolled) {
				firstScrolled = false;
				currentposition = position;
			}
		}

		@Override
		public void onPageSelected(int position) {
			currentposition = position;
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPager.removeAllViews();
	}

	private class ShareItem {
		String title;
		String activityName;
		String packageName;

		public ShareItem(String title1, String activityName1, String packageName1) {
			this.title = title1;
			this.activityName = activityName1;
			this.packageName = packageName1;
		}
	}

}

/*
 * Lists the recordings found once in onCreate, sorted by file name, so a file saved while this
 * screen is open shows only after it is created again. A tap builds the full path and plays it in
 * the VideoView laid over the list, and the completion listener hides that view again. The adapter
 * shows each row's thumbnail, or a placeholder when none can be decoded.
 */
package com.elnodex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The saved recordings (.mp4, .mov, .avi in the video folder), each with the .jpg thumbnail of the
 * same name; a tap plays it over the list, and the list comes back when it ends.
 */
public class VideoActivity extends BaseActivity {
	private ListView videoList;
	private VideoView mVideoView;
	/**
	 * Holds bare file names; list positions index it directly, and the folder path is prepended
	 * when playing or finding a thumbnail.
	 */
	private List<String> names = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		videoList = (ListView) findViewById(R.id.video_list);
		mVideoView = (VideoView) findViewById(R.id.video_view);

		String[] all = new File(FileManageSys.get_record_path()).list();
		// list() gives null when the folder is missing or unreadable; the list then stays empty.
		if (all != null) {
			Arrays.sort(all);
			for (String name : all) {
				if (name.endsWith(".mp4") || name.endsWith(".mov") || name.endsWith(".avi")) {
					names.add(name);
				}
			}
		}
		videoList.setAdapter(new VideoAdapter());
		videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is the same index as names, since the adapter serves names in
				// order.
				play(FileManageSys.get_record_path() + names.get(position));
			}
		});

		// The VideoView shows this controller on touch, and setMediaPlayer points its play, pause
		// and seek controls at that same view.
		MediaController mController = new MediaController(this);
		mVideoView.setMediaController(mController);
		mController.setMediaPlayer(mVideoView);
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Hiding the player is what uncovers the list again.
				mVideoView.setVisibility(View.GONE);
			}
		});
	}

	private void play(String path) {
		mVideoView.setVisibility(View.VISIBLE);
		// The path is set before start; the view begins playback once the file is prepared.
		mVideoView.setVideoPath(path);
		mVideoView.requestFocus();
		mVideoView.start();
	}

	private class VideoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int position) {
			return names.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// getLayoutInflater is the enclosing activity's.
				convertView = getLayoutInflater().inflate(R.layout.video_item, parent, false);
			}
			// Every listed name ends in a filtered extension, so a dot is always found; for
			// clip.mp4 the thumbnail path ends in clip.jpg.
			String name = names.get(position);
			// The thumbnail is the .jpg that recording wrote beside the video.
			String thumb = FileManageSys.get_record_path() + name.substring(0, name.lastIndexOf('.')) + ".jpg";
			// decodeFile returns null for a missing or undecodable file, which selects the
			// placeholder.
			Bitmap bitmap = BitmapFactory.decodeFile(thumb);
			ImageView image = (ImageView) convertView.findViewById(R.id.video_thumb);
			// Both branches set the image, so a recycled row never keeps the previous row's
			// thumbnail.
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			} else {
				image.setImageResource(R.drawable.video_nothumb);
			}
			((TextView) convertView.findViewById(R.id.video_name)).setText(name);
			return convertView;
		}
	}
}

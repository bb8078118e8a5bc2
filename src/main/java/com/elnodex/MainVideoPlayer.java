/*
 * Plays a bundled introduction video picked by the stored language. It shows media controls and
 * closes the activity when playback completes.
 */
package com.elnodex;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class MainVideoPlayer extends BaseActivity { 
	VideoView mVideoView;
	int lagselect;
	SharedPreferences userInfo;
	MediaController mController;
	String uri;
	@Override 
	public void onCreate(Bundle icicle) { 
		super.onCreate(icicle); 
		setContentView(R.layout.introduce); 
		mVideoView = (VideoView) findViewById(R.id.introduce_view);
		mController = new MediaController(this); 
		// Opens the same "test_info" preferences file that MyApplication reads the language from.
		userInfo = getSharedPreferences("test_info", 0);
		lagselect = userInfo.getInt("language", 2);
		// Only language values 1 and 2 assign a video URI; 2 is also the default when nothing is
		// stored.
		if (lagselect==1) {
			uri="android.resource://" + getPackageName() + "/" + R.raw.introduce_1;
		}else if(lagselect==2){
			uri="android.resource://" + getPackageName() + "/" + R.raw.introduce_2;
		}
		mVideoView.setVideoURI(Uri.parse(uri)); 
		mVideoView.setMediaController(mController); 
		mController.setMediaPlayer(mVideoView); 
		mVideoView.requestFocus(); 
		mVideoView.start(); 
	     // The completion listener is set after start(), and finish() ends this screen once the
	     // video plays through.
	     mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { 
				
				@Override 
				public void onCompletion(MediaPlayer mp) {
					finish(); 
					
				} 
			}); 
	  } 

	}

/*
 * Shows two tiles that open the photo and video lists, each with a count of matching files beneath
 * it, plus a back button, all built in code and sized from the screen dimensions in MyApplication.
 * Counts are recomputed in onStart, so they refresh whenever the screen becomes visible again,
 * such as after returning from one of the opened lists. Counting also creates a missing folder
 * and, for snapshots, deletes empty files.
 */
package com.elnodex;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class FilesActivity extends BaseActivity {
	
	private int X = MyApplication.width;
	private int Y = MyApplication.height;
	
	RelativeLayout layout;
	Button bk;
	
	ImageView an;
	ImageView bn;
	TextView at;
	TextView bt;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        layout = new RelativeLayout(this);
        layout.setBackgroundResource(R.drawable.filesbg);
        setContentView(layout);
        
        an = new ImageView(this);
     	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
     	// A top margin of Y*0.367 plus a tile height of Y*0.266 leaves equal space above and
     	// below, so both tiles are vertically centred; this tile ends roughly at X*0.45 and the
     	// second starts at X*0.55.
     	params.setMargins((int)(X*0.45 - Y*0.266*1.326), (int)(Y*0.734/2), 0, 0);
     	// Width-to-height ratio 1.3626, e.g. Y = 720 gives a 260 x 191 tile.
     	params.width = (int)(Y*0.266*1.3626);
     	params.height = (int)(Y*0.266);
     	an.setBackgroundResource(R.drawable.filesphoto_bg);
        an.setLayoutParams(params);
        
         bn = new ImageView(this);
     	RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
     	params1.setMargins((int)(X*0.55), (int)(Y*0.734/2), 0, 0);
     	params1.width = (int)(Y*0.266*1.3626);
     	params1.height = (int)(Y*0.266);
     	bn.setBackgroundResource(R.drawable.filesrecord_bg);
        bn.setLayoutParams(params1);
     	
        at = new TextView(this);
     	RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
     	// Labels sit 45% of the way down their tiles, with a text size of 16% of the tile height
     	// in pixels and a width of two text heights.
     	params2.setMargins((int)(X*0.45 - Y*0.266*1.326*0.36), (int)(Y*0.734/2 + Y*0.266*0.45), 0, 0);
     	params2.width = (int)(Y*0.266*0.16*2);
     	at.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(Y*0.266*0.16));
     	at.setGravity(Gravity.CENTER);
     	at.setTextColor(getResources().getColor(R.color.black));
        at.setLayoutParams(params2);
        
        bt = new TextView(this);
     	RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
     	params3.setMargins((int)(X*0.55 + Y*0.266*1.326*0.65), (int)(Y*0.734/2 + Y*0.266*0.45), 0, 0);
     	params3.width = (int)(Y*0.266*0.16*2);
     	bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(Y*0.266*0.16));
     	bt.setGravity(Gravity.CENTER);
     	bt.setTextColor(getResources().getColor(R.color.black));
        bt.setLayoutParams(params3);
        
        bk = new Button(this);
     	RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
     	// The button is 1.626 times as wide as it is tall and sits near the top-right corner.
     	params4.setMargins((int)(X*0.935 - Y*0.07*1.626), (int)(Y*0.13), 0, 0);
     	params4.width = (int)(Y*0.08*1.626);
     	params4.height = (int)(Y*0.08);
     	bk.setBackgroundResource(R.drawable.back_bg);
        bk.setLayoutParams(params4);
        
        layout.addView(an);
        layout.addView(bn);
        layout.addView(at);
        layout.addView(bt);
        layout.addView(bk);
        
        an.setOnClickListener(new PhotoListener());
        bn.setOnClickListener(new VideoListener());
        bk.setOnClickListener(new BackListener());
    }
    
    class BackListener implements View.OnClickListener {
    	public void onClick(View arg0) {
        	FilesActivity.this.finish();
        	// overridePendingTransition must follow finish or startActivity directly to replace
        	// the default animation.
        	FilesActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    	}
    }
    
    class PhotoListener implements View.OnClickListener {
    	public void onClick(View arg0) {
     		
        	Intent intent = new Intent();
        	intent.setClass(FilesActivity.this, PhotoActivity.class);
        	startActivity(intent);
        	FilesActivity.this.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
    	}
    }
    
    class VideoListener implements View.OnClickListener {
    	public void onClick(View arg0) {
    		
        	Intent intent = new Intent();
        	intent.setClass(FilesActivity.this, VideoActivity.class);
        	startActivity(intent);
        	FilesActivity.this.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
    	}
    }
    
    protected void onStart() {
    	super.onStart();
    	
    	// Recomputed here rather than in onCreate, so the counts are current each time the screen
    	// is shown.
    	at.setText("" + get_snapshot_size());
    	bt.setText("" + get_record_size());
    }
    
    /**
     * Counts names ending in .jpg (case-sensitive), then deletes each zero-length file in the
     * folder and subtracts the ones that were .jpg; returns 0 when the folder cannot be listed.
     */
    public long get_snapshot_size() {
		long sum = 0;
		int i;
		File file = new File(FileManageSys.get_snapshot_path());
		if(!file.exists()) {
			file.mkdirs();
		}
		String psnapshot[] = file.list();
		if(psnapshot == null) {
			return 0;
		}
		for(i = 0; i < psnapshot.length; i ++) {
			if(psnapshot[i].endsWith(".jpg")) sum ++;
		}
		
		// 删除大小为 0 的文件
	    File f[] = file.listFiles();
	    for( i = 0; i < f.length; i++) {
	       try {
	     	  if(f[i].length() == 0) {
	     		  f[i].delete();
	     		  if(f[i].getName().endsWith(".jpg")) sum --;
	     	  }
	       } catch(Exception e) {
	    	   e.printStackTrace();
	       } 
	    }

		return sum;
	}
    
    public long get_record_size() {
		long sum = 0;
		File file = new File(FileManageSys.get_record_path());
		if(!file.exists()) {
			file.mkdirs();
		}
		String precord[] = file.list();
		if(precord == null)
			return 0;
		for(int i = 0; i < precord.length; i ++) {
			// Only .mp4, .mov and .avi names count, case-sensitive; unlike snapshots, empty files
			// are kept and counted.
			if(precord[i].endsWith(".mp4") || precord[i].endsWith(".mov") || precord[i].endsWith(".avi"))
				sum ++;
		}
		return sum;
	}
    
}

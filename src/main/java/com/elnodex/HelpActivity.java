/*
 * Shows the help layout with a back image that closes the screen; the image is sized and placed in
 * code relative to the screen size.
 */
package com.elnodex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class HelpActivity extends BaseActivity{
	private ImageView mhelp;
	private SharedPreferences userInfo;
	private ImageView helpback;

	private int X = MyApplication.width;
	private int Y = MyApplication.height;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		helpback = (ImageView) findViewById(R.id.helpback);
		setBackParms();
		
		mhelp = (ImageView) findViewById(R.id.helpcontent);

		helpback.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
                {
                	HelpActivity.this.finish();
                	}
        });
	}
	private void setBackParms(){
		// Width is 1.522 times the height, i.e. Y*0.1522, and the image sits 88% across the width
		// and 2% down the height.
		int bntW = (int) (Y * 0.1 * 3.044 / 2);
		int bntH = (int)(Y*0.1);
		
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(bntW, bntH);
		params1.setMargins((int)(X*0.88), (int)(Y*0.02), 0, 0);
		helpback.setBackgroundResource(R.drawable.back_bg);
		helpback.setLayoutParams(params1);
	}
	
}

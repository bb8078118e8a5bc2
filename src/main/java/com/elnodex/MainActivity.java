/*
 * Entry screen that sizes its views from the landscape dimensions in MyApplication. It resets two
 * shared preferences on every create and requests storage and audio permissions on every resume.
 * Tapping the start icon hides it and reveals a chooser panel plus the help icon. Each chooser
 * option stores the "mRemote" flag and opens NewStartActivity; onPause and onResume put the screen
 * back to the start icon.
 */
package com.elnodex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;
import com.yanzhenjie.permission.SettingService;

import java.util.List;

public class MainActivity extends BaseActivity {

	private Button mNormalMode_btn, mMiddleMode_btn;
	public static int lagselect;// 语言选择
	public static boolean isRemotebool = false;// 确定是遥控还是手机活动
	private int width = MyApplication.width;
	private int height = MyApplication.height;
	private ImageView helpicon, starticon; // 帮助
	private boolean newipbool = MyApplication.newipbool;
	/**
	 * One Intent is reused by every launcher on this screen; setClass swaps its target component
	 * before each startActivity.
	 */
	Intent intent = new Intent();
	private ImageView mBack;
	private Handler UI_Handler;
	private TextView mRemoteControl, mPhoneControl, mChooseControl;
	private RelativeLayout mPopup_root;
	private LinearLayout mChooseRoot;
	PopupWindow popupWindow;
	private PopupWindow mChoosePopupWindow;
	private static final String REMOTE = "remote_select";
	public static SharedPreferences mRemotePreferen;
	public static SharedPreferences mMiddleThroPreferen; // 知道设备种类
	private static final String KEY_DISTINGUISH_ACTIVITY = "distinguish_activity";// 知道设备标记

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
		initlayout();
		setClick();

		starticon.setOnClickListener(new StartListener());
		helpicon.setOnClickListener(new HelpListener());
		// Rewrites "mThroSelect" as 1 on each create; commit writes synchronously.
		mMiddleThroPreferen = getSharedPreferences(KEY_DISTINGUISH_ACTIVITY, 0);
		SharedPreferences.Editor mThroEd = mMiddleThroPreferen.edit();
		mThroEd.putInt("mThroSelect", 1);
		mThroEd.commit();

		// "mRemote" goes back to false whenever this activity is created, so the stored choice
		// holds only until then.
		mRemotePreferen = getSharedPreferences(REMOTE, 0);
		SharedPreferences.Editor mRemoteEd = mRemotePreferen.edit();
		mRemoteEd.putBoolean("mRemote", false);
		mRemoteEd.commit();

		// Reads the preferences opened in MyApplication.onCreate; 2 is used when no language has
		// been stored.
		lagselect = MyApplication.userInfo.getInt("language", 2);
	}

	private void initView() {
		starticon = (ImageView) findViewById(R.id.starticonv);
		helpicon = (ImageView) findViewById(R.id.helpiconv);
		mRemoteControl = (TextView) findViewById(R.id.remote_mode_btn);
		mPhoneControl = (TextView) findViewById(R.id.photo_mode_btn);
		mChooseControl = (TextView) findViewById(R.id.choose_control);
		mChooseRoot = (LinearLayout) findViewById(R.id.choose_popup_root);

		mRemoteControl.setText(R.string.remotecontrolen);
		mPhoneControl.setText(R.string.phonecontrolen);
		mChooseControl.setText(R.string.choosecontrolen);

	}

	private void initlayout() {

		// The start icon is 12% of the height tall and 3.2 times that wide, centred horizontally.
		// For example, at 1920x1080 it is 414x129 with margins left 752 and top 793.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (height * 0.12 * 3.2),
				(int) (height * 0.12));
		params.setMargins((int) ((width - height * 0.12 * 3.2) / 2), (int) (height * 0.735), 0, 0);
		starticon.setLayoutParams(params);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int) (height * 0.0773 * 2.4),
				(int) (height * 0.0773));
		params1.setMargins((int) (width * 0.8), (int) (height * 0.768), 0, 0);
		helpicon.setLayoutParams(params1);

		// 按钮弹出窗口尺寸适配
		int mBntHeight = (int) (height * 0.32);
		int mBntWidth = (int) (width * 0.4);
		int mMaignLeft = (width - mBntWidth) / 2;
		int mMaignTop = (int) ((height - mBntHeight) * 0.55);

		RelativeLayout.LayoutParams mChoosePopParams = new RelativeLayout.LayoutParams(mBntWidth, mBntHeight);
		mChoosePopParams.setMargins(mMaignLeft, mMaignTop, 0, 0);
		mChooseRoot.setLayoutParams(mChoosePopParams);

	}

	private void setClick() {
		// mRemoteControl
		mRemoteControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The flag is committed before the launch so NewStartActivity can read the chosen
				// mode from "remote_select".
				mRemotePreferen.edit().putBoolean("mRemote", true).commit();
				intent.setClass(MainActivity.this, NewStartActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
			}
		});

		// mPhoneControl
		mPhoneControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Phone mode stores false, the same value onCreate writes as the default.
				mRemotePreferen.edit().putBoolean("mRemote", false).commit();
				intent.setClass(MainActivity.this, NewStartActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
			}
		});

	}

	class HelpListener implements View.OnClickListener {

		public void onClick(View arg0) {
			intent.setClass(MainActivity.this, HelpActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
		}

	}

	/**
	 * Returns the window to full opacity when a popup closes, undoing a dimming made with
	 * backgroundAlpha.
	 */
	class poponDismissListener implements PopupWindow.OnDismissListener {

		@Override
		public void onDismiss() {
			backgroundAlpha(1f);
		}

	}
	// 设置窗口之后的背景透明度
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}
	class StartListener implements View.OnClickListener {

		public void onClick(View arg0) {
			// Moves from the start state to the chooser state; onPause hides the chooser and
			// onResume shows the start icon again.
			mChooseRoot.setVisibility(View.VISIBLE);
			helpicon.setVisibility(View.VISIBLE);

			starticon.setVisibility(View.GONE);
		}
	}

	@SuppressLint("NewApi")
	private PermissionListener listener = new PermissionListener() {
		@Override
		public void onSucceed(int requestCode, List<String> grantedPermissions) {
			// Request code 200 matches the one used in onResume, so only that request is reported
			// here.
			if (requestCode == 200) {
				Toast.makeText(MainActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailed(int requestCode, List<String> deniedPermissions) {
			if (requestCode == 200) {
				// When a permission was denied with "don't ask again", only the settings-page
				// route is left, and a dialog is built for it under request code 400.
				if (AndPermission.hasAlwaysDeniedPermission(MainActivity.this, deniedPermissions)) {
					final SettingService settingService = AndPermission.defineSettingDialog(MainActivity.this, 400);
					settingService.execute();
					settingService.cancel();
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the start icon that StartListener hid, so returning to this screen starts from
		// the initial state.
		starticon.setVisibility(View.VISIBLE);
		// Runs on every resume, so permissions refused earlier are asked for again each time the
		// screen comes back.
		AndPermission.with(this).requestCode(200)
				.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.RECORD_AUDIO)

				// rationale作用是：用户拒绝一次权限，再次申请时先征求用户同意，再打开授权对话框，避免用户勾选不再提示。
				.rationale(new RationaleListener() {
					@Override
					public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {

						// 这里使用一个Dialog询问用户是否继续授权。

						// 如果用户继续：rationale.resume()；
						// 如果中断授权：rationale.cancel().
						AlertDialog.newBuilder(MainActivity.this).setTitle("友好提醒").setMessage("你已拒绝过存储权限！再次拒绝您将无法存储照片录像，请慎重选择")
								.setPositiveButton("再次尝试授权 ", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										rationale.resume();
									}
								}).setNegativeButton("我拒绝", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										rationale.cancel();
									}
								}).show();
					}
				}).callback(listener).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mChooseRoot.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

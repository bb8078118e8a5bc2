/*
 * Follows call state through broadcasts: outgoing calls are only logged, and ringing records the
 * incoming number. When a call goes off-hook, a one-second Timer counts down, and at zero it tells
 * NewStartActivity.instance to stop sending messages. Idle clears the running flag and stops the
 * timer. All state is static, so the separate receiver instances created for each broadcast share
 * it.
 */
package com.elnodex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class PhoneStatReceiver extends BroadcastReceiver {
	
    private static final String TAG = PhoneStatReceiver.class.getSimpleName();
    /**
     * These are static so the ringing state, number and countdown timer seen in one broadcast are
     * still there when a later broadcast (a new receiver instance) reports off-hook or idle.
     */
    private static boolean incomingFlag = false;
    private static String incoming_number = null;
    private static boolean flag = false;
    private static int mtimecount;
    private static Timer mTimer = null;
    private static TimerTask mtask = null;
    @Override
    public void onReceive(Context context, Intent intent) {

        // Any action other than an outgoing call is handled as a phone-state change, using the
        // current call state from TelephonyManager instead of intent extras.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            // 如果是去电（拨出）
            incomingFlag = false;
            String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Log.e(TAG, "call out:" + phoneNumber);
        } 
        else 
        {
            // 非去电即来电

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  //TelephonyManager对象
            switch (tm.getCallState())
            {
            case TelephonyManager.CALL_STATE_RINGING: //电话等待接听 
                // 等待接电话
                incomingFlag = true;
                incoming_number = intent.getStringExtra("incoming_number");
                Log.e(TAG, "call in ringing :" + incoming_number);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK: //电话接听 
                startOnpauseTimer();
                if (incomingFlag) {
                    Log.e(TAG, "call in offhook :" + incoming_number);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE: //电话挂机     
                // Clearing flag makes any timer tick that still runs cancel itself instead of
                // counting.
                if(flag==true)
                {
                	flag=false;
                }
                stopOnpauseTimer();
                if (incomingFlag) {
                    Log.e(TAG, "call in idle :" + incoming_number);
                }
            }
        }

    }
    //定时器处理
    private void startOnpauseTimer()
    {
        Log.e(TAG, "startOnpauseTimer");

    	// The null checks stop a second off-hook broadcast from starting a parallel countdown
    	// while one is running.
    	if (mTimer==null && mtask==null) 
    	{
    		// The first run fires with no delay and then every 1000 ms. Counting 20 down to 0
    		// takes 20 ticks, so the stop happens on the 21st run, about 20 seconds after
    		// off-hook.
    		mtimecount=20;
    		flag=true;
    		mTimer=new Timer();
    		mTimer.schedule(mtask=new TimerTask()
    		{
				@Override
				public void run() 
				{
                    Log.e(TAG, "Onpausecount:" + mtimecount);

					if (flag==true) 
					{
						if (mtimecount == 0)
						{	
							//电话接听时间到，停止发送，停止定时器
						    stopSendMsg();
							stopOnpauseTimer();	
						}
						else 
						{
							//继续定时
							mtimecount--;
						}
					}
					else 
					{
						mTimer.cancel();
					}
				}
    		}, 0,1000);
    	}
    	
    }
    //停止定时器处理
    public void stopOnpauseTimer()
    {
    	// Both fields are nulled so the guard in startOnpauseTimer allows a new countdown on the
    	// next off-hook.
    	if (mTimer != null) 
    	{
    		mTimer.cancel();
    		mTimer=null;
		}
    	if (mtask !=null) 
    	{
    		mtask.cancel();
    		mtask=null;
		}
        Log.e(TAG, "stopOnpauseTimer");
    }
    
    private void stopSendMsg()
    {
        Log.e(TAG, "stopSendMsg");

    	// The activity is reached through its static instance field and skipped when that field is
    	// null.
    	if (NewStartActivity.instance!=null) 
    	{
    		NewStartActivity.instance.stopSendMsg();
		}
    }  
}

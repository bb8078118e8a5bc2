/*
 * Turns accelerometer tilt into stick values and a bubble position, as a sensor-driven alternative
 * to dragging the pad view. The constructor looks up the sensor and caches the pad side length.
 * startGravity raises the shared gravitytof flag, which makes the pad ignore touch in its modes 1
 * and 3, and then registers for events. Each event maps the two tilt axes to 0..255 values in
 * AirSld's static fields and, in pad mode 1, moves the bubble. endGravity unregisters and
 * recentres everything.
 */
package com.elnodex;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.widget.Toast;

public class Accelerate implements SensorEventListener  
{  
    //定义传感器管理器对象  
    private SensorManager mSensorManager;  
    //定义一个传感器  
    private Sensor asensor;

    //按照最大角度将中立点划分，来确定数据在最大值和中立点之间变化  
    private int MAX_ANGLE;
    /**
     * Last computed horizontal value, 0..255 with 128 as neutral; it persists between events, so a
     * reading that matches no branch (for example NaN) leaves the previous value.
     */
    private int aile;
    private int elev;
    private float size;
    /**
     * Both pad references are read once, when this object is created; shownew1 supplies the bubble
     * radius and shownew2 is the view that gets moved and redrawn.
     */
    AirSld shownew1 = NewStartActivity.show1;
    AirSld shownew2 = NewStartActivity.show2;
    /**
     * True when a written value leaves 64..128; as a field it keeps its previous result when
     * selectmode is neither 1 nor 2.
     */
    boolean fanwei;
    //新建一个重力传感器
    public Accelerate(Context context){
        mSensorManager = (SensorManager) context
            .getSystemService(Context.SENSOR_SERVICE);
        // 加速度传感器
        asensor = mSensorManager
            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if(asensor == null){
            Toast.makeText(context, "No sensor, can not control!",
                Toast.LENGTH_LONG).show();
        }
        // Tilt beyond 5 pins an axis at its extreme and readings strictly within ±1 are a dead
        // zone, so each linear segment spans 4 units of tilt.
        MAX_ANGLE = 5;

        aile = 128;
        elev = 128;
        size = NewStartActivity.size;
    }
    //启动传感器
    public void startGravity()
    {
        // Raised before registering, so the pad stops handling touch in its modes 1 and 3 from
        // here on.
        AirSld.gravitytof = true;
        mSensorManager.registerListener(this, asensor,
            SensorManager.SENSOR_DELAY_GAME);
    }
    //关闭传感器
    public void endGravity()
    {
        // Unregisters only when a start was recorded; the resets below run either way.
        if (AirSld.gravitytof){
            mSensorManager.unregisterListener(this);
        }
        // Throttle is left as it is; only the three tilt-driven values go back to neutral.
        AirSld.elev = 128;
        AirSld.aile = 128;
        AirSld.rudd = 128;
        // Same centre formula the pad view uses for its initial bubble position.
        shownew2.currentY = (size - shownew1.radius) / 2;
        shownew2.currentX = (size - shownew1.radius) / 2;
        shownew2.postInvalidate();
        AirSld.gravitytof = false;
    }

    //加速度的变化对其它变量的影响需要一个明确的对应关系
    @Override
    public void onSensorChanged(SensorEvent event)  
    {  
        float[] values = event.values;  
        int sensorType = event.sensor.getType();  

        float x,y ;

        switch(sensorType)  
        {
            case Sensor.TYPE_ACCELEROMETER:
                // values[0] drives the vertical axis and values[1] the horizontal one.
                float fba = values[0];//前后
                float lra = values[1];//左右
                // Top-left offset that centres the bubble; x and y range from 0 to twice this.
                float middle = (size - shownew1.radius )/2 ;
                //上下画面变化
                x = middle;
                y = middle;

                //横向画面变化
                //变化小于-MAX_ANGLE，航向数据为0
                if(lra < -MAX_ANGLE){
                    x = 0f;
                    aile=0;
                }
                //小于中立值1时，距离中心点的偏移与航向数据成精确的线性关系
                else if (lra <= -1 && lra >= - MAX_ANGLE ){
                    // Linear from tilt -5 to -1: x runs 0..middle and aile 0..128, e.g. lra = -3
                    // gives x = middle/2 and aile = 128*2/4 = 64.
                    x = middle * (MAX_ANGLE+lra)/(MAX_ANGLE-1);
                    aile = (int)(128*(MAX_ANGLE+lra)/(MAX_ANGLE-1));
                }
                //在中立值范围内，航向数据为128
                else if(-1 < lra && lra <1){
                    x = middle;
                    aile=128;
                }
                //在中立值-最大值范围内，航向数据为MAX_ANGLE之间成精确的线性关系
                else if(lra >= 1 && lra <= MAX_ANGLE){
                    // E.g. lra = 3 gives x = 1.5*middle and aile = 128 + 127*2/4 = 191.5,
                    // truncated by the cast to 191.
                    x = middle+(lra-1)*middle/(MAX_ANGLE-1);
                    aile=(int)(128+127*(lra-1)/(MAX_ANGLE-1));
                }
                //航向数据大于MAX_ANGLE时，控制杆已到达水平方向的最大值，移动距离达到最大值
                else if(lra > MAX_ANGLE){
                    x = middle*2;
                    aile=255;
                }

                //纵向画面变化
                //变化小于-MAX_ANGLE，航向数据为255
                if(fba < -MAX_ANGLE){
                    // Tilt below -5 puts the bubble at the top (y = 0) with elev 255; elev runs
                    // opposite to y and reaches 0 at the bottom.
                    y = 0f;
                    elev=255;
                }
                //小于-1，大于-最大值，移动距离和航向数值成线性关系
                else if((fba <= -1) && (fba >= -MAX_ANGLE)){
                    y = middle * (MAX_ANGLE+fba)/(MAX_ANGLE-1);
                    // At fba = -5 the divisor 1 - 5 = -4 cancels the numerator's -4, giving 255;
                    // at fba = -1 it gives 128.
                    elev = (int)(128+127*(1+fba)/(1-MAX_ANGLE));
                }
                //在中立值范围内，航向数据为128
                else if(-1<fba&&fba<1){
                    y = (size - shownew1.radius )/2;
                    elev = 128;
                }
                //在中立值-最大值范围内，航向数据为MAX_ANGLE之间成精确的线性关系
                else if(fba >= 1 && fba <= MAX_ANGLE){
                    y = middle+(fba-1)*middle/(MAX_ANGLE-1);
                    // E.g. fba = 3 gives 128 + 128*(-2)/4 = 64, and fba = 5 gives 0.
                    elev=(int)(128+128*(1-fba)/(MAX_ANGLE-1));
                }
                //航向数据大于MAX_ANGLE时，控制杆已到达竖直方向的最大值，移动距离达到最大值
                else if(fba > MAX_ANGLE){
                    y = middle*2;
                    elev=0;
                }
                // elev is always published; the horizontal value goes to aile or rudd depending on
                // selectmode.
                AirSld.elev=elev;

                if (NewStartActivity.selectmode == 2) {
                    AirSld.aile = aile;
                    //翻滚是否在128-64范围内
                    fanwei =    AirSld.elev > 128 ||
                        AirSld.elev < 64 ||
                        AirSld.aile > 128 ||
                        AirSld.aile < 64;
                }
                else if (NewStartActivity.selectmode == 1) {
                    AirSld.rudd =aile;
                    //翻滚是否在128-64范围内
                    fanwei =    AirSld.elev > 128 ||
                                AirSld.elev < 64 ||
                                AirSld.rudd > 128 ||
                                AirSld.rudd < 64;
                }

                // On the first out-of-range reading while turn-up is active, turn-up is cancelled
                // once, and isTimeout blocks repeats until the delayed reset runs.
                if(NewStartActivity.turnupbool&&fanwei&&!NewStartActivity.isTimeout)
                {
                    if(NewStartActivity.turnupbool)
                    {
                        NewStartActivity.StopTurnupTimer();
                    }

                    NewStartActivity.turnupbool = false;
                    NewStartActivity.isTimeout=true;
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            NewStartActivity.isTimeout=false;
                            NewStartActivity.Data4_6rollover = 0;
                            NewStartActivity.turnup.setImageResource(R.drawable.turnup_off);
                        }
                    };
                    // Handler() binds to the current thread's Looper, so the reset runs 200 ms
                    // later on this same thread.
                    Handler handler = new Handler();
                    handler.postDelayed(r, 200);
                }

                //-----------------------实现横向纵向的逻辑思想，跟陀螺仪思维方式一样
                if(shownew2.mode == 1)
                {
                    // Only reached when the pad is in mode 1; in other modes tilt changes the
                    // values but not the bubble.
                    shownew2.currentX = x;
                    shownew2.currentY = y;
                    shownew2.postInvalidate();
                }
                break;
            default:
                break;
        }
    }  

    /**
     * Required by SensorEventListener; accuracy changes are ignored.
     */
    @Override  
    public void onAccuracyChanged(Sensor sensor, int accuracy)  
    {  
    }
}

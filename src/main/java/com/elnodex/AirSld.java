/*
 * A square touch pad that draws a bubble and turns the finger position into two of four 0..255
 * stick values, chosen by mode and kept in static fields that other code reads. Touch handling on
 * the UI thread only records the coordinates and posts messages 1 (down), 2 (move) and 3 (up) to a
 * background looper. That looper moves the bubble, computes the values and requests a redraw;
 * message 4 stops it. A static Timer, restarted on each press, clears the head flag after throttle
 * sits at 0 for several seconds. Touch is ignored in modes 1 and 3 while tilt control is on.
 */
package com.elnodex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ClickableViewAccessibility")
public class AirSld extends View {

    /**
     * Screen height read when the view is created; all pad geometry derives from it.
     */
    private int Y = MyApplication.height;

    /**
     * Set while the accelerometer drives the sticks.
     */
    public  static boolean gravitytof = false;
    private boolean newipbool = MyApplication.newipbool;
    private Handler SldLoop = null;

    private boolean isPressPoint = false;
    private boolean fanwei = false;

    /**
     * Bubble side length in pixels; currentX/currentY are its top-left corner, written from the
     * background looper thread while onDraw reads them.
     */
    public int radius;
    public float currentX;
    public float currentY;
    public float airsize;

    /**
     * A and D are the half-bubble insets where a value saturates and B..C is the dead zone around
     * the centre; TT, TB and TW are the throttle bounds.
     */
    private float A,B,C,D;
    private float TT,TB,TW;
    private float x,y;
    private boolean strightX,strightY;
    private boolean leftmax,rightmax;
    private boolean throtop,thromidle,throbottom;
    private boolean top,bottom;
    private boolean stopX,stopY;

    /**
     * Shared stick outputs, 0..255 with 128 as neutral; being static, every pad instance and the
     * tilt code write the same four values.
     */
    public  static int elev = 128;
    public  static int aile = 128;
    public  static int  thro = 128;
    public  static int rudd = 128;

    private Bitmap bubble ;
    private Bitmap circleBitmap;

    /**
     * Static, so a new instance or a new press can cancel the previous timer; a cancelled Timer
     * cannot be reused, so a fresh one is created each time.
     */
    public static Timer mTimer;
    public int mode;

    Handler RefreshUi;
    /**
     * Count of consecutive one-second ticks with throttle at 0, used only from the timer thread.
     */
    int n ;

    @SuppressLint("HandlerLeak")
    public AirSld(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.sliderbg);

        // Integer division, e.g. height 800 gives radius 100, airsize 400, bubble start 150, A 50,
        // B 150, C 250, D 350, TT 50, TB 350 and TW 300; radius/2 also truncates when radius is
        // odd.
        radius = Y /8;
        airsize = Y /2;
        currentX = (airsize-radius)/2;
        currentY = (airsize-radius)/2;
        A = radius/2;
        B = airsize/2 - radius/2;
        C = airsize/2 + radius/2;
        D = airsize - radius/2;
        TT = radius/2;
        TB =  airsize - radius/2;
        TW =  airsize - radius;

        bubble = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
        circleBitmap = ThumbnailUtils.extractThumbnail(bubble, radius, radius);

        // Dedicated thread for the pad's calculations, named with the current time in
        // milliseconds.
        HandlerThread handlerThread = new HandlerThread(System.currentTimeMillis()+"");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();

        SldLoop = new Handler(looper) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:         //The finger down operation
                        firstmode(x, y);
                        break;
                    case 2:         //move
                        move();
                        break;
                    case 3:         //The finger up operation
                        up();
                        break;
                    // Quits the looper so later messages are not handled, then falls through to
                    // default, which does nothing.
                    case 4:
                        this.getLooper().quit();
                    default:
                        break;
                }
            }
        };
        elev = 128;
        aile = 128;
        thro = 128;
        rudd = 128;

        // Created without a looper argument, so it runs on the constructing thread; the timer
        // posts message 10 here so the image change happens off the timer thread.
        RefreshUi = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 10:
                        NewStartActivity.head.setImageResource(R.drawable.head_off);
                        break;
                    default:
                        break;
                }
            }
        };

        // Cancels any timer left by an earlier instance before replacing the shared one.
        if (mTimer != null) mTimer.cancel();
        mTimer = new Timer();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(circleBitmap,currentX,currentY,null);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        y = event.getY();
        x = event.getX();

        // true is still returned below, so the gesture stays with this view even when nothing is
        // done.
        if ((mode == 1 || mode == 3) && gravitytof) {  }
        else {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        // Hit test against the bubble's bounding square, not its circle.
                        if (y >= currentY && y <= currentY + radius && x >= currentX && x <= currentX + radius) {
                            isPressPoint = true;
                            SldLoop.sendEmptyMessage(1);

                            // Cancel, then replace, because a cancelled Timer cannot schedule
                            // again; the task runs at once and then every second, so the head flag
                            // clears on the sixth consecutive tick with throttle at 0, about five
                            // seconds after the first such tick.
                            mTimer.cancel();
                            mTimer = new Timer();
                            mTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (AirSld.thro == 0 && NewStartActivity.headbool) {
                                        n++;
                                        if (n == 6) {
                                            NewStartActivity.headbool = false;
                                            NewStartActivity.Data7_7head = 0;
                                            RefreshUi.sendEmptyMessage(10);
                                            n = 0;
                                        }

                                    } else {
                                        n = 0;
                                    }

                                }
                            }, 0, 1000);

                            if (NewStartActivity.turnupbool) {
                                NewStartActivity.StopTurnupTimer();
                            }
                        } else {
                            isPressPoint = false;
                        }
                        // Sent regardless of the hit test, so a press anywhere on the pad moves
                        // the bubble to the finger, clamped by firstmode.
                        SldLoop.sendEmptyMessage(1);
                        System.out.println("------down-------");
                        break;
                    }


                    case MotionEvent.ACTION_MOVE:

                        if (isPressPoint) {
                            SldLoop.sendEmptyMessage(2);

                            // Reads the values last written by the looper thread, which may not
                            // yet include this move; true when elev or aile leaves 64..128.
                            fanwei =    elev > 128 ||
                                elev < 64 ||
                                aile > 128 ||
                                aile < 64;

                            // Same one-shot turn-up cancel as in the tilt code: isTimeout blocks
                            // repeats until the reset runs 200 ms later on this thread.
                            if (NewStartActivity.turnupbool && fanwei && !NewStartActivity.isTimeout) {
                                if (NewStartActivity.turnupbool) {
                                    NewStartActivity.StopTurnupTimer();
                                }
                                NewStartActivity.turnupbool= false;
                                NewStartActivity.isTimeout = true;

                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        NewStartActivity.isTimeout=false;
                                        NewStartActivity.Data4_6rollover = 0;
                                        NewStartActivity.turnup.setImageResource(R.drawable.turnup_off);
                                    }
                                };
                                Handler handler = new Handler();
                                handler.postDelayed(r, 200);

                            }

                        }
                        // Sent whether or not the press began on the bubble, so dragging from
                        // anywhere updates the sticks.
                        SldLoop.sendEmptyMessage(2);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    {
                        // Restarts the turn-up timer that the press stopped.
                        if (NewStartActivity.turnupbool) {
                            NewStartActivity.StartTurnupTimer();
                        }

                        SldLoop.sendEmptyMessage(3);
                        System.out.println("up");
                        break;
                    }

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;

    }

    /**
     * Centres the bubble on the touch point if it lies within r of the pad centre, otherwise on
     * the circle of radius r in the touch's direction; b flips y to point up and the last line
     * flips it back. Example with airsize 400 and radius 100 (r 150): a touch at (400, 200) is 200
     * away, so cx = 150 and cy = 0, giving top-left (300, 150), a bubble touching the right edge.
     * A touch at the exact centre takes the first branch.
     */
    public void firstmode(float x,float y){
        float x1, y1, x2, y2;
        x1 = x;
        y1 = y;
        x2 = airsize / 2;
        y2 = airsize / 2;
        float r = (airsize - radius) / 2;

        double distance = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        if (distance < r) {
            currentX = x - radius / 2;
            currentY = y - radius / 2;
        } else {
            float a = x - x2;
            float b = y2 - y;

            float cx = (float) (r * a / distance);
            float cy = (float) (r * b / distance);

            currentX = cx + x2 - radius / 2;
            currentY = airsize / 2 - cy - radius / 2;
        }
        postInvalidate();
    }

    /**
     * Only the drawn bubble is clamped to the circle; the values below test the raw touch
     * coordinates against the square's bounds.
     */
    private void move(){
        firstmode(x, y);
        //ELEV
        top = y <= A;
        strightY = y >= A && y <= D;
        bottom = y >= D;
        stopY = y >= B && y <= C;
        //AILE
        leftmax = x <= A;
        strightX = x >= A && x <= D;
        rightmax = x >= D;
        stopX = x >= B && x <= C;
        //THRO
        throtop = y <= TT;
        thromidle = y >= TT && y <= TB;
        // TW lies above TB on the axis, so between TW and TB both thromidle and throbottom hold
        // and the later check in THRO makes throttle 0.
        throbottom = y >= TW;

        // The mode picks which pair of outputs this pad drives; the other values keep their
        // current settings.
        if (mode == 1) {
            ELEV();
            AILE();
        } else if (mode == 2) {
            THRO();
            RUDD();
        } else if (mode == 3) {
            ELEV();
            RUDD();
        } else if (mode == 4) {
            THRO();
            AILE();
        }
    }

    /**
     * Returns only the pair driven by the current mode to 128, so throttle is recentred only in
     * modes 2 and 4, then the bubble goes back to the centre.
     */
    private void up(){
        if (mode ==1){
            elev = 128;
            aile = 128;
        }
        else if (mode ==2){
            rudd = 128;
            thro = 128;
        }
        else if (mode ==3){
            elev = 128;
            rudd = 128;
        }
        else if (mode ==4){
            thro = 128;
            aile = 128;
        }
        currentX = (airsize-radius)/2;
        currentY = (airsize-radius)/2;
        postInvalidate();
    }


    /**
     * Checks run in order, so later ones win: the linear part spans A..D (y = A gives 255, y = D
     * gives 0), the B..C dead zone then forces 128, and y >= D ends at 0. E.g. with A 50 and D
     * 350, y = 100 gives round(255*250/300) = round(212.5) = 213.
     */
    public void ELEV (){
        if (top){ elev = 255 ; }
        if (strightY){elev = Math.round(255 * (y - D) / (A - D));}
        if (stopY){elev = 128;}
        if (bottom){elev = 0;}
    }
    /**
     * Same shape as ELEV but rising left to right: x = A gives 0, x = D gives 255, x = 300 gives
     * round(212.5) = 213, and B..C gives 128.
     */
    public void AILE (){
        if (leftmax) {aile = 0;}
        if (strightX) {aile = Math.round(255*(x-A)/(D-A));}
        if (stopX) {aile = 128;}
        if (rightmax) {aile = 255;}
    }
    /**
     * y <= TT is full throttle; the linear part falls from 255 at TT toward 0 at TB, e.g. y = 200
     * gives round(127.5) = 128, with no dead zone.
     */
    public void THRO(){
        if (throtop) {thro = 255;}
        if (thromidle) {thro = Math.round(255*(TB-y)/(TB-TT));}
        if (throbottom) {thro = 0;}
    }
    /**
     * Linear like AILE, then any result strictly between 64 and 192 snaps to 128: x = 300 gives
     * 213 and is kept, while x = 250 gives 170 and becomes 128.
     */
    public void RUDD (){
        if (leftmax) {rudd = 0;}
        if (strightX) {rudd = Math.round(255*(x-A)/(D-A));}
        if (rudd>64&&rudd<192) {rudd = 128;}
        if (rightmax) {rudd = 255;}
    }

    /**
     * Cancels the shared headless timer and quits the looper thread, after which messages sent to
     * SldLoop are no longer handled.
     */
    public void exitSld() {
        mTimer.cancel();
        SldLoop.sendEmptyMessage(4);
    }
}

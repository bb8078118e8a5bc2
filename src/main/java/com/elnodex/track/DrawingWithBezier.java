package com.elnodex.track;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elnodex.AirSld;
import com.elnodex.NewStartActivity;

import java.util.ArrayList;

/**
 * The track view: a finger draws a path (smoothed with quadratic Bezier segments), and on release
 * the ball (NewStartActivity.trackball) runs along it. Each step's direction sets AirSld.elev and
 * AirSld.aile around 128 (up the screen is forward, right is right), so the send loop flies the
 * drone along the track; at the end they return to 128.
 */
public class DrawingWithBezier extends View {

    /**
     * The ball's pace, set by the speed keys (4.6, 6.9 or 9.2): dp moved per 40 ms step.
     */
    public static double Translate_Time = 4.6;

    private static final int STEP_MS = 40;
    private static final double MAX_TIME = 9.2;
    private static DrawingWithBezier instance;

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The track as points along its curves, which the ball walks.
    private final ArrayList<float[]> points = new ArrayList<>();
    private int next;
    private float lastX, lastY, ballX, ballY;

    public DrawingWithBezier(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        instance = this;
    }

    /**
     * Shows the ball at the centre of the track view when track mode opens.
     */
    public static void initballp() {
        NewStartActivity.trackball.setVisibility(View.VISIBLE);
        instance.post(new Runnable() {
            @Override
            public void run() {
                instance.lgPlaceBall(instance.getWidth() / 2f, instance.getHeight() / 2f);
            }
        });
    }

    /**
     * Stops the ball, clears the track, recentres elevator and aileron and hides the ball.
     */
    public static void endAnimer() {
        instance.lgStop();
        instance.path.reset();
        instance.invalidate();
        NewStartActivity.trackball.setVisibility(View.GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lgStop();
                path.reset();
                path.moveTo(x, y);
                points.clear();
                points.add(new float[]{x, y});
                lgPlaceBall(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Each segment curves through the last point to the midpoint of the new one.
                float midX = (x + lastX) / 2, midY = (y + lastY) / 2;
                path.quadTo(lastX, lastY, midX, midY);
                lgQuad(lastX, lastY, midX, midY);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                points.add(new float[]{x, y});
                ballX = points.get(0)[0];
                ballY = points.get(0)[1];
                next = 1;
                handler.postDelayed(step, STEP_MS);
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            float fromX = ballX, fromY = ballY;
            float left = (float) (Translate_Time * getResources().getDisplayMetrics().density);
            while (left > 0 && next < points.size()) {
                float[] p = points.get(next);
                float d = (float) Math.hypot(p[0] - ballX, p[1] - ballY);
                if (d <= left) {
                    ballX = p[0];
                    ballY = p[1];
                    left -= d;
                    next++;
                } else {
                    ballX += (p[0] - ballX) * left / d;
                    ballY += (p[1] - ballY) * left / d;
                    left = 0;
                }
            }
            lgPlaceBall(ballX, ballY);
            if (next >= points.size()) {
                lgStop();
                return;
            }
            float dx = ballX - fromX;
            float dy = ballY - fromY;
            double len = Math.hypot(dx, dy);
            if (len > 0) {
                // The stick leans along the step, further at a faster pace.
                double reach = 128 * Math.min(1, Translate_Time / MAX_TIME);
                AirSld.aile = lgClamp(128 + dx / len * reach);
                AirSld.elev = lgClamp(128 - dy / len * reach);
            }
            handler.postDelayed(this, STEP_MS);
        }
    };

    /**
     * Adds points along the quadratic segment from the last point through (cx, cy) to (ex, ey).
     */
    private void lgQuad(float cx, float cy, float ex, float ey) {
        float[] s = points.get(points.size() - 1);
        for (int i = 1; i <= 8; i++) {
            float t = i / 8f, u = 1 - t;
            points.add(new float[]{u * u * s[0] + 2 * u * t * cx + t * t * ex, u * u * s[1] + 2 * u * t * cy + t * t * ey});
        }
    }

    private static int lgClamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    private void lgStop() {
        handler.removeCallbacks(step);
        AirSld.elev = 128;
        AirSld.aile = 128;
    }

    /**
     * Centres the ball on (x, y) of this view.
     */
    private void lgPlaceBall(float x, float y) {
        ImageView ball = NewStartActivity.trackball;
        ball.setX(getLeft() + x - ball.getWidth() / 2f);
        ball.setY(getTop() + y - ball.getHeight() / 2f);
    }
}

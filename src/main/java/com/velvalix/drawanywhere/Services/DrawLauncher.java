package com.velvalix.drawanywhere;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Floating bubble service. Dragging moves the bubble, a short tap opens the drawing overlay, and
 * dropping it on "STOP DRAW" ends both services.
 */
public class DrawOverTopLauncher extends Service implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener, View.OnDragListener {

    private ImageView chatHead;
    private WindowManager windowManager;
    WindowManager.LayoutParams params, textparams;
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;
    Context context;
    TextView closetext;
    Boolean chatheadlongtouched;
    int widthchat, heightchat, widthclose, heightclose;
    long then = 0, lastPositionx, lastpositiony;
    int initialtextx, initialtexty;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // If the overlay is already running, no views are created. chatHead and closetext then
        // stay null, and onDestroy checks for that.
        if (!isMyServiceRunning(DrawOverTop.class, context)) {
            windowManager = (WindowManager) this
                    .getSystemService(Context.WINDOW_SERVICE);

            closetext = new Button(this);

            closetext.setText("STOP DRAW");
            closetext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            closetext.setTextColor(Color.WHITE);
            closetext.setBackgroundColor(Color.RED);
            heightclose = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 55, getResources()
                            .getDisplayMetrics());
            widthclose = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
                            .getDisplayMetrics());
            textparams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, heightclose,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            chatHead = new ImageView(this);
            chatHead.setImageResource(R.drawable.write);
            chatHead.setOnClickListener(this);
            // convert 70 dp into pixels (proper size for different screens)
            heightchat = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 70, getResources()
                            .getDisplayMetrics());
            widthchat = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 70, getResources()
                            .getDisplayMetrics());
            // Both sides are 70 dp.
            params = new WindowManager.LayoutParams(
                    heightchat,
                    widthchat,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);
            // With the default gravity, windows are centred and x/y are offsets from the screen
            // centre. On a 1080×1920 screen the bubble sits at x = -540 (left edge, centred
            // vertically), and the stop button at y = 960 (bottom).
            int Scrwidth = -size.x / 2;
            int Scrheight = 0;

            params.x = Scrwidth;
            params.y = Scrheight;
            textparams.x = 0;
            textparams.y = (int) (size.y / 2);
            initialtextx = textparams.x;
            initialtexty = textparams.y;
            windowManager.addView(closetext, textparams);
            windowManager.addView(chatHead, params);

            chatHead.setOnLongClickListener(this);
            chatHead.setOnTouchListener(this);

            // The stop target stays hidden until a drag begins.
            closetext.setVisibility(View.GONE);

        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both are null when onCreate skipped setup, leaving nothing to remove.
        if (chatHead != null && closetext != null) {
            windowManager.removeView(chatHead);
            windowManager.removeView(closetext);
        }

    }

    @Override
    public void onClick(View arg0) {

    }

    @Override
    public boolean onLongClick(View arg0) {
        chatheadlongtouched = true;

        return false;

    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialX = params.x;
                initialY = params.y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                then = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_UP:
                // a short tap opens the drawing overlay
                if (System.currentTimeMillis() - then < 500) {
                    if (!isMyServiceRunning(DrawOverTop.class, context)) {
                        startService(new Intent(DrawOverTopLauncher.this,
                                DrawOverTop.class));
                        stopSelf();

                    } else {
                        if (closetext.getVisibility() == View.VISIBLE) {
                            closetext.setVisibility(View.GONE);
                        }

                        // Drop test on window offsets: the bubble is at or below the button's top
                        // edge and within its width.
                        if (params.y >= textparams.y - textparams.height && params.x >= textparams.x
                                && params.x <= textparams.x + closetext.getWidth()) {
                            stopSelf();
                            stopService(new Intent(DrawOverTopLauncher.this,
                                    DrawOverTop.class));
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (closetext.getVisibility() == View.GONE) {
                    closetext.setVisibility(View.VISIBLE);
                }
                // New position = start + finger travel. For example, start (-540, 0) moved by
                // (100, 50) gives (-440, 50).
                params.x = initialX
                        + (int) (event.getRawX() - initialTouchX);
                params.y = initialY
                        + (int) (event.getRawY() - initialTouchY);
                windowManager.updateViewLayout(chatHead, params);
                // dragged onto the stop button
                if (params.y < textparams.y - textparams.height || params.x < textparams.x
                        || params.x > textparams.x + closetext.getWidth()) {
                    break;
                }
                // Reaching the button mid-drag ends both services at once, without waiting for
                // release.
                stopSelf();
                stopService(new Intent(DrawOverTopLauncher.this,
                        DrawOverTop.class));
                break;
            default:
                // Other actions are not consumed.
                return false;
        }
        return true;

    }

    /**
     * Matches by class name among running services. On newer Android only the app's own services
     * are listed, which covers both services here.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("Service already", "running");
                return true;
            }
        }
        Log.i("Service not", "running");
        return false;
    }

}

/*
 * Keeps a draggable bubble and a hidden STOP DRAW button as overlay windows for as long as the
 * service lives, and runs in the foreground with a notification. onCreate builds both windows,
 * placing the bubble at its saved position and the button half a screen height down. onTouch then
 * moves the bubble, shows the button during a drag, opens DrawActivity on a quick release and
 * stops the service when the bubble meets the button. A static instance, set in onCreate and
 * cleared in onDestroy, lets other code check whether the service runs and hide, show or resize
 * the bubble without binding. The drop tests compare the window coordinates in params and
 * textparams directly.
 */
package com.velvalix.drawanywhere.Services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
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

import com.velvalix.drawanywhere.R;
import com.velvalix.drawanywhere.Util.PrefsStore;
import com.velvalix.drawanywhere.activity.DrawActivity;

/**
 * Floating bubble service. Dragging moves the bubble, a short tap opens the drawing overlay, and
 * dropping it on "STOP DRAW" ends the service.
 */
public class DrawLauncher extends Service implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener, View.OnDragListener {

    /**
     * This action switches onStartCommand to the capture notification and foreground type; any
     * other action, or a null intent, gives the bubble notification.
     */
    public static final String ACTION_START_CAPTURE = "ACTION_START_CAPTURE";
    public static final String ACTION_STOP_CAPTURE = "ACTION_STOP_CAPTURE";
    private static final String CHANNEL_ID = "draw_launcher";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Non-null only between onCreate and onDestroy; the static helpers below do nothing while it
     * is null.
     */
    private static DrawLauncher instance;

    private ImageView chatHead;
    private WindowManager windowManager;
    WindowManager.LayoutParams params, textparams;
    /**
     * These hold the bubble's window position and the raw touch point at ACTION_DOWN; each
     * ACTION_MOVE adds the finger's travel since then to the stored position.
     */
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;
    Context context;
    TextView closetext;
    Boolean chatheadlongtouched;
    int widthchat, heightchat, widthclose, heightclose;
    /**
     * then holds the ACTION_DOWN time in milliseconds and is used to tell a tap from a drag.
     */
    long then = 0, lastPositionx, lastpositiony;
    int initialtextx, initialtexty;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        instance = this;
        {
            windowManager = (WindowManager) this
                    .getSystemService(Context.WINDOW_SERVICE);

            closetext = new Button(this);

            closetext.setText("STOP DRAW");
            closetext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            closetext.setTextColor(Color.WHITE);
            closetext.setBackgroundColor(Color.RED);
            // 55 and 60 dp are converted to pixels for the current density; the button window uses
            // this height with a width that wraps its text.
            heightclose = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 55, getResources()
                            .getDisplayMetrics());
            widthclose = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
                            .getDisplayMetrics());
            // Uses the same overlay type choice as the bubble: TYPE_APPLICATION_OVERLAY from
            // Android O on, TYPE_PHONE before.
            textparams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, heightclose,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            chatHead = new ImageView(this);
            chatHead.setImageResource(R.drawable.write);
            chatHead.setOnClickListener(this);
            // convert the icon size setting (dp) into pixels (proper size for different screens)
            heightchat = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, PrefsStore.INSTANCE.getIconSize(this, 65f), getResources()
                            .getDisplayMetrics());
            widthchat = heightchat;
            // Both sides are the icon size.
            params = new WindowManager.LayoutParams(
                    heightchat,
                    widthchat,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);
            // The default spot when no position is saved puts x at minus half the screen width,
            // e.g. -540 on a 1080px-wide display, and y at 0.
            int defaultX = -size.x / 2;
            int defaultY = 0;

            params.x = PrefsStore.INSTANCE.getFloatingIconX(this, defaultX);
            params.y = PrefsStore.INSTANCE.getFloatingIconY(this, defaultY);
            textparams.x = 0;
            // The stop button sits half the screen height from y 0, e.g. 960 on a 1920px-tall
            // display; initialtextx and initialtexty keep this starting point.
            textparams.y = size.y / 2;
            initialtextx = textparams.x;
            initialtexty = textparams.y;
            // The button is added first, so the bubble, added after it, is layered above it while
            // being dragged over it.
            windowManager.addView(closetext, textparams);
            windowManager.addView(chatHead, params);

            chatHead.setOnLongClickListener(this);
            chatHead.setOnTouchListener(this);

            // Hidden until a drag starts; onTouch shows it on ACTION_MOVE and hides it on
            // ACTION_UP.
            closetext.setVisibility(View.GONE);

        }

    }

    /**
     * Started with startForegroundService, so it goes foreground at once: as the bubble, or as a
     * media projection while a screen capture runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart under START_STICKY delivers a null intent, which the null check turns into the
        // bubble notification.
        boolean capture = intent != null && ACTION_START_CAPTURE.equals(intent.getAction());
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with this id has no effect, so calling this
            // on every start is harmless.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.bubble_channel_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(R.drawable.write)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(capture ? R.string.bubble_capturing : R.string.bubble_running))
                .build();
        // From Android 14, each path passes a foreground type: special use for the bubble, plus
        // media projection while capturing. From Q up to 14, only capture declares a type, and
        // older versions take none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, capture
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION | ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, capture
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which brings
        // the bubble back.
        return START_STICKY;
    }

    public static boolean isRunning() {
        // Reflects the static instance, so it turns true in onCreate and false in onDestroy.
        return instance != null;
    }

    public static void showOverlay() {
        if (instance != null && instance.chatHead != null) {
            instance.chatHead.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also hides the stop button, whereas showOverlay brings back only the bubble; the button
     * reappears on the next drag.
     */
    public static void hideOverlay() {
        if (instance != null && instance.chatHead != null) {
            instance.chatHead.setVisibility(View.GONE);
            instance.closetext.setVisibility(View.GONE);
        }
    }

    /** Applies the icon size setting to the shown bubble. */
    public static void updateIconSize() {
        // Recomputes the pixel size from the stored dp value, which is 65 when unset, and
        // reapplies it; the bubble's position stays as it was.
        if (instance != null && instance.chatHead != null) {
            instance.params.width = instance.params.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, PrefsStore.INSTANCE.getIconSize(instance, 65f),
                    instance.getResources().getDisplayMetrics());
            instance.windowManager.updateViewLayout(instance.chatHead, instance.params);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        // Both views are added in onCreate, so they are removed together.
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
        // Returning false leaves the long press unconsumed.
        chatheadlongtouched = true;

        return false;

    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true for down, up and move so the bubble keeps receiving the gesture; other
        // actions return false.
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
                    // The test uses only the time since ACTION_DOWN, so a release within 500ms
                    // opens DrawActivity even after a quick drag; e.g. down at 1000ms and up at
                    // 1400ms counts as a tap.
                    startActivity(new Intent(DrawLauncher.this,
                            DrawActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                if (closetext.getVisibility() == View.VISIBLE) {
                    closetext.setVisibility(View.GONE);
                }

                // Drop test on window offsets: the bubble is at or below the button's top
                // edge and within its width, measured from the button's centre.
                if (params.y >= textparams.y - textparams.height && params.x >= textparams.x - closetext.getWidth() / 2
                        && params.x <= textparams.x + closetext.getWidth() / 2) {
                    // With the button at y 960 and 165px tall, any bubble y of 795 or more
                    // qualifies, provided x lies within half the button's width either side of the
                    // button's x. Stopping leads to onDestroy, which removes both windows.
                    stopSelf();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (closetext.getVisibility() == View.GONE) {
                    closetext.setVisibility(View.VISIBLE);
                }
                // The new position is the ACTION_DOWN position plus the finger's raw travel; e.g.
                // a bubble starting at x -540, moved 100px right, goes to -440.
                params.x = initialX
                        + (int) (event.getRawX() - initialTouchX);
                params.y = initialY
                        + (int) (event.getRawY() - initialTouchY);
                // The window moves on every move event before the button test, so the bubble is
                // seen reaching the button.
                windowManager.updateViewLayout(chatHead, params);
                // dragged onto the stop button
                if (params.y < textparams.y - textparams.height || params.x < textparams.x - closetext.getWidth() / 2
                        || params.x > textparams.x + closetext.getWidth() / 2) {
                    // elsewhere: the position is kept for the next start
                    PrefsStore.INSTANCE.setFloatingIconX(context, params.x);
                    PrefsStore.INSTANCE.setFloatingIconY(context, params.y);
                    // Preferences are written on every move outside the button, so the last such
                    // position is what the next onCreate restores.
                    break;
                }
                // Reaching the button mid-drag ends the service at once, without waiting for
                // release.
                stopSelf();
                break;
            default:
                return false;
        }
        return true;

    }

    /**
     * Scans the system's list of running services and compares class names, returning true on the
     * first match.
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

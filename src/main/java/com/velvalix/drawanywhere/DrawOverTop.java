/*
 * Runs a full-screen drawing overlay from a Service. onCreate inflates the drawing layout, wires
 * its buttons to this class's onClick, adds it to the WindowManager as a non-focusable translucent
 * window, and starts watching the public Pictures/Screenshots folder. A new file in that folder
 * stops the service and opens ShareActivity with the file's path. The close button instead stops
 * the service and starts DrawOverTopLauncher. The control panel and its drag badge slide in and
 * out together through slideinoutpanel, which most button actions call after their work, while
 * color and brush size are read from and saved to SharedPrefernceUtil so they survive restarts.
 */
package com.velvalix.drawanywhere;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.velvalix.drawanywhere.activity.ShareActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import yuku.ambilwarna.AmbilWarnaDialog;

public class DrawOverTop extends Service implements View.OnClickListener {

    /**
     * Shared by the click handlers, the color dialog and the size dialog, which change its brush,
     * color or erase mode.
     */
    DrawingView drawingView;
    private Button pickcolor, close, eraser, newdraw, slider;
    private WindowManager windowManager;
    private View drawlayout;
    private LinearLayout controlpanel, dragbadge;
    private String pathToWatch;
    private TextView watermarktext;

    /**
     * The same object as this, kept so the anonymous listeners and the FileObserver can reach the
     * service.
     */
    private DrawOverTop context;
    private LayoutInflater li;
    private FrameLayout container;
    /**
     * Loaded in onCreate and shown only by displayInterstitial after the close button is pressed.
     */
    private InterstitialAd interstitial;
    /**
     * Watches the screenshot folder for the life of the service and is stopped in onDestroy.
     */
    private FileObserver observer;

    @Override
    public void onCreate() {
        super.onCreate();

        // The ad request starts here so the interstitial has time to load before close is tapped;
        // displayInterstitial checks isLoaded and skips the ad otherwise.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequestinterstitial = new AdRequest.Builder().build();

        interstitial.loadAd(adRequestinterstitial);

        li = (LayoutInflater) DrawOverTop.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        drawlayout = li.inflate(R.layout.drawlayoutnew, null);

        drawingView = (DrawingView) drawlayout.findViewById(R.id.drawview);
        // Starts in pen mode; the eraser button is the only path that turns erase on.
        drawingView.setErase(false);

        close = (Button) drawlayout.findViewById(R.id.closebutton);
        close.setOnClickListener(this);

        slider = (Button) drawlayout.findViewById(R.id.slider);
        slider.setOnClickListener(this);

        watermarktext = (TextView) drawlayout.findViewById(R.id.watermarktext);
        // True in this flag means hide the watermark; the stored default of false leaves it shown.
        if (SharedPrefernceUtil.getRemoveWaterMark(this)) {
            watermarktext.setVisibility(View.GONE);
        } else {
            watermarktext.setVisibility(View.VISIBLE);
        }
        context = this;
        controlpanel = (LinearLayout) drawlayout.findViewById(R.id.controlpanelholder);

        // Any touch on the panel or the badge toggles the panel; returning false leaves the event
        // unconsumed, so the view's own handling still runs.
        controlpanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                slideinoutpanel();
                return false;
            }
        });

        dragbadge = (LinearLayout) drawlayout.findViewById(R.id.dragbadge);
        dragbadge.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                slideinoutpanel();
                return false;
            }
        });

        eraser = (Button) drawlayout.findViewById(R.id.eraser);
        eraser.setOnClickListener(this);

        newdraw = (Button) drawlayout.findViewById(R.id.newdraw);
        newdraw.setOnClickListener(this);

        pickcolor = (Button) drawlayout.findViewById(R.id.pickcolorbutton);
        // The color button shows the last saved color, so the swatch matches the stored pen color
        // after a restart.
        pickcolor.setBackgroundColor(SharedPrefernceUtil.getColor(context));
        pickcolor.setOnClickListener(this);

        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        container = new FrameLayout(this);

        // MATCH_PARENT both ways covers the whole screen, FLAG_NOT_FOCUSABLE keeps the window from
        // taking key focus, and TRANSLUCENT lets the screen below show through wherever nothing is
        // drawn.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT); // YOUR WINDOW SUPPORTS TRANSPARENCE

        // The overlay becomes visible only once added here; onDestroy removes this same view.
        windowManager.addView(drawlayout, params);

        File pix = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File screenshots = new File(pix, "Screenshots");
        // The path ends in a separator; each event's file name is appended to it, with one more
        // separator, to build the path handed to ShareActivity.
        pathToWatch = screenshots.getAbsolutePath() + File.separator;
        observer = new FileObserver(pathToWatch) {
            private Handler handler;

            @Override
            public void onEvent(int event, final String file) {
                // Only an event equal to CREATE counts, so other events on the folder, such as
                // modifications, are ignored.
                if (event == FileObserver.CREATE) {
                    // Any name other than .probe counts as a new screenshot. The overlay service
                    // stops first, and ShareActivity then starts in a new task, because a Service
                    // context has no activity task to start it in.
                    if (!file.equals(".probe")) { // check if its a "create"
                                                  // and not equal to .probe
                        context.stopService(new Intent(context,
                                DrawOverTop.class));
                        Intent shareactivityintent = new Intent(context,
                                ShareActivity.class);
                        shareactivityintent.putExtra("screenshotfilepath",
                                pathToWatch + File.separator
                                        + file);
                        shareactivityintent
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(shareactivityintent);
                    }
                }
            }
        };
        // Events arrive only after this call, and stopWatching in onDestroy ends them.
        observer.startWatching();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (drawlayout != null) {
            // Ends screenshot events before the overlay window is removed below.
            observer.stopWatching();
        }
        windowManager.removeView(drawlayout);
    }

    @Override
    public void onClick(View button) {
        // Close stops this overlay, starts DrawOverTopLauncher, then may show an interstitial.
        if (button == close) {
            stopSelf();
            startService(new Intent(this, DrawOverTopLauncher.class));

            displayInterstitial();

        } else if (button == pickcolor) {
            // Picking a color always returns to pen mode, even if the eraser was on.
            drawingView.setErase(false);

            // The dialog opens on the saved color. Only onOk changes the button, the pen and the
            // stored color, so cancelling keeps all three.
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, SharedPrefernceUtil.getColor(context), new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    pickcolor.setBackgroundColor(color);
                    Log.e("value of color", "" + color);
                    drawingView.setColor(color);
                    SharedPrefernceUtil.saveColor(context, color);
                }

                @Override
                public void onCancel(AmbilWarnaDialog dialog) {
                    // cancel was selected by the user
                }
            });
            dialog.show();
            // The panel toggles as soon as the dialog is shown, not after a color is chosen.
            slideinoutpanel();
        } else if (button == eraser) {
            slideinoutpanel();
            drawingView.setErase(true);
        } else if (button == slider) {
            showSlider();
        } else if (button == newdraw) {
            slideinoutpanel();
            drawingView.startNew();
        }
    }

    /**
     * Shows the ad only when it has finished loading and the removeAd flag is false; otherwise
     * nothing happens.
     */
    void displayInterstitial() {
        if(interstitial.isLoaded() && !SharedPrefernceUtil.getRemoveAd(this)) {
            interstitial.show();
        }
    }

    //slide in out function
    public void slideinoutpanel() {
        // Toggles by position: a panel moved by at least its own width counts as hidden and slides
        // back to 0, and anything less slides out by one width. With a 200px panel, 0 goes to 200
        // and 200 goes to 0, while a value caught mid-animation, say 120, goes out to 200. The
        // badge gets the same target, so the two stay aligned.
        if (controlpanel.getTranslationX() >= controlpanel.getWidth()) {
            controlpanel.animate().translationX(0.0f);
            dragbadge.animate().translationX(0.0f);
        } else {
            controlpanel.animate().translationX(controlpanel.getWidth());
            dragbadge.animate().translationX(controlpanel.getWidth());
        }
    }

    /**
     * Renders v at its current size into an ARGB_8888 bitmap and writes it as PNG to the cache
     * file named f, replacing whatever an earlier call left there. A view with zero width or
     * height makes createBitmap throw before anything is written.
     */
    public File generateFileFromView(View v) {
        Bitmap bmp = Bitmap.createBitmap(
                v.getWidth(),
                v.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bmp);
        v.draw(c);

        File file = new File(getCacheDir(), "f");
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] bitmapdata = bos.toByteArray();

        // write the bytes in file
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // The in-memory PNG is written in one call; I/O errors are only printed, and the file
            // is returned either way.
            fos.write(bitmapdata);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    private void showSlider() {
        // The dialog is built on the service context, so its window type is set to
        // TYPE_SYSTEM_ALERT to let it appear without an activity.
        final Dialog dialog = new Dialog(DrawOverTop.this);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setContentView(R.layout.dialogslider);
        dialog.setTitle("Set line/eraser size..");
        dialog.setCancelable(true);
        final SeekBar seekbar = (SeekBar) dialog.findViewById(R.id.size_seekbar);
        // Opens at the saved size, or at 5 when nothing has been saved.
        seekbar.setProgress(SharedPrefernceUtil.getSeekPos(this));
        Button okButton = (Button) dialog.findViewById(R.id.okbutton);
        Button cancelbutton = (Button) dialog.findViewById(R.id.cancelbutton);
        dialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // OK stores the seek position and applies it as the brush size, so the next dialog
                // opens at the same value.
                SharedPrefernceUtil.saveSeekPos(DrawOverTop.this, seekbar.getProgress());
                drawingView.setBrushSize(seekbar.getProgress());
                dialog.dismiss();
                slideinoutpanel();


            }
        });
        cancelbutton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Cancel leaves both the brush size and the stored value unchanged; both buttons
                // toggle the panel after dismissing.
                dialog.dismiss();
                slideinoutpanel();


            }
        });
    }

}

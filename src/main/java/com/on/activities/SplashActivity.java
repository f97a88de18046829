/*
 * Shows the logged-out splash screen with login and register buttons over a scroll view that
 * scrolls slowly down and up by itself. A background thread started in onResume posts scrollStep
 * to the UI thread. The scroll listener reverses scrollDown at the bottom and at the top. Any
 * touch clears autoScroll, which ends the thread's loop, and onPause also clears it and interrupts
 * the thread.
 */
package com.on.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.on.android.R;
import com.on.view.BottomDetectingScrollView;
import com.on.view.ResizableImageView;

public class SplashActivity extends ExternalBaseActivity {
    private BottomDetectingScrollView scrollView;

    /**
     * volatile because the scroll thread reads it while the UI thread writes it.
     */
    private volatile boolean autoScroll = true;
    /**
     * Read by scrollStep and flipped by the scroll listener.
     */
    private boolean scrollDown = true;
    private Thread scrollThread;
    /**
     * One pixel in the current direction; the scrolling thread posts it, so the view is scrolled
     * on the UI thread.
     */
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            scrollView.scrollBy(0, scrollDown ? 1 : -1);
        }
    };
    private Button loginButton;
    private Button registerButton;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loggedout);
        actionBar.hide();
        
        
        BitmapFactory.Options o = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of the 4 of the default ARGB_8888. This halves
        // the memory the large grid image needs, but drops alpha.
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.splash_grid, o);

        ((ResizableImageView) findViewById(R.id.splash_grid)).setImageBitmap(b);

        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(LoginActivity.class);
            }
        });

        registerButton = (Button) findViewById(R.id.register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(RegisterActivity.class);
            }
        });

        scrollView = (BottomDetectingScrollView) findViewById(R.id.scroll_view);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch stops auto-scrolling until the next onResume. Returning false lets the
                // scroll view still scroll under the finger.
                autoScroll = false;
                return false;
            }
        });

        scrollView.setScrollListener(new BottomDetectingScrollView.ScrollListener() {

            @Override
            public void onScroll(int l, int t, int oldl, int oldt) {
                // Going up, reaching offset 0 turns the direction back down.
                if (autoScroll && !scrollDown) {
                    if (t == 0) {
                        scrollDown = true;
                    }
                }
            }

            @Override
            public void onBottom() {
                // Going down, reaching the bottom turns the direction up.
                if (autoScroll && scrollDown) {
                    scrollDown = false;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the flag, so a touch during an earlier visit does not keep the screen still now.
        autoScroll = true;

        // Scrolls 1 pixel roughly every 20 ms (about 50 pixels per second) until autoScroll turns
        // false or onPause interrupts it.
        scrollThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while (autoScroll) {
                        scrollView.post(scrollStep);
                        // wait needs the monitor of this, which here is the anonymous Runnable. An
                        // interrupt makes wait throw, and the empty catch then ends the thread.
                        synchronized(this) {
                            wait(20);
                        }
                    }
                } catch (Exception e) {
                }
            }

        });
        scrollThread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag alone would end the loop within about 20 ms. The interrupt wakes the
        // wait at once, so the old thread does not keep going next to the new one that onResume
        // starts.
        autoScroll = false;
        scrollThread.interrupt();
    }
}

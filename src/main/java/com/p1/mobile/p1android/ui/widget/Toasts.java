/*
 * Shows a toast-like banner across the top of the window, added directly to the window manager.
 * Each call removes the banner still tracked from the previous call, adds the new one invisible,
 * slides it in after 100 ms, then slides it out and removes it after 2 or 3.5 seconds or on a tap.
 * The shared sPreviousToast links successive calls so a new banner replaces the last.
 */
package com.p1.mobile.p1android.ui.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.p1.mobile.p1android.R;

public class Toasts {

    private static final int LONG_DELAY = 3500; // 3.5 seconds
    private static final int SHORT_DELAY = 2000; // 2 seconds
    
    public static final int LENGTH_LONG = 1;
    public static final int LENGTH_SHORT = 0;
    
    public static final int NORMAL = 0;
    public static final int ALARM = 1;
    
    /**
     * Last banner added and not yet dismissed, kept so the next call can remove it.
     */
    static View sPreviousToast = null;
    
    public static void toast(final Context context, final CharSequence title, CharSequence text, final int length, int toastType) {
    	final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.x = 0;
    	params.gravity = Gravity.TOP | Gravity.LEFT;
    	params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable, so the banner does not take key input from the window below it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = 0; 
    	
    	int layout = R.layout.toast_normal;
    	// Any type other than ALARM uses the normal layout; both layouts need title, text and
    	// anim_layout views.
    	if (toastType == ALARM)
    		layout = R.layout.toast_alarm;
    	
        final View view = LayoutInflater.from(context).inflate(layout, null);;
	    final TextView titleView = (TextView) view.findViewById(R.id.title);
	    final TextView textView = (TextView) view.findViewById(R.id.text);
        
		titleView.setText(title);
	    textView.setText(text);
	    view.setSoundEffectsEnabled(false);
	    final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    if (sPreviousToast != null) {
	    	// Removal can fail when the old banner is already gone, so the error is ignored.
	    	try {
	    		wm.removeView(sPreviousToast);
	    	} catch (Exception e) {}
	    }
	    sPreviousToast = view;
	    wm.addView(view, params);
	    // Added invisible first, so it only appears when the slide-in starts 100 ms later.
	    view.setVisibility(View.INVISIBLE);
	    
	    final Runnable dismissRunnable = new Runnable() {
			
			@Override
			public void run() {
				// Cleared first, so a later toast will not try to remove a view this dismissal is
				// already removing. A newer toast stays for the next one to remove.
				if (sPreviousToast == view) {
					sPreviousToast = null;
				}
				Animation slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_top);
				slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						wm.removeView(view);
					}
				});
				view.findViewById(R.id.anim_layout).startAnimation(slideOutAnimation);
			}
		};
	    
		view.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				view.setVisibility(View.VISIBLE);
				Animation slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
				view.findViewById(R.id.anim_layout).startAnimation(slideInAnimation);
				// Any length other than LENGTH_LONG gets the 2 second delay.
				view.postDelayed(dismissRunnable, length == LENGTH_LONG ? LONG_DELAY : SHORT_DELAY);
			}
		}, 100);
		
	    view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap runs the same slide-out dismissal at once instead of waiting for the
				// delay.
				dismissRunnable.run();
			}
		}); 
    }
}

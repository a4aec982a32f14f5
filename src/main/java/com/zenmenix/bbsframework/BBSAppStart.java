/*
 * Starts the app with an optional fading splash screen. onCreate asks isSplashEnabled and
 * showSplash; when no splash is shown, onSplashEnd runs at once, and otherwise it runs when the
 * fade-in animation ends.
 */
package com.zenmenix.bbsframework;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class BBSAppStart extends Activity
{
	
	public boolean isSplashEnabled()
	{
		return true;
	}
	
	public View createSplashView()
	{
		return null;
	}
	
	private void onSplashEnd()
	{
	}
	
	private boolean showSplash()
	{
		boolean splashShowed = false;
		
		{
			// A null view means no splash, so showSplash returns false and onCreate falls through
			// to onSplashEnd.
			View splashView = this.createSplashView();
			if (splashView != null)
			{
				setContentView(splashView);
				
				// 渐渐显示欢迎页面
				AlphaAnimation fadeIn = new AlphaAnimation(0.3f, 1.0f);
				// The view fades from 30% to full opacity over 2000 ms.
				fadeIn.setDuration(2000);
				splashView.startAnimation(fadeIn);
				fadeIn.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation arg0)
					{
						onSplashEnd();
					}
					
					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}
					
					@Override
					public void onAnimationStart(Animation animation)
					{
					}
				});
				
				splashShowed = true;
			}
		}
		
		return splashShowed;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// 显示启动画面
		if (this.isSplashEnabled() && this.showSplash())
		{
		}
		else
		{
			onSplashEnd();
		}
	}
}

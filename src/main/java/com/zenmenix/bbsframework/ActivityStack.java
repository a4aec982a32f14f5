package com.zenmenix.bbsframework;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack
{

	private static Stack<Activity> activityStack;

	private static ActivityStack instance;

	private ActivityStack()
	{
	}

	public static ActivityStack getInstance()
	{
		if (instance == null)
		{
			instance = new ActivityStack();
		}

		return instance;
	}

	/**
	 * Returns null while no stack exists; otherwise returns the most recently pushed activity.
	 */
	public Activity getTopActivity()
	{
		Activity topActivity = null;
		if (activityStack == null)
		{
			return topActivity;
		}
		return activityStack.lastElement();
	}
}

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
	 * Called as an activity is created.
	 */
	public void pushActivity(Activity activity)
	{
		if (activityStack == null)
		{
			activityStack = new Stack<Activity>();
		}
		activityStack.push(activity);
	}

	/**
	 * Called as an activity is destroyed. The stack is dropped once it is empty, so
	 * getTopActivity gives null again.
	 */
	public void removeActivity(Activity activity)
	{
		if (activityStack == null)
		{
			return;
		}
		activityStack.remove(activity);
		if (activityStack.isEmpty())
		{
			activityStack = null;
		}
	}

	/**
	 * Returns null while no stack exists; otherwise returns the most recently pushed activity.
	 */
	public Activity getTopActivity()
	{
		if (activityStack == null)
		{
			return null;
		}
		return activityStack.lastElement();
	}
}

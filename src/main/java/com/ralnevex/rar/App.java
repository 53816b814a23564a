/*
 * Keeps the running Application in a static field so other code can reach it through ctx(), and
 * holds list data shared between screens.
 */
package com.ralnevex.rar;

import android.app.Application;

import java.util.ArrayList;

public class App extends Application
{
	private static App appContext;
	public boolean libLoadError;

	ArrayList<ListItem> fileList;
	ArrayList<ListItem> arcList;
	ArrayList<ListItem> arcListResult;
	public String elevatedPath;

	@Override
	public void onCreate()
	{
		super.onCreate();
		appContext=this;
	}
	
	public static App ctx() {
		return appContext;
	}
}

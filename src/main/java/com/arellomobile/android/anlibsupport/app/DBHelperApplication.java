/*
 * Implemented by the application class. ApplicationClient casts the application context to it to
 * get and release the helper.
 */
package com.arellomobile.android.anlibsupport.app;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * An application that hands out a shared database helper; each getDBHelper is paired with one
 * releaseDBHelper.
 */
public interface DBHelperApplication {
	OrmLiteSqliteOpenHelper getDBHelper();

	void releaseDBHelper();
}

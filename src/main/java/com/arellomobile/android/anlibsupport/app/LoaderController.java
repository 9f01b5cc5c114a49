/*
 * Gives out loader ids and passes loader operations on to a LoaderManager. Ids are reserved per
 * tag in a map that can be written to and read back from a Bundle, so a tag keeps its id across a
 * saved state. A new id is the smallest positive integer that the manager does not hold and the
 * map has not reserved.
 */
package com.arellomobile.android.anlibsupport.app;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;

import com.arellomobile.android.anlibsupport.async.AbsLoader;
import com.arellomobile.android.anlibsupport.network.AnLibLoader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

class LoaderController
{
	private static final String NULL_TAG = "com.arellomobile.android.anlib.LoaderController.NULL_TAG";
	private static final String RESERVED_IDS = "com.arellomobile.android.anlib.LoaderController.RESERVED_IDS";

	private final LoaderManager mManager;
	private final Map<String, Integer> mReserverIds;

	public LoaderController(LoaderManager manager)
	{
		mReserverIds = new HashMap<String, Integer>();
		mManager = manager;
	}

	public void save(Bundle outState)
	{
		outState.putSerializable(RESERVED_IDS, (Serializable) mReserverIds);
	}

	public void restore(Bundle savedInstanceState)
	{
		if (savedInstanceState != null && savedInstanceState.containsKey(RESERVED_IDS))
		{
			mReserverIds.clear();
			// A saved map replaces the current reservations entirely; a bundle without the key
			// leaves them unchanged.
			mReserverIds.putAll((Map<? extends String, ? extends Integer>) savedInstanceState.getSerializable(RESERVED_IDS));
		}
	}

	public int getFreeLoaderId()
	{
		int id = 1;

		// For example, with ids 1 and 2 reserved and the manager holding loader 3, the loop stops
		// at 4.
		while (mManager.getLoader(id) != null || hasIdInMap(id))
		{
			id++;
		}

		// Untagged ids are stored under a tag made from a fixed prefix plus the id, so later
		// searches skip them.
		String tag = NULL_TAG + id;

		mReserverIds.put(tag, id);

		return id;
	}

	public int getLoaderId(String tag)
	{
		if (!mReserverIds.containsKey(tag))
		{
			int id = 1;

			while (mManager.getLoader(id) != null || hasIdInMap(id))
			{
				id++;
			}

			mReserverIds.put(tag, id);

			return id;
		}
		else
		{
			// A known tag returns its stored id without checking whether the manager still holds
			// that loader.
			return mReserverIds.get(tag);
		}
	}

	private boolean hasIdInMap(int value)
	{
		// Scans all reserved values, so the cost grows with the number of reservations.
		return mReserverIds.values().contains(value);
	}

	public final <Result> AnLibLoader<Result> initLoader(int id, AnLibLoader<Result> loader, AbsLoader.LoaderListener callback)
	{
		// LoaderManager.initLoader reuses a loader that already exists under this id, and then the
		// wrapper's loader is never handed out.
		return (AnLibLoader<Result>) mManager.initLoader(id, null, new CallbackWrapper<Result>(callback, loader));
	}

	public <Result> AnLibLoader<Result> getLoader(int id)
	{
		return (AnLibLoader<Result>) mManager.getLoader(id);
	}

	public void destroyLoader(int id)
	{
		mManager.destroyLoader(id);
	}

	public final <Result> AnLibLoader<Result> restartLoader(int id, AnLibLoader<Result> loader, AbsLoader.LoaderListener callback)
	{
		// Rejects a null loader and any loader that is neither an AbsLoader nor an AbsNetLoader.
		if (loader == null || (!(loader instanceof AbsLoader) && !(loader instanceof AbsNetLoader)))
		{
			throw new IllegalArgumentException("BaseAsyncLoader cannot be null");
		}

		return (AnLibLoader<Result>) mManager.restartLoader(id, null, new CallbackWrapper<Result>(callback, loader));
	}
}

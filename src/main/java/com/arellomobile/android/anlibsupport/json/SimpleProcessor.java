/*
 * Reads and writes one reflected field of plain JSON values, using state from the JsonProcessor
 * base: the target object, its Field, the JSON object, the key and the info flags. read() picks
 * one of three shapes: Collection fields receive an ArrayList, array fields an array of the
 * component type, and other fields a single value, each decoded through getSimpleFieldType().
 * write() mirrors these shapes. The arrayNullIfEmpty and arrayEmptyIfNull flags trade null against
 * empty forms in both directions, and reflection and JSON errors are logged rather than thrown.
 */
package com.arellomobile.android.anlibsupport.json;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SimpleProcessor extends JsonProcessor
{
	private static final String TAG = "SimpleProcessor";
	
	@Override
	void read()
	{
		try
		{
			if (isCollection())
			{
				final JSONArray jsonArray = mTargetJson.optJSONArray(mKey);
				if (jsonArray != null)
				{
					// An empty JSON array becomes null only when arrayNullIfEmpty is set;
					// otherwise an empty list is stored.
					if (jsonArray.length() == 0 && mInfo.arrayNullIfEmpty)
					{
						mField.set(mTarget, null);
					}
					else
					{
						final ArrayList<Object> list =
								new ArrayList<Object>(jsonArray.length());
						for (int i = 0; i < jsonArray.length(); i++)
						{
							try
							{
								list.add(getSimpleFieldType().getValue(jsonArray, i,
										!mField.getType().isPrimitive()));
							}
							catch (ClassCastException e)
							{
								// A failing item is skipped, so the list can end up shorter than
								// the JSON array.
								SysLog.ef(TAG, "Could not read array item: index = " + i);
							}
						}
						mField.set(mTarget, list);
					}
				}
				else
				{
					// optJSONArray also returns null for a value that is not an array, so that
					// case takes this branch too.
					if (mInfo.arrayEmptyIfNull)
					{
						mField.set(mTarget, new ArrayList<Object>());
					}
					else
					{
						mField.set(mTarget, null);
						SysLog.ef(TAG, "Could not read field: " + getField());
					}
				}
			}
			else if (isArray())
			{
				final JSONArray jsonArray = mTargetJson.optJSONArray(mKey);
				final Class<?> componentType = mField.getType().getComponentType();
				
				if (jsonArray != null)
				{
					if (jsonArray.length() == 0 && mInfo.arrayNullIfEmpty)
					{
						mField.set(mTarget, null);
					}
					else
					{
						if (componentType == null)
						{
							throw new IllegalArgumentException("Invalid array: " + getField());
						}
						final Object list =
								Array.newInstance(componentType, jsonArray.length());
						for (int i = 0; i < jsonArray.length(); i++)
						{
							try
							{
								// Primitive components are read with nullable false, so JSON null
								// becomes the accessor's default rather than a null that cannot go
								// into a primitive array; a boxed type that does not fit the
								// component makes Array.set throw IllegalArgumentException, which
								// ends the whole read in the outer handler.
								Array.set(
										list,
										i, getSimpleFieldType().getValue(jsonArray, i,
												!componentType.isPrimitive()));
							}
							catch (ClassCastException e)
							{
								SysLog.ef(TAG, "Could not read array item: index = " + i);
							}
						}
						mField.set(mTarget, list);
					}
				}
				else
				{
					if (mInfo.arrayEmptyIfNull)
					{
						mField.set(mTarget, Array.newInstance(componentType, 0));
					}
					else
					{
						mField.set(mTarget, null);
						SysLog.ef(TAG, "Could not read field: " + getField());
					}
				}
			}
			else
			{
				// Primitive fields are read with nullable false, so a missing key stores the
				// accessor default such as 0 or false.
				mField.set(mTarget, getSimpleFieldType().getValue(mTargetJson, mKey,
						!mField.getType().isPrimitive()));
			}
		}
		catch (IllegalArgumentException e)
		{
			SysLog.ef(TAG, "Could not read field: " + getField(), e);
		}
		catch (IllegalAccessException e)
		{
			SysLog.ef(TAG, "Could not read field: " + getField(), e);
		}
	}
	
	@Override
	void write()
	{
		try
		{
			Object value = mField.get(mTarget);
			String key = mKey;
			
			if (value != null)
			{
				
				if (isCollection())
				{
					try
					{
						Collection<?> list = (Collection<?>) value;
						// JSON null replaces an empty collection only when both arrayNullIfEmpty
						// and nullable are set; otherwise an empty JSON array is written.
						if (list.size() == 0 && mInfo.arrayNullIfEmpty && mInfo.nullable)
							mTargetJson.put(key, JSONObject.NULL);
						else
						{
							JSONArray jsonArr = Jsoner.writeSimpleCollection(list);
							mTargetJson.put(key, jsonArr);
						}
					}
					catch (ClassCastException e)
					{
						SysLog.ef(TAG, "Could not read array list for field: " + getField(), e);
					}

				}
				else if (isArray())
				{
					try
					{
						int length = Array.getLength(value);
						if (length == 0 && mInfo.arrayNullIfEmpty && mInfo.nullable)
							mTargetJson.put(key, JSONObject.NULL);
						else
						{
							JSONArray jsonArr = new JSONArray();
							for (int i = 0; i < length; i++)
							{
								Object obj = Array.get(value, i);
								jsonArr.put(obj);
							}
							mTargetJson.put(key, jsonArr);
						}
					}
					catch (ClassCastException e)
					{
						SysLog.ef(TAG, "Could not read array list for field: " + getField(), e);
					}
				}
				else
				{
					mTargetJson.put(key, value);
				}
				
			}
			else
			{
				// A null array or collection field is written as [] under arrayEmptyIfNull;
				// otherwise the key gets JSON null only when nullable, and is left out altogether
				// when not.
				if ((isCollection() || isArray()) && mInfo.arrayEmptyIfNull)
				{
					mTargetJson.put(key, new JSONArray());
				}
				else
				{
					if (mInfo.nullable)
						mTargetJson.put(key, JSONObject.NULL);
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			SysLog.ef(TAG, "Could not write field: " + getField(), e);
		}
		catch (IllegalAccessException e)
		{
			SysLog.ef(TAG, "Could not write field: " + getField(), e);
		}
		catch (JSONException e)
		{
			SysLog.ef(TAG, "Could not write field: " + getField(), e);
		}
	}
	
}

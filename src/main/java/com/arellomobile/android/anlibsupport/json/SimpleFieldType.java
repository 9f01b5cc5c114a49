/*
 * Maps a declared JSON value kind to the matching org.json opt accessor, for both object keys and
 * array indexes. Each constant supplies the two abstract readers. The package-level overloads that
 * take a nullable flag wrap them: when the flag is set and the slot is absent or JSON null they
 * return null, otherwise they delegate to the constant's reader, which substitutes a default
 * instead of failing.
 */
package com.arellomobile.android.anlibsupport.json;

import org.json.JSONArray;
import org.json.JSONObject;

public enum SimpleFieldType
{
	/**
	 * Returns the stored object unconverted, so an explicit JSON null comes back as the
	 * JSONObject.NULL sentinel and a missing key as null.
	 */
	UNSPECIFIED {
		
		@Override
		protected Object getValue(JSONObject jsonObject, String key)
		{
			return jsonObject.opt(key);
		}
		
		@Override
		protected Object getValue(JSONArray jsonArray, int index)
		{
			return jsonArray.opt(index);
		}
	},
	INTEGER {
		
		@Override
		protected Object getValue(JSONObject jsonObject, String key)
		{
			return jsonObject.optInt(key);
		}
		
		@Override
		protected Object getValue(JSONArray jsonArray, int index)
		{
			return jsonArray.optInt(index);
		}
	},
	LONG {
		
		@Override
		protected Object getValue(JSONObject jsonObject, String key)
		{
			return jsonObject.optLong(key);
		}
		
		@Override
		protected Object getValue(JSONArray jsonArray, int index)
		{
			return jsonArray.optLong(index);
		}
	},
	DOUBLE {
		
		@Override
		protected Object getValue(JSONObject jsonObject, String key)
		{
			return jsonObject.optDouble(key);
		}
		
		@Override
		protected Object getValue(JSONArray jsonArray, int index)
		{
			return jsonArray.optDouble(index);
		}
	},
	STRING {
		
		@Override
		protected Object getValue(JSONObject jsonObject, String key)
		{
			return jsonObject.optString(key);
		}
		
		@Override
		protected Object getValue(JSONArray jsonArray, int index)
		{
			return jsonArray.optString(index);
		}
	},
	BOOLEAN {
		
		@Override
		protected Object getValue(JSONObject jsonObject, String key)
		{
			return jsonObject.optBoolean(key);
		}
		
		@Override
		protected Object getValue(JSONArray jsonArray, int index)
		{
			return jsonArray.optBoolean(index);
		}
	};
	
	protected abstract Object getValue(JSONObject json, String valueName);
	
	protected abstract Object getValue(JSONArray json, int index);
	
	Object getValue(JSONObject json, String valueName, boolean nullable)
	{
		// Example: for {"a":null}, INTEGER with nullable true gives null, while with nullable
		// false it gives optInt's default 0.
		return (nullable && json.isNull(valueName)) ? null : getValue(json, valueName);
	}
	
	Object getValue(JSONArray json, int index, boolean nullable)
	{
		return (nullable && json.isNull(index)) ? null : getValue(json, index);
	}
}

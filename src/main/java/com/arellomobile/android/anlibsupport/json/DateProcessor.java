/*
 * Converts a Date field, or a collection or array of Dates, between an object and JSON text in the
 * field's datePattern. read() takes the string or array at mKey in mTargetJson, parses each entry
 * with a SimpleDateFormat and sets the field by reflection. write() formats the field's value back
 * into strings and puts them under the same key. Both run after JsonProcessor.readJson or
 * writeJson has bound mTargetJson and mKey, and both log failures through SysLog; the one
 * exception is a missing pattern on read, which is thrown to the caller.
 */
package com.arellomobile.android.anlibsupport.json;

import android.annotation.SuppressLint;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DateProcessor extends JsonProcessor {

    private static final String TAG = "DateProcessor";

    @Override
    @SuppressLint("SimpleDateFormat")
    void read() {
        String datePattern = mInfo.datePattern;
        // An empty pattern has no default, so the field is refused; this throw comes before the
        // try below, so it reaches the caller instead of being logged.
        if (datePattern.equals("")) {
            throw new IllegalArgumentException("Prefernce dataPattern must be set for field: " + getField());
        }

        try {
            SimpleDateFormat format;
            // With dateUtc the parser uses Locale.US and the UTC zone, so the same text gives the
            // same instant on any device; otherwise the device's default locale and zone apply,
            // and any month or day names in the pattern follow that locale.
            if (mInfo.dateUtc) {
                format = new SimpleDateFormat(datePattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                format = new SimpleDateFormat(datePattern);
            }

            // isArray and isCollection decide whether the key holds one string or a JSON array.
            if (!isCollection() && !isArray()) {
                // read single date
                String data = mTargetJson.optString(mKey);

                // Empty text or the literal text null clears the field instead of attempting a
                // parse.
                if ((data == null) || (data.length() == 0) || data.equals("null")) {
                    mField.set(mTarget, null);
                } else {
                    try {
                        mField.set(mTarget, format.parse(data));
                    } catch (ParseException e) {
                        SysLog.ef(TAG,
                                "Could not parse Date for field: " + getField(), e);
                    }
                }
            } else {
                // read array of dates
                JSONArray array = mTargetJson.optJSONArray(mKey);
                // optJSONArray returns null both when the key is absent and when its value is not
                // an array, so both cases land here.
                if (array == null) {
                    // field is missing (or not array)
                    if (mInfo.arrayEmptyIfNull) {
                        if (isCollection()) {
                            mField.set(mTarget, new ArrayList<Date>());
                        } else if (isArray()) {
                            mField.set(mTarget, new Date[0]);
                        }
                    } else {
                        mField.set(mTarget, null);
                        SysLog.ef(TAG,
                                "Could not read field: " + getField());
                    }
                } else if (array.length() == 0 && mInfo.arrayNullIfEmpty) {
                    // empty array and need to set null
                    mField.set(mTarget, null);
                } else {
                    // Every element must be a JSON string. The first non-string element or
                    // unparsable string logs and returns, so the field keeps its old value and
                    // never holds a partial list.
                    if (isCollection()) {
                        ArrayList<Object> list = readArray(array);
                        ArrayList<Date> res = new ArrayList<Date>();
                        for (Object obj : list) {
                            try {
                                String data = (String) obj;
                                res.add(format.parse(data));
                            } catch (ClassCastException e) {
                                SysLog.ef(TAG,
                                        "Could not read field: " + getField(), e);
                                return;
                            } catch (ParseException e) {
                                SysLog.ef(TAG,
                                        "Could not parse Date for field: " + getField(),
                                        e);
                                return;
                            }
                        }
                        mField.set(mTarget, res);
                        return;
                    } else if (isArray()) {
                        Class<Date> type = Date.class;
                        ArrayList<Object> list = readArray(array);
                        // The result is sized to the element count, so three strings give a
                        // Date[3] filled in index order.
                        Date[] res = (Date[]) Array.newInstance(type, list.size());
                        for (int i = 0; i < list.size(); i++) {
                            Object obj = list.get(i);
                            try {
                                String data = (String) obj;
                                Array.set(res, i, format.parse(data));
                            } catch (ClassCastException e) {
                                SysLog.ef(TAG,
                                        "Could not read field: " + getField(), e);
                                return;
                            } catch (ParseException e) {
                                SysLog.ef(TAG,
                                        "Could not parse Date for field: " + getField(),
                                        e);
                                return;
                            }
                        }
                        mField.set(mTarget, res);
                        return;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // Field.set throws IllegalArgumentException when the field's type cannot hold the
            // value, such as an ArrayList or a Date[]; that failure is logged and the field is
            // left unchanged.
            SysLog.ef(TAG,
                    "Could not read field: " + getField(), e);
        } catch (IllegalAccessException e) {
            SysLog.ef(TAG, "Could not read field: " + getField(),
                    e);
        }
        return;
    }

    /**
     * Copies the JSONArray into a list in index order using opt, so elements keep their JSON types
     * and the casts in read decide whether each is usable; a null array is rejected outright.
     */
    static ArrayList<Object> readArray(JSONArray array) {
        if (array == null) {
            throw new IllegalArgumentException("JSONArray cannot be null");
        }
        ArrayList<Object> list = new ArrayList<Object>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    void write() {
        try {
            Date data;
            // A null value goes to the empty-value rules at the end; any other value is formatted.
            Object dataObj = mField.get(mTarget);
            String keyName = mKey;
            if (dataObj != null) {
                // Write date

                try {
                    String datePattern = mInfo.datePattern;
                    // Unlike in read, this throw is caught by the outer IllegalArgumentException
                    // handler and only logged, so nothing is written under the key.
                    if (datePattern.equals("")) {
                        throw new IllegalArgumentException(
                                "Prefernce dataPattern must be set for field: " + getField());
                    }

                    SimpleDateFormat format;
                    if (mInfo.dateUtc) {
                        format = new SimpleDateFormat(datePattern, Locale.US);
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    } else {
                        format = new SimpleDateFormat(datePattern);
                    }

                    if (isCollection()) {
                        // not null collection
                        Collection<Date> _dataObj = null;
                        try {
                            // This cast only checks that the value is a Collection. A non-Date
                            // element fails inside the loop below and is caught by the outer
                            // ClassCastException handler.
                            _dataObj = (Collection<Date>) dataObj;
                        } catch (ClassCastException e) {
                            SysLog.ef(TAG,
                                    "Could not write Date field: " + getField(), e);
                            return;
                        }
                        // An empty collection becomes JSON null only when both arrayNullIfEmpty
                        // and nullable are set; otherwise an empty array is written.
                        if (_dataObj.size() == 0 && mInfo.arrayNullIfEmpty && mInfo.nullable) {
                            mTargetJson.put(keyName, JSONObject.NULL);
                            return;
                        }
                        JSONArray array = new JSONArray();
                        for (Date _d : _dataObj) {
                            array.put(format.format(_d));
                        }
                        mTargetJson.put(keyName, array);

                    } else if (isArray()) {
                        // array
                        Date[] _dataObj = null;
                        try {
                            // Only an actual Date[] passes this cast; an Object[] that happens to
                            // hold Dates does not.
                            _dataObj = (Date[]) dataObj;
                        } catch (ClassCastException e) {
                            SysLog.ef(TAG,
                                    "Could not write Date field: " + getField(), e);
                            return;
                        }
                        if (_dataObj.length == 0 && mInfo.arrayNullIfEmpty && mInfo.nullable) {
                            mTargetJson.put(keyName, JSONObject.NULL);
                            return;
                        }
                        JSONArray array = new JSONArray();
                        for (Date _d : _dataObj) {
                            array.put(format.format(_d));
                        }
                        mTargetJson.put(keyName, array);

                    } else {
                        // single value
                        data = (Date) dataObj;
                        // A single value is written as one formatted string and replaces anything
                        // already under the key.
                        mTargetJson.put(keyName, format.format(data));
                    }
                } catch (ClassCastException e) {
                    SysLog.ef(TAG,
                            "Could not write Date field: " + getField(), e);
                    return;
                }
            } else {
                // Write empty

                if ((isCollection() || isArray()) && mInfo.arrayEmptyIfNull) {
                    // A null collection or array with arrayEmptyIfNull is written as an empty
                    // array, so the key is present for readers.
                    mTargetJson.put(keyName, new JSONArray());
                } else if (mInfo.nullable) {
                    // Without nullable, a null field writes nothing and leaves any existing value
                    // under the key untouched.
                    mTargetJson.put(keyName, JSONObject.NULL);
                }
            }
        } catch (IllegalArgumentException e) {
            SysLog.ef(TAG,
                    "Could not write field: " + getField(), e);
        } catch (IllegalAccessException e) {
            SysLog.ef(TAG, "Could not write field: " + getField(),
                    e);
        } catch (JSONException e) {
            // Failures from put are logged the same way as reflective ones.
            SysLog.ef(TAG, "Could not write field: " + getField(),
                    e);
        }
        return;
    }
}

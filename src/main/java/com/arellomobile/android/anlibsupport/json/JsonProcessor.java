/*
 * Base class for the per-field converters. readJson and writeJson reset mTargetJson to the root
 * mJson, resolve the field's key into mTargetJson and mKey, and then call the subclass's read or
 * write. mJson, mTarget, mField and mInfo must be set beforehand, since key binding, logging and
 * the subclasses all read them. Path resolution joins an optional object-level prefix and the
 * field's dotted key into segments, walks to the last parent object, and caches the segments in
 * mInfo.globalKeyName.
 */
package com.arellomobile.android.anlibsupport.json;

import android.text.TextUtils;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.lang.reflect.Field;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

abstract class JsonProcessor {

    Object         mTarget;

    JSONObject     mJson;

    /**
     * The object that actually holds mKey after path resolution; it stays mJson for plain keys and
     * inline fields.
     */
    JSONObject     mTargetJson;

    Field          mField;

    String         mKey;

    /**
     * Null means the matching flag in mInfo applies; a non-null value overrides it in isArray, and
     * mCollection does the same in isCollection.
     */
    Boolean        mArray;

    Boolean        mCollection;

    SimpleFieldType mSimpleType;

    ObjectInfo     mObjectInfo;

    FieldInfo      mInfo;

    final ReentrantLock mLock = new ReentrantLock();

    void readJson() {
        // The reset is needed on every call because the previous bindKeyName may have pointed
        // mTargetJson at a nested object.
        mTargetJson = mJson;

        try {
            bindKeyName(true);
        } catch (JSONException e) {
            SysLog.ef(mKey,
                    "Could not read field (no object for keyName found): " + getField());
            return;
        }
        read();
    }

    void writeJson() {
        mTargetJson = mJson;

        try {
            bindKeyName(false);
        } catch (JSONException e) {
            SysLog.ef(mKey,
                    "Could not write field: " + getField());
            return;
        }
        write();
    }

    // get data from JSONObject
    abstract void read();

    // put data into JSONObject
    abstract void write();

    protected static class ResolveKeyNameInfo {
        public String     key;

        public JSONObject object;

        public ResolveKeyNameInfo(String keyName, JSONObject targetJson){
            key = keyName;
            object = targetJson;
        }
    }

    private void bindKeyName(boolean read) throws JSONException {

        // Inline fields work directly on the root object, and mKey is not reassigned here.
        if (mInfo.inline) {
            // keep mKey and and mTargetJson untouched
            return;
        }

        if (TextUtils.isEmpty(mInfo.keyName)) {
            // This is not a JSONException, so it propagates out of readJson and writeJson.
            throw new IllegalArgumentException("No keyname specified for field: "
                    + getField());
        }

        if ((mObjectInfo != null && !TextUtils.isEmpty(mObjectInfo.value))
                || mInfo.keyName.indexOf('.') != -1) {

            String[] keys = mInfo.globalKeyName;

            // Cached segments skip the split, and they keep the object prefix from the first
            // resolution.
            if (keys == null) {

                String[] pref = null;

                Pattern pattern = Pattern.compile("\\.");

                // take global path first
                if (mObjectInfo != null && !TextUtils.isEmpty(mObjectInfo.value)) {
                    pref = pattern.split(mObjectInfo.value);
                }

                // if global path not found, then all path stored in field annotation
                String[] post = pattern.split(mInfo.keyName);

                // A single segment with no prefix is used as a plain key on the root and is not
                // cached.
                if (post.length == 1 && pref == null) {
                    // Quick path, fastest way
                    mKey = mInfo.keyName;
                    return;
                }

                int prefLen = pref == null ? 0 : pref.length;
                // For example, prefix a.b and key c.d give prefLen 2 and keyLen 4, so keys is [a,
                // b, c, d].
                int keyLen = prefLen + post.length;

                keys = new String[keyLen];
                for (int i = 0; i < keyLen; i++) {
                    if (i < prefLen) {
                        keys[i] = pref[i];
                    } else {
                        keys[i] = post[i - prefLen];
                    }
                }
            }

            JSONObject obj = mJson;
            for (int i = 0; i < keys.length - 1; i++) {
                String key = keys[i];
                if (read) {
                    // Reading requires every intermediate object to exist; otherwise getJSONObject
                    // throws and the field is skipped.
                    obj = obj.getJSONObject(key);
                } else {
                    // Writing creates missing intermediates, so writing key a.b into an empty
                    // object yields a nested object under a, with mKey b.
                    JSONObject nextObj = obj.optJSONObject(key);
                    if (nextObj == null) {
                        nextObj = new JSONObject();
                        obj.put(key, nextObj);
                    }
                    obj = nextObj;
                }
            }

            mTargetJson = obj;
            mKey = keys[keys.length - 1];
            mInfo.globalKeyName = keys;
        } else {
            mKey = mInfo.keyName;
            // values are already in mTargetJson & mKey
        }
    }

    SimpleFieldType getSimpleFieldType() {
        // An explicit type in the annotation wins over the detected mSimpleType.
        if (mInfo.simpleFieldType != SimpleFieldType.UNSPECIFIED) {
            return mInfo.simpleFieldType;
        } else if (mSimpleType != null) {
            return mSimpleType;
        } else {
            return SimpleFieldType.UNSPECIFIED;
        }
    }

    boolean isArray(){
        return (mArray == null ? mInfo.array : mArray);
    }

    boolean isCollection(){
        return (mCollection == null ? mInfo.collection : mCollection);
    }

    String getField() {
        // Gives the label used in log messages, such as User#birthday, and needs both mTarget and
        // mField set.
        return mTarget.getClass().getSimpleName() + "#" + mField.getName();
    }
}

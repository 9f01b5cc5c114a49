/*
 * Keeps one JsonProcessor per reflected Field, building it on first request through the field
 * type's getProcessor and returning that same instance afterwards. Lookups go straight to the
 * ConcurrentHashMap, and only a miss takes mLock. The second get inside the lock means concurrent
 * first requests for one field create a single processor.
 */
package com.arellomobile.android.anlibsupport.json;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

public class JsonProcCache {

    private final ConcurrentHashMap<Field, JsonProcessor> mProcessors = new ConcurrentHashMap<Field, JsonProcessor>();

    private final Object                                  mLock       = new Object();

    public JsonProcCache(){

    }

    public JsonProcessor getProc(JsonCache.FieldHolder holder) {
        JsonProcessor processor = mProcessors.get(holder.field);
        if (processor == null) {
            synchronized (mLock) {
                processor = mProcessors.get(holder.field);
                if (processor == null) {
                    processor = makeProc(holder);
                    mProcessors.put(holder.field, processor);
                }

            }
        }
        return processor;
    }

    private JsonProcessor makeProc(JsonCache.FieldHolder fieldHolder) {
        return fieldHolder.info.fieldType.getProcessor(fieldHolder.field, fieldHolder.info);
    }

}

package com.arellomobile.android.anlibsupport.json;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

public class JsonProcCache {

    private final ConcurrentHashMap<Field, JsonProcessor> sProcessors = new ConcurrentHashMap<Field, JsonProcessor>();

    private final Object                                  sLock       = new Object();

    public JsonProcCache(){

    }

    /**
     * The lock-free get serves the common case. The recheck under the lock ensures only one
     * processor is made per field. Each processor is then shared by every object read or written
     * through this cache.
     */
    public JsonProcessor getProc(JsonCache.FieldHolder holder) {
        JsonProcessor processor = sProcessors.get(holder.field);
        if (processor == null) {
            synchronized (sLock) {
                processor = sProcessors.get(holder.field);
                if (processor == null) {
                    processor = makeProc(holder);
                    sProcessors.put(holder.field, processor);
                }

            }
        }
        return processor;
    }

    private JsonProcessor makeProc(JsonCache.FieldHolder fieldHolder) {
        return fieldHolder.info.fieldType.getProcessor(fieldHolder.field, fieldHolder.info);
    }

}

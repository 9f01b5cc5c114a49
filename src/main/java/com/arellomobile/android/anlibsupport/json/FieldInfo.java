/*
 * Holds the resolved mapping settings for one field, built either from plain defaults or from a
 * JsonField annotation, and read by JsonProcessor and its subclasses during conversion. Neither
 * factory sets globalKeyName; JsonProcessor.bindKeyName fills it with the split key path on first
 * use. After that first use, each instance carries cached state.
 */
package com.arellomobile.android.anlibsupport.json;

import android.text.TextUtils;

import java.lang.reflect.Field;

class FieldInfo {

    public String   keyName;

    /**
     * Null until bindKeyName resolves a dotted or prefixed path; afterwards the stored segments
     * are reused without re-splitting.
     */
    public String[] globalKeyName;

    public JsonFieldType fieldType;

    public Class<? extends JsonObjectProcessor> objectProcessor;

    public Class<? extends JsonArrayProcessor> arrayProcessor;

    public SimpleFieldType simpleFieldType;

    public boolean  inline;

    public Direction direction;

    public boolean  nullable;

    public boolean  collection;

    public boolean  array;

    public boolean  objectEmptyIfNull;

    public boolean  arrayNullIfEmpty;

    public boolean  arrayEmptyIfNull;

    public EnumResolveWay  enumResolveWay;

    public String   datePattern;

    public boolean dateUtc;

    public boolean readable;

    public boolean writeable;

    /**
     * Defaults for a field without JsonField, keyed by the field's own name. They match the
     * annotation defaults except that both processor classes are null. Because datePattern is
     * empty, DateProcessor will refuse such a field.
     */
    public static FieldInfo constract(Field field) {

        FieldInfo fi = new FieldInfo();

        fi.keyName = field.getName();

        fi.fieldType = JsonFieldType.AUTO;

        fi.objectProcessor = null;

        fi.arrayProcessor = null;

        fi.simpleFieldType = SimpleFieldType.UNSPECIFIED;

        fi.inline = false;

        fi.direction = Direction.READ_WRITE;

        fi.nullable = true;

        fi.collection = false;

        fi.array = false;

        fi.objectEmptyIfNull = false;

        fi.arrayNullIfEmpty = false;

        fi.arrayEmptyIfNull = true;

        fi.enumResolveWay = EnumResolveWay.NUMBER;

        fi.datePattern = "";

        fi.dateUtc = false;

        fi.readable = false;

        fi.writeable = false;

        return fi;
    }

    public static FieldInfo constract(JsonField anno, Field field) {

        FieldInfo fi = new FieldInfo();

        fi.keyName = anno.value();

        // An annotation that sets no value, for example one with only nullable = false, still maps
        // to the field's own name.
        if (TextUtils.isEmpty(fi.keyName)) {
            fi.keyName = field.getName();
        }

        fi.fieldType = anno.fieldType();

        // Copied even when the annotation leaves the default base processor class, unlike the
        // plain factory, which stores null.
        fi.objectProcessor = anno.objectProcessor();

        fi.arrayProcessor = anno.arrayProcessor();

        fi.simpleFieldType = anno.simpleFieldType();

        fi.inline = anno.inline();

        fi.direction = anno.direction();

        fi.nullable = anno.nullable();

        fi.collection = anno.collection();

        fi.array = anno.array();

        fi.objectEmptyIfNull = anno.objectEmptyIfNull();

        fi.arrayEmptyIfNull = anno.arrayEmptyIfNull();

        fi.arrayNullIfEmpty = anno.arrayNullIfEmpty();

        fi.enumResolveWay = anno.enumResolveWay();

        fi.datePattern = anno.datePattern();

        fi.dateUtc = anno.dateUtc();

        fi.readable = anno.readable();

        fi.writeable = anno.writeable();

        return fi;
    }
}

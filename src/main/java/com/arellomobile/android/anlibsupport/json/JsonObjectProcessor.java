package com.arellomobile.android.anlibsupport.json;

/**
 * Type of {@link JsonField#objectProcessor()}, whose default is this class itself. No field type
 * of {@link JsonFieldType} builds one, so the class holds no members.
 */
public abstract class JsonObjectProcessor {
}

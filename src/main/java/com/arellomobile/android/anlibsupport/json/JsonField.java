package com.arellomobile.android.anlibsupport.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because FieldInfo reads these values by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        ElementType.FIELD
})

/**
 * <p>
 * Field specified CONVERT information.
 * <ul>
 * <b>If field does not contains processor annotation information taken from (in priority order):</b>
 * <li>detects field by field type</li>
 * <li>{@link JsonObject} with "storeFieldsAsDefault"</li>
 * <li>{@link JsonObject} for type definition</li>
 * <li>{@link JsonConfiguration}</li>
 * </ul>
 * </p>
 * <p>
 * If field contains only processor annotation information:
 * <ul>
 * <li>dynamic * processor is used (failed if not set explicity)</li>
 * </ul>
 * </p>
 *
 */
public @interface JsonField {

    /**
     * JSON key name, if not specified used field name
     * <p>
     * Allow specify path in format: key0.key1
     * example:
     * <pre>
     * {"test":{"test":{"test":123}}}
     * </pre>
     * Usage in class:<br>
     * <pre>
     * <code>
     * {@literal @}JsonField("test.test.test")
     * IntegerWrapper test;
     * </code>
     * </pre>
     * </p>
     *
     */
    String value() default "";

    /**
     * Direction of convert
     */
    Direction direction() default Direction.READ_WRITE;

    /**
     * Field can contains null instead value
     */
    boolean nullable() default true;

    // Used by isCollection() only when the processor has not set mCollection itself.
    boolean collection() default false;

    // Used by isArray() only when the processor has not set mArray itself.
    boolean array() default false;

    /**
     * Apply only if storing {@link JsonObject} field with class
     * Define default value for field, if field has null json object
     */
    boolean objectEmptyIfNull() default false;

    /**
     * If array is empty (only for collection and array types), do not create empty array, but
     * place NULL
     */
    boolean arrayNullIfEmpty() default false;

    /**
     * Apply only if storing field with array/collection
     * Define default value for field, if field has null json array
     */
    boolean arrayEmptyIfNull() default true;

    Class<? extends JsonObjectProcessor> objectProcessor() default JsonObjectProcessor.class;

    Class<? extends JsonArrayProcessor> arrayProcessor() default JsonArrayProcessor.class;

    // FieldInfo.fieldType.getProcessor chooses the processor built for this field.
    JsonFieldType fieldType() default JsonFieldType.AUTO;

    SimpleFieldType simpleFieldType() default SimpleFieldType.UNSPECIFIED;

    // When true, no key path is resolved: the processor keeps its current key and reads or writes
    // on the root JSON object.
    boolean inline() default false;

    /**
     * Way enum stored/restored from JSON
     */
    EnumResolveWay enumResolveWay() default EnumResolveWay.NUMBER;

    /**
     * Apply only for field of type DATE.
     * Pattern which describes how to stored/restored DATE from JSON.
     */
    String datePattern() default "";

    /**
     * Use UTC settings for this field
     */
    boolean dateUtc() default false;

    boolean readable() default false;

    boolean writeable() default false;
}

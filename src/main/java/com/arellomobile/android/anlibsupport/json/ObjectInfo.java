/*
 * Holds the inherit, value and implicit settings copied once from a JsonObject through construct,
 * as plain fields.
 */
package com.arellomobile.android.anlibsupport.json;

class ObjectInfo {
	public boolean inherit;
	public String value;
	public boolean implicit;

	public static ObjectInfo construct(JsonObject object) {
		ObjectInfo obj = new ObjectInfo();
		obj.inherit = object.inherit();
		obj.value = object.value();
		obj.implicit = object.implicit();
		return obj;
	}
}

/*
 * Converts between JSON rows and model objects by reflection, with the fixed-type JSON2… helpers
 * all delegating to JSON2Object. Both directions use the same field list: every non-static,
 * non-transient, non-synthetic instance field of the class and its superclasses. Reading first
 * builds an upper-cased key map so each field can fall back to a case-insensitive key, then writes
 * only String and primitive fields. Writing emits every field, turning booleans into 1/0 and
 * floats into their shortest decimal form, and JSON2List / List2JSON apply the single-object
 * conversions element by element.
 */
package com.solrinix.genesis_core.control;

import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.STKAltBarcodes;
import com.solrinix.genesis_core.model.STKBalance;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON rows <-> model objects, matched by field name (exact key first, then ignoring case).
 * Missing or null keys leave the field's default. Booleans accept true/"Y"/"1".
 */
public class JSONObjectConvert {

    public static STKAltBarcodes JSON2STOCKBARCODE(JSONObject o) {
        return JSON2Object(o, STKAltBarcodes.class);
    }

    public static STKBalance JSON2STOCKBALANCE(JSONObject o) {
        return JSON2Object(o, STKBalance.class);
    }

    public static DOCHeader JSON2DOCUMENT(JSONObject o) {
        return JSON2Object(o, DOCHeader.class);
    }

    public static DOCDetails JSON2DETAILS(JSONObject o) {
        return JSON2Object(o, DOCDetails.class);
    }

    /** Instance fields of the class (public fields of the models, private bean fields of TrolleyItem). */
    private static List<Field> fields(Class<?> cls) {
        List<Field> out = new ArrayList<>();
        // Walks up the superclass chain and stops before Object, so inherited model fields are
        // filled and written too.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                // Private fields need this before get/set, otherwise reflection throws
                // IllegalAccessException.
                f.setAccessible(true);
                out.add(f);
            }
        }
        return out;
    }

    public static <T> T JSON2Object(JSONObject o, Class<T> cls) {
        try {
            // The class needs an accessible no-argument constructor. The instance is built before
            // the null check, so a null row yields a default object rather than null.
            T obj = cls.getDeclaredConstructor().newInstance();
            if (o == null) return obj;
            // Maps each upper-cased key to the key as written. If two keys differ only by case,
            // the one iterated last wins.
            Map<String, String> keys = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                keys.put(k.toUpperCase(), k);
            }
            for (Field f : fields(cls)) {
                // An exact key match wins over a case-insensitive one. With fields Account and
                // ACCOUNT and only "account" present, both read that key.
                String key = o.has(f.getName()) ? f.getName() : keys.get(f.getName().toUpperCase());
                // A missing key or a JSON null leaves the constructor's value, such as a ""
                // default, in place.
                if (key == null || o.isNull(key)) continue;
                Class<?> t = f.getType();
                // Ints go through optDouble and a cast, so 12.7 or "12.7" become 12. Fields of any
                // other type (boxed, arrays, objects) are silently left untouched.
                if (t == String.class) f.set(obj, o.optString(key, ""));
                else if (t == int.class) f.setInt(obj, (int) o.optDouble(key, 0));
                else if (t == long.class) f.setLong(obj, o.optLong(key, 0));
                else if (t == float.class) f.setFloat(obj, (float) o.optDouble(key, 0));
                else if (t == double.class) f.setDouble(obj, o.optDouble(key, 0));
                else if (t == boolean.class) f.setBoolean(obj, Utils.String2Boolean(o.optString(key, "")));
            }
            return obj;
        } catch (Exception e) {
            // Reflection or constructor failures surface unchecked, with the original exception as
            // the cause.
            throw new RuntimeException(e);
        }
    }

    public static <T> List<T> JSON2List(JSONArray rows, Class<T> cls) {
        List<T> out = new ArrayList<>();
        if (rows == null) return out;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            // Array entries that are not objects, such as numbers, strings or nulls, are dropped,
            // so the result can be shorter than rows.
            if (o != null) out.add(JSON2Object(o, cls));
        }
        return out;
    }

    /** Fields -> JSON keys of the same name (booleans as 1/0). */
    public static JSONObject Object2JSON(Object obj) {
        JSONObject o = new JSONObject();
        if (obj == null) return o;
        try {
            for (Field f : fields(obj.getClass())) {
                Object v = f.get(obj);
                // Booleans are written as 1/0 so SQL-style consumers can store them as integers.
                if (v instanceof Boolean) v = ((Boolean) v) ? 1 : 0;
                // Going through Float.toString keeps the short decimal: 0.1f becomes 0.1 rather
                // than 0.10000000149011612 from a plain widening to double.
                if (v instanceof Float) v = Double.valueOf(Float.toString((Float) v));
                // Null values are written as JSONObject.NULL so the key is still present in the
                // output.
                o.put(f.getName(), v == null ? JSONObject.NULL : v);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return o;
    }

    public static JSONArray List2JSON(List<?> list) {
        JSONArray a = new JSONArray();
        if (list != null) for (Object x : list) a.put(Object2JSON(x));
        return a;
    }
}

/*
 * Builds beans from org.json values by reflection. parseArrayList calls parseObject once per array
 * element. parseObject fills the fields of the bean's class and its superclasses from keys of the
 * same name.
 */
package com.garlerel.sortnetwork.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Maps JSON objects onto beans: each key fills the bean's field of the same name.
 */
public class JSONHelper {

    /**
     * A null array gives null and an empty one gives an empty list; getJSONObject throws if an
     * element is not an object.
     */
    public static <T> ArrayList<T> parseArrayList(JSONArray array, Class<T> type) throws Exception {
        if (array == null) {
            return null;
        }
        ArrayList<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(parseObject(array.getJSONObject(i), type));
        }
        return list;
    }

    public static <T> T parseObject(JSONObject json, Class<T> type) throws Exception {
        // The type needs a no-argument constructor; fields without a usable key keep whatever that
        // constructor leaves.
        T bean = type.getDeclaredConstructor().newInstance();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields, absent keys and JSON null values are skipped, so
                // {"id":5,"name":null} sets an int id to 5 and leaves name untouched.
                if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName()) || json.isNull(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> t = field.getType();
                String name = field.getName();
                if (t == String.class) {
                    field.set(bean, json.getString(name));
                } else if (t == int.class || t == Integer.class) {
                    field.set(bean, json.getInt(name));
                } else if (t == long.class || t == Long.class) {
                    field.set(bean, json.getLong(name));
                } else if (t == double.class || t == Double.class) {
                    field.set(bean, json.getDouble(name));
                } else if (t == float.class || t == Float.class) {
                    // Floats are read as double and narrowed; fields of any type not listed here
                    // are left as constructed.
                    field.set(bean, (float) json.getDouble(name));
                } else if (t == boolean.class || t == Boolean.class) {
                    field.set(bean, json.getBoolean(name));
                }
            }
        }
        return bean;
    }
}

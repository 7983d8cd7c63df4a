// Part of the Firestore stand-in: converts model objects to stored maps (copies of their
// non-static, non-synthetic, non-@Exclude fields; integers as Long, decimals as Double) and
// stored maps back to model objects (no-arg constructor, fields set by reflection).
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DocumentMapper {
    private DocumentMapper() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(Object object) {
        Object stored = store(object);
        if (!(stored instanceof Map)) throw new IllegalArgumentException("Not a document: " + object);
        return (Map<String, Object>) stored;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Map<String, Object> data) {
        return (Map<String, Object>) store(data);
    }

    /** A deep copy of a value in stored form. */
    static Object store(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Character) return value.toString();
        // Any Collection, a Set included, is stored as a list, whereas Firestore accepts only
        // Lists.
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) list.add(store(item));
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            // Every key is turned into a string with String.valueOf, whereas Firestore refuses
            // maps whose keys are not strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(String.valueOf(e.getKey()), store(e.getValue()));
            return map;
        }
        try {
            // Reads every declared field, private ones included, of the class and its
            // superclasses, whereas Firestore maps only public fields and getters.
            for (Field f : fields(value.getClass())) map.put(f.getName(), store(f.get(value)));
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }

    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Field f : fields(type)) {
                if (!data.containsKey(f.getName())) continue;
                Object value = read(data.get(f.getName()), f.getGenericType());
                // Fields are set directly, private ones too, whereas Firestore fills only setters
                // and public fields.
                if (value != null || !f.getType().isPrimitive()) f.set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + type.getName(), e);
        }
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || f.isAnnotationPresent(Exclude.class)) continue;
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    private static Class<?> raw(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return raw(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return raw(((WildcardType) type).getUpperBounds()[0]);
        return Object.class;
    }

    @SuppressWarnings("unchecked")
    private static Object read(Object value, Type type) {
        Class<?> c = raw(type);
        if (value instanceof Number) {
            Number n = (Number) value;
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            if (c == short.class || c == Short.class) return n.shortValue();
            if (c == byte.class || c == Byte.class) return n.byteValue();
            return n;
        }
        if (value instanceof List) {
            Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(read(o, item));
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            return c.isAssignableFrom(LinkedHashMap.class) ? copy(map) : toObject(map, c);
        }
        return value;
    }
}

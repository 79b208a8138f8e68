/*
 * Static helpers for null and blank tests, lenient conversion of loosely typed values to text,
 * boolean and numbers, query-string building, and reflection. For null or unparsable input the
 * converters fall back to null, false or a default instead of throwing. The reflection part is
 * layered: classes loads a class, and staticInvokeAndInstance uses it to obtain an object.
 * invokePublicMethod matches a method against the runtime argument types through acceptsArgs,
 * acceptsArg and the PRIMITIVE_WRAPPERS table.
 */
package com.bravitor.common.util;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 对象工具类：空值判断、类型转换、参数拼接与反射调用。
 */
public class ObjectUtil {

    private static final String TAG = "YD";

    /**
     * Wrapper type of each primitive, used when matching reflective arguments.
     */
    private static final Map<Class<?>, Class<?>> PRIMITIVE_WRAPPERS = new HashMap<>();

    static {
        // Only exact wrapper matches come from this table; widening is decided separately in
        // acceptsArg.
        PRIMITIVE_WRAPPERS.put(boolean.class, Boolean.class);
        PRIMITIVE_WRAPPERS.put(byte.class, Byte.class);
        PRIMITIVE_WRAPPERS.put(char.class, Character.class);
        PRIMITIVE_WRAPPERS.put(short.class, Short.class);
        PRIMITIVE_WRAPPERS.put(int.class, Integer.class);
        PRIMITIVE_WRAPPERS.put(long.class, Long.class);
        PRIMITIVE_WRAPPERS.put(float.class, Float.class);
        PRIMITIVE_WRAPPERS.put(double.class, Double.class);
    }

    private ObjectUtil() {
    }

    // ----------------------------------------- 空值判断 -----------------------------------------

    public static boolean isNull(Object obj) {
        return obj == null;
    }

    public static boolean isNotNull(Object obj) {
        return obj != null;
    }

    /**
     * Null, empty and whitespace-only text all count as blank.
     */
    public static boolean isBlank(CharSequence cs) {
        if (cs == null) {
            return true;
        }
        // Character.isWhitespace covers spaces, tabs and line breaks but not the non-breaking
        // space U+00A0, so text made only of those is not blank.
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /**
     * Returns defaultValue when value is blank, otherwise value itself.
     */
    public static String defaultIfBlank(String value, String defaultValue) {
        return isBlank(value) ? defaultValue : value;
    }

    // ----------------------------------------- 类型转换 -----------------------------------------

    /**
     * String form of obj; null stays null.
     */
    public static String toStr(Object obj) {
        return obj == null ? null : String.valueOf(obj);
    }

    /**
     * Boolean values pass through, numbers are true when not zero, and text is true for "true"
     * (any case) or "1". Everything else, including null, is false.
     */
    public static boolean toBool(Object obj) {
        // instanceof is false for null, so null passes these two checks and reaches the explicit
        // test below.
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        if (obj instanceof Number) {
            // Comparing as double makes 0.5 true and 0.0 false; NaN is true as well, because NaN
            // != 0.
            return ((Number) obj).doubleValue() != 0;
        }
        if (obj == null) {
            return false;
        }
        String text = obj.toString().trim();
        // Trimming first makes " TRUE " and " 1 " true, while "yes" and "2" give false.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    public static int toInt(Object obj) {
        return toInt(obj, 0);
    }

    /**
     * Numbers are truncated to int and text is parsed after trimming ("12", "12.0"). Null and
     * text that is not a number give defaultValue.
     */
    public static int toInt(Object obj, int defaultValue) {
        if (obj instanceof Number) {
            // Numbers go through intValue, so 3.9 gives 3, and a Long outside int range keeps only
            // its low 32 bits.
            return ((Number) obj).intValue();
        }
        BigDecimal value = parseNumber(obj);
        // BigDecimal.intValue drops the fraction, so text "12.9" gives 12 and "1e3" gives 1000.
        return value == null ? defaultValue : value.intValue();
    }

    /**
     * Same rules as {@link #toInt(Object, int)}, for long values.
     */
    public static long toLong(Object obj, long defaultValue) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        BigDecimal value = parseNumber(obj);
        // Text "9999999999" fits a long exactly, where toInt on the same text would keep only the
        // low 32 bits.
        return value == null ? defaultValue : value.longValue();
    }

    private static BigDecimal parseNumber(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            // BigDecimal accepts signs, decimals and exponents but no grouping commas or hex, so
            // "1,000" and "0x10" give null and the caller's default.
            return new BigDecimal(obj.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Picks the first usable resource id: first when it is positive, otherwise second.
     */
    public static int withInt(int first, int second) {
        // Zero and negative values of first both select second: withInt(0, 42) gives 42.
        return first > 0 ? first : second;
    }

    // ----------------------------------------- 集合 -----------------------------------------

    /**
     * First element of the list, or null for a null or empty list.
     */
    public static <T> T first(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * Builds an ordered map from alternating keys and values: maps(k1, v1, k2, v2, ...). A
     * trailing key without a value is ignored.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> maps(Object... keyValues) {
        Map<K, V> map = new LinkedHashMap<>();
        // The bound i + 1 < length drops a trailing key, so maps("a", 1, "b") gives {a=1}. A
        // repeated key replaces the earlier value but keeps its first position. The casts are
        // unchecked, so a wrong type fails only where the map is read.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((K) keyValues[i], (V) keyValues[i + 1]);
        }
        return map;
    }

    // ----------------------------------------- 参数拼接 -----------------------------------------

    /**
     * URL-encodes text as UTF-8 (form encoding, a space becomes "+"). Null stays null.
     */
    public static String urlEncode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // The charset-name overload declares UnsupportedEncodingException, but UTF-8 is always
            // available; "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "urlEncode exception", e);
            return text;
        }
    }

    /**
     * Joins params as "k1=v1&k2=v2" in map order without encoding the values, because callers
     * encode the values that need it before putting them in.
     */
    public static String formatParam(Map<String, Object> params) {
        return formatParam(false, params);
    }

    /**
     * Joins params as "k1=v1&k2=v2" in map order. With encode set, each value is URL-encoded
     * first. A null value is written as an empty string; a null or empty map gives "".
     */
    public static String formatParam(boolean encode, Map<String, Object> params) {
        StringBuilder sbd = new StringBuilder();
        if (isEmpty(params)) {
            return "";
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // & is added only after something has been written, so there is no leading separator:
            // {a=1, b=null} gives a=1&b=.
            if (sbd.length() > 0) {
                sbd.append("&");
            }
            String value = toStr(entry.getValue());
            if (value == null) {
                value = "";
            } else if (encode) {
                // Only values are encoded; keys are appended as given.
                value = urlEncode(value);
            }
            sbd.append(entry.getKey()).append("=").append(value);
        }
        return sbd.toString();
    }

    // ----------------------------------------- 反射 -----------------------------------------

    /**
     * Loads a class by its fully qualified name. Blank names and classes that cannot be loaded
     * give null.
     */
    public static Class<?> classes(String className) {
        if (isBlank(className)) {
            return null;
        }
        try {
            // The name is trimmed, so " com.x.Y " loads com.x.Y. One-argument forName also
            // initializes the class and runs its static initializers. Catching Throwable turns
            // errors such as NoClassDefFoundError and ExceptionInInitializerError into null as
            // well.
            return Class.forName(className.trim());
        } catch (Throwable e) {
            Log.d(TAG, String.format("class(%s) not found", className));
            return null;
        }
    }

    /**
     * Value of the public field name of clazz (a static field, such as an R.layout constant), or
     * null when the field is missing or cannot be read.
     */
    public static Object getPublicField(Class<?> clazz, String name) {
        try {
            // getField finds public fields, inherited ones included. get(null) works only for a
            // static field; an instance field or a null clazz throws, and the method returns null.
            Field field = clazz.getField(name);
            return field.get(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Creates or fetches an instance of className: first by invoking its public static no-arg
     * method methodName (for example getInstance), then by its public no-arg constructor. Returns
     * null when the class is missing or neither way works.
     */
    public static Object staticInvokeAndInstance(String className, String methodName) {
        Class<?> clazz = classes(className);
        if (clazz == null) {
            return null;
        }
        try {
            // Finds a public method with no parameters, inherited ones included.
            Method method = clazz.getMethod(methodName);
            // A matching instance method is passed over in favor of the constructor below; a
            // static method that returns null or is void gives null without trying the
            // constructor.
            if (Modifier.isStatic(method.getModifiers())) {
                return method.invoke(null);
            }
        } catch (NoSuchMethodException e) {
            Log.d(TAG, String.format("class(%s) has no public method %s()", className, methodName));
        } catch (Throwable e) {
            // Any other failure, such as an exception thrown inside the method, is logged and also
            // falls through to the constructor.
            Log.e(TAG, String.format("invoke %s.%s() exception", className, methodName), e);
        }
        try {
            // Needs a public no-arg constructor; an interface, an abstract class or a class with
            // only non-public or parameterized constructors ends in null.
            Constructor<?> constructor = clazz.getConstructor();
            return constructor.newInstance();
        } catch (Throwable e) {
            Log.e(TAG, String.format("class(%s) can not be instantiated", className), e);
            return null;
        }
    }

    /**
     * Invokes the first public method of target called methodName whose parameters accept args.
     * A null argument fits any reference parameter, and a boxed argument fits its primitive
     * parameter, including widening (an Integer fits a long). Returns the method's result (null
     * for void).
     *
     * @throws IllegalArgumentException when target has no such method
     * @throws RuntimeException         wrapping a checked exception thrown by the method; unchecked
     *                                  exceptions and errors are rethrown as they are
     */
    public static Object invokePublicMethod(Object target, String methodName, Object... args) {
        // A null varargs array, as from passing (Object[]) null, counts as no arguments.
        Object[] useArgs = args == null ? new Object[0] : args;
        // getMethods returns public methods, inherited ones included, in no particular order; when
        // several overloads accept the arguments, the first in that order is called.
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !acceptsArgs(method.getParameterTypes(), useArgs)) {
                continue;
            }
            try {
                // Method.invoke unboxes and widens the arguments itself, which is why acceptsArg
                // may admit an Integer for a long parameter.
                return method.invoke(target, useArgs);
            } catch (InvocationTargetException e) {
                // The target's own exception is unwrapped, so an IllegalStateException thrown by
                // the method reaches the caller with its original type.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                // Thrown for a public method declared in a non-public class; it is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
        // Reached when no public method matches both name and arguments.
        throw new IllegalArgumentException(String.format("%s has no public method %s for %d argument(s)",
                target.getClass().getName(), methodName, useArgs.length));
    }

    private static boolean acceptsArgs(Class<?>[] types, Object[] args) {
        // Arity must match exactly, so a varargs method matches only when its array is passed as a
        // single argument.
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (!acceptsArg(types[i], args[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean acceptsArg(Class<?> type, Object arg) {
        if (!type.isPrimitive()) {
            // Any instance of the parameter type or a subtype fits, and null fits every reference
            // type, so foo(String) and foo(Integer) both accept a single null.
            return arg == null || type.isInstance(arg);
        }
        if (arg == null) {
            // null cannot be unboxed, so it never fits a primitive parameter.
            return false;
        }
        Class<?> argType = arg.getClass();
        // Exact wrapper match first: an Integer fits int and a Boolean fits boolean.
        if (PRIMITIVE_WRAPPERS.get(type) == argType) {
            return true;
        }
        // Widening primitive conversions (JLS 5.1.2) after unboxing.
        if (type == short.class) {
            return argType == Byte.class;
        }
        if (type == int.class) {
            return argType == Byte.class || argType == Short.class || argType == Character.class;
        }
        if (type == long.class) {
            return argType == Byte.class || argType == Short.class || argType == Character.class
                    || argType == Integer.class;
        }
        if (type == float.class) {
            // Integer and Long are accepted for float even though precision can be lost: 16777217
            // becomes 16777216f.
            return argType == Byte.class || argType == Short.class || argType == Character.class
                    || argType == Integer.class || argType == Long.class;
        }
        if (type == double.class) {
            return argType == Byte.class || argType == Short.class || argType == Character.class
                    || argType == Integer.class || argType == Long.class || argType == Float.class;
        }
        // Reached for boolean, byte and char, which have no widening sources, and for wrappers
        // outside the allowed sources, such as a Long for an int or a Double for a float.
        return false;
    }
}

/*
 * Resolves Android resource ids at run time from a type and a name by reading the static int
 * fields of a package's generated R class through reflection. Every public getter funnels into
 * getResId. getResId tries the com.bravitor.sdk R class first, then a package passed in or stored
 * by setPkgName, then the host package reported by YdApplicationUtil. getResIdByR caches each R
 * class's nested type classes in CLASS_CACHE, keyed by R class name, so the scan of nested classes
 * runs once per package. Getters without a package argument read the name stored by setPkgName,
 * which stays null until that method is called.
 */
package com.bravitor.common.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResUtils {
    private ResUtils() {

    }

    /**
     * Maps an R class name such as com.bravitor.sdk.R to a map from each simple type name (id,
     * layout, string and so on) to its nested class. The inner HashMap is fully built before it is
     * put into the concurrent outer map.
     */
    private static final Map<String, Map<String, Class<?>>> CLASS_CACHE = new ConcurrentHashMap<>();
    /**
     * Static value shared by every getter that takes no package argument.
     */
    private static String packageName;

    public static void setPkgName(String pkgName) {
        packageName = pkgName;
    }

    /**
     * resType is passed straight through, so any nested R class name works; getValue("dimen", "x")
     * reads R.dimen.x.
     */
    public static int getValue(String key,String name){
        return getResId(packageName, key, name);
    }
    public static int getValue(String pck,String key,String name){
        return getResId(pck, key, name);
    }
    public static int getId(String name) {
        return getResId(packageName, "id", name);
    }

    public static int getId(String pck, String name) {
        return getResId(pck, "id", name);
    }

    public static int getLayout(String name) {
        return getResId(packageName, "layout", name);
    }

    public static int getLayout(String pck, String name) {
        return getResId(pck, "layout", name);
    }

    public static int getString(String name) {
        return getResId(packageName, "string", name);
    }

    public static int getString(String pck, String name) {
        return getResId(pck, "string", name);
    }

    public static int getDrawable(String name) {
        return getResId(packageName, "drawable", name);
    }

    public static int getDrawable(String pck, String name) {
        return getResId(pck, "drawable", name);
    }

    public static int getMipmap(String name) {
        return getResId(packageName, "mipmap", name);
    }

    public static int getMipmap(String pck, String name) {
        return getResId(pck, "mipmap", name);
    }

    public static int getColor(String name) {
        return getResId(packageName, "color", name);
    }

    public static int getColor(String pck, String name) {
        return getResId(pck, "color", name);
    }

    public static int getStyle(String name) {
        return getResId(packageName, "style", name);
    }

    public static int getStyle(String pck, String name) {
        return getResId(pck, "style", name);
    }


    public static int getStyleable(String name) {
        return getResId(packageName, "styleable", name);
    }

    public static int getStyleable(String pck, String name) {
        return getResId(pck, "styleable", name);
    }


    public static int getAnim(String name) {
        return getResId(packageName, "anim", name);
    }

    public static int getAnim(String pck, String name) {
        return getResId(pck, "anim", name);
    }


    /**
     * Same lookup as getStyleable, since both pass "styleable".
     */
    public static int getStyleables(String name) {
        return getResId(packageName, "styleable", name);
    }

    public static int getStyleables(String pck, String name) {
        return getResId(pck, "styleable", name);
    }


    /**
     * Looks up a resource id in three places and returns the first positive hit: the
     * com.bravitor.sdk R class, then the given or configured package, then the host package. A name
     * that exists in the SDK therefore always shadows the same name elsewhere. Returns 0 when no
     * package has it.
     */
    private static int getResId(String packageName, String resType, String resName) {
        //优先查找sdk中的资源，此资源具有最高优先级。
        int resIdInSdk = getResIdByR("com.bravitor.sdk", resType, resName);
        // The test is > 0 rather than != 0, so a missing field (0) falls through to the next
        // package.
        if (resIdInSdk > 0) {
            return resIdInSdk;
        }
        // This step is skipped when the caller's package or the stored name is blank or unset.
        if (ObjectUtil.isNotBlank(packageName)) {
            //在自定义namespace中搜索 - 包名
            int resIdInNamespace = getResIdByR(packageName, resType, resName);
            Log.i("YD", String.format("获取(%s.R.%s.%s)时无资源", packageName, resType, resName));
            if (resIdInNamespace > 0) {
                return resIdInNamespace;
            }
        }
        //最后在宿主包名中查找
        int inHost = getResIdByR(YdApplicationUtil.getPackageName(), resType, resName);
        if(inHost>0)return inHost;
        Log.i("YD", String.format("获取(%s.R.%s.%s)不到资源", YdApplicationUtil.getPackageName(), resType, resName));
        return 0;
    }

    private static int getResIdByR(String namespace, String resType, String resName) {
        if (ObjectUtil.isNotBlank(namespace)) {
            // The namespace com.example gives com.example.R, whose nested classes are named
            // com.example.R$layout and so on.
            String rClassName = namespace + ".R";
            Map<String, Class<?>> classMap = CLASS_CACHE.get(rClassName);
            // A missing R class still caches an empty map, so later lookups in that package return
            // 0 without retrying the class load.
            if (ObjectUtil.isNull(classMap)) {
                classMap = new HashMap<>();
                Class<?> rClass = ObjectUtil.classes(rClassName);
                if (ObjectUtil.isNotNull(rClass)) {
                    Class<?>[] innerClasses = rClass.getClasses();
                    for (Class<?> innerClass : innerClasses) {
                        String innerClassName = innerClass.getName();
                        if (innerClassName.contains("$")) {
                            // The key is the part after the $ in the binary name, so
                            // com.example.R$layout is stored under layout.
                            classMap.put(innerClassName.split("\\$")[1], innerClass);
                        }
                    }
                }
                CLASS_CACHE.put(rClassName, classMap);
            }
            Class<?> typeClass = classMap.get(resType);
            if (ObjectUtil.isNotNull(typeClass)) {
                // Reads the public static field named resName; a missing field or a value of 0 or
                // below makes this method return 0.
                Object value = ObjectUtil.getPublicField(typeClass, resName);
                if (ObjectUtil.isNotNull(value) && ObjectUtil.toInt(value) > 0) {
                    return ObjectUtil.toInt(value);
                }
            }

        }
        return 0;
    }
}

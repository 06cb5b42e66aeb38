/*
 * Reads the DEV_AUTH and DEV_APP_AUTH flags of the generated build-config class by reflection when
 * this class initializes, so each flag falls back to false if that class or field can't be read.
 * The name-based ref_get resolves the class and hands it to the Class overload, which returns the
 * static field's value boxed, or null after printing the caught exception.
 */
package com.braririo.service.sdk;

import java.lang.reflect.Field;

public class Config {

    public static final boolean GLOBAL_DEBUG = false;

    /**
     * Each flag calls ref_get twice, once for the null test and once for the value; a primitive
     * boolean field comes back as a Boolean, hence the cast.
     */
    public static boolean DEV_AUTH =
            (ref_get("com.braririo.service.sdk.BuildConfig", "DEV_AUTH")!=null) ? ((Boolean)ref_get("com.braririo.service.sdk.BuildConfig", "DEV_AUTH")).booleanValue() : false;
    public static boolean DEV_APP_AUTH =
            (ref_get("com.braririo.service.sdk.BuildConfig", "DEV_APP_AUTH")!=null) ? ((Boolean)ref_get("com.braririo.service.sdk.BuildConfig", "DEV_APP_AUTH")).booleanValue() : false;

    public static Object ref_get(String clz, String fieldName) {
        Class c = null;
        try {
            c = Class.forName(clz);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return ref_get(c, fieldName);
    }

@SuppressWarnings("unchecked")
public static Object ref_get(Class c, String fieldName) {
        if(c == null) return null;
        Field f;
        Object result = null;
        try {
            f = c.getDeclaredField(fieldName);
            f.setAccessible(true);//訪問時取消java檢測
            if(f.isAccessible() == false) return null; //若不允許訪問，則return null
            result = f.get(null);//靜態變量，不需要實例
        } catch (NoSuchFieldException e) {
                e.printStackTrace();
        } catch (SecurityException e) {
                e.printStackTrace();
        } catch (IllegalArgumentException e) {
                e.printStackTrace();
        } catch (IllegalAccessException e) {
                e.printStackTrace();
        }
        return result;
}
}

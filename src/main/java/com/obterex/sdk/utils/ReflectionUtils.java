/*
 * Finds a public method through Class.getMethods by its name and number of arguments, checks each
 * parameter against the given types or the arguments, and invokes it. The string overload of
 * invokeInstanceMethod first calls the class's static getInstance with no arguments. It then looks
 * up the method on the object that call returns.
 */
package com.obterex.sdk.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods by name. A method matches when each of its parameter types accepts the given
 * type, or, without types, the given argument.
 */
public class ReflectionUtils {

    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] types, Object... args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<?> clazz = Class.forName(className);
        // The null receiver suits static methods. If the match is an instance method, invoke
        // throws NullPointerException.
        return findMethod(clazz, methodName, types, args).invoke(null, args);
    }

    public static Object invokeInstanceMethod(Object target, String methodName, Class<?>[] types, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return findMethod(target.getClass(), methodName, types, args).invoke(target, args);
    }

    /**
     * Calls the method on the instance that the class's static getInstance() returns.
     */
    public static Object invokeInstanceMethod(String className, String methodName, Class<?>[] types, Object... args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The null goes to types and args is empty, so only a getInstance with no parameters
        // matches.
        Object instance = invokeStaticMethod(className, "getInstance", null);
        return invokeInstanceMethod(instance, methodName, types, args);
    }

    private static Method findMethod(Class<?> clazz, String methodName, Class<?>[] types, Object[] args)
            throws NoSuchMethodException {
        int count = args == null ? 0 : args.length;
        // The first match is returned, and getMethods lists methods in no set order. So when two
        // overloads both fit, either one may be picked.
        for (Method method : clazz.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!method.getName().equals(methodName) || params.length != count) {
                continue;
            }
            boolean matches = true;
            for (int i = 0; i < count && matches; i++) {
                // Given types alone decide the match. Wrapping lets an int parameter accept
                // int.class or Integer.class, since both become Integer.
                if (types != null) {
                    matches = wrap(params[i]).isAssignableFrom(wrap(types[i]));
                } else if (args[i] != null) {
                    matches = wrap(params[i]).isInstance(args[i]);
                }
            }
            if (matches) {
                return method;
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        // Only void is left, and no parameter type can be void.
        return Void.class;
    }
}

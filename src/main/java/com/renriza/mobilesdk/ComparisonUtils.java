package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

abstract class ComparisonUtils {
    protected static boolean isExcludedField(Class<?> clazz, Field field) {
        String name = field.getName();
        // A field is excluded if it lacks @Expose, is named "Class", or starts with "_ebean" in
        // any letter case.
        return !field.isAnnotationPresent(Expose.class) || name.equals("Class") || name.toLowerCase().startsWith("_ebean");
    }
    protected static boolean isSimpleType(Class<?> fieldType) {
        // Counts as simple: any type in a java.* package, any Number or Date subtype, and
        // primitives.
        return fieldType.getName().startsWith("java.") || Number.class.isAssignableFrom(fieldType) || Date.class.isAssignableFrom(fieldType) || fieldType.isPrimitive();
    }

    protected static <T> boolean listsEqual(List<T> a, List<T> b) {
        // check for both null, both null collections are the same
        if (a == null && b == null) return true;

        // if one of them is null and the other isn't, they aren't the same
        if (a == null || b == null) return false;

        // now check if they are of the same size
        if (a.size() != b.size()) return false;

        // Elements are compared position by position, so the same elements in a different order
        // are unequal.
        for (int i = 0; i < a.size(); i++) {
            T providerA = a.get(i);
            T providerB = b.get(i);
            // A nested array is compared element-wise only; a nested list is compared element-wise,
            // and equals() must also hold afterwards.
            if (providerA.getClass().isArray() && !arraysEqual((Object[])providerA, (Object[])providerB)) return false;
            if (List.class.isAssignableFrom(providerA.getClass()) && !listsEqual((List)providerA, (List)providerB)) return false;
            if (!providerA.getClass().isArray() && !providerA.equals(providerB)) return false;
        }

        return true;
    }

    protected static <T> boolean arraysEqual(T[] a, T[] b) {
        // check for both null, both null collections are the same
        if (a == null && b == null) return true;

        // if one of them is null and the other isn't, they aren't the same
        if (a == null || b == null) return false;

        // now check if they are of the same size
        if (a.length != b.length) return false;

        for (int i = 0; i < a.length; i++) {
            T aVal = a[i];
            T bVal = b[i];
            if (aVal.getClass().isArray() && !arraysEqual((Object[])aVal, (Object[])bVal)) return false;
            if (List.class.isAssignableFrom(aVal.getClass()) && !listsEqual((List)aVal, (List)bVal)) return false;
            if (!aVal.getClass().isArray() && !aVal.equals(bVal)) return false;
        }

        return true;
    }
}

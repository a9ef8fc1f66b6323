package com.renriza.mobilesdk;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

class ObjectDiffer extends ComparisonUtils {
    public static final String TAG = ObjectDiffer.class.getSimpleName();

    /**
     * Compares two objects of the same class field by field and returns a new instance
     * holding the values of oldObject that differ from newObject.
     * Returns null if nothing differs, if oldObject is null or if the classes differ,
     * and returns oldObject if newObject is null or the comparison fails.
     * @param newObject object compared against
     * @param oldObject object whose differing values are taken
     * @return instance holding the differences, or null
     */
    static Object diff(final Object newObject, final Object oldObject) {
        if (oldObject == null)
            return null;
        if (newObject == null)
            return oldObject;

        try {
            // Objects of different classes are treated as having no difference.
            if (!newObject.getClass().equals(oldObject.getClass()))
                return null;

            Class c1 = oldObject.getClass();

            if (isSimpleType(c1)) {
                if (!oldObject.equals(newObject)) {
                    return oldObject;
                } else {
                    return null;
                }
            }

            Object differing = null;

            //traverse the class and its superclasses and compare field values with same fields
            while (!c1.getName().equals("java.lang.Object")) {

                // getDeclaredFields excludes inherited fields, so each class up the hierarchy is
                // scanned in turn.
                Field[] fields = c1.getDeclaredFields();

                for (Field field : fields) {
                    // If this is an excluded field continue
                    if (isExcludedField(c1, field)) {
                        continue;
                    }
                    // Static and final fields are never copied; differing keeps its constructor
                    // values for them.
                    if ((field.getModifiers() & Modifier.STATIC) > 0 ||
                            (field.getModifiers() & Modifier.FINAL) > 0) {
                        continue; //skip static and skip final field
                    }

                    // Needed to read and write private fields.
                    field.setAccessible(true);

                    //if field is array check for new elements and updated ones
                    if (field.getType().isArray()) {

                        // A primitive array such as int[] fails this cast; the exception is caught
                        // at the end and the whole oldObject is returned.
                        Object[] arr1 = (Object[]) field.get(newObject);
                        Object[] arr2 = (Object[]) field.get(oldObject);

                        // If the first array is null or empty and the second is null, skip this field
                        if ((arr1 == null || arr1.length == 0) && arr2 == null)
                            continue;

                        // if the first array is null or empty, take the second array
                        // unless both are empty
                        if (arr1 == null || arr1.length == 0) {
                            // Here arr2 is non-null. A null arr1 takes arr2 even when it is empty,
                            // while an empty arr1 takes arr2 only when it has elements: new [] and
                            // old [] gives no difference, new null and old [] does.
                            if (arr1 == null || arr2.length > 0) {
                                if (differing == null) {
                                    // Requires a no-arg constructor; the result is created only
                                    // once a difference is found.
                                    differing = oldObject.getClass().newInstance();
                                }
                                field.set(differing, arr2);
                            }
                            continue;
                        }
                        // if the second array is null there is nothing to take
                        else if (arr2 == null) {
                            continue;
                        }

                        // The element class comes from the new array's first element; if that
                        // element is null, the exception path returns the whole oldObject.
                        Class arrType = arr1[0].getClass(); //type of array elements
                        if (!isSimpleType(arrType)) {
                            List<Object> diffs = new ArrayList<>();
                            boolean hasChanges = false;
                            // The result has one entry per old element, so its length always
                            // equals arr2's. Unchanged elements become empty instances to keep
                            // positions aligned: new [a,b] and old [a,c,d] gives [empty,
                            // diff(b,c), d].
                            for (int i = 0; i < arr2.length; i++) {
                                if (arr1.length <= i) { //if the second array is longer
                                    //new element, no need to compare anything
                                    diffs.add(arr2[i]);
                                    hasChanges = true;
                                } else {
                                    Object difference = diff(arr1[i], arr2[i]);
                                    if (difference != null) {
                                        diffs.add(difference);
                                        hasChanges = true;
                                    } else {
                                        //unchanged element, add an empty instance
                                        diffs.add(arrType.newInstance());
                                    }
                                }
                            }
                            // Flag a change if the second array is empty or smaller
                            if (arr2.length == 0 || arr2.length < arr1.length) {
                                // A shorter old array counts as a change even when every remaining
                                // element matches: new [a,b] and old [a] gives [empty].
                                hasChanges = true;
                            }
                            if (hasChanges) {
                                if (differing == null) {
                                    //set new differing property only if we found some difference
                                    differing = oldObject.getClass().newInstance();
                                }

                                //create new array of differences
                                Object outArr = Array.newInstance(arrType, diffs.size());
                                for (int i = 0; i < diffs.size(); i++) {
                                    Array.set(outArr, i, diffs.get(i));
                                }
                                field.set(differing, outArr);
                            }

                        } else {
                            if (!arraysEqual(arr1, arr2)) {//arrays of simple type
                                if (differing == null) {
                                    //set new differing property only if we found some difference
                                    differing = oldObject.getClass().newInstance();
                                }
                                field.set(differing, arr2);
                            }
                        }

                    } else if (List.class.isAssignableFrom(field.getType())) { //if field is a List
                        List<Object> list1 = (List<Object>) field.get(newObject);
                        List<Object> list2 = (List<Object>) field.get(oldObject);

                        // If the first list is null or empty and the second is null, skip this field
                        if ((list1 == null || list1.size() == 0) && list2 == null)
                            continue;

                        // if the first list is null or empty, take the second list
                        // unless both are empty
                        if (list1 == null || list1.size() == 0) {
                            if (list1 == null || list2.size() > 0) {
                                if (differing == null) {
                                    differing = oldObject.getClass().newInstance();
                                }
                                field.set(differing, list2);
                            }
                            continue;
                        }
                        // if the second list is null there is nothing to take
                        else if (list2 == null) {
                            continue;
                        }

                        Class listType = list1.get(0).getClass(); //type of list elements
                        if (!isSimpleType(listType)) {
                            List<Object> diffs = new ArrayList<>();
                            boolean hasChanges = false;
                            for (int i = 0; i < list2.size(); i++) {
                                if (list1.size() <= i) {
                                    //new element, no need to compare anything
                                    diffs.add(list2.get(i));
                                    hasChanges = true;
                                } else {
                                    Object difference = diff(list1.get(i), list2.get(i));
                                    if (difference != null) {
                                        diffs.add(difference);
                                        hasChanges = true;
                                    } else {
                                        diffs.add(listType.newInstance());
                                    }
                                }
                            }
                            // Flag a change if the second list is empty or smaller
                            if (list2.size() == 0 || list2.size() < list1.size()) {
                                hasChanges = true;
                            }
                            if (hasChanges) {
                                if (differing == null) {
                                    //set new differing property only we found some difference
                                    differing = oldObject.getClass().newInstance();
                                }
                                field.set(differing, diffs);
                            }

                        } else {
                            if (!listsEqual(list1, list2)) {//lists of simple type
                                if (differing == null) {
                                    //set new differing property only we found some difference
                                    differing = oldObject.getClass().newInstance();
                                }
                                field.set(differing, list2);
                            }
                        }

                    } else if (isSimpleType(field.getType())) {
                        Object o1 = field.get(newObject); //new Object
                        Object o2 = field.get(oldObject); //old Object
                        //NULLs should be able to set a value as null
                        if ((o1 != null || o2 != null)) {
                            // A null old value against a non-null new one still creates differing,
                            // even though the value stored is null.
                            if (o2 == null || !o2.equals(o1)) {
                                if (differing == null) {
                                    differing = oldObject.getClass().newInstance();
                                }
                                field.set(differing, o2);
                            }
                        }
                    } else if (field.getType().isEnum()) {
                        Object o1 = field.get(newObject); //new Object
                        Object o2 = field.get(oldObject); //old Object
                        //NULLs should be able to set a value as null
                        if ((o1 != null || o2 != null)) {
                            if (o2 == null || !o2.equals(o1)) {
                                if (differing == null) {
                                    differing = oldObject.getClass().newInstance();
                                }
                                field.set(differing, o2);
                            }
                        }
                    } else {//if field is Object
                        Object o1 = field.get(newObject); //new Object
                        Object o2 = field.get(oldObject); //old Object
                        // This reduces to o2 != null: a null old value is never carried over for a
                        // nested object, and a null new value makes diff return the old object
                        // whole.
                        if ((o1 != null || o2 != null) && o2 != null) {
                            Object difference = diff(o1, o2);
                            if (difference != null) {
                                if (differing == null) {
                                    differing = oldObject.getClass().newInstance();
                                }
                                field.set(differing, difference);
                            }
                        }
                    }


                }

                //get superclass and continue
                c1 = c1.getSuperclass();
            }
            // Classes marked as retained are returned whole when anything differs
            if (differing != null && differing.getClass().isAnnotationPresent(Retained.class)) {
                // differing is an instance of the compared class, so the annotation is checked on
                // that class.
                return oldObject;
            }
            return differing;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any reflection failure, such as a missing no-arg constructor or an unexpected element
        // type, returns oldObject whole.
        return oldObject;
    }
}

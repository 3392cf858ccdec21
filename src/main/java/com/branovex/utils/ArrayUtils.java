package com.branovex.utils;

public final class ArrayUtils {

    private ArrayUtils() {

    }

    /**
     * Returns the index of the first element equal to the given object, or -1 if there is none
     * or the array is null.
     */
    public static <T> int indexOf(T[] array, T object) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                // Null elements match only a null object, and equals is called on the element, so
                // a null object finds the first null slot instead of throwing.
                if (array[i] == null && object == null) {
                    return i;
                }
                if (array[i] != null && array[i].equals(object)) {
                    return i;
                }

            }
        }
        return -1;
    }
}

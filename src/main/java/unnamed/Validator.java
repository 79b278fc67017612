/*
 * Argument checks that throw IllegalArgumentException on null or empty input instead of returning
 * a result.
 */
package unnamed;

public final class Validator {

    public static void requireNonEmpty(String str) {
        if (str == null || str.length() == 0) {
            throw new IllegalArgumentException("string validate error");
        }
    }

    /**
     * The array is checked first, then each element in order, so the first null or empty string
     * throws "string validate error".
     */
    public static void requireNonEmptyAll(String[] strArray) {
        if (strArray == null || strArray.length == 0) {
            throw new IllegalArgumentException("string array validate error");
        }
        for (int i = 0; i < strArray.length; i++) {
            requireNonEmpty(strArray[i]);
        }
    }

    /**
     * Only the array itself is checked; element values, such as negatives, are not.
     */
    public static void requireNonEmptyInts(int[] ints) {
        if (ints == null || ints.length == 0) {
            throw new IllegalArgumentException("int array validate error");
        }
    }

    public static void requireNonEmptyObjects(Object[] objs) {
        if (objs == null || objs.length == 0) {
            throw new IllegalArgumentException("object array validate error");
        }
    }

}

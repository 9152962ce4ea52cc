/*
 * Gives callers a new, empty, mutable ArrayList whose element type is inferred.
 */
package edu.solnorex.constellation.utils;

import java.util.ArrayList;
import java.util.List;

public class CollectionsUtil {

    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }
}

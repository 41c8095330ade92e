/*
 * Reports a list as empty when it is null or holds no elements.
 */
package com.velritec.scanner.utils;

import java.util.List;

public class ListUtil {

    public static boolean isEmpty(List list){
        if (list == null){
            return true;
        }
        if (list.size() == 0){
            return true;
        }
        return false;
    }
}

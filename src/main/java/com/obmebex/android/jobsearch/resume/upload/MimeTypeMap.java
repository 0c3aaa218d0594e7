package com.obmebex.android.jobsearch.resume.upload;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A map with a 1 to Many relationship between a key and its values,
 * each key holding a list of values.
 */
public class MimeTypeMap extends HashMap<String, LinkedList<String>> {

    /**
     * Checks whether the value is stored as a single-entry list, or is contained in any list in the map,
     * relying upon LinkedList.contains for comparison when finding a match
     * @param value - value to look for in the stored lists
     * @return - true if found, otherwise false
     */
    public boolean containsValue(String value) {
        LinkedList ValueList = new LinkedList(Arrays.asList(value));
        if (super.containsValue(ValueList))
            return true;
        else{
            Collection values = super.values();
            Iterator<LinkedList<String>> iterator = values.iterator();
            while (iterator.hasNext()){
                LinkedList<String> tempval = iterator.next();
                if(tempval.contains(value)){
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Appends the value to the list stored for the key, creating the list if the key is not present
     * @param key - key of the list to add the value to
     * @param value - value to add
     * @return - the previous list for the key if found, otherwise null
     */
    public LinkedList<String> put(String key, String value) {
        if (containsKey(key)) {
            LinkedList<String> ValueList = super.get(key);
            ValueList.add(value);
            return super.put(key, ValueList);
        }else{
            LinkedList ValueList = new LinkedList(Arrays.asList(value));
            return super.put(key, ValueList);
        }

    }

    /**
     * Returns ONLY the first list entry stored for the key
     * @param key - matches key of a stored key pair in the map
     * @return - value if found, otherwise null
     */
    public String get(String key) {
        LinkedList<String> value = super.get(key);
        return (value != null) ? value.get(0) : null;
    }
}

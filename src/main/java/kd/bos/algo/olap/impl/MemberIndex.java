/*
 * Maps names to members for lookup; in ignore-case mode, names are lowercased on both put and get.
 */
package kd.bos.algo.olap.impl;

import java.io.Serializable;
import java.util.HashMap;

public class MemberIndex implements Serializable {

    private boolean ignoreCase;

    private HashMap<String, MemberImpl> map = new HashMap<String, MemberImpl>();

    public MemberIndex(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public void put(String name, MemberImpl member) {
        if (ignoreCase) {
            // In this mode "Sales" and "SALES" share one key and the last put wins; a null name
            // fails here.
            map.put(name.toLowerCase(), member);
        } else {
            map.put(name, member);
        }
    }

    public MemberImpl get(String name) {
        if (ignoreCase) {
            return map.get(name.toLowerCase());
        } else {
            return map.get(name);
        }
    }


}

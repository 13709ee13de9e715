/*
 * Holds a named scope as an ordered list of (dimension, expression) pairs, with a map that rejects
 * a dimension added twice through addPair. Its MemberScopeIndex is created from this scope in the
 * constructor, before any pair is added.
 */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.olap.MemberScope;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.util.Pair;

public class MemberScopeImpl implements MemberScope {

    private String name;

    List<Pair<String, String>> list;

    Map<String, String> map;

    private MemberScopeIndex index;

    public MemberScopeImpl(String name) {
        this.name = name;
        this.list = new ArrayList<Pair<String, String>>();
        this.index = new MemberScopeIndex(this);
    }

    public MemberScopeImpl(String name, List<Pair<String, String>> list) {
        this.name = name;
        // The given list is kept and later addPair calls append to it; its pairs never enter the
        // map, so repeat checks only cover dimensions added through addPair.
        this.list = list;
        this.index = new MemberScopeIndex(this);
    }


    @Override
    public String getName() {
        return name;
    }


    @Override
    public List<Pair<String, String>> getMemberExpressions() {
        return list;
    }

    public void addPair(String dimension, String expression) {
        if (map == null) {
            map = new HashMap<String, String>();
            map.put(dimension, expression);
        } else {
            // A repeated dimension throws OlapException after the map already holds the new
            // expression, and the list is not appended.
            if (map.put(dimension, expression) != null) {
                throw new OlapException("Dimension " + dimension + " already exist in member sope:" + name);
            }
        }
        this.list.add(new Pair<String, String>(dimension, expression));
    }

    public String getContentString() {
        StringBuilder sb = new StringBuilder();
        for (Pair<String, String> pair : this.list) {
            // Example: pairs (A, x) and (B, y) give "A,x|B,y|", ending with a separator.
            sb.append(pair.getValue0()).append(",").append(pair.getValue1()).append("|");
        }
        return sb.toString();
    }

    public MemberScopeIndex getIndex() {
        return this.index;
    }

}

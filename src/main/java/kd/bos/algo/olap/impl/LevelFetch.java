/*
 * Turns table rows into member tree nodes for one level. The constructor builds column accessors
 * from the level definition. fetch is called once per row with the parent node, and finish then
 * writes the property data types gathered across rows onto the level's properties. fetch
 * deduplicates by child key, so a row whose key matches an existing child only returns that node,
 * and the properties and order value come from the first row seen for each key.
 */
package kd.bos.algo.olap.impl;

import java.util.HashMap;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.dbsource.Table;
import kd.bos.algo.olap.def.LevelDef;
import kd.bos.algo.olap.def.PropertyDef;
import kd.bos.algo.olap.util.Util;

class LevelFetch {
    Field field;
    Field[] propFields = new Field[0];
    PropertyDef[] props = new PropertyDef[0];
    String[] propDataTypes = new String[0];
    LevelImpl level;
    LevelDef def;
    Field childField = null;
    Field parentField = null;
    Field orderByField = null;

    LevelFetch(LevelImpl level, LevelDef def) {
        this.def = def;
        this.level = level;
        field = new Field(def.column);
        field.type = level.levelType;
        if (def.parentColumn != null) {
            parentField = new Field(def.parentColumn);
        }
        if (def.childColumn != null) {
            childField = new Field(def.childColumn);
        }
        if (def.properties != null) {
            props = def.properties;
            propFields = new Field[props.length];
            propDataTypes = new String[props.length];

            for (int i = 0; i < propFields.length; i++) {
                propFields[i] = new Field(props[i].column);
                propDataTypes[i] = props[i].dataType;
                // A property named exactly weight marks the whole dimension as weighted.
                if (props[i].name.equals("weight")) {
                    this.level.getDimension().setHasWeight(true);
                }
            }
        }
        if (def.orderBy != null) {
            orderByField = new Field(def.orderBy);
        }
    }

    MemberTreeNode fetch(MemberTreeNode parent, Table table) throws OlapException {
        Object key = field.getValue(table);
        // A row with no value in the level column produces no member and no node.
        if (key == null) {
            return null;
        }
        // Children are keyed by the child column when one is configured, otherwise by the level
        // key itself, while the member's own key is always the level column value.
        Object childKey = key;
        if (childField != null) {
            childKey = childField.getValue(table);
        }
        if (parent.childrenByKey == null) {
            parent.childrenByKey = new HashMap();
        }
        if (parent.childrenByName == null) {
            parent.childrenByName = new HashMap();
        }
        MemberTreeNode item = (MemberTreeNode) parent.childrenByKey.get(childKey);
        if (item == null) {
            MemberImpl member = new MemberImpl();
            member.level = level;
            member.memberType = Member.STANDARD;
            member.setKey(key);
            member.parent = (MemberImpl) parent.member;
            for (int i = 0; i < props.length; i++) {
                if (propFields[i] != null) {
                    Object value = propFields[i].getValue(table);
                    member.setProperty(props[i].name, value);
                    // A data type not declared in the definition is taken from the value of the
                    // first new member and is then kept for all later rows.
                    if (propDataTypes[i] == null) {
                        propDataTypes[i] = Util.decideDataType(value);
                    }
                }
            }

            if (orderByField != null) {
                Object value = this.orderByField.getValue(table);
                member.setProperty("orderBy", value);
            }
            item = new MemberTreeNode();
            item.member = member;
            if (parentField != null) {
                item.childValue = childKey;
                item.parentValue = parentField.getValue(table);
            }
            item.levelDef = def;
            parent.childrenByKey.put(childKey, item);
        }
        return item;
    }

    public void finish() {
        if (level.props == null) {
            return;
        }
        // Indexes propDataTypes by the position of level.props, so the two arrays are expected to
        // line up with the definition's property list.
        for (int i = 0; i < level.props.length; i++) {
            level.props[i].setProperty("dataType", propDataTypes[i]);
        }
    }
}

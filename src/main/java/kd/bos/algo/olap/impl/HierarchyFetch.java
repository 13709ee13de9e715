/*
 * Builds a hierarchy's member tree from table rows. fetch walks one LevelFetch per defined level,
 * starting from a shared root node; each step returns the node for the current row under the
 * previous node. finish then reads that node tree, so it runs after the fetch calls. It turns the
 * nodes into ordered member arrays, gives each member a global order and registers it in the
 * dimension's order map, and sets the root members on the hierarchy. When the definition asks for
 * an all level, the constructor creates an all level and an all member that becomes the single
 * root above the top defined level.
 */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.ParentMemberRule;
import kd.bos.algo.olap.dbsource.Table;
import kd.bos.algo.olap.def.HierarchyDef;
import kd.bos.algo.olap.def.LevelDef;

class HierarchyFetch {
    LevelImpl[] levels;
    LevelDef[]levelDefs;
    
    LevelFetch[] levelFetchs;
    
    int levelCount;
    MemberTreeNode root = new MemberTreeNode();
    HierarchyImpl hie;
    
    int memberCount = 0;
    int globalOrder = 0;

    /**
     * levelFetchs[i] pairs levels[i] with levelDefs[i], so def.levels needs at least as many
     * entries as hie.levels.
     */
    public HierarchyFetch(HierarchyDef def, HierarchyImpl hie) {
        this.hie = hie;
        levels = hie.levels;
        levelDefs = def.levels;
        levelCount = levels.length;
        levelFetchs = new LevelFetch[levelCount];
        for (int i = 0; i < levelCount; i++) {
            levelFetchs[i] = new LevelFetch(levels[i], levelDefs[i]);
        }
        // buildMembers returns null for a node without a child map, so the root gets an empty map
        // up front.
        root.childrenByKey = new HashMap();
        
        // The all level is put at index 0 of hie.levels with depth 0 and is linked above the old
        // first level. The levels and levelFetchs arrays here keep no all level, so fetch still
        // walks only the defined levels.
        if(def.hasAll) {
            LevelImpl allLevel = new LevelImpl();
            allLevel.hie = hie;
            allLevel.depth = 0;
            allLevel.parent = null;
            allLevel.child = levels[0];
            levels[0].parent = allLevel;
            allLevel.levelType = Level.ALL;
            LevelImpl[]ls = new LevelImpl[levels.length+1];
            System.arraycopy(levels,0,ls,1,levels.length);
            ls[0] = allLevel;
            hie.levels = ls;
            
            MemberImpl allMember = new MemberImpl();
            if(def.allMemberName != null) {
                allMember.setName(def.allMemberName);
            }
            allMember.memberType = Member.ALL;
            allMember.level = allLevel;
            allMember.ordinal = 0;
            root.member = allMember;
        }
    }
    
    /**
     * Each LevelFetch returns the node for this row under the previous one. A null from any level
     * drops the row and returns null; otherwise the member of the deepest level is returned.
     */
    MemberImpl fetch(Table table) throws OlapException {
        MemberTreeNode current = root;
        for (int i = 0; i < levelCount; i++) {
            current = levelFetchs[i].fetch(current, table);
            if (current == null)
                return null;
        }
        return (MemberImpl) (current.member);
    }

    /**
     * Gives the member the next global order and counts it, then maps the order to the member in
     * its dimension. The final count becomes the hierarchy's memberCount.
     */
    private void renderMember(MemberImpl member) {
        member.globalOrder = globalOrder ++;
        memberCount ++;
        ((DimensionImpl)member.getDimension()).mapOrderToMember.put(member.globalOrder, member);
    }
    
    /**
     * The all member, if present, is rendered first and so gets global order 0 ahead of every
     * descendant.
     */
    void finish() throws OlapException {
        if(root.member != null) {
            renderMember((MemberImpl)root.member);
        }
        MemberImpl ms[] = buildMembers(root, true);
        // Without an all member the top-level members become the hierarchy's roots; with one, they
        // become its children and it is the only root.
        if(root.member == null) {
            hie.setMembers(ms);
        } else {
            ((MemberImpl) root.member).setChildren(ms);
            MemberImpl []ms2 = new MemberImpl[1];
            ms2[0] = (MemberImpl) root.member;
            hie.setMembers(ms2);
        }
        hie.memberCount = memberCount;
        // LevelFetch.finish runs only after the whole tree has been turned into members.
        for (int i = 0; i < levelFetchs.length; i++) {
            levelFetchs[i].finish();
        }
    }

    /**
     * Turns a node's children into a member array, recursing depth first. It returns null for a
     * node with no child map and an empty array for an empty map. buildParentChild is true only in
     * the top call, so parent-child reshaping applies to the first defined level only.
     */
    MemberImpl[] buildMembers(MemberTreeNode tree, boolean buildParentChild) throws OlapException {
        if(tree.childrenByKey == null)
            return null;
        MemberTreeNode[] items = new MemberTreeNode[tree.childrenByKey.size()];
        tree.childrenByKey.values().toArray(items);
        if(items.length == 0)
            return new MemberImpl[0];
        // Siblings sit on the same level, so the first child's level definition stands for all of
        // them.
        LevelDef levelDef = items[0].levelDef;
        if(buildParentChild && levelDef.parentColumn != null) {
            // The rule stays null, so parent values are looked up in the sibling map as they are.
            ParentMemberRule rule = null;
            items = buildParentChildMembers(items, tree.childrenByKey, rule);
        }
        MemberImpl[] members = new MemberImpl[items.length];
        // All siblings are numbered before any of them is recursed into. For example, with the all
        // member at 0, top members A and B get 1 and 2 before A's children get 3 onward.
        for (int i = 0; i < items.length; i++) {
            renderMember((MemberImpl)items[i].member);
        }
        for (int i = 0; i < items.length; i++) {
            members[i] = (MemberImpl) items[i].member;
            // After parent-child reshaping, the child maps hold the reattached nodes, so this
            // recursion builds the parent-child tree below each top item.
            members[i].setChildren(buildMembers(items[i], false));
        } 
        // Sorting comes after global orders are given, so ordinal follows the sort while
        // globalOrder follows the map's iteration order.
        if (levelDef.orderBy != null){
            Arrays.sort(members, new MemberComparator(levelDef.orderBy,
                    levelDef.orderMethod));                
        }

        for (int i = 0; i < members.length; i++) {
            members[i].ordinal = i;
        }            

        if(buildParentChild && levelDef.parentColumn != null) {
            buildParentChildLevels(members, levelDef.maxDepth);
        }
        
        return members;
    }

    /**
     * A maxDepth of zero or less means no limit. Each top member is passed maxDepth - 1. With
     * maxDepth 2, a top member's children get a level and keep their place, and the grandchildren
     * are dropped; with maxDepth 1, the top members lose all children.
     */
    void buildParentChildLevels(MemberImpl[] members, int maxDepth) {
        if(maxDepth <= 0)
            maxDepth = Integer.MAX_VALUE;
        for (int i = 0; i < members.length; i++) {
            buildParentChildLevels(members[i], maxDepth - 1);
        }
    }


    /**
     * createChildLevel is called once per parent member, and all that member's children get the
     * returned level before the recursion goes on into them.
     */
    void buildParentChildLevels(MemberImpl member, int maxDepth) {
        MemberImpl children[] = member.getChildren();
        // At the depth limit the member's children are dropped, and no level is made for them.
        if(maxDepth == 0)
            member.setChildren(null);
        if (maxDepth == 0 || children == null || children.length == 0)
            return;
        LevelImpl level = member.level;
        LevelImpl childLevel = level.createChildLevel();
        for (int i = 0; i < children.length; i++) {
            MemberImpl child = children[i];
            child.level = childLevel; 
            buildParentChildLevels(child, maxDepth-1);
        }
    }


    /**
     * Reattaches each node under the sibling whose key equals its parent value, in that parent's
     * child map keyed by childValue, and links the members as parent and child. Nodes with no
     * parent value, a parent value not among the siblings, or themselves as parent are returned as
     * the new top items.
     */
    MemberTreeNode[] buildParentChildMembers(MemberTreeNode[] items, HashMap all, ParentMemberRule rule) throws OlapException {
        ArrayList<MemberTreeNode> topItems = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            MemberTreeNode item = items[i];
            MemberTreeNode parentItem = null;
            if(item.parentValue != null) {
                Object parentKey = item.parentValue;
                if(rule != null)
                    parentKey = rule.getParentValue(parentKey);
                parentItem = (MemberTreeNode) all.get(parentKey);
            }
            if (parentItem == null) {
                topItems.add(item);
            } else {
                if(parentItem.equals(item)) { //自引用
                    topItems.add(item);
                } else {
                    if(parentItem.childrenByKey == null) {
                        parentItem.childrenByKey = new HashMap();
                    }
                    parentItem.childrenByKey.put(item.childValue, item);
                    ((MemberImpl)(item.member)).parent = (MemberImpl) parentItem.member;
                }
            }
        }
        return topItems.toArray(new MemberTreeNode[topItems.size()]);
    }
}

/*
 * Represents one level of a hierarchy, linked by depth to its parent and child levels. Child
 * levels are created on demand and raise the hierarchy's recorded depth. The level's member array
 * is built on first use by walking the hierarchy's member tree breadth first. A name index for
 * lookups is built from that array on the first lookupChild call, and both caches are transient.
 */
package kd.bos.algo.olap.impl;

import java.util.Iterator;
import java.util.LinkedList;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.Property;
import kd.bos.algo.olap.collection.DefaultListFactory;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.def.LevelDef;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.type.LevelType;
import kd.bos.algo.olap.mdx.type.Type;
import kd.bos.algo.olap.util.UniqueNameUtil;

public class LevelImpl extends CubeElementBase implements Level {
    public static final long serialVersionUID = 348765589877547547L;
    private transient String uniqueName;
    HierarchyImpl hie;
    byte levelType = 0;
    byte depth = 0;
    PropertyImpl[] props;
    LevelImpl child;
    LevelImpl parent;

    LevelImpl() {
    }

    public Property[] getMemberProperties() {
        return this.props;
    }

    public Level getChildLevel() {
        return this.child;
    }

    /**
     * Returns the existing child level if there is one. Otherwise it creates a child at depth+1
     * that shares this level's hierarchy, level type and property array, and raises the hierarchy
     * depth when needed. For example, a level at depth 1 creates a child at depth 2 named Level
     * #3.
     */
    LevelImpl createChildLevel() {
        if (this.child == null) {
            this.child = new LevelImpl();
            this.child.hie = hie;
            this.child.levelType = levelType;
            this.child.depth = (byte)(depth + 1);
            this.child.props = props;
            this.child.parent = this;
            this.child.name = "Level #" + (depth + 1);

            if (this.child.hie.depth < depth+1) {
                this.child.hie.depth = depth + 1;
            }
        }
        //if this level already has a child level, do nothing.
        return this.child;
    }

    public Level getParentLevel() {
        return this.parent;
    }

    public Hierarchy getHierarchy() {
        return this.hie;
    }

    public byte getDepth() {
        return depth;
    }

    public byte getLevelType() {
        return this.levelType;
    }

    public Type getExpType() {
        return new LevelType(hie, this);
    }

    public int getCategory() {
        return 4;
    }

    private transient MemberImpl[] members = null;

    private transient MemberIndex memberIndex;

    /**
     * Only the first call builds the array, and later calls keep the cached one.
     */
    public void createMembers() {
        if (members != null) {
            return;
        }

        IMemberList result = DefaultListFactory.instance.createMemberList();

        LinkedList<MemberImpl> queue = new LinkedList<>();
        if (hie.getMembers() != null) {
            Iterator<MemberImpl> iter = hie.getMembers().iterator();
            while (iter.hasNext()) {
                queue.add(iter.next());
            }
        }
        // Walks breadth first from the hierarchy's top members. A member at this level's depth is
        // collected, a member one level above adds its children straight to the result, and a
        // shallower member enqueues its children, while deeper members are dropped. For depth 2, a
        // depth-0 root enqueues its children, and each of those depth-1 members then adds its own
        // children to the result.
        while (queue.size() > 0) {
            MemberImpl m = queue.removeFirst();
            int memberDepth = m.getLevel().getDepth();
            if (memberDepth == this.depth) {
                result.add(m);
            } else if (memberDepth < this.depth) {
                MemberImpl[] children = m.getChildren();
                if (children != null) {
                    if (memberDepth == this.depth - 1) {
                        for (int i = 0; i < children.length; i++) {
                            result.add(children[i]);
                        }
                    } else {
                        for (int i = 0; i < children.length; i++) {
                            queue.add(children[i]);
                        }
                    }
                }
            }
        }

        members = new MemberImpl[result.size()];
        result.toArray(members);
    }


    public IMemberList getMemberList() {
        if (members == null) {
            createMembers();
        }

        // Each call wraps the cached array in a new list from the factory.
        return DefaultListFactory.instance.createMemberList(members);
    }

    public OlapElement lookupChild(SchemaReader schemaReader, String name) throws OlapException {
        // The first lookup builds the index from every member and returns the last member whose
        // name matches, because the scan continues after a hit. Later lookups go through the
        // index.
        if (memberIndex == null) {
            memberIndex = new MemberIndex(false);
            if (members == null) {
                createMembers();
            }
            MemberImpl found = null;
            for (int i = 0; i < members.length; i++) {
                MemberImpl m = members[i];
                memberIndex.put(m.getName(), m);
                if (m.getName().equals(name)) {
                    found = m;
                }
            }
            return found;
        }
        return memberIndex.get(name);
    }


    public String getUniqueName() {
        if (uniqueName == null) {
            uniqueName = UniqueNameUtil.makeUniqueName(hie, getName());
        }
        return uniqueName;
    }

    public boolean isAll() {
        return levelType == Level.ALL;
    }

    public boolean isMeasures() {
        return levelType == Level.MEASURES;
    }

    public Dimension getDimension() {
        return this.getHierarchy().getDimension();
    }

    /**
     * An unnamed level is called All when it is the all level, otherwise Level # followed by its
     * one-based depth, so depth 0 gives Level #1.
     */
    public String getName() {
        String name = super.getName();
        if (name == null) {
            if (isAll()) {
                return "All";
            } else {
                return "Level #" + (depth + 1);
            }
        }
        return name;
    }

    public boolean isInner() {
        return false;
    }

    public LevelDef getLevelDef() {
        return null;
    }
}

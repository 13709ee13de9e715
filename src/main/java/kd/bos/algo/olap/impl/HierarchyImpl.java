/*
 * Holds one hierarchy of a dimension: its levels, its root members and lookups by name.
 * HierarchyFetch sets the root members, which are indexed by name in a MemberIndex. lookupChild
 * tries levels first, then members. Names that InnerMemberFactory recognises go to inner members,
 * which are created lazily and cached by upper-case name. Each new inner member takes the next
 * global order from memberCount and is registered in the dimension's order map, like built
 * members. A real-children view that leaves out fake members is built on first request.
 */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Engine;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.InnerMemberFactory;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.DefaultListFactory;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.CacheType;
import kd.bos.algo.olap.mdx.Formula;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.type.HierarchyType;
import kd.bos.algo.olap.mdx.type.Type;

public class HierarchyImpl extends CubeElementBase implements Hierarchy {
    
    public static final long serialVersionUID = 3214563898477547547L;
    
    DimensionImpl dim;
    LevelImpl[] levels;

    /**
     * Root members: the single all member when the definition has one, otherwise the top-level
     * members. addInnerMemberToMembers may append to it.
     */
    private MemberImpl[] members;
    /**
     * Set from the build count and then raised by one for each new inner member, so it also serves
     * as the next free global order.
     */
    int memberCount;
    
    /**
     * Stays null until buildRealChildren runs with root members present.
     */
    MemberImpl[] realChildren;
    int realMemberCount;
    
    int depth;
    
    int ordinal = -1;
    String subName;
    String subCaption;
    
    //cache
    String uniqueName;
    private MemberIndex memberIndex;
    private Member defaultMember;
    private MemberImpl nullMember;

    /**
     * Name, unique name and caption come from the dimension, and a sub caption is appended after a
     * dot. For example, "Region" with sub caption "East" gives "Region.East".
     */
    public HierarchyImpl(DimensionImpl dim, String subName, String subCaption) {
        this.dim = dim;
        this.subName = subName;
        this.subCaption = subCaption;
        this.name = dim.getName();
        this.uniqueName = dim.getUniqueName();
        this.caption = dim.getCaption();
        if(subCaption != null) {
            this.caption += "." + subCaption;
        }
        memberIndex = new MemberIndex(dim.isMeasureDimension());
    }
    
    @Override
    public String getUniqueName() {
        return uniqueName;
    }


    @Override
    public Dimension getDimension() {
        return dim;
    }


    @Override
    public Level[] getLevels() {
        return levels;
    }


    @Override
    public int getOrdinal() {
        return ordinal;
    }

    
    public int getMemberCount() {
        return memberCount;
    }

    
    public int getDepth() {
        return depth;
    }


    /**
     * Reads the hasAll property, with true as the default passed to getProperty.
     */
    public boolean hasAll() {
        return (Boolean) this.getProperty("hasAll", Boolean.TRUE);
    }


    /**
     * With an all level, or in the measure dimension, the first root member is the default;
     * otherwise the inner V$ALL member is. The result is cached, but with no root members nothing
     * is cached and null is returned, so a later call tries again.
     */
    public Member getDefaultMember() {
        if(defaultMember == null) {
            if(hasAll() || getDimension().isMeasureDimension()) {
                Member[] ms = members;
                if(ms != null && ms.length > 0) {
                    defaultMember = ms[0];
                }
            } else {
                defaultMember = getInnerAllMember();
            }
        }
        return defaultMember;
    }


    /**
     * Only this array is indexed; members appended later by addInnerMemberToMembers are not found
     * through memberIndex.
     */
    public void setMembers(MemberImpl[] members) {
        this.members = members;
        for (int i = 0; i < members.length; i++) {
            memberIndex.put(members[i].getName(), members[i]);
        }
    }

    public MemberImpl[] getRootMembers() {
        return members;
    }
    
    public IMemberList getMembers() {
        return DefaultListFactory.instance.createMemberList(members);
    }

    public Type getExpType() {
        return new HierarchyType(this);
    }

    public int getCategory() {
        return 3;
    }

    /**
     * Created once, on the first level, so levels must be set before the first call.
     */
    public Member getNullMember() {
        if(nullMember == null) {
            nullMember = new MemberImpl();
            nullMember.memberType = Member.NULL;
            nullMember.level = this.levels[0];
            nullMember.setName("#NULL");
        }
        return nullMember;
    }

    /**
     * Matching ignores case. The inner level is checked first, but only once getInnerLevel has
     * created it.
     */
    public LevelImpl lookupLevel(String name) {
        if (name == null)
                return null;
        if(innerLevel != null && innerLevel.getName().equalsIgnoreCase(name))
            return innerLevel;
        for (int i = 0; i < levels.length; i++) {
            if (name.equalsIgnoreCase(this.levels[i].getName()))
                return this.levels[i];
        }
        return null;
    }
    
    /**
     * These fields are transient, so after deserialisation they are null and the lazy getters
     * rebuild them.
     */
    private transient HashMap innerMembers = null; 
    private transient LevelImpl innerLevel;
    private transient String allMemberName;
    private transient String allMemberCaption;
    
    private Map getInnerMembers() {
        if (innerMembers == null) {
            innerMembers = new HashMap(2, 1);
        }

        return innerMembers;
    }
    

    public LevelImpl getInnerLevel() {
        if(innerLevel == null)
            innerLevel = InnerMemberFactoryImpl.createInnerLevel(this); 
        return innerLevel;
    }


    /**
     * A level wins over a member with the same name.
     */
    public OlapElement lookupChild(SchemaReader schemaReader, String name) throws OlapException {
        OlapElement r = lookupLevel(name); 
        if(r != null)
            return r;
        return lookupMember(schemaReader, name);
    }

    
    public Member getInnerAllMember() {
    	return lookupInnerMember("V$ALL");
    }


	public Member getInnerOtherMember() {
    	return lookupInnerMember("V$OTHER");
	}

	/**
	 * Keys are upper-cased, so lookups ignore case. For example, after a build of 10 members the
	 * first new inner member gets global order 10 and memberCount becomes 11. lookupMember only
	 * calls this for names InnerMemberFactory.exists accepts.
	 */
	public Member lookupInnerMember(String name) {
		Map map = getInnerMembers();
        Object member = map.get(name.toUpperCase());
        if (member == null) {
            member = InnerMemberFactoryImpl.createInnerMember(this, name);
            MemberImpl impl = (MemberImpl) member;
            impl.globalOrder = memberCount ++;
            dim.mapOrderToMember.put(impl.globalOrder, impl);
            map.put(name.toUpperCase(), member);
        }
		return (Member)member;
	}


    public OlapElement lookupMember(SchemaReader schemaReader, String name) throws OlapException {
        if(InnerMemberFactory.exists(name)) {
            return lookupInnerMember(name);
        }
        return memberIndex.get(name);
    }


    public Object[] getChildren() {
        return members;
    }




    /**
     * Built as "All " plus the hierarchy name and cached.
     */
    public String getAllMemberName() {
        if(allMemberName == null) {
            allMemberName = "All " + getName();
        }
        return allMemberName;
    }

    /**
     * The allMemberCaption property wins; otherwise the caption is the locale's resource prefix
     * followed by this hierarchy's caption, and the result is cached.
     */
    public String getAllMemberCaption() {
        if(allMemberCaption == null) {
            allMemberCaption = (String) getProperty("allMemberCaption");
        }
        if(allMemberCaption == null) {
            allMemberCaption = Engine.getResource(Locale.getDefault(), "allMemberCaptionPrefix") + getCaption();
        }
        return allMemberCaption;
    }
    
    /**
     * In the measure dimension the dimension's caption is used, so no sub caption is appended.
     */
    public String getCaption() {
        if(dim.isMeasureDimension()) {
            return dim.getCaption();
        } else {
            return super.getCaption();
        }
    }
    
    public Hierarchy getHierarchy() {
        return this;
    }

    /**
     * Creates the member on the first level, with no parent and no cache type.
     */
    public Member createMember(String name, String caption, Formula formula,
            boolean calculatedInSchema) {
        return createMember(null, this.levels[0], name, caption, formula, null, calculatedInSchema);
    }

    public Member createMember(Member parent, Level level, String name, String caption, Formula formula,
            CacheType cacheType, boolean calculatedInSchema) {
        return new CalculatedMemberImpl(parent, level, name, caption, formula, cacheType, calculatedInSchema);
    }


    public boolean isAggregate() {
        return true;
    }

    public Member createSlicerCompoundMember(int ordinal, Member[] childMembers) {
        return null;
    }

	public String getSubName() {
		return subName;
	}

	/**
	 * Copies the roots into an array one longer with the member last. It needs members set, and it
	 * does not index the new member by name.
	 */
	void addInnerMemberToMembers(MemberImpl member) {
        MemberImpl[] members2 = new MemberImpl[members.length + 1];
        System.arraycopy(members, 0, members2, 0, members.length);
		members2[members.length] = member;
        this.members = members2;
	}

    public MemberImpl[] getRealChildren() {
        return realChildren;
    }
    
    /**
     * Runs only once, and only when root members exist. Each root builds its own real children
     * first, and only roots that are not fake go into the list.
     */
    public void buildRealChildren() {
        if (realChildren != null){
            return;
        }
        if (members == null){
            return;
        }
        ArrayList<MemberImpl> list = new ArrayList<>();
        for (MemberImpl m : members){
            if (m.realChildren == null){
                m.buildRealChildren();
            }
            if (m.isFake() == false){
                list.add(m);
            }
        }
        realChildren = list.toArray(new MemberImpl[list.size()]);
    }
}

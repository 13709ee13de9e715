/*
 * Base for MDX query results that holds the query, the result axes, an optional slicer axis and
 * overflow information. getMembers gathers all the members that address one cell across the slicer
 * and every axis.
 */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.olap.MdxResult;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.Position;
import kd.bos.algo.olap.ResultOverflowInfo;
import kd.bos.algo.olap.mdx.MdxQuery;

public abstract class MdxResultBase implements MdxResult {
	private static final long serialVersionUID = -3735088255668404874L;
	protected transient MdxQuery query;
    protected final AxisImpl[] axes;
    protected AxisImpl slicerAxis;
    
    private ResultOverflowInfo overflowInfo;
    
    protected MdxResultBase(MdxQuery query, AxisImpl[] axes) {
        this.query = query;
        this.axes = axes;
    }
    
    public MdxQuery getQuery(){
        return query;
    }
    
    public AxisImpl[] getAxes(){
        return axes;
    }
    
    public AxisImpl getSlicerAxis(){
        return slicerAxis;
	}

    public void close() {
    }
    
    public ResultOverflowInfo getOverflowInfo(){
    	return overflowInfo;
    }
    
    public void setOverflowInfo(ResultOverflowInfo overflowInfo){
    	this.overflowInfo = overflowInfo;
    }
    
    protected Member[] getMembers(int[] pos){
    	List<Member> list = new ArrayList<Member>();
    	// The index starts at -1 so the slicer axis is read first at position 0, then each axis at
    	// its index from pos, which needs one entry per axis. For two axes and pos {3,5}, members
    	// come from slicer position 0, then axis 0 position 3, then axis 1 position 5.
    	for(int i=-1;i<axes.length;i++){
        	AxisImpl axis = slicerAxis;
        	int index = 0;
        	if(i>=0){
        		axis = axes[i];
        		index = pos[i];
        	}
        	Position position = axis.getPosition(index);
        	Member[] members = position.getMembers();
        	for(int j=0;j<members.length;j++){
        		list.add(members[j]);
        	}
        }
    	Member[] ms = new Member[list.size()];
    	list.toArray(ms);
    	return ms;
    }
}

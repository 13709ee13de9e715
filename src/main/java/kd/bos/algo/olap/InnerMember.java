package kd.bos.algo.olap;

/**
 * <p> Description: 用于ALL层级上的成员 </p>
 */
public interface InnerMember extends Member {

}// ~

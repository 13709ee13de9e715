package kd.bos.algo.olap;

/**
 * Subtype of Member that adds only a unique-name prefix constant.
 */
public abstract interface SlicerCompoundMember extends Member {
	public static final String PREX_UNIQUENAME = "V$SLICERCOMPOMPOUNDMEMBER";
}

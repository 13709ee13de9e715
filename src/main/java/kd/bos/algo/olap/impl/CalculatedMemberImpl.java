/*
 * A member whose value comes from an MDX formula instead of stored data. Solve order, format
 * string, visibility and expression are all read from its Formula. Caption, cache type and the
 * schema flag are fixed when it is constructed.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.CalculatedMember;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.mdx.CacheType;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.Formula;
import kd.bos.algo.olap.mdx.Literal;

public class CalculatedMemberImpl extends MemberImpl implements CalculatedMember {

	private static final long serialVersionUID = 971198040400068932L;

	private final CacheType cacheType;
    private final Formula formula;
    private boolean calculatedInSchema;

    /**
     * The parent and level must be the MemberImpl and LevelImpl classes, because they are cast on
     * assignment.
     */
    public CalculatedMemberImpl(final Member parentMember, final Level level, final String name, final String caption,
			final Formula formula, final CacheType cacheType, boolean calculatedInSchema) {
		this.parent = (MemberImpl)parentMember;
		this.level= (LevelImpl)level;
		this.name = name;
		this.caption = caption;
		this.formula = formula;
		this.cacheType = cacheType;
		this.calculatedInSchema=calculatedInSchema;
		// measure members keep their existing type bits and get the measure flag
		if (level.getDimension().isMeasureDimension()) {
			memberType |= Member.MEASURE;
		}else{
			// Outside the measure dimension, any type bits already set are overwritten, so the
			// member becomes a plain standard member.
			memberType = Member.STANDARD;
		}
	}

	@Override
	public int getSolveOrder() {
		return formula.getSolveOrder();
	}

	@Override
	public String getFormatString() {
		// Either spelling of the format-string property is accepted; a found value must be a
		// Literal, because it is cast before its string is read.
		final Exp exp = formula.getMemberProperty(new String[]{"formatString", "FORMAT_STRING"});
		return (exp == null) ? null : ((Literal)exp).stringValue();
	}

	@Override
	public boolean isVisible() {
		final Object o = formula.getMemberProperty("visible");
		if (o == null) {
			return super.isVisible();
		}
		// Only a Literal whose text is "false", in any letter case, hides the member; any other
		// value, such as "0", leaves it visible.
		if ((o instanceof Literal) && "false".equalsIgnoreCase(((Literal)o).stringValue())) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isCalculated() {
		return true;
	}

	@Override
	public boolean isCalculatedInSchema() {
		return calculatedInSchema;
	}

	public Exp getExpression() {
		return formula.getExp();
	}

	@Override
	public Formula getFormula() {
		return formula;
	}

	@Override
	public CacheType getCacheType() {
		return cacheType;
	}
	
	@Override
	public String getCaption() {
		// Falls back to the name when no caption was given.
		if(caption!=null){
			return caption;
		}
		return name;
	}
	
	/**
	 * Stays at Double.MAX_VALUE until setOrdinal2 assigns a value.
	 */
	private double ordinal2 = Double.MAX_VALUE;
	@Override
	public double getOrdinal2() {
		return ordinal2;
	}

	@Override
	public void setOrdinal2(final double ordinal2) {
		this.ordinal2 = ordinal2;
	}
}

/*
 * Holds a dimension, an optional level and a property name. It hands itself to a resolver for
 * resolution and writes itself back as a dotted MDX identifier.
 */
package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.util.UniqueNameUtil;

/**
 * Dimension property like
 * <code>[WAREHOUSE].[STORE MANAGER]</code>.
 */
public class DimensionProperty extends QueryObject {
    private Dimension dimension;
    private Level level;
    private String property;

    /**
     * Constructs a DimensionProperty.
     *
     * @param dimension Dimension
     * @param level Level, or null to refer to whole dimension
     * @param property Property
     */
    public DimensionProperty(Dimension dimension, Level level, String property)
    {
        this.dimension = dimension;
        this.level = level;
        this.property = property;
    }

    public Dimension getDimension()
    {
        return dimension;
    }

    public Level getLevel()
    {
        return level;
    }

    public String getProperty()
    {
        return property;
    }

    /**
     * The work is done by the resolver's DimensionProperty overload. This package-private entry
     * lets code in this package start it without knowing the resolver's concrete type.
     */
    void resolve(ExpResolver resolver) throws OlapException
    {
        resolver.resolve(this);
    }

    /**
     * Each name is quoted by UniqueNameUtil, and the parts are joined with dots, in the order
     * dimension, level, property.
     */
    public String toMdx()
    {
        final StringBuilder sb = new StringBuilder();
        UniqueNameUtil.quoteMdxIdentifier(dimension.getName(),sb);
        sb.append(".");
        // A null level means the whole dimension, so both the level part and its dot are left out,
        // giving two parts instead of three.
        if (level != null)
        {
        	UniqueNameUtil.quoteMdxIdentifier(level.getName(),sb);
            sb.append(".");
        }
        UniqueNameUtil.quoteMdxIdentifier(property,sb);
        return sb.toString();
    }
}

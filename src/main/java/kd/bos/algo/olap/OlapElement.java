/*
 * Common contract for named OLAP objects: name, unique name and caption, and string-keyed
 * properties read with or without a default. It also gives child lookup by name through a
 * SchemaReader and links to the owning hierarchy and dimension.
 */
package kd.bos.algo.olap;

import java.io.Serializable;

import kd.bos.algo.olap.mdx.SchemaReader;

public interface OlapElement
  extends Serializable
{
  public abstract String getName();

  public abstract String getUniqueName();

  public abstract String getCaption();

  public abstract OlapElement lookupChild(SchemaReader schemaReader, String name)
    throws OlapException;

  public abstract String[] getPropertyNames();

  public abstract void setProperty(String name, Object value);

  public abstract Object getProperty(String name);

  public abstract Object getProperty(String name, Object defaultValue);

  public abstract Hierarchy getHierarchy();

  public abstract Dimension getDimension();
}

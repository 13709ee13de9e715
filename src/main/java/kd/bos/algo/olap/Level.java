/*
 * Describes one level of a hierarchy. It links to the hierarchy it belongs to and to the levels
 * above and below it, and gives its depth, its member properties and a byte level-type code taken
 * from the constants declared here.
 */
package kd.bos.algo.olap;

import kd.bos.algo.olap.def.LevelDef;

public interface Level
  extends OlapElement
{
  public static final String MEASURES_LEVEL_NAME = "MeasuresLevel";

  /**
   * Level-type codes returned by getLevelType. MEASURES and ALL are negative, apart from STANDARD
   * (0), and the time granularities run from YEARS (2) to SECONDS (10); 1 is not assigned.
   */
  public static final byte MEASURES = -2;
  public static final byte ALL = -1;
  public static final byte STANDARD = 0;
  public static final byte YEARS = 2;
  public static final byte QUARTERS = 3;
  public static final byte MONTHS = 4;
  public static final byte WEEKS = 5;
  public static final byte WEEK_DAYS = 6;
  public static final byte DAYS = 7;
  public static final byte HOURS = 8;
  public static final byte MINUTES = 9;
  public static final byte SECONDS = 10;

  public abstract Property[] getMemberProperties();

  public abstract Level getChildLevel();

  public abstract Level getParentLevel();

  public abstract Hierarchy getHierarchy();

  public abstract byte getDepth();

  public abstract byte getLevelType();

  public abstract LevelDef getLevelDef();

  public abstract boolean isAll();

  public abstract boolean isMeasures();

  public abstract boolean isInner();
}

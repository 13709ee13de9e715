/*
 * Holds switches for building and querying cubes as public mutable fields, so each instance
 * carries its own settings. Only the two storage-policy names are static.
 */
package kd.bos.algo.olap;

public class OlapConfig
{
  /**
   * Static but not final, so assigning one changes it for every instance. STORAGE_POLICY copies
   * STORAGE_MEMORY's value when each instance is created.
   */
  public static String STORAGE_MEMORY = "Memory";
  public static String STORAGE_INDEXED = "Indexed";

  public boolean BUILD_FACT_IGNORENULLOTHER = true;
  public boolean BUILD_AUTOJOINFACTSQL = true;
  public boolean BUILD_FULL_TOTAL = false;
  public boolean BUILD_FULL_TREE = false;
  public String STORAGE_POLICY = STORAGE_MEMORY;
  public RollupPolicy rollupPolicy;
  public boolean supportSelfData = false;
  public boolean useSelfData = false;
  public boolean useLastData = false;
  public boolean multiThreadWhenPartitionBuild = true;
  public boolean FOREAS = false;

  public boolean onlyRollupCubes = false;
  public boolean checkLoopDependence = false;

  public int CUBE_CALC_CACHE_MAXSIZE = 2000000;
  public boolean keepAxisInMdxResult = false;
}

package kd.bos.algo.olap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Lets an object write its state to an ObjectOutputStream and read it back, with restore also
 * given a caller-supplied context. Restore must read in the order store wrote.
 */
public abstract interface Persistable
{
  public abstract void store(ObjectOutputStream out)
    throws IOException;

  public abstract void restore(ObjectInputStream in, Object context)
    throws IOException;
}

/*
 * Wraps a string so equality and hashing ignore case, by lower-casing it once at construction; it
 * suits case-insensitive map keys.
 */
package kd.bos.algo.olap.util;

import java.io.Serializable;
import java.util.Objects;

public class IgnoreCaseString implements Serializable{
    private static final long serialVersionUID = 4930645724039125782L;
    private String inner;
    
    public IgnoreCaseString(String str) {
        if (str==null)
            inner=null;
        else
            inner=str.toLowerCase();
    }
    
    public int hashCode() {
        // Wrapped nulls all hash to -1 and equal each other through Objects.equals.
        if (inner==null)
            return -1;
    
        return inner.hashCode();
    }
    
    public boolean equals(Object obj) {
        if (obj==null) 
            return false;
        
        if (obj instanceof IgnoreCaseString)
            return Objects.equals(((IgnoreCaseString)obj).inner, inner);
        else
            return false;
        
    }
    
    public String toString(){
        return inner;
    }
}

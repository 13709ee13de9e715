/*
 * Builds and takes apart unique names made of backtick-quoted segments joined by dots, such as
 * `dim1`.`cat`.`sub`. The builders wrap each name in backticks and append it after a parent's
 * unique name; explode and splitUniqueName reverse this into bare segments, and createUniqueName
 * joins segments again, quoting only those not already starting with a backtick. The conversion
 * and extraction helpers chain these: split or explode, adjust the segment array, then rejoin.
 */
package kd.bos.algo.olap.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.OlapException;

/**
 * 与uniquename相关处理工具  格式为  `dim1`.`cat`.`sub`,最终使用名`sub`
 */
public class UniqueNameUtil {

    public static final String MDX_QUOTE_LEFT_STANDARD = "[";
    public static final String MDX_QUOTE_RIGHT_STANDARD = "]";
    /**
     * Backticks delimit every segment built and parsed in this class; a backtick inside a name is
     * not escaped.
     */
    public static final String MDX_QUOTE_LEFT = "`";
    public static final String MDX_QUOTE_RIGHT = "`";
    public static final char MDX_QUOTE_LEFT_CHAR = '`';
    public static final char MDX_QUOTE_RIGHT_CHAR = '`';

    /**
     * With no parent the result is just the quoted name; otherwise the parent's full unique name,
     * a dot, and the quoted name.
     */
    public static String makeUniqueName(OlapElement parent, String name) {
        if (parent == null) {
            return quoteMdxIdentifier(name);
        }
        StringBuilder buf = new StringBuilder(64);
        buf.append(parent.getUniqueName());
        buf.append('.');
        buf.append(quoteMdxIdentifier(name)); //name必须引号化
        return buf.toString();
    }

    private static String quoteMdxIdentifier(String name) {
        return MDX_QUOTE_LEFT + name + MDX_QUOTE_RIGHT;
    }
    
    public static void quoteMdxIdentifier(String name, StringBuilder sb) {
        sb.append(MDX_QUOTE_LEFT);
        sb.append(name);
        sb.append(MDX_QUOTE_RIGHT);
    }

    /**
     * Same as the OlapElement form but takes the parent's name as text: parent "`dim1`" and name
     * "cat" give "`dim1`.`cat`".
     */
    public static String makeUniqueName(String parentUniqueName, String name) {
    	if (parentUniqueName == null) {
    		return quoteMdxIdentifier(name);
    	}
    	StringBuilder buf = new StringBuilder(64);
    	buf.append(parentUniqueName);
    	buf.append('.');
    	buf.append(quoteMdxIdentifier(name)); //name必须引号化
    	return buf.toString();
    }

    public static String makeUniqueName(String name) {
        return quoteMdxIdentifier(name)
        ;
    }
    
    /**
     * 按层级展开parent各级成员名称，最后一位为name
     */
    public static String[] explode(Member parent, String name) {
    	// The array has depth+2 slots: each ancestor is written at the index of its own depth
    	// while walking up, and name takes the last slot. For a parent at depth 1 under a root at
    	// depth 0 the result is [root, parent, name].
    	int depth = parent.getDepth();
    	String[] ret = new String[depth+2];
    	
    	ret[ret.length-1] = name;
    	
    	while(parent != null) {
    		ret[parent.getDepth()] = parent.getName();
    		parent = parent.getParentMember();
    	} 

    	return ret;
    }
    
    /**
     * 1. 不含`且不含. 认为是单维度
     * 2. 以`...`开头 与下一个`之间有一个. 则认为是多维度
     * 3. 单维度也认为是第0维度
     * @throws OlapException 
     */
    public static String[] explode(String s) throws OlapException {
    	// Scans segment by segment: each must open with a backtick, ends at the next "`." or else
    	// at the last backtick, and must be followed by '.' or the end; i = j+2 then lands on the
    	// next opening backtick. For "`dim1`.`cat`" this finds j=5 then j=11 and returns [dim1,
    	// cat]. Text like "a.b" fails at once because it does not start with a backtick.
    	s=s.trim();
    	if (s.indexOf(MDX_QUOTE_LEFT) < 0 && s.indexOf(".") < 0) {
    		return new String[]{s};
    	}
    	
    	List list = new ArrayList(16);
    	for(int i = 0, j;i < s.length();i = j+2) {
    		if (s.charAt(i) != MDX_QUOTE_LEFT_CHAR) {
    			throw new OlapException("Invalid member:" + s);
    		}
    		j = s.indexOf("`"+".", i+1);
    		if (j == -1) {
    			j = s.lastIndexOf(MDX_QUOTE_RIGHT);
    		}
    		if (j <= i) {
    			throw new OlapException("Invalid member:" + s);
    		}
    		String sub = s.substring(i + 1, j);
    		list.add(sub);
    		if (j + 1 < s.length()) {
    			if (s.charAt(j+1) != '.') {
    				throw new OlapException("Invalid member:" + s);
    			}
    		}
    	}
    	
    	return (String[])list.toArray(new String[list.size()]);
    }

	/**
	 * Strips one backtick from each end only when both ends have one; otherwise the input is
	 * returned unchanged.
	 */
	public static String trimBracketsAround(String orig)
    {
        if (orig.startsWith("`") && orig.endsWith("`"))
        {
            return orig.substring(1, orig.length() - 1);
        }
        return orig; // means no trim doing
    }

	/**
	 * 直接将names数组按uniqueName规则拼回去
	 */
    public static String createUniqueName(String names[])
    {
        return createUniqueName(names, -1);
    }
    
    
    /**
     * Parses, strips any leftover outer backticks from each segment and rejoins them quoted, so
     * "dim" becomes "`dim`". A parse failure prints the stack trace and returns null instead of
     * throwing.
     */
    public static String convertToStandUniqueName(String uniqueName)
    {
    	String strs [];
    	try{
    		strs=explode(uniqueName); //名称解析 不接受中括号命名 即 不应该出现[ ]之类字符
    	}catch(OlapException e){
    		e.printStackTrace();
    		return null;
    	}
    	for (int i = 0; i < strs.length; i++)
        {
    		strs[i]=trimBracketsAround(strs[i]);
        }
 
    	return createUniqueName (strs);
    }
    
    /**
     * Requotes the first segment: "`d`.`c`" gives "`d`". Input not wrapped in backticks comes back
     * whole, inside backticks.
     */
    public  static String extractDimUniqueName(String uniqueName)
    {
    	String strs []=splitUniqueName(uniqueName);
    	
    	return MDX_QUOTE_LEFT+strs[0]+MDX_QUOTE_RIGHT;
	}

    /**
     * Drops the last segment, but only when there are at least three: "`d`.`a`.`b`" gives
     * "`d`.`a`", while a two-segment name gives null.
     */
    public static String parentFromUName(String uName)
    {
        String strs[] = splitUniqueName(uName);
        int n = strs.length;
        if (n < 3)
            return null;      
        return createUniqueName(strs, n - 1);
    }


    /**
     * Input that does not both start and end with a backtick is returned as a one-element array of
     * the original, untrimmed string. Otherwise the outer backticks are removed and the rest is
     * split on the "`.`" pattern between segments.
     */
    public static String[] splitUniqueName(String uniqueName)
    {
    	String str=uniqueName.trim();
    	
    	int l2 = str.length() - 1;
        if (!(str.charAt(0) == MDX_QUOTE_LEFT_CHAR && str.charAt(l2) == MDX_QUOTE_RIGHT_CHAR))
        {
        	return new String[]{uniqueName};
        }
        
    	str=str.substring(1, l2);
        return str.split("`"+"."+"`");
    }
    
    /**
     * A count of zero or less means every segment; otherwise only the first n are joined, as
     * parentFromUName does with n-1. ["d", "`a`", "b"] with n=2 gives "`d`.`a`", since "`a`"
     * already starts with a backtick and is not quoted again.
     */
    public static String createUniqueName(String strs[], int n)
    {
        if (n <= 0)
        {
            n = strs.length;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
        {
            if (i > 0)
            {
                sb.append('.');
            }
            if (strs[i].startsWith("`"))
            {
                sb.append(strs[i]); // 已以`开头，视为已引号化，不再加引号
            }
            else
            {
                sb.append("`").append(strs[i]).append("`");
            }
        }

        return sb.toString();
    }
    
}

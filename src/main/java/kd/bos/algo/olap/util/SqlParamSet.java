/*
 * Collects positional SQL parameter values in one unordered set, each stored as an Entity holding
 * a 1-based position, a type code and the value. Values arrive either by explicit position through
 * the set* methods, which replace any entry already at that position, or by appending through the
 * add* methods, which take the position after the current count. The set is then used in one of
 * two ways: putToStatement binds each entry to a PreparedStatement with the setter chosen by its
 * type code, and getSqlWithParams writes formatted literals in place of the unquoted question
 * marks of an SQL string. getParams and addParams expect positions to run from 1 to size without
 * gaps.
 */
package kd.bos.algo.olap.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SqlParamSet implements Serializable
{
    /**
     * Up to ten fraction digits, trailing zeros dropped, and Locale.ROOT keeps '.' as the
     * separator: 2.0 gives "2", 1.5 gives "1.5".
     */
    private final DecimalFormat df = new DecimalFormat("0.##########", new DecimalFormatSymbols(Locale.ROOT));
    /**
     * Type codes stored in Entity.type; putToStatement picks the JDBC setter from them, and any
     * code without its own case, such as TYPE_BIGDECIMAL, is bound as a plain object.
     */
    private static final int TYPE_OBJECT = 0;

    private static final int TYPE_STRING = 1;

    private static final int TYPE_INT = 2;

    private static final int TYPE_BIGDECIMAL = 3;

    private static final int TYPE_DATE = 4;

    private static final int TYPE_TIMESTAMP = 5;

    private static final int TYPE_DATETIME = 6;

    private static final int TYPE_BYTES = 7;
    
    /**
     * Holds Entity objects; a HashSet keeps no order, so every reader looks entries up by position
     * rather than by iteration order.
     */
    private Set params = new HashSet();
    
    /**
     * One parameter: its 1-based placeholder position, type code and value. equals compares only
     * the position, while hashCode mixes the value's hash with 37 times the position.
     */
    private static class Entity implements Serializable {
        Entity(int position, Object value) {
            this(TYPE_OBJECT, position, value);
        }
        
        Entity(int type, int position, Object value) {
            this.type = type;
            this.position = position;
            this.value = value;
        }
        
        public boolean equals(Object o) {
            return (o instanceof Entity) && ((Entity)o).position == this.position;
        }
        
        public int hashCode() {
        	return (this.value == null ? 0 : this.value.hashCode())+37 * position;
        }
        
        public String toString() {
        	return position + "=" + this.value;
        }

        int type;
        int position;
        Object value;
    }
    
    public SqlParamSet() {
        
    }
    
    public SqlParamSet(Object[] params) {
        setParams(params);
    }
    
    /**
     * Lays the values out by position: a list of size() nulls is filled at index position-1, so
     * entries {2=b, 1=a} give [a, b]. A position outside 1..size() makes list.set throw
     * IndexOutOfBoundsException.
     */
    public Object[] getParams() {
    	Entity[] es = new Entity[params.size()];
    	params.toArray(es);
    	//校正一下数组位置
    	List list = new ArrayList(es.length);
    	for(int i = 0, n = es.length; i < n; i++) {
    		list.add(null);
    	}
    	for(int i = 0, n = es.length; i < n; i++) {
    		Entity e = es[i];
    		list.set(e.position - 1, e.value);
    	}
    	
        return list.toArray();
    }
    
    /**
     * Replaces all entries; element i of the array gets position i+1 with the untyped TYPE_OBJECT
     * code.
     */
    public SqlParamSet setParams(Object[] params) {
        this.clear();
        
        for(int i = 0, n = params.length; i < n; i++) {
            addObject(params[i]);
        }
        return this;
    }
    
    /**
     * Entries are bound in set order, which does not matter because each carries its own position.
     * A null value under the default case goes through setNull with Types.NULL; the typed cases
     * pass null straight to their setter.
     */
    public void putToStatement(PreparedStatement ps) throws SQLException {
        Iterator iter = this.params.iterator();
        while(iter.hasNext()) {
            Entity e = (Entity) iter.next();
            switch(e.type) {
                case TYPE_STRING:
                    ps.setString(e.position, (String)e.value);
                    break;
                case TYPE_INT:
                    ps.setInt(e.position, ((Integer)e.value).intValue());
                    break;
                // DATETIME keeps its time of day, as a Timestamp.
                case TYPE_DATETIME:
                	// The stored java.sql.Date is widened to a Timestamp from its millisecond
                	// value, so the time part reaches the statement, which setDate would not
                	// carry.
                	ps.setTimestamp(e.position, e.value == null ? null : new Timestamp(((java.sql.Date)e.value).getTime()));
    				break;
                case TYPE_DATE:
                    ps.setDate(e.position, (java.sql.Date)e.value);
                    break;
                case TYPE_TIMESTAMP:
                    ps.setTimestamp(e.position, (Timestamp)e.value);
                    break;
                case TYPE_BYTES:
                    ps.setBytes(e.position, (byte[])e.value);
                    break;
                default:
                    if (e.value == null) {
                        ps.setNull(e.position, Types.NULL);
                    } else {
                        ps.setObject(e.position, e.value);
                    }
                    break;
            }
        }
    }

    public String sql(Object sql) throws SQLException {
        return getSqlWithParams(sql.toString());
    }

    /**
     * Walks the SQL once, counting single quotes; a '?' seen while the count is even is outside a
     * literal and takes the next position. For "a=? and b='?'" with position 1 set to "x", the
     * result is "a='x' and b='?'". An escaped '' adds two to the count, so parity is kept.
     */
    public String getSqlWithParams(String sql) throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        char[] chs = sql.toCharArray();
        int quoteCount = 0;
        int position = 0;
        for(int i = 0; i < chs.length; i++) {
            char ch = chs[i];
            switch(ch) {
                case '\'':
                    quoteCount++;
                    sb.append(ch);
                    break;
                case '?':
                    if (quoteCount % 2 == 0) {
                        position++;
                        
                        // Linear search for the entry at this position; the first match is used.
                        Iterator iter = this.params.iterator();
                        boolean hasValue = false;
                        while(iter.hasNext()) {
                            Entity e = (Entity) iter.next();
                            if (e.position == position) {
                                sb.append(getFormatedValue(e.value));
                                hasValue = true;
                                break;
                            }
                        }
                        // A placeholder with no entry at its position aborts the whole call with a
                        // SQLException.
                        if (!hasValue) {
                            throw new SQLException("Not set parameter value yet @" + position + " with sql: " + sql);
                        }
                    } else {
                        sb.append(ch);
                    }
                    break;
                default:
                    sb.append(ch);
                    break;
            }
        }

        // Checked only after the loop, so an odd quote count rejects the statement even though all
        // placeholders were filled.
        if (quoteCount % 2 != 0) {
            throw new SQLException("Statement not close the quote:" + sql);
        }
        
        return sb.toString();
    }
    
    /**
     * Pattern has no zero padding on month, day or hour; one instance per SqlParamSet, shared by
     * every getFormatedValue call.
     */
    DateFormat f = new SimpleDateFormat("yyyy-M-d H:mm:ss");

    /**
     * Turns a value into an SQL literal: null becomes the word Null, strings are quoted,
     * java.util.Date and its java.sql subclasses go through to_date with pattern f, Double and
     * Float through df, byte arrays as hex, anything else by toString.
     */
    private String getFormatedValue(Object obj)
    {
        if (obj == null) {
            return "Null";
        }
        if (obj instanceof String) {
            // Single quotes inside the text are doubled, so O'Neil becomes 'O''Neil' and the quote
            // counting in getSqlWithParams stays balanced.
            return new StringBuilder().append("'").append(obj.toString().replace("'", "''")).append("'").toString();
        }
        if (obj instanceof java.util.Date) {
            StringBuilder sb = new StringBuilder("to_date('");
            sb.append(f.format((java.util.Date)obj));
            sb.append("')");
            return sb.toString();
        }

        if (obj instanceof Double) {
            return df.format(((Double)obj).doubleValue());
        }
        if (obj instanceof Float) {
            return df.format(((Float)obj).floatValue());
        }
        // Bytes as a hex literal, for example X'01AB'.
        if (obj instanceof byte[]) {
            StringBuilder sb = new StringBuilder("X'");
            for (byte b : (byte[])obj) {
                sb.append(String.format("%02X", b));
            }
            return sb.append("'").toString();
        }

        return obj.toString();
    }
    
    public void clear() {
        params.clear();
    }
    
    /**
     * Overwrites type and value of an existing entry at index in place; only when no entry has
     * that position is a new one added, so repeated calls for one index keep a single entry.
     */
    private SqlParamSet setValue(int type, int index, Object value) {
        Iterator iter = this.params.iterator();
        while(iter.hasNext()) {
            Entity e = (Entity) iter.next();
            if (e.position == index) {
                e.type = type;
                e.value = value;
                
                return this;
            }
        }
        
        params.add(new Entity(type, index, value));
        return this;
    }

    public SqlParamSet setObject(int index, Object value) {
        return setValue(TYPE_OBJECT, index, value);
    }
    
    public SqlParamSet setBytes(int index, byte[] value) {
        return setValue(TYPE_BYTES, index, value);
    }
    
    public SqlParamSet setString(int index, String value) {
        return setValue(TYPE_STRING, index, value);
    }
    
    public SqlParamSet setInt(int index, int value) {
        return setValue(TYPE_INT, index, value);
    }
    
    public SqlParamSet setBigDecimal(int index, BigDecimal value) {
        return setValue(TYPE_BIGDECIMAL, index, value);
    }
    
    public SqlParamSet setDate(int index, java.sql.Date value) {
        return setValue(TYPE_DATE, index, value);
    }
    
    public SqlParamSet setDateTime(int index, java.sql.Date value) {
        return setValue(TYPE_DATETIME, index, value);
    }
    
    public SqlParamSet setTimestamp(int index, Timestamp value) {
        return setValue(TYPE_TIMESTAMP, index, value);
    }
    
    /**
     * 将把sqlParams追加到本对象中  其参数索引将自动推算
     */
    public SqlParamSet addParams(SqlParamSet sqlParams) {
    	// Shifts each incoming position by the current count: with two entries here and positions
    	// 1 and 2 in sqlParams, they land at 3 and 4. Types are carried over unchanged.
    	int baseIndex = this.size();
    	Iterator iter = sqlParams.params.iterator();
    	while(iter.hasNext()) {
    		Entity e = (Entity)iter.next();
    		setValue(e.type, baseIndex + e.position, e.value);
    	}
    	return this;
    }

    /**
     * Position is size()+1, so successive adds on an empty set yield 1, 2, 3.
     */
    private SqlParamSet addValue(int type, Object value) {
        this.params.add(new Entity(type, params.size()+1, value));

        return this;
    }
    
    public SqlParamSet addObject(Object value) {
        return addValue(TYPE_OBJECT, value);
    }
    
    public SqlParamSet addBytes(byte[] value) {
        return addValue(TYPE_BYTES, value);
    }
    
    public SqlParamSet addString(String value) {
        return addValue(TYPE_STRING, value);
    }

    public SqlParamSet addInt(int value) {
        return addValue(TYPE_INT, value);
    }

    public SqlParamSet addBigDecimal(BigDecimal value) {
        return addValue(TYPE_BIGDECIMAL, value);
    }
    
    public SqlParamSet addDate(Date value) {
        return addValue(TYPE_DATE, value);
    }

    public SqlParamSet addDateTime(Date value) {
        return addValue(TYPE_DATETIME, value);
    }
    
    public SqlParamSet addTimestamp(Timestamp value) {
        return addValue(TYPE_TIMESTAMP, value);
    }
    
    /**
     * One "position=value" line per entry, in the set's iteration order.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Iterator iter = params.iterator();
        
        while(iter.hasNext()) {
            sb.append(iter.next()).append("\n");
        }
        
        return sb.toString();
    }
    
    public int size() {
        return this.params.size();
    }
}

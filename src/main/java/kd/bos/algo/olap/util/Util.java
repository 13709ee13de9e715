package kd.bos.algo.olap.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.olap.AvgValue;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.config.Config;
import kd.bos.algo.olap.def.LevelDef;

/**
 * Static helpers shared by the OLAP engine for tuples, value comparison, name quoting and
 * splitting, and time-level handling.
 */
public class Util {

    public static final BigDecimal oneDecimal = BigDecimal.valueOf(1.0);

    public static final BigDecimal negOneDecimal = BigDecimal.valueOf(-1.0);

    public static final BigDecimal zeroDecimal = BigDecimal.valueOf(0.0);

    public static final String[] emptyStringArray = new String[0];
    /**
     * Shared collator for the CHINA locale. Collator instances are not documented as thread-safe,
     * so concurrent callers share this one object.
     */
    public static Collator collator = Collator.getInstance(Locale.CHINA);

    /**
     * Renders members as "([u1],[u2])" using unique names; an empty array gives "()".
     */
    public static String toString(Member[] objects) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < objects.length; i++) {
            sb.append("[").append(objects[i].getUniqueName()).append("],");
        }
        // Drops the trailing comma.
        if (objects.length > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Same format as the Member overload but uses toString(). A null element throws
     * NullPointerException.
     */
    public static String toString(Object[] objects) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < objects.length; i++) {
            sb.append("[").append(objects[i].toString()).append("],");
        }
        if (objects.length > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * A Member or any non-array value counts as one; an Object[] counts as its length, so an empty
     * array gives 0.
     */
    public static int getArity(Object o) {
        if (o instanceof Member) {
            return 1;
        } else {
            if (o instanceof Object[]) {
                return (((Object[]) o).length);
            } else {
                return 1;
            }
        }
    }

    public static Member[] makeTuple(Member left, Member right) {
        return new Member[]{left, right};
    }

    /**
     * Appends right after all of left, so {a,b} plus c gives {a,b,c}.
     */
    public static Member[] makeTuple(Member[] left, Member right) {
        Member[] ms = new Member[left.length + 1];
        ms[left.length] = right;
        System.arraycopy(left, 0, ms, 0, left.length);
        return ms;
    }

    /**
     * Prepends left, so a plus {b,c} gives {a,b,c}.
     */
    public static Member[] makeTuple(Member left, Member[] right) {
        Member[] ms = new Member[right.length + 1];
        ms[0] = left;
        System.arraycopy(right, 0, ms, 1, right.length);
        return ms;
    }

    /**
     * Normalises a member or tuple to Member[]. A Member[] is returned as the same array, not a
     * copy.
     */
    public static Member[] toMemberArray(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Member[]) {
            return (Member[]) o;
        } else if (o instanceof Member) {
            return new Member[]{(Member) o};
        } else if (o instanceof Object[]) {
            Object[] os = (Object[]) o;
            Member[] ms = new Member[os.length];
            // arraycopy checks each element's type, so a non-Member element throws
            // ArrayStoreException.
            System.arraycopy(os, 0, ms, 0, os.length);
            return ms;
        }
        // Any other non-null type, such as a String, is rejected.
        throw new ClassCastException();
    }

    public static boolean isDescendentOrEqualTo(Member m1, Member m2) {
        if (m2 == null) {
            return false;
        }

        return isDescendentOrEqualTo(m1, m2.getUniqueName());
    }

    /**
     * Walks up the parent chain from m1 comparing unique names, so each step costs one level of
     * recursion. A null name never matches.
     */
    public static boolean isDescendentOrEqualTo(Member m1, String uniqueName) {
        if (uniqueName == null) {
            return false;
        }

        String thisUniqueName = m1.getUniqueName();
        if (thisUniqueName.equals(uniqueName)) {
            return true;
        } else {
            Member parent = m1.getParentMember();
            if (parent == null) {
                return false;
            }

            return isDescendentOrEqualTo(parent, uniqueName);
        }
    }

    /**
     * True only if every member is visible; an empty tuple counts as visible.
     */
    public static boolean isVisible(Member[] ms) {
        for (int i = 0; i < ms.length; i++) {
            final Member m = ms[i];
            if (!m.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /**
     * C truth table: h(x,y) = ((x==y)?0:(x<y)?-1:1)
     */
    static int compareValues(double d1, double d2) {
        // NaN is unequal to everything and never less, so any comparison with NaN yields 1.
        return (d1 == d2) ? 0 : (d1 < d2) ? -1 : 1;
    }

    /**
     * A string that does not parse as a number always sorts before the number, returning -1
     * without looking at the number.
     */
    public static int compareValues(String value0, Number value1) {
        try {
            Double d = new Double(value0);
            return compareValues(d.doubleValue(), value1.doubleValue());
        } catch (NumberFormatException e) {
            return -1;
        }
    }


    /* 比较两个值的大小
     */
    public static int compareValues(Object value0, Object value1) {
        // Order of checks: identity, then null, then errors, then the nullValue placeholder. Nulls
        // sort first; a RuntimeException held as a value compares equal to anything.
        if (value0 == value1) {
            return 0;
        }
        if (value0 == null) {
            return -1;
        }
        if (value1 == null) {
            return 1;
        }
        if (value0 instanceof RuntimeException
                || value1 instanceof RuntimeException) {
            return 0;
        }
        // This code implements the null semantics.  The behavior of the
        // builtin comparison methods (<,>) is inadequate.
        if (value0 == nullValue) {
            return -1;
        }
        if (value1 == nullValue) {
            return 1;
        }
        if (value0 instanceof String) {
            if (value1 instanceof Number) {
                return compareValues((String) value0, (Number) value1);
            } else {
                // When value0 is a String, value1 must be a String or a Number; any other type
                // throws ClassCastException.
                return ((String) value0).compareTo((String) value1);
            }
        }
        if (value0 instanceof Number) {
            if (value1 instanceof String) {
                // Negates the String-vs-Number result to keep the order symmetric. An unparseable
                // string makes the number compare greater, giving 1.
                return 0 - compareValues((String) value1, (Number) value0);
            } else {
                return compareValues(((Number) value0).doubleValue(),
                        ((Number) value1).doubleValue());
            }
        }
        throw newInternal("cannot compare " + value0);
    }

    /**
     * Splits a string by the given separator character and strips out extra spaces.
     */
    public static String[] seperateNames(String names, int sepChar) {
        // Every separator produces an entry, so "a,,b" gives ["a","","b"] and an empty input gives
        // [""].
        ArrayList<String> v = new ArrayList<>();

        names = names.trim();

        for (; ; ) {
            int i = names.indexOf(sepChar);

            if (i >= 0) {
                v.add(names.substring(0, i).trim());
                names = names.substring(i + 1).trim();
            } else {
                v.add(names);
                break;
            }
        }
        return v.toArray(new String[v.size()]);
    }

    public static String[] seperateNames(String names) {
        return seperateNames(names, ',');
    }

    /**
     * Returns a string surrounded by the quote character
     * (').
     * Inner quotes are repeated.
     * If the string is null, returns NULL.
     *
     * <p>For example, <code>singleQuoteForSql("can't")</code> returns
     * <code>"'can''t'"</code>; <code>singleQuoteForSql(null)</code> returns
     * <code>"NULL"</code>.
     */
    public static String singleQuoteForSql(String val) {
        StringBuilder buf = new StringBuilder(64);
        singleQuoteForSql(val, buf);
        return buf.toString();
    }

    /**
     * Converts a string into a single quoted SQL string, writing
     * the result into a buffer.
     *
     * @param val Value
     * @param buf Buffer
     * @see #singleQuoteForSql(String)
     */
    public static void singleQuoteForSql(
            String val,
            StringBuilder buf) {
        if (val == null) {
            buf.append("NULL");
        } else {
            buf.append('\'');
            buf.append(replace(val, "'", "''"));
            buf.append('\'');
        }
    }

    /**
     * Returns a object's hashcode
     *
     * @param x Object
     * @return 0 if the argument is null, otherwise returns
     * x.hashCode()
     */
    public static int objectHashCode(Object x) {
        if (x == null) {
            return 0;
        } else {
            return x.hashCode();
        }
    }

    /**
     * Compares two objects for equality.
     *
     * @param x First object
     * @param y Second object
     * @return x is equal to y
     */
    public static boolean objectEquals(Object x, Object y) {
        if (x == null) {
            return (y == null);
        } else if (y == null) {
            return false;
        } else {
            return x.equals(y);
        }
    }

    /**
     * Null-safe equality, equivalent to objectEquals.
     */
    public static boolean equals(Object s, Object t) {
        return (s == null) ?
                (t == null) :
                s.equals(t);
    }

    /**
     * Ordering is chosen by the type of v1 only, and v2 is assumed to have the same type. A
     * mismatch throws ClassCastException.
     */
    public static int compare(Object v1, Object v2) {
        if (v1 == null) {
            if (v2 == null) {
                return 0;
            }
            return -1;
        }
        if (v2 == null) {
            return 1;
        }
        if (v1 instanceof String) {
            return ((String) v1).compareTo((String) v2);
        }
        if (v1 instanceof Date) {
            return ((Date) v1).compareTo((Date) v2);
        }
        if (v1 instanceof Long) {
            return ((Long) v1).compareTo((Long) v2);
        }
        if (v1 instanceof Double) {
            return ((Double) v1).compareTo((Double) v2);
        }
        if (v1 instanceof BigDecimal) {
            return ((BigDecimal) v1).compareTo((BigDecimal) v2);
        }
        if (v1 instanceof BigInteger) {
            return ((BigInteger) v1).compareTo((BigInteger) v2);
        }
        if (v1 instanceof Float) {
            return ((Float) v1).compareTo((Float) v2);
        }
        // Other Number types (Integer, Short, Byte) are compared by intValue.
        if (v1 instanceof Number) {
            // Try IntegerValue
            int i1 = ((Number) v1).intValue();
            int i2 = ((Number) v2).intValue();
            if (i1 > i2) {
                return 1;
            }
            if (i1 < i2) {
                return -1;
            }
            return 0;
        }
        // Unrecognised types always compare as equal.
        return 0;
    }

    /**
     * Converts an object to a BigDecimal.
     *
     * @param v A value
     * @return the BigDecimal representation of the value.
     */
    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else {
            // Goes through toString, so a Double 0.1 becomes exactly 0.1 rather than its binary
            // expansion. A non-numeric string throws NumberFormatException.
            return new BigDecimal(v.toString());
        }
    }

    /**
     * An AvgValue is reduced to its average first. A null or non-numeric value throws; null throws
     * NullPointerException through value.toString().
     */
    public static double toDouble(Object value) {
        if (value instanceof AvgValue) {
            value = ((AvgValue) value).getAvgValue();
        }

        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else {
            throw new OlapException("Can't parse "
                    + value.toString() + " to double.");
        }
    }

    /**
     * Null acts as the identity for addition. The wider type wins in this order: BigDecimal, then
     * Double/Float, Long and Integer. Long and int sums can overflow silently.
     */
    public static Object add(Object a, Object b) throws OlapException {
        if (a instanceof AvgValue) {
            a = ((AvgValue) a).getAvgValue();
        }

        if (b instanceof AvgValue) {
            b = ((AvgValue) b).getAvgValue();
        }

        if (b == null) {
            return a;
        } else if (a == null) {
            return b;
        } else if (a instanceof Number && b instanceof Number) {
            if (a instanceof BigDecimal || b instanceof BigDecimal) {
                return toBigDecimal(a).add(toBigDecimal(b));
            } else if (a instanceof Double || b instanceof Double
                    || a instanceof Float || b instanceof Float) {
                return ((Number) a).doubleValue() + ((Number) b).doubleValue();
            } else if (a instanceof Long || b instanceof Long) {
                return ((Number) a).longValue() + ((Number) b).longValue();
            } else if (a instanceof Integer || b instanceof Integer) {
                return ((Number) a).intValue() + ((Number) b).intValue();
            }
        }

        // Reached for non-Number operands and for pairs like Short+Short that match no branch
        // above.
        throw new OlapException("Can't add "
                + a.toString() + " + " + b.toString());
    }

    public final static void addAll(List v, Object[] array) {
        for (int i = 0; i < array.length; i++) {
            v.add(array[i]);
        }
    }

    /**
     * Maps a level type name to its code. Code 1 is never produced. The spelling "Sconds" must
     * match the definitions exactly.
     */
    public static byte getLevelType(String typeName) throws OlapException {
        if (typeName.equals("Standard")) {
            return Level.STANDARD;
        } else if (typeName.equals("Years")) {
            return Level.YEARS;
        } else if (typeName.equals("Quarters")) {
            return Level.QUARTERS;
        } else if (typeName.equals("Months")) {
            return Level.MONTHS;
        } else if (typeName.equals("Weeks")) {
            return Level.WEEKS;
        } else if (typeName.equals("WeekDays")) {
            return Level.WEEK_DAYS;
        } else if (typeName.equals("Days")) {
            return Level.DAYS;
        } else if (typeName.equals("Hours")) {
            return Level.HOURS;
        } else if (typeName.equals("Minutes")) {
            return Level.MINUTES;
        } else if (typeName.equals("Sconds")) {
            return Level.SECONDS;
        } else {
            throw new OlapException("Unknown level type '" + typeName + "'");
        }
    }

    /**
     * Must accept the same names as getLevelType. Anything other than "Standard" counts as a time
     * level, and unknown names throw.
     */
    public static boolean isTimeLevel(String typeName) throws OlapException {
        if (typeName.equals("Standard")) {
            return false;
        } else if (typeName.equals("Years")) {
            return true;
        } else if (typeName.equals("Quarters")) {
            return true;
        } else if (typeName.equals("Months")) {
            return true;
        } else if (typeName.equals("Weeks")) {
            return true;
        } else if (typeName.equals("WeekDays")) {
            return true;
        } else if (typeName.equals("Days")) {
            return true;
        } else if (typeName.equals("Hours")) {
            return true;
        } else if (typeName.equals("Minutes")) {
            return true;
        } else if (typeName.equals("Sconds")) {
            return true;
        } else {
            throw new OlapException("Unknown level type '" + typeName + "'");
        }
    }

    /**
     * Matches the Locale.toString form case-insensitively, for example "zh_cn". Returns null when
     * nothing matches.
     */
    public static Locale findLocale(String name) {
        final Locale[] ls = Locale.getAvailableLocales();
        for (int i = 0; i < ls.length; i++) {
            if (ls[i].toString().equalsIgnoreCase(name)) {
                return ls[i];
            }
        }
        return null;
    }

    /**
     * Throws an internal error if condition is false.
     *
     * @param b condition
     */
    public static void assertTrue(boolean b) {
        if (!b) {
            throw new RuntimeException("assert failed");
        }
    }

    /**
     * Throws an internal error if condition is false.
     *
     * @param b         boolean expression
     * @param condition string representation of boolean expression
     */
    public static void assertTrue(boolean b, String condition) {
        if (!b) {
            throw new RuntimeException("assert failed: " + condition);
        }
    }

    /**
     * Asserts a precondition.
     *
     * @see kd.bos.algo.olap.util.Util#assertTrue(boolean)
     * @param b Condition
     */
    public static void assertPrecondition(boolean b) {
        assertTrue(b);
    }

    /**
     * Asserts a precondition.
     *
     * @see kd.bos.algo.olap.util.Util#assertTrue(boolean)
     * @param b         Condition
     * @param condition String representation of condition
     */
    public static void assertPrecondition(boolean b, String condition) {
        assertTrue(b, condition);
    }

    /**
     * Asserts a postcondition.
     *
     * @see kd.bos.algo.olap.util.Util#assertTrue(boolean)
     * @param b Condition
     */
    public static void assertPostcondition(boolean b) {
        assertTrue(b);
    }


    /**
     * Asserts a postcondition.
     *
     * @see kd.bos.algo.olap.util.Util#assertTrue(boolean)
     * @param b         Condition
     * @param condition String representation of condition
     */
    public static void assertPostcondition(boolean b, String condition) {
        assertTrue(b, condition);
    }

    public static RuntimeException newInternal(String message) {
        return new RuntimeException(message);
    }

    public static RuntimeException newInternal(
            Throwable e, String message) {
        return new RuntimeException(message, e);
    }

    /**
     * Converts a string containing double quotes into a double-quoted MDX
     * string.
     *
     * <p>For example, the string <code>Foo"Bar</code> becomes
     * <code>&quot;Foo&quot;&quot;Bar&quot;</code>. The returned string
     * includes the quotes.
     *
     * @param val Unquoted string
     * @return MDX string
     */
    public static String quoteForMdx(String val) {
        // Doubles embedded quotes: Foo"Bar becomes "Foo""Bar". A null val throws.
        StringBuilder buf = new StringBuilder(val.length() + 20);
        buf.append("\"");
        buf.append(replace(val, "\"", "\"\""));
        buf.append("\"");
        return buf.toString();
    }

    /**
     * Copies the text between matches from chars. Setting found to s.length() after the last match
     * makes the final pass copy the tail and then stop.
     */
    public static String replace(String s, String find, String replace) {
        int found = s.indexOf(find);
        if (found == -1) {
            return s;
        }

        StringBuilder sb = new StringBuilder(s.length() + 20);
        int start = 0;
        char[] chars = s.toCharArray();
        final int step = find.length();
        // With an empty find, replace is inserted before every character and at the end: replacing
        // "" with "x" in "ab" gives "xaxbx".
        if (step == 0) {
            // Special case where find is "".
            sb.append(s);
            replace(sb, 0, find, replace);
        } else {
            for (; ; ) {
                sb.append(chars, start, found - start);
                if (found == s.length()) {
                    break;
                }
                sb.append(replace);
                start = found + step;
                found = s.indexOf(find, start);
                if (found == -1) {
                    found = s.length();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Replaces all occurrences in a string.
     *
     * @param buf     String buffer holding the string to modify
     * @param start   Start position within buffer
     * @param find    String to find
     * @param replace String to replace
     * @return The string buffer
     */
    public static StringBuilder replace(
            StringBuilder buf,
            int start,
            String find,
            String replace) {
        int findLength = find.length();
        if (findLength == 0) {
            // Inserts from the end backwards so lower indexes stay correct. This branch ignores
            // start.
            for (int j = buf.length(); j >= 0; --j) {
                buf.insert(j, replace);
            }
            return buf;
        }
        int i;
        // Search backwards so that earlier positions stay valid after each replacement.
        for (int k = buf.length(); k >= 0; k = i - findLength) {
            i = buf.lastIndexOf(find, k);
            if (i < 0 || i < start) {
                break;
            }
            buf.replace(i, i + find.length(), replace);
        }
        return buf;
    }

    /**
     * Returns the same list when it is already an ArrayList, so the caller's list may then be
     * changed.
     */
    public static List makeMutable(List list) {
        if (list instanceof ArrayList) {
            return list;
        } else {
            return new ArrayList(list);
        }
    }

    /**
     * Constructs a path from a Member and (one more) name as a String
     * array. The new name becomes the last element of the path.
     *
     * @param parent    Parent member
     * @param name      Name of the last element on the path
     * @return Path as {name0, name1, ..., nameN}
     */
    public static String[] explode(
            Member parent,
            String name) {
        // Slot d holds the ancestor at depth d. This assumes depths run from 0 upward along the
        // chain; for example a parent at depth 1 gives 3 slots, with name last.
        int depth = parent.getDepth();
        String[] ret = new String[depth + 2];
        ret[ret.length - 1] = name;
        while (parent != null) {
            ret[parent.getDepth()] = parent.getName();
            parent = parent.getParentMember();
        }
        return ret;
    }

			/* 
				解析强加了``保护的成员名
				如 `中国`.`地区` 解析为  [中国,地区]
			*/
    public static String[] explode(String s) throws OlapException {
        s = s.trim();
        // Text with no backquote and no dot is a single name. Text that contains a dot must be
        // fully backquoted or it is rejected.
        if ((s.indexOf('`') < 0) && (s.indexOf(".") < 0)) {
            return new String[]{s};
        }
        List list = new ArrayList(16);
        for (int i = 0; i < s.length(); ) {
            if (s.charAt(i) != '`') {
                throw new OlapException("Invalid member:" + s);
            }
            // A name ends at the first "`." after i, or at the final backquote for the last
            // segment. A name that itself contains "`." is therefore split there.
            int j = s.indexOf("`.", i);
            if (j == -1) {
                j = s.lastIndexOf('`');
            }
            if (j <= i) {
                throw new OlapException("Invalid member:" + s);
            }
            String sub = s.substring(i + 1, j);
            list.add(sub);
            if ((j + 1 < s.length()) && (s.charAt(j + 1) != '.')) {
                throw new OlapException("Invalid member:" + s);
            }
            // Skips the closing backquote and the dot, landing on the next opening backquote.
            i = j + 2;
        }
        return (String[]) list.toArray(new String[list.size()]);
    }


    /**
     * Inverse of explode(String): {"a","b"} gives "`a`.`b`". Names are not escaped.
     */
    public static String implode(String[] names) {
        if (names.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(64);
        sb.append('`');
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                sb.append("`.`");
            }
            sb.append(names[i]);
        }
        sb.append('`');
        return sb.toString();
    }

    /**
     * Frames a name with backquotes (eg, "Store" gets "`Store`").
     *
     * <p> NOTE: You must use the returned member; a new object is not
     * created in place
     *
     * @param orig original string
     * @return orig quoted in backquotes
     */
    public static String bracketsAround(String orig) {
        // A single "`" both starts and ends with a backquote, so it is returned unchanged.
        if (orig.startsWith("`") && (orig.endsWith("`"))) {
            return orig;
        } else {
            return "`" + orig + "`";
        }
    }

    /**
     * Trims surrounding backquotes from a name.
     *
     * <p> NOTE: You must use the returned member; a new object is not
     * created in place
     *
     * @param orig original string
     * @return orig without the backquotes
     */
    public static String trimBracketsAround(String orig) {
        // A lone "`" satisfies both checks, and substring(1, 0) then throws.
        if (orig.startsWith("`") && (orig.endsWith("`"))) {
            return orig.substring(1, orig.length() - 1);
        } else {
            return orig;
        }
    }

    /**
     * Trims white space from the beginning and end of a string. Similar to
     * <code>string.trim()</code>.
     *
     * @param s String to trim
     * @return String without leading or trailng blanks, or null if the input
     * is null.
     */
    public static String trim(String s)
    {
        return ltrim(rtrim(s));
    }

    /**
     * Trims white space from the beginning of a string.
     *
     * @param s String to trim
     * @return String without leading blanks, or null if the input is null.
     */
    public static String ltrim(String s)
    {
        if (s == null) {
            return null;
        }
        // Only space, tab, CR, LF and FF count as blanks, unlike String.trim. An all-blank string
        // gives "".
        final char[] chs = s.toCharArray();
        final int n = chs.length;
        for (int i = 0; i < n; i++) {
            final char ch = chs[i];
            switch (ch) {
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                case '\f':
                    break;
                default:
                    return s.substring(i);
            }
        }
        return "";
    }

    /**
     * Trims white space from the end of a string.
     *
     * @param s String to trim
     * @return String without trailing blanks, or null if the input is null.
     */
    public static String rtrim(String s)
    {
        if (s == null) {
            return null;
        }
        // An all-blank string falls through and gives "".
        final char[] chs = s.toCharArray();
        final int n = chs.length;
        for (int i = n - 1; i >= 0; i--) {
            final char ch = chs[i];
            switch (ch) {
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                case '\f':
                    break;
                default:
                    return s.substring(0, i + 1);
            }
        }
        return "";
    }


    /**
     * object value which is used to keep the place of the key which has null
     * value.
     */
    public static final Object nullValue = new java.math.BigDecimal("0.0");

    /**
     * Placeholder for SQL NULL. It equals only itself and prints as "null".
     */
    public static final Object sqlNullValue = new Object() {

        @Override
        public boolean equals(Object o) {
            return o == this;
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * Returns the calendar field of a Date value that matches the level type;
     * other values are returned unchanged.
     */
    public static Object getLevelValue(int levelType, Object value) {
        if (levelType != Level.STANDARD) {
            if (value instanceof Date) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime((Date) value);
                switch (levelType) {
                    case Level.YEARS:
                        return calendar.get(Calendar.YEAR);
                    case Level.QUARTERS:
                        // Calendar months are 0-based, so March gives 2 / 3 + 1 = 1.
                        return calendar.get(Calendar.MONTH) / 3 + 1;
                    case Level.MONTHS:
                        return calendar.get(Calendar.MONTH) + 1;
                    case Level.WEEKS:
                        return calendar.get(Calendar.WEEK_OF_YEAR);
                    case Level.WEEK_DAYS:
                        // Calendar numbering, so Sunday is 1.
                        return calendar.get(Calendar.DAY_OF_WEEK);
                    case Level.DAYS:
                        return calendar.get(Calendar.DAY_OF_MONTH);
                    case Level.HOURS:
                        return calendar.get(Calendar.HOUR_OF_DAY);
                    case Level.MINUTES:
                        return calendar.get(Calendar.MINUTE);
                    case Level.SECONDS:
                        return calendar.get(Calendar.SECOND);
                }
            } else {
                return value;
            }
        }
        // Level types outside 2 to 10 leave dates unchanged. The default Calendar time zone and
        // locale decide the fields, including week numbering.
        return value;
    }

    public static String decideDataType(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof String) {
            return "STRING";
        }

        if (object instanceof Number) {
            return "NUMERIC";
        }

        if (object instanceof Boolean) {
            return "BOOLEAN";
        }

        // java.sql subtypes are checked here, so a plain java.util.Date gives "UNKNOWN".
        if (object instanceof java.sql.Date) {
            return "DATE";
        }

        if (object instanceof Time) {
            return "TIME";
        }

        if (object instanceof Timestamp) {
            return "TIMESTAMP";
        }

        return "UNKNOWN";
    }

    /**
     * The "caption" property wins as soon as it is found. Otherwise the last "name" property is
     * used, falling back to levelDef.column.
     */
    public static String getLevelCaptionColumn(LevelDef levelDef) {
        String column = levelDef.column;
        if (levelDef.properties != null) {
            for (int i = 0; i < levelDef.properties.length; i++) {
                String prop = levelDef.properties[i].name;
                if (prop.equals("name")) {
                    column = levelDef.properties[i].column;
                } else if (prop.equals("caption")) {
                    return levelDef.properties[i].column;
                }
            }
        }
        return column;
    }

    public static String getTimeLevelCaption(LevelDef levelDef) {
        try {
            // Only years, quarters, months, weeks and days get fixed captions. An unknown type is
            // printed and the caption from the definition is used.
            switch (getLevelType(levelDef.type)) {
                case Level.YEARS:
                    return "Year";
                case Level.QUARTERS:
                    return "Quarter";
                case Level.MONTHS:
                    return "Month";
                case Level.WEEKS:
                    return "Week";
                case Level.DAYS:
                    return "Day";
            }
        } catch (OlapException e) {
            e.printStackTrace();
        }
        return levelDef.caption;
    }

    public static String getTimeLevelCaption(Level level) {
        String caption = level.getLevelDef().caption;
        // Only a missing or empty caption from the definition is replaced.
        if (caption == null || "".equals(caption)) {
            switch (level.getLevelType()) {
                case Level.YEARS:
                    return "Year";
                case Level.QUARTERS:
                    return "Quarter";
                case Level.MONTHS:
                    return "Month";
                case Level.WEEKS:
                    return "Week";
                case Level.DAYS:
                    return "Day";
                default:
                    caption = level.getCaption();
            }
        }
        return caption;
    }

    public static String fixTimeMemberCaption(Member member) {
        return fixTimeMemberCaption(member, Config.getConfig(Locale.CHINA));
    }

    /**
     * Key values are 1-based for quarter, month and weekday, so key 1 maps to index 0. An
     * out-of-range or non-numeric key throws.
     */
    public static String fixTimeMemberCaption(Member member, Config config) {
        Object key = member.getKey();
        String name = key.toString();

        switch (member.getLevel().getLevelType()) {
            case Level.YEARS:
                name = fixName(name, config.yearPrefix, config.yearPostfix);
                break;
            case Level.QUARTERS:
                name = config.quarterNames[((Number) key).intValue() - 1];
                break;
            case Level.MONTHS:
                name = config.monthNames[((Number) key).intValue() - 1];
                break;
            case Level.WEEK_DAYS:
                name = config.weekNames[((Number) key).intValue() - 1];
                break;
            case Level.DAYS:
                name = fixName(name, config.dayPrefix, config.dayPostfix);
                break;
            case Level.HOURS:
                name = fixName(name, config.hourPrefix, config.hourPostfix);
                break;
            case Level.MINUTES:
                name = fixName(name, config.minutePrefix, config.minutePostfix);
                break;
            case Level.SECONDS:
                name = fixName(name, config.secondPrefix, config.secondPostfix);
                break;
            default:
        }
        return name;
    }

    /**
     * A null prefix or postfix is skipped rather than appended as "null".
     */
    private static String fixName(String name, String prefix, String postfix) {
        if (prefix != null) {
            name = prefix + name;
        }
        if (postfix != null) {
            name = name + postfix;
        }
        return name;
    }

    /**
     * Returns the shared constant for values numerically equal to 0, 1 or -1 regardless of scale,
     * so 1.00 becomes the shared 1.0.
     */
    public static BigDecimal internBigDecimal(BigDecimal bd) {
        if (bd.compareTo(zeroDecimal) == 0) {
            return zeroDecimal;
        }
        if (bd.compareTo(oneDecimal) == 0) {
            return oneDecimal;
        }
        if (bd.compareTo(negOneDecimal) == 0) {
            return negOneDecimal;
        }
        return bd;
    }

    /**
     * True when every member of second appears in first, in any order and compared with equals. An
     * empty second is always contained.
     */
    public static boolean tupleContains(Member[] first, Member[] second) {
        final List list1 = Arrays.asList(first);
        final List list2 = Arrays.asList(second);
        return list1.containsAll(list2);
    }

}

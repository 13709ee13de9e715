package kd.bos.algo.olap.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UTFDataFormatException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import kd.bos.algo.olap.Aggregator;

public class InOutSqlUtil {

	/**
	 * @param s Object to be Serailzied.
	 * @return byte array of Serialized obj.
	 * @throws IOException
	 */
	public static byte[] serialize(Object s) throws IOException {
		// The result holds the standard Java serialization header, so it can only be read back by
		// deserialize or another ObjectInputStream.
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bo);
		os.writeObject(s);
		return bo.toByteArray();
	}

	/**
	 * @param ba byte array from InOutSqlUtil.serialize().
	 * @return Object of the byte array.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static Object deserialize(byte[] ba) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bi = new ByteArrayInputStream(ba);
		ObjectInputStream is = new ObjectInputStream(bi);
		return is.readObject();
	}
	
	/**
	 * get Column index by its name.
	 * @param rs ResultSet 
	 * @param name Column name.
	 * @return index in ResultSet by column name.
	 * @throws SQLException
	 */
	public static int getColumnIndex(ResultSet rs, String name) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		// Column indexes are 1-based as in JDBC; the match ignores case and the first matching
		// column wins.
		for (int i = 1; i<=rsmd.getColumnCount(); i++){
			if (rsmd.getColumnName(i).equalsIgnoreCase(name)){
				return i;	
			}
		}
		throw new SQLException("Column \'"+name+"\' not found.");
	}
	
	/**
	 * write a BigDecimal value to output.
	 * @param obj
	 * @param out
	 * @throws IOException
	 */
	public static void writeBigDecimal(Number obj, DataOutput out) throws IOException {
		// Wire format is a 4-byte length, the two's-complement bytes of the unscaled value, then a
		// 4-byte scale; readBigDecimal must read in that same order.
		BigDecimal o = Util.toBigDecimal(obj);
		int scale =  o.scale();
		BigInteger bigint = o.unscaledValue();
		byte[] bytearr = bigint.toByteArray();
		// Example: 12.34 has unscaled value 1234, bytes 0x04 0xD2, so this writes length 2, those
		// two bytes, then scale 2.
		out.writeInt(bytearr.length);
		out.write(bytearr);
		out.writeInt(scale);
	}
	
	/**
	 * read a BigDecimal from in.
	 * @param in
	 * @return
	 * @throws IOException   
	 */
	public static BigDecimal readBigDecimal(DataInput in) throws IOException {
		// The length comes from the stream unchecked, so a negative value fails the array
		// allocation and a huge one allocates that much.
		int length = in.readInt();
		byte[] bytearr = new byte[length];
		in.readFully(bytearr);
		BigInteger bigint = new BigInteger(bytearr);
		int scale = in.readInt();
		return new BigDecimal(bigint, scale);
	}
	
	public static void writeBigInteger(BigInteger o, DataOutput out)throws IOException {
		// Same length-prefixed layout as writeBigDecimal, without the trailing scale.
		byte[] bytearr = o.toByteArray();
		out.writeInt(bytearr.length);
		out.write(bytearr);
	}
	
	public static BigInteger readBigInteger(DataInput in) throws IOException {
		int length = in.readInt();
		byte[] bytearr = new byte[length];
		in.readFully(bytearr);
		return new BigInteger(bytearr);
	}
	public static void writeInteger(Number i, DataOutput out) throws IOException {
		// Values outside the int range are narrowed by intValue, so high bits are lost.
		out.writeInt(i.intValue());
	}
	 
	public static Integer readInteger(DataInput in) throws IOException {
		return in.readInt();
	 }
	 
	 public static void writeShort(Number i, DataOutput out) throws IOException {
		 // Only the low 16 bits are written; readShort gives them back sign-extended.
		 out.writeShort(i.intValue());
	 }
	 
	 public static Short readShort(DataInput in) throws IOException {
		 return in.readShort();
	 }

	 public static void writeLong(Number l, DataOutput out) throws IOException {
		out.writeLong(l.longValue());
	 }
	
	 public static Long readLong(DataInput in) throws IOException {
		return in.readLong();
	 }

	 public static void writeFloat(Number f, DataOutput out) throws IOException {
		// Raw bit pattern written as an int, so readFloat rebuilds exactly the same float.
		out.writeInt(Float.floatToIntBits(f.floatValue()));
	}

	 public static Float readFloat(DataInput in) throws IOException {
		return Float.intBitsToFloat(in.readInt());
	}
	 
	 public static void writeDouble(Number d, DataOutput out) throws IOException { 
		// Raw bit pattern written as a long, so the double, NaN included, comes back unchanged.
		out.writeLong(Double.doubleToLongBits(d.doubleValue()));
	}
	 
	 public static Double readDouble(DataInput in) throws IOException {
		return new Double(Double.longBitsToDouble(in.readLong()));
	}
	 
	 public static void writeBoolean(Boolean b, DataOutput out) throws IOException {
		out.writeBoolean(b);
	 }
	   
	 public static Boolean readBoolean(DataInput in) throws IOException {
		return in.readBoolean();
	}
	   
	 public static void writeByte(Number b, DataOutput out) throws IOException {
		// Only the low 8 bits survive; 200 is read back as -56.
		out.writeByte(b.byteValue());
	}
	   
	 public static Byte readByte(DataInput in) throws IOException {
		 return in.readByte();
	 }
	 
	 public static void writeString(String s, DataOutput out) throws IOException {
		 //TODO support unicode.
		    byte[] bytes = s.getBytes();
			out.writeInt(bytes.length);
		    out.write(bytes);
	 }
	 
	 public static String readString(DataInput in) throws IOException {
		 //TODO support unicode.
		 int length = in.readInt();
		 byte[] bytes = new byte[length];
		 in.readFully(bytes);
		 return new String(bytes);
	 }
	 
	 public static void writeDate(Date d, DataOutput out) throws IOException {
		 // Only the millisecond value is stored; readDate, readTime and readTimestamp each rebuild
		 // their own type from it.
		 out.writeLong(d.getTime());
	 }
	 
	 public static Date readDate(DataInput in) throws IOException {
		 return new Date(in.readLong()); 
	 }
	 
	 public static Time readTime(DataInput in) throws IOException {
		 return new Time(in.readLong()); 
	 }
	 
	 public static Timestamp readTimestamp(DataInput in) throws IOException {
		 return new Timestamp(in.readLong()); 
	 }
	 
	 /**
	  * 
	  * @param value java object to write, maybe <code>null</code>.
	  * @param type 
	  * @param out
	  * @throws IOException
	  */
	 public static void writeObject(Object value, int type, boolean isCompoundValue, Aggregator.ValueSerializable serialize, DataOutput out) throws IOException {
		// Every value starts with a presence flag; false means null and no payload follows, and
		// readObject relies on this.
		if (value==null) { 
			out.writeBoolean(false);
			return;
		}
		out.writeBoolean(true);
		// Compound values skip the type switch and are written entirely by the given serializer,
		// which must then also be passed to readObject.
		if (isCompoundValue) {
			if (null != serialize) {
				serialize.serialize(value, type, out);
				return;
			}else {
				throw new IllegalArgumentException("For compound value,serialize can't be null.");
			}
		}
		switch (type) {
			case Types.BIT:
			case Types.BOOLEAN:
				writeBoolean((Boolean) value, out);
				break;
			case Types.TINYINT:
				 writeByte((Number) value, out);
				break;
			 case Types.SMALLINT:
				 writeShort((Number) value, out);
				break;
			 case Types.INTEGER:
				 writeInteger((Number) value, out);
				break;
			 case Types.BIGINT:
				 writeLong((Number) value, out);
				break;
			 case Types.REAL:
				 writeFloat((Number) value, out);
				break;
			 // FLOAT falls through to DOUBLE on purpose, matching readObject, which reads FLOAT as
			 // a Double.
			 case Types.FLOAT:
				 
			 case Types.DOUBLE:
				 writeDouble((Number) value, out);
				break;
			 case Types.NUMERIC:
			 case Types.DECIMAL:
				 // The cast requires a BigDecimal here even though writeBigDecimal accepts any
				 // Number.
				 writeBigDecimal((BigDecimal) value, out);
				break;
			 case Types.CHAR:
			 case Types.VARCHAR:
				 writeString((String) value, out);
				break;
			 case Types.DATE:
				 writeDate((Date) value, out);
				 break;
			 case Types.TIME:
				 // TIME and TIMESTAMP share the date layout; the type code alone picks the class
				 // on reading.
				 writeDate((Date) value, out);
				 break;
			 case Types.TIMESTAMP:
				 writeDate((Date) value, out);
				 break;
			 default:
				 // Types not listed, such as binary or LONGVARCHAR, cannot be written; readObject
				 // rejects the same set.
				 throw new IOException("Unsupported type "+type+" .");
		}	
	 }
	 
	 /**
	  * 
	  * @param type
	  * @param in
	  * @return java object read, maybe <code>null</code>.
	  * @throws IOException
	  */
	public static Object readObject(int type, boolean isCompoundValue, Aggregator.ValueSerializable serialize,  DataInput in) throws IOException {
		// Reads the presence flag written by writeObject; false means the column was null.
		if (!in.readBoolean()) return null;
		if (isCompoundValue) {
			try {
				if (null == serialize) {
					throw new IllegalArgumentException("For compound value,serialzie can't be null.");
				}
				return serialize.deserialize(type, in);
			} catch (ClassNotFoundException cnfe) {
				// Only the message is kept; the original exception is not attached as the cause.
				throw new IOException("can't deserialize object.see detail:"+cnfe.getMessage());
			}
		}
		switch (type) {
			case Types.BIT:
			case Types.BOOLEAN:			
				return readBoolean(in);
			case Types.TINYINT:
				 return readByte(in);
			 case Types.SMALLINT:
				 return readShort(in);
			 case Types.INTEGER:
				 return readInteger(in);
			 case Types.BIGINT:
				 return readLong(in);
			 case Types.REAL:
				 return readFloat(in);
			 case Types.FLOAT:
			 case Types.DOUBLE:
				 return readDouble(in);
			 case Types.NUMERIC:
			 case Types.DECIMAL:
				 return readBigDecimal(in);
			 case Types.CHAR:
			 case Types.VARCHAR:
				 return readString(in);
			 case Types.DATE:
				 return readDate(in);
			 case Types.TIME:
				 return readTime(in);
			 case Types.TIMESTAMP:
				 return readTimestamp(in);
			 default:
				 throw new IOException("Unsupported type "+type+" .");
		}
	}
	
	//============================================================
	// read and write java object rows by ResultSetMetaData
	//
	/**
	 * 读取对象行的回调。返回读取的对象行。
	 * @return
	 */
	public static final Object[] readJavaRow(ResultSetMetaData meta, DataInput in) throws IOException, SQLException {
		int cols = meta.getColumnCount();
		Object[] row = new Object[cols];
		for (int i = 0; i< row.length;i++) {
			// Columns are read in metadata order, which must match the order writeJavaRow used.
			row[i] = readObject(meta.getColumnType(i+1), false, null, in);
		}
		return row;
	}
	/**
	 * 写对象行的回调。
	 * @param row
	 */
	public static final void writeJavaRow(ResultSetMetaData meta, Object[] row,  DataOutput out) throws IOException, SQLException {
		// The row length sets the column count, so it must not exceed the metadata's column count.
		for (int i = 0; i < row.length; i++) {
			writeObject(row[i], meta.getColumnType(i+1), false, null, out);
		}
	}
	
	/**
	 * by calling getXXX according to its sql type.
	 * 
	 * @param rs:
	 *            ResultSet to get
	 * @param sqltype:
	 *            java.sql.Type
	 * @param index:
	 *            column index start from 1.
	 * @return:Object of java type.
	 * @throws SQLException
	 */
	public static Object getValue(ResultSet rs, int sqltype, int index)
			throws SQLException {
		switch (sqltype) {
		case Types.NULL: {
			return null;
		}
		case Types.BIT:
		case Types.BOOLEAN:
			// Primitive getters give 0 or false for SQL NULL, so callers cannot tell null from
			// zero for these types.
			return rs.getBoolean(index);
		case Types.TINYINT:
			return rs.getByte(index);
		case Types.SMALLINT:
			return rs.getShort(index);
		case Types.INTEGER:
			return rs.getInt(index);
		case Types.BIGINT:
			return rs.getLong(index);
		case Types.FLOAT:
			return rs.getDouble(index);
		case Types.DOUBLE:
			return rs.getDouble(index);
		case Types.REAL:
			return rs.getFloat(index);
		case Types.NUMERIC:
		case Types.DECIMAL:
			return rs.getBigDecimal(index);
		case Types.DATE:
			return rs.getDate(index);
		case Types.TIME:
			return rs.getTime(index);
		case Types.TIMESTAMP:
			return rs.getTimestamp(index);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return rs.getBytes(index);
		case Types.JAVA_OBJECT:
			return rs.getObject(index);
		case Types.BLOB:
			return rs.getBlob(index);
		case Types.CLOB:
			return rs.getClob(index);
		case Types.ARRAY:
			return rs.getArray(index);
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		// CHAR, VARCHAR, LONGVARCHAR and any unlisted type are all read as strings.
		default:
			return rs.getString(index);
		}
	}

	public static int byte2int(byte[] buf) {
		if (null == buf || buf.length !=4 ) {
			throw new IllegalArgumentException();
		}
        // Big-endian: buf[0] is the most significant byte; masking with 0xff stops sign extension.
        // Example: {0,0,1,2} gives 258.
        int ch1 = buf[0] & 0xff;
        int ch2 = buf[1] & 0xff;
        int ch3 = buf[2] & 0xff;
        int ch4 = buf[3] & 0xff;
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4);
	}
	
	//change: buf will be updated.
	public static void int2byte(int v, byte[] buf, int start) {
		// Needs four free bytes from start; start is a local copy, so the caller's index does not
		// move.
		if (null == buf || buf.length < start + 4) {
			throw new IllegalArgumentException();
		}
		// big ending.
		buf[(start++)] = (byte) (v >>> 24);
        buf[(start++)] = (byte) (v >>> 16);
        buf[(start++)] = (byte) (v >>> 8);
        buf[(start++)] = (byte) (v);
	}

	public static byte[] int2byte(int v) {
		byte[] buf = new byte[4];
		int2byte(v,buf,0);
		return buf;
	}

	// writes modified UTF-8 bytes, returns the number of bytes written.
	public static int writeUTF(String text, ByteArrayOutputStream out) {
		int strlen = text.length();
		int c;
		int count = 0;

		for (int i = 0; i < strlen; i++) {
			c = text.charAt(i);
			// Chars 0x01 to 0x7F take one byte; 0x0000 goes to the two-byte branch, as in Java's
			// modified UTF-8.
			if ((c >= 0x0001) && (c <= 0x007F)) { /* 01111111 */
				/**
				 * 0XXXXXXX
				 */
				out.write(c);
				count++;
			} else if (c > 0x07FF) {/* (11111111111) */
				/**
				 * 1110XXXX 10XXXXXX 10XXXXXX
				 */
				out.write(0xE0 | ((c >> 12) & 0x0F));
				out.write(0x80 | ((c >> 6) & 0x3F));
				out.write(0x80 | ((c >> 0) & 0x3F));
				count += 3;
			} else {
				/**
				 * 110XXXXX 10XXXXXX
				 */
				out.write(0xC0 | ((c >> 6) & 0x1F));
				out.write(0x80 | ((c >> 0) & 0x3F));
				count += 2;
			}

		}
		return count;
	}

	 public static String readUTF(byte[] bytearr, int offset, int length) throws IOException {
	        // The initial buffer holds twice the byte count in chars, more than the decoder can
	        // produce.
	        char[] buf = new char[length*2];
	        return readUTF(bytearr,offset,length,buf);
	    }
	 
	 public static String readUTF(byte[] bytearr, int offset, int length,char[] buf) throws IOException {
	        // bytes read.
	        int count = 0;
	    	int c, char2, char3;
	        int bcount = 0;
	        
	        while (count < length) {
	        	// get the next byte in the stream.
	        	c = bytearr[offset+count];
	        	/*
	        	 *char is too short to store a large string, so need
	        	 * reallocate buffer when to large, copy from old.
	        	 */
	        	if (bcount > (buf.length-4)) {
	        		// Grows the buffer when fewer than four slots are left; resizeArray copies the
	        		// chars already decoded.
	        		buf = (char[])resizeArray(buf, buf.length + length);
	        	}
	            // check for each kind.
	            if (c > 0) { // a linear piece, for byte range [0x01,0x7F]
	            	//use all 7 bits as result value.
	                count++; // point next available index for next byte.
	                buf[bcount++] = (char) c;// convert type and point to next
	            } else {
	            	// c < 0: 0x1xxxxxxx
	            	c = c & 0xff; // reset to a positive value.
	                switch (c >> 4) {// the head high 4bit is response to utf size.
		                case 12:
		                case 13: { // two-byes char. for c matches 110xxxxx
		                    count += 2; // index to almost byte2
		                    // Checks that the whole sequence fits inside length before reading its
		                    // continuation bytes.
		                    if (count > length) {
		                        throw new UTFDataFormatException();
		                    }
	                        // now check the next byte, must be 10XXXXXX
		                    char2 = bytearr[offset+count - 1];
		                    if ((char2 & 0xC0) != 0x80) {
		                        throw new UTFDataFormatException();
		                    }
		                    // (110XXXXX 10XXXXXX) ==> ( XXXXXXXXXX)
		                    //catch  XXXXX and  XXXXXX
		                    buf[bcount++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
		                    break;
		                }
		                case 14: { // three-byte char. for c matches 1110xxxx
		                    count += 3;// index to almost byte3
		                    if (count > length) {
		                        throw new UTFDataFormatException();
		                    }
		                    // now check the next two byte, must be 10XXXXXX 10XXXXXX
		                    char2 = bytearr[offset+count - 2];
		                    char3 = bytearr[offset+count - 1];
		                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
		                        throw new UTFDataFormatException();
		                    }
		                    // (1110XXXX 10XXXXXX 10XXXXXX) ==> ( XXXXXXXXXXXXXXXX)
		                    // catch high XXXX   and mid XXXXXX  lowb XXXXXX,
		                    buf[bcount++] = (char) (((c & 0x0F) << 12) |  ((char2 & 0x3F) << 6) |  ((char3 & 0x3F) << 0));
		                    break;
		                }
		                // Continuation bytes in lead position and four-byte leads are rejected, as
		                // in modified UTF-8.
		                default: { // two kinds of case:
		                    // 10xxxxxx, 11110xxx, 11111xxx
		                    throw new UTFDataFormatException();
		                }
	                }
	            }
	        }
	        return new String(buf, 0, bcount);
	    }
	 
	/**
	 * copy the source,and truncate the extra space.
	 */
	 public static Object resizeArray(Object source, int newsize) {
	        // Works for any array type, primitive arrays included; if the new size is smaller the
	        // extra elements are cut off.
	        Class<?> c = source.getClass().getComponentType();
	        Object newarray = Array.newInstance(c, newsize);
	        int oldsize = Array.getLength(source);
	        if (oldsize < newsize) {
	        	newsize = oldsize;
	        }
	        System.arraycopy(source, 0, newarray, 0, newsize);
	        return newarray;
	    }
	
}

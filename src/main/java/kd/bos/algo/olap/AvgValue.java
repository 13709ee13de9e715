/*
 * Holds a running sum and a count, and turns them into an average whose numeric type follows the
 * type of the sum.
 */
package kd.bos.algo.olap;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

public class AvgValue implements Serializable {
	private static final long serialVersionUID = -189369771303724339L;

	public Object value;

	public int count;

	public Number getAvgValue() {
		if (value == null) {
			return null;
		}
		Object sum = value;
		if (sum instanceof Long) {
			// Long and BigInteger sums divide as integers, so a sum of 7 over a count of 2 gives
			// 3; with a count of 0, both throw ArithmeticException.
			return (Long) sum / count;
		} else if (sum instanceof Double) {
			return (Double) sum / count;
		} else if (sum instanceof BigInteger) {
			return ((BigInteger) sum).divide(new BigInteger("" + count));
		} else if (sum instanceof BigDecimal) {
			// Setting scale 10 first makes an exact quotient keep ten decimals; the fallback
			// rounds HALF_UP at that same scale when the division does not terminate.
			sum = ((BigDecimal) sum).setScale(10);
			try {
				return ((BigDecimal) sum).divide(new BigDecimal(count));
			} catch (Throwable t) {
				// 无法精确表示时按四位舍入
				return ((BigDecimal) sum).divide(new BigDecimal(count), BigDecimal.ROUND_HALF_UP);
			}
		} else {
			// 注意， 其它的无从得知结果类型， 先作一个估算. 可能与实际情况有误差.
			return ((Number) sum).doubleValue() / count;
		}
	}
}

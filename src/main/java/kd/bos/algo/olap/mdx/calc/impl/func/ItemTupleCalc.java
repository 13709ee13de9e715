/*
 * Returns the tuple at a zero-based index of an evaluated set of tuples. An out-of-range index
 * yields a tuple built from the set's static tuple type. Each position in that tuple holds the
 * null member of its hierarchy.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.IntegerCalc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractTupleCalc;
import kd.bos.algo.olap.mdx.type.MemberType;
import kd.bos.algo.olap.mdx.type.SetType;
import kd.bos.algo.olap.mdx.type.TupleType;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * Compiled implementation of the <code>Item(set, index)</code> MDX function,
 * when the set's element type is a tuple.
 *
*/
public class ItemTupleCalc extends AbstractTupleCalc {
    ListCalc listCalc;
    IntegerCalc intCalc;

    public ItemTupleCalc(Exp exp, ListCalc listCalc, IntegerCalc intCalc) {
        super(exp, new Calc[]{listCalc, intCalc});
        this.listCalc = listCalc;
        this.intCalc = intCalc;
    }

    public Member[] evaluateTuple(Evaluator evaluator) throws OlapException {
        IList list = listCalc.evaluateList(evaluator);
        int index = intCalc.evaluateInteger(evaluator);
        int listSize = list.size();
        // For example, index 2 on a two-element list is out of range and goes to makeNullTuple,
        // and so does any negative index.
        if (index < listSize && index >= 0) {
            return (Member[]) list.get(index);
        } else {
            return makeNullTuple();
        }
    }

    /**
     * The null tuple has one slot per element type of the set's TupleType, so it has the same
     * width as the tuples in the set.
     */
    public Member[] makeNullTuple() {
        Type elementType = ((SetType) listCalc.getType()).getElementType();
        TupleType tupleType = (TupleType) elementType;
        // A new array is created on each call.
        Member[] members = new Member[tupleType.elementTypes.length];
        for (int i = 0; i < tupleType.elementTypes.length; i++) {
            // Every element type of the tuple is cast to MemberType.
            final MemberType type = (MemberType) tupleType.elementTypes[i];
            members[i] = makeNullMember(type);
        }
        return members;
    }

    /**
     * A position whose type has no hierarchy holds null in the array rather than a null member.
     */
    Member makeNullMember(MemberType memberType) {
        final Hierarchy hierarchy = memberType.getHierarchy();
        if (hierarchy == null) {
            return null;
        }
        return hierarchy.getNullMember();
    }
}

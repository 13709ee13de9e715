/*
 * Returns the member at a zero-based index of an evaluated set. An index outside the list does not
 * raise an error; it gives the null member of the hierarchy found in the set's static type.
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
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.bos.algo.olap.mdx.type.MemberType;
import kd.bos.algo.olap.mdx.type.SetType;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * Compiled implementation of the <code>Item(set, index)</code> MDX function.
*/
public class ItemMemberCalc extends AbstractMemberCalc {
    ListCalc listCalc;
    IntegerCalc intCalc;

    public ItemMemberCalc(Exp exp, ListCalc listCalc, IntegerCalc intCalc) {
        super(exp, new Calc[]{listCalc, intCalc});
        this.listCalc = listCalc;
        this.intCalc = intCalc;
    }

    public Member evaluateMember(Evaluator evaluator) throws OlapException {
        IList list = listCalc.evaluateList(evaluator);
        int index = intCalc.evaluateInteger(evaluator);
        int listSize = list.size();
        // Valid indexes run from 0 to size minus 1. On a 3-member set, both index 3 and index -1
        // fall through to makeNullMember.
        if (index < listSize && index >= 0) {
            return (Member) list.get(index);
        } else {
             return makeNullMember();
        }
    }

    /**
     * The hierarchy comes from the set type's element type, which is cast to MemberType. When
     * getHierarchy returns null, plain null is returned instead of a null member.
     */
    Member makeNullMember() {
        Type elementType = ((SetType) listCalc.getType()).getElementType();
        MemberType memberType = (MemberType) elementType;
        Hierarchy hierarchy = memberType.getHierarchy();
        if (hierarchy == null) {
            return null;
        }
        return hierarchy.getNullMember();
    }
}

/*
 * Yields the first root member of a dimension's default hierarchy. evaluateMember asks the schema
 * reader for the hierarchy's root members and returns the first, or the hierarchy's null member
 * when there are none. optimize instead rewrites the call into a LevelFirstMemberCalc over the
 * hierarchy's first level, held as a constant, and returns that calc's own optimized form.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.DimensionCalc;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.calc.Scope;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.ConstantCalc;

 public class DimensionFirstMemberCalc extends AbstractMemberCalc{
     DimensionCalc dimensionCalc;
 	public DimensionFirstMemberCalc(Exp exp, DimensionCalc dimensionCalc) {
 		super(exp, new Calc[]{dimensionCalc});
         this.dimensionCalc=dimensionCalc;
 	}
 	
 	//优化:找到此层的根节点
 	public Calc optimize(Scope scope, Evaluator evaluator) throws OlapException {
 		Dimension dimension = dimensionCalc.evaluateDimension(null);
 		// Index 0 is the first entry of the array getLevels returns; wrapping it as a constant
 		// means the replacement calc does not evaluate the level again.
 		Level level = dimension.getDefaultHierarchy().getLevels()[0];
         LevelCalc levelCalc = ConstantCalc.constantLevel(level);
         return new LevelFirstMemberCalc(null,levelCalc).optimize(scope,evaluator);
 	}


 	public Member evaluateMember(Evaluator evaluator) throws OlapException {
 		//这里获取根节点
        Dimension dimension=dimensionCalc.evaluateDimension(evaluator);
        Hierarchy hierarchy=dimension.getDefaultHierarchy();
        IMemberList list=evaluator.getSchemaReader().getHierarchyRootMembers(hierarchy);
 		// Checked first so an empty root list yields the null member rather than a getFirst call
 		// on an empty list.
 		if(list.isEmpty()){
 			return hierarchy.getNullMember();
 		}
 		return (Member)list.getFirst();
 	}
 }

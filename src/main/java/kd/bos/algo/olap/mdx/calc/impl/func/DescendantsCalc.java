/*
 * Evaluates a descendants set for one member, either by walking a fixed number of child
 * generations itself or by asking the schema reader for descendants relative to a level.
 * evaluateMemberList evaluates the member, picks the path by depthSpecified, fills a fresh member
 * list and passes it through FuncUtil2.hierarchize before returning it. The self, before and after
 * flags decide which generations around the target level or depth end up in the result.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.collection.ListFactoryFactory;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberListCalc;
import kd.bos.algo.olap.mdx.func.FuncUtil2;

 public class DescendantsCalc extends AbstractMemberListCalc{

 	private MemberCalc memberCalc;
 	private LevelCalc levelCalc;
 	
 	/**
 	 * In the depth walk, self keeps the generation at the target depth, before keeps the
 	 * generations above it and after keeps those below it; all are fixed at construction.
 	 */
 	private final boolean self;
 	private final boolean before;
 	private final boolean after;
 	private final boolean depthSpecified;
 	private final int depthLimit;
 	


     public DescendantsCalc(Exp exp,MemberCalc memberCalc,LevelCalc levelCalc,boolean self,boolean before,boolean after,boolean depthSpecified,int depthLimit) {
 		super(exp,new Calc[]{memberCalc,levelCalc});
         this.memberCalc=memberCalc;
         this.levelCalc=levelCalc;
         
         this.self=self;
         this.before=before;
         this.after=after;
         this.depthSpecified=depthSpecified;
         this.depthLimit=depthLimit;
 	}

 	
 	public IMemberList evaluateMemberList(Evaluator evaluator)throws OlapException {
 	    Member member=memberCalc.evaluateMember(evaluator);
 	    IMemberList result=ListFactoryFactory.getListFactory().createMemberList();
 	    SchemaReader schemaReader = evaluator.getSchemaReader();
 	    if(depthSpecified){
 	        descendantsByDepth(evaluator,member,result,schemaReader,depthLimit,before,self,after);
         } else {
 	        // Without a level expression the member's own level is the target level.
 	        Level level =levelCalc!=null? levelCalc.evaluateLevel(evaluator):member.getLevel();
 	        schemaReader.getMemberDescendants(member, result, level,before, self, after);
 	    }
 	    FuncUtil2.hierarchize(result,false);
 	    return result;
 	 }



     /**
      * Walks breadth-first one generation at a time: children starts as just the member at depth 0
      * and is replaced by the next generation each round. Example: depthLimit 1, self true, before
      * and after false; depth 0 adds nothing, the member's children become depth 1, are added, and
      * the walk returns. A failed child lookup or an empty generation ends the walk with what was
      * already collected; result is filled in place and also returned.
      */
     private static IMemberList descendantsByDepth(final Evaluator evaluator, final Member member, final IMemberList result, final SchemaReader schemaReader, final int depthLimit, final boolean before, final boolean self, final boolean after) {

         IMemberList children = ListFactoryFactory.getListFactory().createMemberList();
         children.add(member);
         for(int depth = 0;;){

         	//找到指定节点
         	if (depth==depthLimit) {
             	if (self)
 					FuncUtil2.addAll(result, children);
 				if (after==false)
 					return result;
 			}
         	//没找到，需要继续前选项，则加入这些节点
         	else if (depth < depthLimit){
         		if (before) FuncUtil2.addAll(result, children);
 			}
         	//找到了，还要继续后续，则加入后续
         	else {
         		// This branch is reached only with after true, because the target-depth step
         		// returns when after is false; each deeper generation is then added whole.
         		if (after==false) return result;
         		FuncUtil2.addAll(result, children);
         	}

         	//取子节点
 			try {
 				children = schemaReader.getMemberChildren(children);
 			} catch (OlapException e) {
 				return result; //children 为空时，无所谓直接返回。
 			}
 			//无子节点
 			if(children.isEmpty()) return result;

 			depth++;//进入下一级
 		}
     }

 }

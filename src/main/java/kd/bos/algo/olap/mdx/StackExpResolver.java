/*
 * Resolves expressions, axes, formulas and properties by calling each node's own resolve method
 * and passing itself, so nested nodes come back through the same instance. A shared set of visited
 * nodes makes each node resolve at most once per resolver. The result of an expression is added
 * too, so resolving that result again returns it unchanged.
 */
package kd.bos.algo.olap.mdx;

import java.util.HashSet;
import java.util.Stack;

import kd.bos.algo.olap.OlapException;

/**
 * Resolves query nodes, skipping nodes that were already resolved.
 * 
 */
public class StackExpResolver implements ExpResolver{
private final Stack stack=new Stack();
private java.util.Set resolvedNodes = new HashSet();
private SchemaReader schemaReader;
private UserDefineFunTable udfTable;
public StackExpResolver(SchemaReader schemaReader,UserDefineFunTable udfTable){
	this.schemaReader=schemaReader;
	this.udfTable=udfTable;
}

@Override
public SchemaReader getSchemaReader(){
	return schemaReader;
}

@Override
public UserDefineFunTable getUdfTable(){
	return this.udfTable;
}

@Override
public Exp resolve(Exp exp) throws OlapException{		
		// add returns false for a node already seen, judged by equals and hashCode. That includes
		// a node reached again while its own resolution is running, which stops cycles from
		// recursing.
		if(!resolvedNodes.add(exp)){
			return exp;
		}
		stack.push(exp);
		try{
			Exp rexp=exp.resolve(this);
			resolvedNodes.add(rexp);
			return rexp;
		}finally{
			// The pop runs in finally, so a failed resolve does not leave the node on the stack.
			stack.pop();
		}		
}

@Override
public void resolve(MemberProperty memberProperty) throws OlapException {
	if (!resolvedNodes.add(memberProperty)) {
		return;
	}
	stack.push(memberProperty);
	try {
		memberProperty.resolve(this);
	} finally {
		stack.pop();
	}
}

@Override
public void resolve(DimensionProperty dimensionProperty) throws OlapException {
	if (!resolvedNodes.add(dimensionProperty)) {
		return;
	}
	stack.push(dimensionProperty);
	try {
		dimensionProperty.resolve(this);
	} finally {
		stack.pop();
	}
}

@Override
public void resolve(QueryAxis axis) throws OlapException {
	if (!resolvedNodes.add(axis)) {
		return;
	}
	stack.push(axis);
	try {
		axis.resolve(this);
	}finally {
		stack.pop();
	}
}

@Override
public void resolve(Formula formula) throws OlapException{
	if (!resolvedNodes.add(formula)) {
		return;
	}
	stack.push(formula);
	try {
		formula.resolve(this);
	}finally {
		stack.pop();
	}
}

}

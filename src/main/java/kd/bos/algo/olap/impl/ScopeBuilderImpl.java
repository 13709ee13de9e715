/*
 * Collects a scope name and (dimension, expression) pairs in call order, then passes both to
 * MemberScopeImpl when build is called.
 */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.olap.MemberScope;
import kd.bos.algo.olap.MemberScopeBuilder;
import kd.bos.algo.olap.util.Pair;

public class ScopeBuilderImpl implements MemberScopeBuilder {

	private String name;

	private List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void addExpression(String dimension, String expression) {
		list.add(new Pair<String, String>(dimension, expression));
	}

	@Override
	public MemberScope build() {
		return new MemberScopeImpl(name, list);
	}

}

package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.func.FuncUtil2;
import kd.bos.algo.olap.mdx.type.BooleanType;
import kd.bos.algo.olap.mdx.type.DimensionType;
import kd.bos.algo.olap.mdx.type.HierarchyType;
import kd.bos.algo.olap.mdx.type.LevelType;
import kd.bos.algo.olap.mdx.type.MemberType;
import kd.bos.algo.olap.mdx.type.NumericType;
import kd.bos.algo.olap.mdx.type.ScalarType;
import kd.bos.algo.olap.mdx.type.SetType;
import kd.bos.algo.olap.mdx.type.StringType;
import kd.bos.algo.olap.mdx.type.SymbolType;
import kd.bos.algo.olap.mdx.type.TupleType;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * Base of the function definitions. A subclass supplies compileCall; the result type is derived
 * from the return category unless getResultType is overridden, and the call is written back by
 * its syntax unless unparse is overridden. The signature text ("&lt;Member&gt;.Children") is
 * documentation only and is not kept.
 */
public abstract class FunDefBase implements FunDef {

	private final String name;
	private final String description;
	private final Syntax syntax;
	private final int returnCategory;
	private final int[] argCategorys;

	/**
	 * Creates a definition from a flag string: syntax letter, return category letter, then one
	 * letter per argument, e.g. "pxm" is a property returning a set from a member.
	 */
	public FunDefBase(String name, String signature, String description, String flags) {
		this(name, description, FuncUtil2.decodeSyntacticType(flags), FuncUtil2.decodeReturnCategory(flags),
				FuncUtil2.decodeArgCategory(flags));
	}

	/**
	 * Creates a definition for one signature matched by a resolver, which gives name,
	 * description and syntax.
	 */
	public FunDefBase(FuncResolver resolver, int returnCategory, int[] argCategorys) {
		this(resolver.getName(), resolver.getDescription(), resolver.getSyntax(), returnCategory, argCategorys);
	}

	public FunDefBase(String name, String description, Syntax syntax, int returnCategory, int[] argCategorys) {
		this.name = name;
		this.description = description;
		this.syntax = syntax;
		this.returnCategory = returnCategory;
		this.argCategorys = argCategorys;
	}

	public Syntax getSyntax() {
		return syntax;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getReturnCategory() {
		return returnCategory;
	}

	public int[] getArgCategorys() {
		return argCategorys;
	}

	/**
	 * Derives the result type from the return category and the first argument's type; it never
	 * touches the resolver, which may have no schema reader.
	 */
	public Type getResultType(ExpResolver resolver, Exp[] args) throws OlapException {
		// With no arguments, or an untyped first argument, the hierarchy is null and the types
		// below are built without one.
		Type type0 = args.length > 0 ? args[0].getType() : null;
		Hierarchy hierarchy0 = type0 == null ? null : type0.getHierarchy();
		// Category numbers are those listed in TypeConvertUtil.
		switch (returnCategory) {
		case 2:
			return DimensionType.forDimension(hierarchy0 == null ? null : hierarchy0.getDimension());
		case 3:
			return new HierarchyType(hierarchy0);
		case 4:
			return new LevelType(hierarchy0, type0 == null ? null : type0.getLevel());
		case 5:
			return new BooleanType();
		case 6:
			return new MemberType(hierarchy0, null, null);
		case 7:
			return new NumericType();
		case 8:
			// A set argument passes its own type through, so a set of tuples stays a set of tuples
			// instead of becoming a set of members.
			if (type0 instanceof SetType) {
				return type0;
			}
			return new SetType(new MemberType(hierarchy0, null, null));
		case 9:
			return new StringType();
		case 10:
			// A tuple's type lists the type of every argument in order, not only the first.
			Type[] types = new Type[args.length];
			for (int i = 0; i < args.length; i++) {
				types[i] = args[i].getType();
			}
			return new TupleType(types);
		case 11:
			return new SymbolType();
		// Every other category, including 0 and 12, gives a plain scalar type.
		default:
			return new ScalarType();
		}
	}

	/**
	 * Binds the call, whose arguments are resolved, to this definition and its result type.
	 */
	public FunCall resolveCall(ExpResolver resolver, FunCall call) throws OlapException {
		Type type = getResultType(resolver, call.getArgs());
		// The new call shares the argument array of the given call.
		return new FunCall(this, call.getArgs(), type);
	}

	public void unparse(Exp[] args, StringBuilder sb) {
		syntax.unparse(name, args, sb);
	}

	/**
	 * No built-in definition keeps its result in the fact cache.
	 */
	public boolean shouldCacheFact() {
		return false;
	}
}

/*
 * Registers the built-in MDX functions and operators of the OLAP engine into a function table:
 * member and level navigation, set operations, aggregates, time-period helpers, CASE expressions,
 * arithmetic, string concatenation and comparison operators. Each entry pairs a name, syntax text,
 * description and signature with code that runs in up to three phases. At resolve time,
 * createFunDef, resolve or getResultType pick an overload and its result type. At compile time,
 * compileCall compiles each argument once into a Calc. At evaluation time, the returned Calc's
 * evaluate method reads those child calcs against an Evaluator for each cell. The only state
 * shared between entries is the few reserved-word arrays captured by their resolvers.
 */
package kd.bos.algo.olap.mdx.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Formatter;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpBase;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDef;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.FunFactory;
import kd.bos.algo.olap.mdx.FunTable;
import kd.bos.algo.olap.mdx.FuncResolverBase;
import kd.bos.algo.olap.mdx.Literal;
import kd.bos.algo.olap.mdx.MultiFuncResolver;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.Syntax;
import kd.bos.algo.olap.mdx.TypeConvertUtil;
import kd.bos.algo.olap.mdx.calc.BigDecimalCalc;
import kd.bos.algo.olap.mdx.calc.BooleanCalc;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.DimensionCalc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.HierarchyCalc;
import kd.bos.algo.olap.mdx.calc.IntegerCalc;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.StringCalc;
import kd.bos.algo.olap.mdx.calc.TupleCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractBigDecimalCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractBooleanCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractDimensionCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractNumberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractStringCalc;
import kd.bos.algo.olap.mdx.calc.impl.ConstantCalc;
import kd.bos.algo.olap.mdx.calc.impl.DimensionCurrentMemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.GenericCalc;
import kd.bos.algo.olap.mdx.calc.impl.ValueCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.AggregateCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.AllLeafDescendantsCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.AncestorLevelCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.AncestorNCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.AscendantsCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.AvgCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.ChidrenCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.CountCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.DimensionFirstMemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.DimensionLeafMembersCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.DimensionMembersCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.DistinctCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.ExceptCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.FirstChildCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.FirstSiblingCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.GenerateCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.GenerateStringCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.HeadCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.HierarchizeCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.HierarchyMembersAboveLevelCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.HierarchyMembersCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.IIfNumberCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.IIfStringCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.IfCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.LastChildCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.LastSiblingCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.LeafDescendantsCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.LevelFirstMemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.LevelLastMemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.LevelMembersCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.LevelOrdinalCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.LevelsCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.LinkValueCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.MaxCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.MemberRangeCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.MinCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.NonEmpty2Calc;
import kd.bos.algo.olap.mdx.calc.impl.func.NonEmptyCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.NotLeafDescendantsCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.OpeningClosingCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.ParallelPeriodCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.PeriodsToDateCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.SiblingsCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.SimpleDescendantsCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.SubsetCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.SumCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.TailCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.UnionCalc;
import kd.bos.algo.olap.mdx.elementexp.MemberExpr;
import kd.bos.algo.olap.mdx.type.DimensionType;
import kd.bos.algo.olap.mdx.type.LevelType;
import kd.bos.algo.olap.mdx.type.MemberType;
import kd.bos.algo.olap.mdx.type.NumericType;
import kd.bos.algo.olap.mdx.type.SetType;
import kd.bos.algo.olap.mdx.type.Type;
import kd.bos.algo.olap.util.IntHolder;
import kd.bos.algo.olap.util.UniqueNameUtil;
import kd.bos.algo.olap.util.Util;
import kd.bos.algo.olap.util.ValueNotReady;

/**
 * Holds the whole catalogue in one method; the unchecked suppression covers the raw LinkedList and
 * List used to gather child calcs in the two CASE resolvers further down.
 */
@SuppressWarnings("unchecked")
public class BaseFunFactory extends FunFactory {
	/**
	 * The table passed here is handed to FunFactory; the entries built in defineFunctions are
	 * registered through the inherited define method.
	 */
	public BaseFunFactory( FunTable funTable ) {
		super( funTable );
	}

	/**
	 * Registers every definition in one pass, in source order. Several names are registered more
	 * than once with different syntax and signature strings, for example Dimension, Date, Value,
	 * IIf, IF, Avg, Max, Min, Count, "+", "-", "*" and each comparison operator. Telling those
	 * overloads apart is left to the resolvers and the table. The local arrays resWords, prePost
	 * and allDistinct are created here and captured by the anonymous resolvers that return them as
	 * reserved words.
	 */
	public void defineFunctions() {
		define( HierarchyDimensionFunDef.instance );

		define( new FunDefBase( "Dimension", "<Dimension>.Dimension", "Returns the dimension that contains a specified hierarchy.", "pdd" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) {
				// The dimension is read from the argument's type, and the result is fixed as
				// a constant when the call is compiled. Nothing is evaluated per cell.
				Dimension dimension = call.getArg( 0 ).getType().getHierarchy().getDimension();
				return new ConstantCalc( DimensionType.forDimension( dimension ), dimension );
			}
		} );

		// Unlike the hierarchy form above, the level is only known once its calc is evaluated, so
		// the dimension is looked up on every evaluation rather than fixed at compile time.
		define( new FunDefBase( "Dimension", "<Level>.Dimension", "Returns the dimension that contains a specified level.", "pdl" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final LevelCalc levelCalc = compiler.compileLevel( call.getArg( 0 ) );
				return new AbstractDimensionCalc( call, new Calc[] { levelCalc } ) {
					@Override
					public Dimension evaluateDimension( Evaluator evaluator ) throws OlapException {
						Level level = levelCalc.evaluateLevel( evaluator );
						return level.getDimension();
					}
				};
			}
		} );

		// Same pattern as the level form: the member is evaluated per cell and its own dimension
		// is returned, so a member expression that changes with context can yield different
		// dimensions.
		define( new FunDefBase( "Dimension", "<Member>.Dimension", "Returns the dimension that contains a specified member.", "pdm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new AbstractDimensionCalc( call, new Calc[] { memberCalc } ) {
					@Override
					public Dimension evaluateDimension( Evaluator evaluator ) throws OlapException {
						Member member = memberCalc.evaluateMember( evaluator );
						return member.getDimension();
					}
				};
			}
		} );
		define( LevelHierarchyFunDef.instance );
		define( MemberHierarchyFunDef.instance );
		define( MemberLevelFunDef.instance );
		// The result type copies the hierarchy and level from the static type of the first
		// argument. At compile time the hierarchy and the integer position are compiled separately
		// and combined by LevelsCalc during evaluation.
		define( new FunDefBase( "Levels", "<Hierarchy>.Levels(<Numeric Expression>)", "Returns the level whose position in a hierarchy is specified by a numeric expression.", "mlhn" ) {
			@Override
			public Type getResultType( ExpResolver resolver, Exp[] args ) {
				Type argType = args[ 0 ].getType();
				return new LevelType( argType.getHierarchy(), argType.getLevel() );
			}

			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final HierarchyCalc hierarchyCalc = compiler.compileHierarchy( call.getArg( 0 ) );
				final IntegerCalc ordinalCalc = compiler.compileInteger( call.getArg( 1 ) );
				return new LevelsCalc( call, hierarchyCalc, ordinalCalc );
			}
		} );

		// A MultiFuncResolver receives several signature strings and calls createFunDef for
		// whichever one matches the call, so both accepted argument forms share the compile logic
		// below.
		define( new MultiFuncResolver( "IsEmpty", "IsEmpty(<Value Expression>)", "Determines if an expression evaluates to the empty cell value.", new String[] { "fbS", "fbn" } ) {
			@Override
			protected FunDef createFunDef( Exp args[], int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						final Calc calc = compiler.compileScalar( call.getArg( 0 ), true );
						return new AbstractBooleanCalc( call, new Calc[] { calc } ) {
							@Override
							public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
								Object o = calc.evaluate( evaluator );
								// Emptiness is either a Java null or the engine's Util.nullValue
								// marker, which is compared by identity, so an evaluated value of
								// zero or an empty string is not reported as empty.
								return o == null || o == Util.nullValue;
							}
						};
					}
				};
			}
		} );
		// This operator form and the IsNull function form below carry identical logic: a Java null
		// member and a member whose isNull() is true both count as null.
		define( new FunDefBase( "IS NULL", "<Member> IS NULL", "Returns whether a member is null.", "pbm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new AbstractBooleanCalc( call, new Calc[] { memberCalc } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						Member member = memberCalc.evaluateMember( evaluator );
						// Calcs may hand back a plain null instead of a null-member object;
						// checking it first keeps member.isNull() from being called on null.
						if( member == null ) {
							return true;
						}
						return member.isNull();
					}
				};
			}
		} );
		// Function-call spelling of the IS NULL operator above, with the same two null cases.
		define( new FunDefBase( "IsNull", "IsNull(<Member>)", "Determines if a member is null.", "fbm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new AbstractBooleanCalc( call, new Calc[] { memberCalc } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						Member member = memberCalc.evaluateMember( evaluator );
						if( member == null ) {
							return true;
						}
						return member.isNull();
					}
				};
			}
		} );
		// Leaf status comes straight from the evaluated member; the member calc is expected to
		// produce a non-null member here.
		define( new FunDefBase( "IsLeaf", "IsLeaf(<Member>)", "Determines if a member is leaf.", "fbm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new AbstractBooleanCalc( call, new Calc[] { memberCalc } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						Member member = memberCalc.evaluateMember( evaluator );
						return member.isLeaf();
					}
				};
			}
		} );
		// Answers whether the first member lies strictly above the second in its hierarchy; a
		// member is never its own ancestor under this test.
		define( new FunDefBase( "IsAncestor", "IsAncestor(<Member>, <Member>)", "Determines if left member is ancestor of right member.", "fbmm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc0 = compiler.compileMember( call.getArg( 0 ) );
				final MemberCalc memberCalc1 = compiler.compileMember( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { memberCalc0, memberCalc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						Member member0 = memberCalc0.evaluateMember( evaluator );
						Member member1 = memberCalc1.evaluateMember( evaluator );
						// Walks upward from the right member's parent until getParentMember
						// returns null. With A the parent of B and B the parent of C,
						// IsAncestor(A, C) checks B, then A, and returns true, while IsAncestor(C,
						// C) checks B and A only and returns false.
						for( Member parent = member1.getParentMember(); parent != null; parent = parent.getParentMember() ) {
							if( member0.equals( parent ) ) {
								return true;
							}
						}
						return false;
					}
				};
			}
		} );

		define( DimensionCurrentMemberFunDef.instance );
		define( HierarchyCurrentMemberFunDef.instance );
		// The default member is not cached: each evaluation asks the evaluator's schema reader for
		// the default member of the dimension's default hierarchy.
		define( new FunDefBase( "DefaultMember", "<Dimension>.DefaultMember", "Returns the default member of a dimension.", "pmd" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final DimensionCalc dimensionCalc = compiler.compileDimension( call.getArg( 0 ) );
				return new AbstractMemberCalc( call, new Calc[] { dimensionCalc } ) {
					@Override
					public Member evaluateMember( Evaluator evaluator ) throws OlapException {
						Dimension dimension = dimensionCalc.evaluateDimension( evaluator );
						return evaluator.getSchemaReader().getHierarchyDefaultMember( dimension.getDefaultHierarchy() );
					}
				};
			}
		} );
		// FirstMember through LastSibling only compile their single argument and pass it to a
		// dedicated calc class, which carries the navigation itself.
		define( new FunDefBase( "FirstMember", "<Dimension>.FirstMember", "Returns the first member of a dimension.", "pmd" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final DimensionCalc dimensionCalc = compiler.compileDimension( call.getArg( 0 ) );
				return new DimensionFirstMemberCalc( call, dimensionCalc );
			}
		} );
		define( new FunDefBase( "FirstChild", "<Member>.FirstChild", "Returns the first child of a member.", "pmm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new FirstChildCalc( call, memberCalc );
			}
		} );
		define( new FunDefBase( "FirstSibling", "<Member>.FirstSibling", "Returns the first child of the parent of a member.", "pmm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new FirstSiblingCalc( call, memberCalc );
			}
		} );
		define( new FunDefBase( "LastChild", "<Member>.LastChild", "Returns the last child of a member.", "pmm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new LastChildCalc( call, memberCalc );
			}
		} );
		define( new FunDefBase( "LastSibling", "<Member>.LastSibling", "Returns the last child of the parent of a member.", "pmm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new LastSiblingCalc( call, memberCalc );
			}
		} );

		// Lead moves n positions along the member's level through the schema reader's
		// getLeadMember, with n evaluated per cell so it may vary by context.
		define( new FunDefBase( "Lead", "<Member>.Lead(<Numeric Expression>)", "Returns a member further along the specified member's dimension.", "mmmn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				final IntegerCalc integerCalc = compiler.compileInteger( call.getArg( 1 ) );
				return new AbstractMemberCalc( call, new Calc[] { memberCalc, integerCalc } ) {
					@Override
					public Member evaluateMember( Evaluator evaluator ) throws OlapException {
						Member member = memberCalc.evaluateMember( evaluator );
						int n = integerCalc.evaluateInteger( evaluator );
						return evaluator.getSchemaReader().getLeadMember( member, n );
					}
				};
			}
		} );
		define( new FunDefBase( "Lag", "<Member>.Lag(<Numeric Expression>)", "Returns a member further along the specified member's dimension.", "mmmn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				final IntegerCalc integerCalc = compiler.compileInteger( call.getArg( 1 ) );
				return new AbstractMemberCalc( call, new Calc[] { memberCalc, integerCalc } ) {
					@Override
					public Member evaluateMember( Evaluator evaluator ) throws OlapException {
						Member member = memberCalc.evaluateMember( evaluator );
						int n = integerCalc.evaluateInteger( evaluator );
						// Lag reuses getLeadMember with the offset negated, so Lag(3) asks for the
						// same member as Lead(-3), and Lag(-1) behaves like Lead(1).
						return evaluator.getSchemaReader().getLeadMember( member, -n );
					}
				};
			}
		} );
		define( new FunDefBase( "NextMember", "<Member>.NextMember", "Returns the next member in the level that contains a specified member.", "pmm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new AbstractMemberCalc( call, new Calc[] { memberCalc } ) {
					@Override
					public Member evaluateMember( Evaluator evaluator ) throws OlapException {
						Member member = memberCalc.evaluateMember( evaluator );
						// NextMember is Lead with a fixed offset of 1; PrevMember further down
						// uses -1.
						return evaluator.getSchemaReader().getLeadMember( member, 1 );
					}
				};
			}
		} );
		// OpeningPeriod accepts zero, one or two arguments. Missing ones are filled in from the
		// cube's time dimension, and the level and member are handed to OpeningClosingCalc with
		// the flag true.
		define( new MultiFuncResolver( "OpeningPeriod", "OpeningPeriod([<Level>[, <Member>]])", "Returns the first descendant of a member at a level.", new String[] { "fm", "fml", "fmlm" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Type getResultType( ExpResolver resolver, Exp[] args ) throws OlapException {
						// With no arguments the result type cannot be derived from the call, so it
						// is built from the default hierarchy of the cube's time dimension. A cube
						// with no time dimension fails here at resolve time.
						if( args.length == 0 ) {
							Dimension timeDimension = resolver.getSchemaReader().getCube().getTimeDimension();
							if( timeDimension == null ) {
								throw new OlapException( "OpeningPeriod with no arguments must apply to Time Dimension,but the cube has no TimeDimension." );
							}
							Hierarchy hierarchy = timeDimension.getDefaultHierarchy();
							return new MemberType( hierarchy, null, null );
						}
						return super.getResultType( resolver, args );
					}

					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						MemberCalc memberCalc;
						LevelCalc levelCalc;
						Exp[] args = call.getArgs();
						Dimension defaultTimeDimension = null;
						// Zero arguments use the time dimension's current member and no level. One
						// argument is the level, paired with the time dimension's current member.
						// Two arguments give an explicit level and member.
						switch( args.length ) {
						case 0:
							defaultTimeDimension = compiler.getResolver().getSchemaReader().getCube().getTimeDimension();
							if( defaultTimeDimension == null ) {
								throw new OlapException( "OpeningPeriod with no arguments must apply to Time Dimension,but the cube has no TimeDimension." );
							}
							memberCalc = new DimensionCurrentMemberCalc( defaultTimeDimension );
							levelCalc = null;
							break;
						case 1:
							defaultTimeDimension = compiler.getResolver().getSchemaReader().getCube().getTimeDimension();
							if( defaultTimeDimension == null ) {
								throw new OlapException( "OpeningPeriod with no arguments must apply to Time Dimension,but the cube has no TimeDimension." );
							}
							levelCalc = compiler.compileLevel( call.getArg( 0 ) );
							memberCalc = new DimensionCurrentMemberCalc( defaultTimeDimension );
							break;
						default:
							levelCalc = compiler.compileLevel( call.getArg( 0 ) );
							memberCalc = compiler.compileMember( call.getArg( 1 ) );
							break;
						}
						// When a level is supplied, the static types of level and member must name
						// the same dimension; the check runs once at compile time, so a mismatch
						// fails the query before any cell is evaluated.
						if( levelCalc != null ) {
							Dimension memberDimension = memberCalc.getType().getHierarchy().getDimension();
							Dimension levelDimension = levelCalc.getType().getHierarchy().getDimension();
							if( !memberDimension.equals( levelDimension ) ) {
								throw new OlapException( "OpeningPeriod level and member must in same dimension." );
							}
						}
						return new OpeningClosingCalc( call, levelCalc, memberCalc, true );
					}
				};
			}
		} );
		// ClosingPeriod mirrors OpeningPeriod but passes false to OpeningClosingCalc and has one
		// more signature, where the single argument is a member instead of a level.
		define( new MultiFuncResolver( "ClosingPeriod", "ClosingPeriod([<Level>[, <Member>]])", "Returns the last descendant of a member at a level.", new String[] { "fm", "fml", "fmlm", "fmm" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Type getResultType( ExpResolver resolver, Exp[] args ) throws OlapException {
						if( args.length == 0 ) {
							Dimension timeDimension = resolver.getSchemaReader().getCube().getTimeDimension();
							if( timeDimension == null ) {
								throw new OlapException( "ClosingPeriod with no arguments must apply to Time Dimension,but the cube has no TimeDimension." );
							}
							// The time dimension is fetched a second time here rather than reusing
							// the checked local; both calls read the same cube.
							Hierarchy hierarchy = resolver.getSchemaReader().getCube().getTimeDimension().getDefaultHierarchy();
							return new MemberType( hierarchy, null, null );
						}
						return super.getResultType( resolver, args );
					}

					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						MemberCalc memberCalc;
						LevelCalc levelCalc;
						Exp[] args = call.getArgs();
						Dimension defaultTimeDimension = null;
						switch( args.length ) {
						case 0:
							defaultTimeDimension = compiler.getResolver().getSchemaReader().getCube().getTimeDimension();
							if( defaultTimeDimension == null ) {
								throw new OlapException( "ClosingPeriod with no arguments must apply to Time Dimension,but the cube has no TimeDimension." );
							}
							memberCalc = new DimensionCurrentMemberCalc( defaultTimeDimension );
							levelCalc = null;
							break;
						case 1:
							defaultTimeDimension = compiler.getResolver().getSchemaReader().getCube().getTimeDimension();
							if( defaultTimeDimension == null ) {
								throw new OlapException( "ClosingPeriod with no arguments must apply to Time Dimension,but the cube has no TimeDimension." );
							}
							// "fmm": the one argument is the member, whose last child is returned
							levelCalc = getArgCategorys()[ 0 ] == 6 ? null : compiler.compileLevel( call.getArg( 0 ) );
							// If the one argument was compiled as a member, it becomes the member
							// calc and no level is used; otherwise the level is paired with the
							// time dimension's current member, as in OpeningPeriod.
							memberCalc = levelCalc == null ? compiler.compileMember( call.getArg( 0 ) ) : new DimensionCurrentMemberCalc( defaultTimeDimension );
							break;
						default:
							levelCalc = compiler.compileLevel( call.getArg( 0 ) );
							memberCalc = compiler.compileMember( call.getArg( 1 ) );
							break;
						}
						// The dimension check is skipped whenever levelCalc is null, which covers
						// both the no-argument case and the member-only signature.
						if( levelCalc != null ) {
							Dimension memberDimension = memberCalc.getType().getHierarchy().getDimension();
							Dimension levelDimension = levelCalc.getType().getHierarchy().getDimension();
							if( !memberDimension.equals( levelDimension ) ) {
								throw new OlapException( "ClosingPeriod level and member must in same dimension." );
							}
						}
						return new OpeningClosingCalc( call, levelCalc, memberCalc, false );
					}
				};
			}
		} );
		// ParallelPeriod takes up to three optional arguments: a level, a lag and a member. Each
		// missing one is filled in below before ParallelPeriodCalc is built.
		define( new MultiFuncResolver( "ParallelPeriod", "ParallelPeriod([<Level>[, <Numeric Expression>[, <Member>]]])", "Returns a member from a prior period in the same relative position as a specified member.", new String[] { "fm", "fml", "fmln", "fmlnm" } ) {
			@Override
			protected FunDef createFunDef( Exp args[], int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Type getResultType( ExpResolver resolver, Exp[] args ) throws OlapException {
						// As with OpeningPeriod, the no-argument result type is a member of the
						// time dimension's default hierarchy, and resolution fails if the cube has
						// none.
						if( args.length == 0 ) {
							Dimension timeDimension = resolver.getSchemaReader().getCube().getTimeDimension();
							if( timeDimension == null ) {
								throw new OlapException( "ParallelPeriod with no arguments must apply to Time Dimension,but the cube has no TimeDimension." );
							}
							Hierarchy hierarchy = timeDimension.getDefaultHierarchy();
							return new MemberType( hierarchy, null, null );
						}
						return super.getResultType( resolver, args );
					}

					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						MemberCalc memberCalc;
						Exp[] args = call.getArgs();
						// The member depends on the argument count. One or two arguments use the
						// current member of the level's own dimension, and three use the explicit
						// member. Zero uses the current member of the cube's time dimension.
						switch( args.length ) {
						case 1:
						case 2:
							Dimension dimension = args[ 0 ].getType().getHierarchy().getDimension();
							memberCalc = new DimensionCurrentMemberCalc( dimension );
							break;
						case 3:
							memberCalc = compiler.compileMember( args[ 2 ] );
							break;
						default:
							Dimension timeDimension = compiler.getResolver().getSchemaReader().getCube().getTimeDimension();
							memberCalc = new DimensionCurrentMemberCalc( timeDimension );
							break;
						}
						IntegerCalc lagValueCalc = ( args.length >= 2 ) ? compiler.compileInteger( args[ 1 ] ) : ConstantCalc.constantInteger( 1 ); // Default lag is 1
						// The level is compiled only when at least one argument exists; with no
						// arguments ParallelPeriodCalc receives a null level.
						LevelCalc ancestorLevelCalc = ( args.length >= 1 ) ? compiler.compileLevel( args[ 0 ] ) : null;
						return new ParallelPeriodCalc( call, memberCalc, lagValueCalc, ancestorLevelCalc );
					}
				};
			}
		} );
		// Year reads its argument as a millisecond timestamp and returns the calendar year as a
		// number.
		define( new FunDefBase( "Year", "Year(<Numeric Expression>)", "", "fnn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BigDecimalCalc bigDecimalCalc = compiler.compileBigDecimal( call.getArg( 0 ) );
				return new AbstractBigDecimalCalc( call, new Calc[] { bigDecimalCalc } ) {
					@Override
					public BigDecimal evaluateBigDecimal( Evaluator evaluator ) throws OlapException {
						BigDecimal bigDecimal = bigDecimalCalc.evaluateBigDecimal( evaluator );
						if( bigDecimal == null ) {
							return null;
						}
						// longValue drops any fractional part of the BigDecimal before it is
						// treated as epoch milliseconds.
						long timestamp = bigDecimal.longValue();
						Instant instant = Instant.ofEpochMilli( timestamp );
						// The conversion uses the JVM's default time zone, so a timestamp close to
						// a year boundary can map to different years on hosts set to different
						// zones.
						LocalDate date = instant.atZone( ZoneId.systemDefault() ).toLocalDate();
						YearMonth yearMonth = YearMonth.from( date );
						return BigDecimal.valueOf( yearMonth.getYear() );
					}
				};
			}
		} );
		define( new FunDefBase( "Month", "Month(<Numeric Expression>)", "", "fnn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BigDecimalCalc bigDecimalCalc = compiler.compileBigDecimal( call.getArg( 0 ) );
				return new AbstractBigDecimalCalc( call, new Calc[] { bigDecimalCalc } ) {
					@Override
					public BigDecimal evaluateBigDecimal( Evaluator evaluator ) throws OlapException {
						BigDecimal bigDecimal = bigDecimalCalc.evaluateBigDecimal( evaluator );
						if( bigDecimal == null ) {
							return null;
						}
						long timestamp = bigDecimal.longValue();
						Instant instant = Instant.ofEpochMilli( timestamp );
						LocalDate date = instant.atZone( ZoneId.systemDefault() ).toLocalDate();
						YearMonth yearMonth = YearMonth.from( date );
						// The year is multiplied by 100 and the month number (1 to 12) added, so
						// the last two digits hold the month: month 7 of year Y gives Y*100+7,
						// written with 07 at the end.
						int formattedMonth = yearMonth.getYear() * 100 + yearMonth.getMonthValue();
						return BigDecimal.valueOf( formattedMonth );
					}
				};
			}
		} );

		// Date(Member) reads the member's "date" property, which is cast to Long, so the property
		// is expected to hold a Long timestamp; a null member or an absent property gives null.
		define( new FunDefBase( "Date", "Date(Member)", "", "fnm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new AbstractBigDecimalCalc( call, new Calc[] { memberCalc } ) {
					@Override
					public BigDecimal evaluateBigDecimal( Evaluator evaluator ) throws OlapException {
						Member member = memberCalc.evaluateMember( evaluator );
						if( member != null && member.getProperty( "date" ) != null ) {
							return BigDecimal.valueOf( ( Long ) member.getProperty( "date" ) );
						}
						return null;
					}
				};
			}
		} );
		// The numeric overload adds no logic: the compiled argument calc itself is returned as the
		// result.
		define( new FunDefBase( "Date", "Date(<Numeric Expression>)", "", "fnn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				return compiler.compileBigDecimal( call.getArg( 0 ) );
			}
		} );

		// Parent looks the parent up through the schema reader on each evaluation.
		define( new FunDefBase( "Parent", "<Member>.Parent", "Returns the parent of a member.", "pmm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new AbstractMemberCalc( call, new Calc[] { memberCalc } ) {
					@Override
					public Member evaluateMember( Evaluator evaluator ) throws OlapException {
						Member member = memberCalc.evaluateMember( evaluator );
						Member parent = evaluator.getSchemaReader().getMemberParent( member );
						// A top-level member has no parent, and the hierarchy's null member is
						// returned instead of Java null, so later navigation or IS NULL tests get
						// a member object to work with.
						if( parent == null ) {
							parent = member.getHierarchy().getNullMember();
						}
						return parent;
					}
				};
			}
		} );
		define( new FunDefBase( "PrevMember", "<Member>.PrevMember", "Returns the previous member in the level that contains a specified member.", "pmm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new AbstractMemberCalc( call, new Calc[] { memberCalc } ) {
					@Override
					public Member evaluateMember( Evaluator evaluator ) throws OlapException {
						Member member = memberCalc.evaluateMember( evaluator );
						return evaluator.getSchemaReader().getLeadMember( member, -1 );
					}
				};
			}
		} );
		// StrToMember turns a unique-name string into a member at evaluation time, so the name may
		// come from any string expression.
		define( new FunDefBase( "StrToMember", "StrToMember(<String Expression>)", "Returns a member from a unique name String in MDX format.", "fmS" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final StringCalc memberNameCalc = compiler.compileString( call.getArg( 0 ) );
				return new AbstractMemberCalc( call, new Calc[] { memberNameCalc } ) {
					@Override
					public Member evaluateMember( Evaluator evaluator ) throws OlapException {
						String mname = memberNameCalc.evaluateString( evaluator );
						Cube cube = evaluator.getCube();
						SchemaReader schemaReader = evaluator.getSchemaReader();
						// The unique name is split into its name parts and resolved through the
						// schema reader against the evaluator's cube; the result is cast to
						// Member.
						String[] uniqueNameParts = UniqueNameUtil.explode( mname );
						return ( Member ) schemaReader.lookupCompound( cube, uniqueNameParts, 6 );
					}
				};
			}
		} );
		// Aggregate, Avg, Max, Min and Sum share one compile pattern: the set is compiled as a
		// list, and the value to aggregate is either the optional second argument or a ValueCalc
		// built from the call itself.
		define( new MultiFuncResolver( "Aggregate", "Aggregate(<Set>[, <Numeric Expression>])", "Returns a calculated value using the appropriate aggregate function, based on the context of the query.", new String[] { "fnx", "fnxn" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						ListCalc listCalc = compiler.compileList( call.getArg( 0 ) );
						Calc calc;
						// The second argument is optional in the signature, so the argument count
						// chooses which calc is paired with the set.
						if( call.getArgCount() > 1 ) {
							calc = compiler.compileScalar( call.getArg( 1 ), true );
						} else {
							calc = new ValueCalc( call );
						}
						return new AggregateCalc( call, listCalc, calc );
					}
				};
			}
		} );
		define( new MultiFuncResolver( "Avg", "Avg(<Set>[, <Numeric Expression>])", "Returns the average value of a numeric expression evaluated over a set.", new String[] { "fnx", "fnxn" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						ListCalc listCalc = compiler.compileList( call.getArg( 0 ) );
						Calc calc;
						if( call.getArgCount() > 1 ) {
							calc = compiler.compileScalar( call.getArg( 1 ), true );
						} else {
							calc = new ValueCalc( call );
						}
						return new AvgCalc( call, listCalc, calc );
					}
				};
			}
		} );
		// This Avg overload accepts the EXCLUDEEMPTY or INCLUDEEMPTY keyword in place of a numeric
		// expression and always averages the cell values through a ValueCalc.
		define( new MultiFuncResolver( "Avg", "Avg(<Set>[, EXCLUDEEMPTY | INCLUDEEMPTY])", "Returns the average value of a numeric expression evaluated over a set.", new String[] { "fnxy" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						ListCalc listCalc = compiler.compileList( call.getArg( 0 ) );
						// Empty cells are included when the keyword is absent or equals
						// INCLUDEEMPTY exactly; EXCLUDEEMPTY, or any other spelling such as lower
						// case, sets the flag to false. The second argument is cast to Literal, so
						// it must be a literal.
						boolean includeEmpty = call.getArgCount() < 2 || ( ( Literal ) call.getArg( 1 ) ).getValueObject().equals( "INCLUDEEMPTY" );
						ValueCalc valueCalc = new ValueCalc( call );
						return new AvgCalc( call, listCalc, valueCalc, includeEmpty );
					}
				};
			}
		} );
		// Shared with the Count resolver below, which reports these words as reserved so the
		// keywords are accepted as arguments.
		final String[] resWords = new String[] { "INCLUDEEMPTY", "EXCLUDEEMPTY" };
		define( new MultiFuncResolver( "Count", "Count(<Set>[, EXCLUDEEMPTY | INCLUDEEMPTY])", "Returns the number of tuples in a set, empty cells included unless the optional EXCLUDEEMPTY flag is used.", new String[] { "fnx", "fnxy" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						ListCalc memberListCalc = compiler.compileList( call.getArg( 0 ) );
						// Same rule as the Avg keyword above: no second argument or the exact text
						// INCLUDEEMPTY counts empty cells, and anything else excludes them.
						boolean includeEmpty = call.getArgCount() < 2 || ( ( Literal ) call.getArg( 1 ) ).getValueObject().equals( "INCLUDEEMPTY" );
						return new CountCalc( call, memberListCalc, includeEmpty );
					}
				};
			}

			@Override
			public String[] getReservedWords() {
				return resWords;
			}
		} );

		// The property form has no keyword argument, so it always counts empty cells.
		define( new FunDefBase( "Count", "<Set>.Count", "Returns the number of tuples in a set including empty cells.", "pnx" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				ListCalc memberListCalc = compiler.compileList( call.getArg( 0 ) );
				return new CountCalc( call, memberListCalc, true );
			}
		} );
		// The string and numeric IIf forms differ only in how the branches are compiled; the
		// numeric one compiles its branches as scalars and passes them to IIfNumberCalc.
		define( new FunDefBase( "IIf", "IIf(<Logical Expression>, <String Expression1>, <String Expression2>)", "Returns one of two string values determined by a logical test.", "fSbSS" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BooleanCalc booleanCalc = compiler.compileBoolean( call.getArg( 0 ) );
				final StringCalc calc1 = compiler.compileString( call.getArg( 1 ) );
				final StringCalc calc2 = compiler.compileString( call.getArg( 2 ) );
				return new IIfStringCalc( call, booleanCalc, calc1, calc2 );
			}
		} );
		define( new FunDefBase( "IIf", "IIf(<Logical Expression>, <Numeric Expression1>, <Numeric Expression2>)", "Returns one of two numeric values determined by a logical test.", "fnbnn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BooleanCalc booleanCalc = compiler.compileBoolean( call.getArg( 0 ) );
				final Calc calc1 = compiler.compileScalar( call.getArg( 1 ), true );
				final Calc calc2 = compiler.compileScalar( call.getArg( 2 ), true );
				return new IIfNumberCalc( call, booleanCalc, calc1, calc2 );
			}
		} );
		define( new MultiFuncResolver( "Max", "Max(<Set>[, <Numeric Expression>])", "Returns the maximum value of a numeric expression evaluated over a set.", new String[] { "fnx", "fnxn" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						ListCalc listCalc = compiler.compileList( call.getArg( 0 ) );
						Calc calc;
						if( call.getArgCount() > 1 ) {
							calc = compiler.compileScalar( call.getArg( 1 ), true );
						} else {
							calc = new ValueCalc( call );
						}
						return new MaxCalc( call, listCalc, calc );
					}
				};
			}
		} );
		define( new MultiFuncResolver( "Min", "Min(<Set>[, <Numeric Expression>])", "Returns the minimum value of a numeric expression evaluated over a set.", new String[] { "fnx", "fnxn" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						ListCalc listCalc = compiler.compileList( call.getArg( 0 ) );
						Calc calc;
						if( call.getArgCount() > 1 ) {
							calc = compiler.compileScalar( call.getArg( 1 ), true );
						} else {
							calc = new ValueCalc( call );
						}
						return new MinCalc( call, listCalc, calc );
					}
				};
			}
		} );
		// This Max overload compares two scalar numbers instead of a set.
		define( new MultiFuncResolver( "Max", "Max(<Numeric Expression>,<Numeric Expression>)", "Returns the maximum value of two numeric expression.", new String[] { "fnnn" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						final BigDecimalCalc calc0 = compiler.compileBigDecimal( call.getArg( 0 ) );
						final BigDecimalCalc calc1 = compiler.compileBigDecimal( call.getArg( 1 ) );
						return new AbstractBigDecimalCalc( call, new Calc[] { calc0, calc1 } ) {
							@Override
							public BigDecimal evaluateBigDecimal( Evaluator evaluator ) throws OlapException {
								BigDecimal o0 = calc0.evaluateBigDecimal( evaluator );
								BigDecimal o1 = calc1.evaluateBigDecimal( evaluator );
								// Null operands are skipped instead of making the result null:
								// Max(null, 3) gives 3, and only two nulls give null. When the
								// values compare equal the second operand is returned, which holds
								// the same numeric value.
								if( o0 == null && o1 == null ) {
									return null;
								}
								if( o0 == null ) {
									return o1;
								}
								if( o1 == null ) {
									return o0;
								}
								if( o0.compareTo( o1 ) > 0 ) {
									return o0;
								}
								return o1;
							}
						};
					}
				};
			}
		} );
		// Two-number Min with the same null rule as Max: Min(null, 3) gives 3 and Min(null, null)
		// gives null.
		define( new MultiFuncResolver( "Min", "Min(<Numeric Expression>,<Numeric Expression>)", "Returns the minimum value of two numeric expression.", new String[] { "fnnn" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						final BigDecimalCalc calc0 = compiler.compileBigDecimal( call.getArg( 0 ) );
						final BigDecimalCalc calc1 = compiler.compileBigDecimal( call.getArg( 1 ) );
						return new AbstractBigDecimalCalc( call, new Calc[] { calc0, calc1 } ) {
							@Override
							public BigDecimal evaluateBigDecimal( Evaluator evaluator ) throws OlapException {
								BigDecimal o0 = calc0.evaluateBigDecimal( evaluator );
								BigDecimal o1 = calc1.evaluateBigDecimal( evaluator );
								if( o0 == null && o1 == null ) {
									return null;
								}
								if( o0 == null ) {
									return o1;
								}
								if( o1 == null ) {
									return o0;
								}
								// compareTo ignores scale, so Min(2.0, 2.00) returns the first
								// operand, 2.0.
								if( o0.compareTo( o1 ) > 0 ) {
									return o1;
								}
								return o0;
							}
						};
					}
				};
			}
		} );
		define( new FunDefBase( "Ordinal", "<Level>.Ordinal", "Returns the zero-based ordinal value associated with a level.", "pnl" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final LevelCalc levelCalc = compiler.compileLevel( call.getArg( 0 ) );
				return new LevelOrdinalCalc( call, levelCalc );
			}
		} );
		// Sum follows the Aggregate pattern: an explicit numeric expression per tuple, or a
		// ValueCalc when only the set is given.
		define( new MultiFuncResolver( "Sum", "Sum(<Set>[, <Numeric Expression>])", "Returns the sum of a numeric expression evaluated over a set.", new String[] { "fnx", "fnxn" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						ListCalc listCalc = compiler.compileList( call.getArg( 0 ) );
						Calc calc;
						if( call.getArgCount() > 1 ) {
							calc = compiler.compileScalar( call.getArg( 1 ), true );
						} else {
							calc = new ValueCalc( call );
						}
						return new SumCalc( call, listCalc, calc );
					}
				};
			}
		} );

		// IRR compiles the set and, when present, the second argument as a BigDecimal guess; with
		// one argument IrrCalc receives a null guess.
		define( new MultiFuncResolver( "IRR", "IRR(<Set>, <Numeric Expression>)", "Returns the IRR of a numeric expression evaluated over a set.", new String[] { "fnx", "fnxn" } ) {
			@Override
			protected FunDef createFunDef( Exp args[], int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						ListCalc listCalc = compiler.compileList( call.getArg( 0 ) );
						BigDecimalCalc guessCalc = call.getArgCount() > 1 ? compiler.compileBigDecimal( call.getArg( 1 ) ) : null;

						return new IrrCalc( call, listCalc, guessCalc );
					}
				};
			}
		} );
		// NPV requires the rate as its second argument; it is compiled as a BigDecimal but held
		// through the plain Calc type when passed to NpvCalc.
		define( new MultiFuncResolver( "NPV", "NPV(<Set>, <Numeric Expression>)", "Returns the NPV of a numeric expression evaluated over a set.", new String[] { "fnxn" } ) {
			@Override
			protected FunDef createFunDef( Exp args[], int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						ListCalc listCalc = compiler.compileList( call.getArg( 0 ) );
						Calc rateCalc = compiler.compileBigDecimal( call.getArg( 1 ) );
						return new NpvCalc( call, listCalc, rateCalc );
					}
				};
			}
		} );

		// Value on a member evaluates the current cell with that member swapped into the
		// evaluator's context, then swaps the previous member back.
		define( new FunDefBase( "Value", "<Measure>.Value", "Returns the value of a measure.", "pnm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				final Calc calcs[] = { memberCalc };
				return new AbstractNumberCalc( call, calcs ) {
					@Override
					public Number evaluateNumber( Evaluator evaluator ) throws OlapException {
						Member member = memberCalc.evaluateMember( evaluator );
						// setContext returns the member it replaced, which is kept so the
						// following call can restore it. Without the restore, later evaluations
						// sharing this evaluator would see the measure left in place.
						Member old = evaluator.setContext( member );
						Object value = evaluator.evaluateCurrent();
						evaluator.setContext( old );
						// The engine's empty marker becomes Java null; any other value is cast to
						// Number.
						if( value == Util.nullValue ) {
							return null;
						} else {
							return ( Number ) value;
						}
					}

					// Returns the single child calc the result depends on; a fresh array is built
					// on each call.
					@Override
					public Calc[] getCalcs() {
						return new Calc[] { memberCalc };
					}
				};
			}
		} );
		// _Value(tuple) returns null at once if any member of the tuple is a null member, so no
		// cell is looked up for a tuple that points at a missing member.
		define( new FunDefBase( "_Value", "_Value(<Tuple>)", "Returns the value of the current measure within the context of a tuple.", "fnt" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final TupleCalc tupleCalc = compiler.compileTuple( call.getArg( 0 ) );
				return new AbstractCalc( call ) {
					@Override
					public Object evaluate( Evaluator evaluator ) throws OlapException {
						Member[] tuple = tupleCalc.evaluateTuple( evaluator );
						for( Member member : tuple ) {
							if( member.isNull() ) {
								return null;
							}
						}
						// push returns a separate evaluator carrying the tuple, leaving the
						// caller's evaluator unchanged, so no restore step is needed here, unlike
						// the member Value form above.
						Evaluator evaluator2 = evaluator.push( tuple );
						Object value = evaluator2.evaluateCurrent();
						if( value == Util.nullValue ) {
							return null;
						} else {
							return value;
						}
					}

					@Override
					public Calc[] getCalcs() {
						return new Calc[] { tupleCalc };
					}
				};
			}
		} );
		// Public Value(tuple) form: it pushes the tuple without the null-member check done by
		// _Value, then maps the empty marker to null and casts the rest to Number.
		define( new FunDefBase( "Value", "Value(<Tuple>)", "Returns the value of the current measure within the context of a tuple.", "fnt" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final TupleCalc tupleCalc = compiler.compileTuple( call.getArg( 0 ) );
				return new AbstractNumberCalc( call, new Calc[] { tupleCalc } ) {
					@Override
					public Number evaluateNumber( Evaluator evaluator ) throws OlapException {
						Member[] tuple = tupleCalc.evaluateTuple( evaluator );
						Evaluator evaluator2 = evaluator.push( tuple );
						Object value = evaluator2.evaluateCurrent();
						if( value == Util.nullValue ) {
							return null;
						} else {
							return ( Number ) value;
						}
					}
				};
			}
		} );
		// A generic Value resolver with no fixed signature; it builds a ValueFunDef from the
		// categories of whatever arguments it is given.
		define( new FuncResolverBase( "Value", null, null, Syntax.Function ) {
			@Override
			public FunDef resolve( Exp[] args, IntHolder conversionCount ) {
				// A single argument of category 10 is declined by returning null, so this resolver
				// does not produce a definition for that case.
				if( args.length == 1 && args[ 0 ].getCategory() == 10 ) {
					return null;
				}
				return new ValueFunDef( ExpBase.getCategorys( args ) );
			}
		} );
		// LinkValue takes a link name and a string of member unique names, both evaluated as
		// strings and handed to LinkValueCalc together.
		define( new FunDefBase( "LinkValue", "LinkValue(<String>, <String Expressions>)", "Returns the link value of the link name within the context of a tuple by uniqueNames.", "fnSS" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final StringCalc linkNameCalc = compiler.compileString( call.getArg( 0 ) );
				final StringCalc membersStringCalc = compiler.compileString( call.getArg( 1 ) );
				return new LinkValueCalc( call, new Calc[] { linkNameCalc, membersStringCalc } );
			}
		} );
		// The two IF overloads compile their branches differently, as BigDecimal or as String, and
		// tell IfCalc which kind it got through the final flag: false here, true for strings.
		define( new FunDefBase( "IF", "IF(<Boolean>, <Numeric Expression>, <Numeric Expression>)", "Return true or false result based on <Boolean>.", "fnbnn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BooleanCalc c0 = compiler.compileBoolean( call.getArg( 0 ) );
				final BigDecimalCalc c1 = compiler.compileBigDecimal( call.getArg( 1 ) );
				final BigDecimalCalc c2 = compiler.compileBigDecimal( call.getArg( 2 ) );
				return new IfCalc( call, new Calc[] { c0, c1, c2 }, false );
			}
		} );
		define( new FunDefBase( "IF", "IF(<Boolean>, <String Expression>, <String Expression>)", "Return true or false result based on <Boolean>.", "fSbSS" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BooleanCalc c0 = compiler.compileBoolean( call.getArg( 0 ) );
				final StringCalc c1 = compiler.compileString( call.getArg( 1 ) );
				final StringCalc c2 = compiler.compileString( call.getArg( 2 ) );
				return new IfCalc( call, new Calc[] { c0, c1, c2 }, true );
			}
		} );
		// _Value() with no arguments returns the current cell as a Number; unlike the tuple forms,
		// the result of evaluateCurrent is cast directly.
		define( new FunDefBase( "_Value", "_Value()", "Returns the value of the current measure.", "fn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				return new AbstractNumberCalc( call, new Calc[ 0 ] ) {
					@Override
					public Number evaluateNumber( Evaluator evaluator ) throws OlapException {
						return ( Number ) evaluator.evaluateCurrent();
					}
				};
			}
		} );
		// Ancestor picks its calc at compile time from the static type of the second argument.
		define( new MultiFuncResolver( "Ancestor", "Ancestor(<Member>, {<Level>|<Numeric Expression>})", "Returns the ancestor of a member at a specified level.", new String[] { "fmml", "fmmn" } ) {
			@Override
			protected FunDef createFunDef( Exp args[], int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
						Type type1 = call.getArg( 1 ).getType();
						// A level-typed second argument selects AncestorLevelCalc; anything else
						// is compiled as an integer distance for AncestorNCalc.
						if( type1 instanceof LevelType ) {
							LevelCalc levelCalc = compiler.compileLevel( call.getArg( 1 ) );
							return new AncestorLevelCalc( call, memberCalc, levelCalc );
						} else {
							IntegerCalc distanceCalc = compiler.compileInteger( call.getArg( 1 ) );
							return new AncestorNCalc( call, memberCalc, distanceCalc );
						}
					}
				};
			}
		} );
		// The three Ascendants entries share AscendantsCalc: the one-argument form includes the
		// member itself, AscendantsExcludeSelf passes false, and the two-argument form decides per
		// evaluation from a boolean expression.
		define( new FunDefBase( "Ascendants", "Ascendants(<Member>)", "Returns the set of the ascendants of a specified member include self.", "fxm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new AscendantsCalc( call, memberCalc, true );
			}
		} );
		define( new FunDefBase( "Ascendants", "Ascendants(<Member>, <Boolean of include or exclude self>)", "Returns the set of the ascendants of a specified member include or exclude self.", "fxmb" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				final BooleanCalc booleanCalc = compiler.compileBoolean( call.getArg( 1 ) );
				return new AscendantsCalc( call, memberCalc, booleanCalc );
			}
		} );
		define( new FunDefBase( "AscendantsExcludeSelf", "AscendantsExcludeSelf(<Member>)", "Returns the set of the ascendants of a specified member exclude self.", "fxm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new AscendantsCalc( call, memberCalc, false );
			}
		} );
		// Descendant and leaf-descendant entries differ only in the calc class and the
		// include-self flag. DescendantsExcludeSelf passes false to SimpleDescendantsCalc.
		// LeafDescendants passes false to LeafDescendantsCalc, and LeafDescendantsOrSelf passes
		// true.
		define( new FunDefBase( "DescendantsExcludeSelf", "DescendantsExcludeSelf(<Member>)", "Returns the set of the descendants of a member exclude self.", "fxm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new SimpleDescendantsCalc( call, memberCalc, false );
			}
		} );
		define( new FunDefBase( "LeafDescendants", "LeafDescendants(<Member>)", "Returns the set of the leaf descendants of a member.", "fxm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new LeafDescendantsCalc( call, memberCalc, false );
			}
		} );
		define( new FunDefBase( "LeafDescendantsOrSelf", "LeafDescendantsOrSelf(<Member>)", "Returns the set of the leaf descendants of a member,if member is leaf return member.", "fxm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new LeafDescendantsCalc( call, memberCalc, true );
			}
		} );
		//in allleafdescendants,include self if self is leaf
		define( new FunDefBase( "LeafDescendantsOrSelf", "LeafDescendantsOrSelf(<Set>)", "Returns the set of the leaf descendants of a set,if member is leaf ,include member.", "fxx" ) {
			// The set overload applies the leaf-or-self rule to every member of the input set
			// through AllLeafDescendantsCalc.
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final ListCalc listCalc = compiler.compileList( call.getArg( 0 ) );
				return new AllLeafDescendantsCalc( call, listCalc );
			}
		} );
		define( new FunDefBase( "NotLeafDescendants", "NotLeafDescendants(<Member>)", "Returns the set of the not leaf descendants of a member.", "fxm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new NotLeafDescendantsCalc( call, memberCalc );
			}
		} );
		// Top and bottom count, percent and sum functions are registered through shared resolver
		// objects.
		define( TopBottomCountFunDef.TopCountResolver );
		define( TopBottomCountFunDef.BottomCountResolver );
		define( TopBottomPercentSumFunDef.BottomPercentResolver );
		define( TopBottomPercentSumFunDef.BottomSumResolver );
		define( TopBottomPercentSumFunDef.TopPercentResolver );
		define( TopBottomPercentSumFunDef.TopSumResolver );
		// The property-syntax forms below repeat the function forms above: Descendants includes
		// self (true), DescendantsExcludeSelf excludes it (false), and LeafDescendants passes
		// false.
		define( new FunDefBase( "Children", "<Member>.Children", "Returns the children of a member.", "pxm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new ChidrenCalc( call, memberCalc );
			}
		} );
		define( new FunDefBase( "Descendants", "<Member>.Descendants", "Returns the set of the descendants of a member include self.", "pxm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new SimpleDescendantsCalc( call, memberCalc, true );
			}
		} );
		define( new FunDefBase( "DescendantsExcludeSelf", "<Member>.DescendantsExcludeSelf", "Returns the set of the descendants of a member exclude self.", "pxm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new SimpleDescendantsCalc( call, memberCalc, false );
			}
		} );
		define( new FunDefBase( "NotLeafDescendants", "<Member>.NotLeafDescendants", "Returns the set of the not leaf descendants of a specified member.", "pxm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new NotLeafDescendantsCalc( call, memberCalc );
			}
		} );
		define( new FunDefBase( "LeafDescendants", "<Member>.LeafDescendants", "Returns the set of the leaf descendants of a specified member.", "pxm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc = compiler.compileMember( call.getArg( 0 ) );
				return new LeafDescendantsCalc( call, memberCalc, false );
			}
		} );
		// Crossjoin always resolves to a CrossJoinFunDef for two sets.
		define( new MultiFuncResolver( "Crossjoin", "Crossjoin(<Set1>, <Set2>)", "Returns the cross product of two sets.", new String[] { "fxxx" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new CrossJoinFunDef( this, returnCategory, parameterCategorys );
			}
		} );
		// The infix "*" operator becomes a cross join for any pairing of sets and members, except
		// when both operands are members of the same dimension.
		define( new MultiFuncResolver( "*", "<Set1> * <Set2>", "Returns the cross product of two sets.", new String[] { "ixxx", "ixmx", "ixxm", "ixmm" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				// The dimension of each operand is recorded only when it is a member literal or a
				// function call typed as a member; any other operand leaves its slot null.
				Dimension[] dims = new Dimension[ 2 ];
				for( int i = 0; i < 2; i++ ) {
					if( args[ i ] instanceof MemberExpr ) {
						dims[ i ] = ( ( MemberExpr ) args[ i ] ).getMember().getDimension();
					} else if( args[ i ] instanceof FunCall ) {
						FunCall call = ( FunCall ) args[ i ];
						if( call.getType() instanceof MemberType ) {
							dims[ i ] = ( ( MemberType ) call.getType() ).getHierarchy().getDimension();
						}
					} else {
						dims[ i ] = null;
					}
				}
				// Two operands from the same known dimension make this resolver return null, so no
				// cross join is produced for that pair; two unknown dimensions do not match
				// because of the null check.
				if( dims[ 0 ] == dims[ 1 ] && dims[ 0 ] != null ) {
					return null;
				}
				return new CrossJoinFunDef( this, returnCategory, parameterCategorys );
			}
		} );
		define( new DescendantsFunDef.Resolver() );
		// Distinct, NonEmpty and the two-set NonEmpty only compile their set arguments; the
		// filtering lives in DistinctCalc, NonEmptyCalc and NonEmpty2Calc.
		define( new FunDefBase( "Distinct", "Distinct(<Set>)", "Eliminates duplicate tuples from a set.", "fxx" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final ListCalc listCalc = compiler.compileList( call.getArg( 0 ) );
				return new DistinctCalc( call, listCalc );
			}
		} );
		define( new FunDefBase( "NonEmpty", "NonEmpty(<Set>)", "Eliminates empty tuples from a set.", "fxx" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final ListCalc listCalc = compiler.compileList( call.getArg( 0 ) );
				return new NonEmptyCalc( call, listCalc );
			}
		} );
		define( new FunDefBase( "NonEmpty", "NonEmpty(<Set1>,<Set2>)", "Returns the set of tuples that are not empty from a specified set, based on the cross product of the specified set with a second set.", "fxxx" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final ListCalc listCalc1 = compiler.compileList( call.getArg( 0 ) );
				final ListCalc listCalc2 = compiler.compileList( call.getArg( 1 ) );
				return new NonEmpty2Calc( call, listCalc1, listCalc2 );
			}
		} );
		// Except compiles both sets and passes them to ExceptCalc; the infix "-" on sets further
		// down builds the same calc.
		define( new MultiFuncResolver( "Except", "Except(<Set1>, <Set2>)", "Finds the difference between two sets, optionally retaining duplicates.", new String[] { "fxxx" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						ListCalc listCalc0 = compiler.compileList( call.getArg( 0 ) );
						ListCalc listCalc1 = compiler.compileList( call.getArg( 1 ) );
						return new ExceptCalc( call, listCalc0, listCalc1 );
					}
				};
			}
		} );
		define( FilterFunDef.instance );
		define( new MultiFuncResolver( "Generate", "Generate(<Set1>, <Set2>[, ALL])", "Applies a set to each member of another set and joins the resulting sets by union.", new String[] { "fxxx", "fxxxy" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) throws OlapException {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						final ListCalc listCalc1 = compiler.compileList( call.getArg( 0 ) );
						final ListCalc listCalc2 = compiler.compileList( call.getArg( 1 ) );
						// The optional third argument is read from the call's arguments when
						// compiling; all is true only when that literal is ALL, in any letter
						// case.
						String literalArg = FuncUtil2.getLiteralArg( call.getArgs(), 2, "", new String[] { "ALL" } );
						final boolean all = literalArg.equalsIgnoreCase( "ALL" );
						return new GenerateCalc( call, listCalc1, listCalc2, all );
					}
				};
			}
		} );
		// The string form of Generate evaluates a string expression per set element and joins the
		// pieces, with the delimiter calc left null when no third argument is given.
		define( new MultiFuncResolver( "Generate", "Generate(<Set>, <String Expression>[, <Delimiter>])", "Applies a string expression to each member of set and joins each result as string," + "with delimiter if assigned.", new String[] { "fSxS", "fSxSS" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						final ListCalc listCalc1 = compiler.compileList( call.getArg( 0 ) );
						final StringCalc stringCalc2 = compiler.compileString( call.getArg( 1 ) );
						final StringCalc delCalc = call.getArgCount() > 2 ? compiler.compileString( call.getArg( 2 ) ) : null;
						// The delimiter, if given, is compiled from the third argument and handed
						// to GenerateStringCalc.
						return new GenerateStringCalc( call, listCalc1, stringCalc2, delCalc );
					}
				};
			}
		} );

		// Head's count is optional; without it HeadCalc receives a null count calc.
		define( new MultiFuncResolver( "Head", "Head(<Set>[, < Numeric Expression >])", "Returns the first specified number of elements in a set.", new String[] { "fxx", "fxxn" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						final ListCalc listCalc = compiler.compileList( call.getArg( 0 ) );
						final IntegerCalc intCalc = call.getArgCount() > 1 ? compiler.compileInteger( call.getArg( 1 ) ) : null;
						return new HeadCalc( call, listCalc, intCalc );
					}
				};
			}
		} );
		// Shared with the Hierarchize resolver as its reserved words and as the accepted values of
		// its optional literal.
		final String[] prePost = { "PRE", "POST" };
		define( new MultiFuncResolver( "Hierarchize", "Hierarchize(<Set>[, POST])", "Orders the members of a set in a hierarchy.", new String[] { "fxx", "fxxy" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) throws OlapException {
				// The order keyword is read from the resolve-time arguments with PRE as the
				// default, so the choice is fixed in the definition before compilation; only the
				// exact text POST selects post-order.
				String order = FuncUtil2.getLiteralArg( args, 1, "PRE", prePost );
				final boolean post = order.equals( "POST" );
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						final ListCalc listCalc = compiler.compileList( call.getArg( 0 ) );
						return new HierarchizeCalc( call, listCalc, post );
					}
				};
			}

			@Override
			public String[] getReservedWords() {
				return prePost;
			}
		} );
		define( new MultiFuncResolver( "Intersect", "Intersect(<Set1>, <Set2>[, ALL])", "Returns the intersection of two input sets, optionally retaining duplicates.", new String[] { "fxxxy", "fxxx" } ) {
			@Override
			protected FunDef createFunDef( Exp args[], int returnCategory, int[] parameterCategorys ) throws OlapException {
				// Intersect reads its optional ALL literal at resolve time and passes the
				// resulting flag to IntersectFunDef.
				boolean all = FuncUtil2.getLiteralArg( args, 2, "", new String[] { "ALL" } ).equalsIgnoreCase( "ALL" );
				return new IntersectFunDef( this, returnCategory, parameterCategorys, all );
			}
		} );
		// Members, LeafMembers and NoLeafMembers on a dimension differ in the calc and flag:
		// LeafMembers passes true and NoLeafMembers passes false to DimensionLeafMembersCalc.
		define( new FunDefBase( "Members", "<Dimension>.Members", "Returns the set of all members in a dimension.", "pxd" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final DimensionCalc dimensionCalc = compiler.compileDimension( call.getArg( 0 ) );
				return new DimensionMembersCalc( call, dimensionCalc );
			}
		} );
		define( new FunDefBase( "LeafMembers", "<Dimension>.LeafMembers", "Returns the set of all members in a dimension.", "pxd" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final DimensionCalc dimensionCalc = compiler.compileDimension( call.getArg( 0 ) );
				return new DimensionLeafMembersCalc( call, dimensionCalc, true );
			}
		} );
		define( new FunDefBase( "NoLeafMembers", "<Dimension>.NoLeafMembers", "Returns the set of all members in a dimension.", "pxd" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final DimensionCalc dimensionCalc = compiler.compileDimension( call.getArg( 0 ) );
				return new DimensionLeafMembersCalc( call, dimensionCalc, false );
			}
		} );
		define( new FunDefBase( "Members", "<Level>.Members", "Returns the set of all members in a level.", "pxl" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final LevelCalc calc = compiler.compileLevel( call.getArg( 0 ) );
				return new LevelMembersCalc( call, calc );
			}
		} );
		define( new FunDefBase( "Members", "<Hierarchy>.Members", "Returns the set of all members in a hierarchy.", "pxh" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final HierarchyCalc calc = compiler.compileHierarchy( call.getArg( 0 ) );
				return new HierarchyMembersCalc( call, calc );
			}
		} );
		// MembersAboveLevel evaluates the hierarchy and a level ordinal and lets
		// HierarchyMembersAboveLevelCalc pick the members above that level.
		define( new FunDefBase( "MembersAboveLevel", "<Hierarchy>.MembersAboveLevel(<Numeric Expression>)", "Returns the set of all members above level based on level ordinal in a hierarchy.", "mxhn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final HierarchyCalc calc = compiler.compileHierarchy( call.getArg( 0 ) );
				final IntegerCalc calc2 = compiler.compileInteger( call.getArg( 1 ) );
				return new HierarchyMembersAboveLevelCalc( call, calc, calc2 );
			}
		} );
		define( new FunDefBase( "FirstMember", "<Level>.FirstMember", "Returns the first member in a level.", "pml" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final LevelCalc calc = compiler.compileLevel( call.getArg( 0 ) );
				return new LevelFirstMemberCalc( call, calc );
			}
		} );
		define( new FunDefBase( "LastMember", "<Level>.LastMember", "Returns the last member in a level.", "pml" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final LevelCalc calc = compiler.compileLevel( call.getArg( 0 ) );
				return new LevelLastMemberCalc( call, calc );
			}
		} );
		define( new OrderFunDef.OrderFuncResolver() );
		// Mtd, Qtd, Wtd and Ytd are built from one resolver class, each given a Level constant for
		// its period and an optional member argument.
		define( new XtdFunDef.Resolver( "Mtd", "Mtd([<Member>])", "A shortcut function for the PeriodsToDate function that specifies the level to be Month.", new String[] { "fx", "fxm" }, Level.MONTHS ) );
		define( new XtdFunDef.Resolver( "Qtd", "Qtd([<Member>])", "A shortcut function for the PeriodsToDate function that specifies the level to be Quarter.", new String[] { "fx", "fxm" }, Level.QUARTERS ) );
		define( new XtdFunDef.Resolver( "Wtd", "Wtd([<Member>])", "A shortcut function for the PeriodsToDate function that specifies the level to be Week.", new String[] { "fx", "fxm" }, Level.WEEKS ) );
		define( new XtdFunDef.Resolver( "Ytd", "Ytd([<Member>])", "A shortcut function for the PeriodsToDate function that specifies the level to be Year.", new String[] { "fx", "fxm" }, Level.YEARS ) );
		// PeriodsToDate takes an optional level and member, and the cube's time dimension is
		// always passed to PeriodsToDateCalc as well.
		define( new MultiFuncResolver( "PeriodsToDate", "PeriodsToDate([<Level>[, <Member>]])", "Returns a set of periods (members) from a specified level starting with the first period and ending with a specified member.", new String[] { "fx", "fxl", "fxlm" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Type getResultType( ExpResolver resolver, Exp[] args ) throws OlapException {
						if( args.length == 0 ) {
							Dimension timeDimension = resolver.getSchemaReader().getCube().getTimeDimension();
							if( timeDimension == null ) {
								throw new OlapException( "PeriodsToDate with no arguments must apply to Time Dimension,but the cube has no Time Dimension." );
							}
							// The no-argument result type is a set of members from
							// timeDimension.getHierarchy(), whereas OpeningPeriod and the others
							// use getDefaultHierarchy().
							Hierarchy hierarchy = timeDimension.getHierarchy();
							return new SetType( new MemberType( hierarchy, null, null ) );
						}
						return super.getResultType( resolver, args );
					}

					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						// Missing arguments are passed on as null calcs, and PeriodsToDateCalc
						// receives the time dimension to work with.
						LevelCalc levelCalc = call.getArgCount() > 0 ? compiler.compileLevel( call.getArg( 0 ) ) : null;
						MemberCalc memberCalc = call.getArgCount() > 1 ? compiler.compileMember( call.getArg( 1 ) ) : null;
						Dimension timeDimension = compiler.getResolver().getSchemaReader().getCube().getTimeDimension();
						return new PeriodsToDateCalc( call, levelCalc, memberCalc, timeDimension );
					}
				};
			}
		} );
		// Both Siblings spellings pass true to include the member itself; the two
		// SiblingsExcludeSelf spellings pass false.
		define( new FunDefBase( "Siblings", "<Member>.Siblings", "Returns the set of siblings of the specified member.", "pxm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc calc = compiler.compileMember( call.getArg( 0 ) );
				return new SiblingsCalc( call, calc, true );
			}
		} );
		define( new FunDefBase( "Siblings", "Siblings(<Member>)", "Returns the set of siblings of the specified member.", "fxm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc calc = compiler.compileMember( call.getArg( 0 ) );
				return new SiblingsCalc( call, calc, true );
			}
		} );
		define( new FunDefBase( "SiblingsExcludeSelf", "<Member>.SiblingsExcludeSelf", "Returns the set of siblings of the specified member exclude self.", "pxm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc calc = compiler.compileMember( call.getArg( 0 ) );
				return new SiblingsCalc( call, calc, false );
			}
		} );
		define( new FunDefBase( "SiblingsExcludeSelf", "SiblingsExcludeSelf(<Member>)", "Returns the set of siblings of the specified member.", "fxm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc calc = compiler.compileMember( call.getArg( 0 ) );
				return new SiblingsCalc( call, calc, false );
			}
		} );
		// Subset requires a start position; the count is optional and passed as null when absent.
		define( new MultiFuncResolver( "Subset", "Subset(<Set>, <Start>[, <Count>])", "Returns a subset of elements from a set.", new String[] { "fxxn", "fxxnn" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						final ListCalc listCalc = compiler.compileList( call.getArg( 0 ) );
						final IntegerCalc startCalc = compiler.compileInteger( call.getArg( 1 ) );
						final IntegerCalc countCalc = call.getArgCount() > 2 ? compiler.compileInteger( call.getArg( 2 ) ) : null;
						return new SubsetCalc( call, listCalc, startCalc, countCalc );
					}
				};
			}
		} );
		// On sets, infix "-" is the same operation as Except and builds an ExceptCalc from both
		// operands.
		define( new MultiFuncResolver( "-", "<Set1> - <Set2>", "Subtracts two set.", new String[] { "ixxx", "ixxm" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] argCategorys ) {
				return new FunDefBase( this, returnCategory, argCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						ListCalc listCalc0 = compiler.compileList( call.getArg( 0 ) );
						ListCalc listCalc1 = compiler.compileList( call.getArg( 1 ) );
						return new ExceptCalc( call, listCalc0, listCalc1 );
					}
				};
			}
		} );
		// Tail's count is optional, as with Head, and a null calc is passed when it is missing.
		define( new MultiFuncResolver( "Tail", "Tail(<Set>[, <Count>])", "Returns a subset from the end of a set.", new String[] { "fxx", "fxxn" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						final ListCalc listCalc = compiler.compileList( call.getArg( 0 ) );
						final IntegerCalc intCalc = ( call.getArgCount() > 1 ) ? compiler.compileInteger( call.getArg( 1 ) ) : null;
						return new TailCalc( call, listCalc, intCalc );
					}
				};
			}
		} );
		// Union's optional third literal must be one of these words; the array doubles as the
		// resolver's reserved words.
		final String[] allDistinct = { "ALL", "DISTINCT" };
		define( new MultiFuncResolver( "Union", "Union(<Set1>, <Set2>[, ALL])", "Returns the union of two sets, optionally retaining duplicates.", new String[] { "fxxx", "fxxxy" } ) {
			@Override
			public String[] getReservedWords() {
				return allDistinct;
			}

			@Override
			protected FunDef createFunDef( final Exp[] args, int returnCategory, int[] parameterCategorys ) throws OlapException {
				// The keyword defaults to DISTINCT when the third argument is absent, and ALL is
				// recognised in any letter case.
				final String allString = FuncUtil2.getLiteralArg( args, 2, "DISTINCT", allDistinct );
				final boolean all = allString.equalsIgnoreCase( "ALL" );
				// The two operand sets are checked for compatibility at resolve time, before any
				// definition is built, so a mismatch fails during resolution rather than during
				// evaluation.
				FuncUtil2.checkCompatible( args[ 0 ], args[ 1 ], getName() );
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						final ListCalc listCalc0 = compiler.compileList( call.getArg( 0 ) );
						final ListCalc listCalc1 = compiler.compileList( call.getArg( 1 ) );
						// UNION ALL keeps duplicates by returning the plain UnionCalc; otherwise
						// the same union is wrapped in DistinctCalc so repeated tuples are
						// removed.
						return all ? new UnionCalc( call, listCalc0, listCalc1, all ) : new DistinctCalc( call, new UnionCalc( call, listCalc0, listCalc1, all ) );
					}
				};
			}
		} );
		// The colon operator compiles both endpoint members and lets MemberRangeCalc produce the
		// members between them.
		define( new FunDefBase( ":", "<Member>:<Member>", "Infix colon operator returns the set of members between a given pair of members.", "ixmm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc memberCalc0 = compiler.compileMember( call.getArg( 0 ) );
				final MemberCalc memberCalc1 = compiler.compileMember( call.getArg( 1 ) );
				return new MemberRangeCalc( call, memberCalc0, memberCalc1 );
			}
		} );
		// The brace resolver accepts any number of arguments and assigns each one a category
		// independently.
		define( new FuncResolverBase( "{}", "{<Member> [, <Member>]...}", "Brace operator constructs a set.", Syntax.Braces ) {
			@Override
			public FunDef resolve( Exp[] args, IntHolder conversionCount ) {
				int[] parameterCategorys = new int[ args.length ];
				// Each argument gets the first category, tried in the order 6, 8, 10, that it can
				// be converted to; the conversion counter keeps accumulating across all arguments.
				for( int i = 0; i < args.length; ++i ) {
					if( TypeConvertUtil.canConvert( args[ i ], 6, conversionCount ) ) {
						parameterCategorys[ i ] = 6;
					} else if( TypeConvertUtil.canConvert( args[ i ], 8, conversionCount ) ) {
						parameterCategorys[ i ] = 8;
					} else if( TypeConvertUtil.canConvert( args[ i ], 10, conversionCount ) ) {
						parameterCategorys[ i ] = 10;
					} else {
						// One argument that fits none of the three categories makes the whole
						// brace expression unresolved here.
						return null;
					}
				}
				return new SetFunDef( this, parameterCategorys );
			}
		} );
		// Format has two compiled shapes, chosen at resolve time by whether the format argument is
		// a literal.
		define( new MultiFuncResolver( "Format", "Format(<Numeric Expression>, <String Expression>)", "Formats a number to string.", new String[] { "fSmS", "fSnS" } ) {
			@Override
			protected FunDef createFunDef( Exp args[], int returnCategory, int[] parameterCategorys ) {
				if( args[ 1 ] instanceof Literal ) {
					return new FunDefBase( this, returnCategory, parameterCategorys ) {
						@Override
						public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
							Exp[] args = call.getArgs();
							final Calc calc = compiler.compileScalar( call.getArg( 0 ), true );
							final String formatString = ( ( Literal ) args[ 1 ] ).stringValue();
							// With a literal format string the Formatter is built once when
							// compiling and reused for every evaluated value.
							final Formatter format = new Formatter( formatString );
							return new AbstractStringCalc( call, new Calc[] { calc } ) {
								@Override
								public String evaluateString( Evaluator evaluator ) throws OlapException {
									Object o = calc.evaluate( evaluator );
									return format.format( o );
								}
							};
						}
					};
				} else {
					return new FunDefBase( this, returnCategory, parameterCategorys ) {
						@Override
						public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
							final Calc calc = compiler.compileScalar( call.getArg( 0 ), true );
							final StringCalc stringCalc = compiler.compileString( call.getArg( 1 ) );
							return new AbstractStringCalc( call, new Calc[] { calc, stringCalc } ) {
								@Override
								public String evaluateString( Evaluator evaluator ) throws OlapException {
									Object o = calc.evaluate( evaluator );
									String formatString = stringCalc.evaluateString( evaluator );
									// With a computed format string a new Formatter is built on
									// each evaluation, since the format may differ from cell to
									// cell.
									Formatter format = new Formatter( formatString );
									return format.format( o );
								}
							};
						}
					};

				}
			}
		} );
		// The Caption, Name and UniqueName entries for dimension, hierarchy, level and member all
		// evaluate the object and return the matching string getter; they differ only in the
		// compile method used for the argument.
		define( new FunDefBase( "Caption", "<Dimension>.Caption", "Returns the caption of a dimension.", "pSd" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final DimensionCalc calc = compiler.compileDimension( call.getArg( 0 ) );
				return new AbstractStringCalc( call, new Calc[] { calc } ) {
					@Override
					public String evaluateString( Evaluator evaluator ) throws OlapException {
						Dimension dimension = calc.evaluateDimension( evaluator );
						return dimension.getCaption();
					}
				};
			}
		} );
		define( new FunDefBase( "Caption", "<Hierarchy>.Caption", "Returns the caption of a hierarchy.", "pSh" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final HierarchyCalc calc = compiler.compileHierarchy( call.getArg( 0 ) );
				return new AbstractStringCalc( call, new Calc[] { calc } ) {
					@Override
					public String evaluateString( Evaluator evaluator ) throws OlapException {
						Hierarchy hierarchy = calc.evaluateHierarchy( evaluator );
						return hierarchy.getCaption();
					}
				};
			}
		} );
		define( new FunDefBase( "Caption", "<Level>.Caption", "Returns the caption of a level.", "pSl" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final LevelCalc calc = compiler.compileLevel( call.getArg( 0 ) );
				return new AbstractStringCalc( call, new Calc[] { calc } ) {
					@Override
					public String evaluateString( Evaluator evaluator ) throws OlapException {
						Level level = calc.evaluateLevel( evaluator );
						return level.getCaption();
					}
				};
			}
		} );
		define( new FunDefBase( "Caption", "<Member>.Caption", "Returns the caption of a member.", "pSm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc calc = compiler.compileMember( call.getArg( 0 ) );
				return new AbstractStringCalc( call, new Calc[] { calc } ) {
					@Override
					public String evaluateString( Evaluator evaluator ) throws OlapException {
						Member member = calc.evaluateMember( evaluator );
						return member.getCaption();
					}
				};
			}
		} );
		define( new FunDefBase( "Name", "<Dimension>.Name", "Returns the name of a dimension.", "pSd" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final DimensionCalc calc = compiler.compileDimension( call.getArg( 0 ) );
				return new AbstractStringCalc( call, new Calc[] { calc } ) {
					@Override
					public String evaluateString( Evaluator evaluator ) throws OlapException {
						Dimension dimension = calc.evaluateDimension( evaluator );
						return dimension.getName();
					}
				};
			}
		} );
		define( new FunDefBase( "Name", "<Hierarchy>.Name", "Returns the name of a hierarchy.", "pSh" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final HierarchyCalc calc = compiler.compileHierarchy( call.getArg( 0 ) );
				return new AbstractStringCalc( call, new Calc[] { calc } ) {
					@Override
					public String evaluateString( Evaluator evaluator ) throws OlapException {
						Hierarchy hierarchy = calc.evaluateHierarchy( evaluator );
						return hierarchy.getName();
					}
				};
			}
		} );
		define( new FunDefBase( "Name", "<Level>.Name", "Returns the name of a level.", "pSl" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final LevelCalc calc = compiler.compileLevel( call.getArg( 0 ) );
				return new AbstractStringCalc( call, new Calc[] { calc } ) {
					@Override
					public String evaluateString( Evaluator evaluator ) throws OlapException {
						Level level = calc.evaluateLevel( evaluator );
						return level.getName();
					}
				};
			}
		} );
		define( new FunDefBase( "Name", "<Member>.Name", "Returns the name of a member.", "pSm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc calc = compiler.compileMember( call.getArg( 0 ) );
				return new AbstractStringCalc( call, new Calc[] { calc } ) {
					@Override
					public String evaluateString( Evaluator evaluator ) throws OlapException {
						Member member = calc.evaluateMember( evaluator );
						return member.getName();
					}
				};
			}
		} );
		// Key returns the member's key as whatever object type it holds, through GenericCalc
		// rather than a string calc, so numeric keys are not turned into text.
		define( new FunDefBase( "Key", "<Member>.Key", "Returns the key of a member.", "pSm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc calc = compiler.compileMember( call.getArg( 0 ) );
				return new GenericCalc( call ) {
					@Override
					public Object evaluate( Evaluator evaluator ) throws OlapException {
						Member member = calc.evaluateMember( evaluator );
						return member.getKey();
					}

					@Override
					public Calc[] getCalcs() {
						return new Calc[] { calc };
					}
				};
			}
		} );
		define( new FunDefBase( "UniqueName", "<Dimension>.UniqueName", "Returns the unique name of a dimension.", "pSd" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final DimensionCalc calc = compiler.compileDimension( call.getArg( 0 ) );
				return new AbstractStringCalc( call, new Calc[] { calc } ) {
					@Override
					public String evaluateString( Evaluator evaluator ) throws OlapException {
						Dimension dimension = calc.evaluateDimension( evaluator );
						return dimension.getUniqueName();
					}
				};
			}
		} );
		define( new FunDefBase( "UniqueName", "<Hierarchy>.UniqueName", "Returns the unique name of a hierarchy.", "pSh" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final HierarchyCalc calc = compiler.compileHierarchy( call.getArg( 0 ) );
				return new AbstractStringCalc( call, new Calc[] { calc } ) {
					@Override
					public String evaluateString( Evaluator evaluator ) throws OlapException {
						Hierarchy hierarchy = calc.evaluateHierarchy( evaluator );
						return hierarchy.getUniqueName();
					}
				};
			}
		} );
		define( new FunDefBase( "UniqueName", "<Level>.UniqueName", "Returns the unique name of a level.", "pSl" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final LevelCalc calc = compiler.compileLevel( call.getArg( 0 ) );
				return new AbstractStringCalc( call, new Calc[] { calc } ) {
					@Override
					public String evaluateString( Evaluator evaluator ) throws OlapException {
						Level level = calc.evaluateLevel( evaluator );
						return level.getUniqueName();
					}
				};
			}
		} );
		define( new FunDefBase( "UniqueName", "<Member>.UniqueName", "Returns the unique name of a member.", "pSm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc calc = compiler.compileMember( call.getArg( 0 ) );
				return new AbstractStringCalc( call, new Calc[] { calc } ) {
					@Override
					public String evaluateString( Evaluator evaluator ) throws OlapException {
						Member member = calc.evaluateMember( evaluator );
						return member.getUniqueName();
					}
				};
			}
		} );
		// Item access on sets and tuples is registered through shared instances.
		define( SetItemFunDef.instance );
		define( TupleItemFunDef.instance );
		// Parentheses with one argument are plain grouping that keeps that argument's category;
		// two or more arguments build a tuple.
		define( new FuncResolverBase( "()", null, null, Syntax.Parentheses ) {
			@Override
			public FunDef resolve( Exp[] args, IntHolder conversionCount ) {
				if( args.length == 1 ) {
					return new ParenthesesFunDef( args[ 0 ].getCategory() );
				} else {
					return new TupleFunDef( ExpBase.getCategorys( args ) );
				}
			}
		} );
		// CoalesceEmpty asks for scalar arguments in every position and requires all of them to
		// fit one category.
		define( new FuncResolverBase( "CoalesceEmpty", "CoalesceEmpty(<Value Expression>[, <Value Expression>]...)", "Coalesces an empty cell value to a different value. All of the expressions must be of the same type (number or string).", Syntax.Function ) {
			@Override
			public boolean requireScalarExpression( int k ) {
				return true;
			}

			@Override
			public FunDef resolve( final Exp[] args, IntHolder conversionCount ) {
				// A call with no arguments is declined.
				if( args.length < 1 ) {
					return null;
				}
				// Category 7 is tried first, then 9; the first category that every argument can be
				// converted to becomes the return category.
				int[] types = { 7, 9 };
				for( int j = 0; j < types.length; j++ ) {
					int type = types[ j ];
					int matchingArgs = 0;
					// The conversion count is reset before each candidate category, so conversions
					// counted for a rejected category do not carry over to the next.
					conversionCount.value = 0;
					for( int i = 0; i < args.length; i++ ) {
						if( TypeConvertUtil.canConvert( args[ i ], type, conversionCount ) ) {
							matchingArgs++;
						}
					}
					// Only a full match accepts a category; if even one argument cannot convert,
					// the next category is tried, and after both the call is declined.
					if( matchingArgs == args.length ) {
						return new CoalesceEmptyFunDef( this, type, ExpBase.getCategorys( args ) );
					}
				}
				return null;
			}
		} );
		// Searched CASE: arguments alternate between a condition and its result, with an optional
		// trailing ELSE expression.
		define( new FuncResolverBase( "_CaseTest", "Case When <Logical Expression> Then <Expression> [Else <Expression>] End", "Evaluates various conditions, and returns the corresponding expression for the first which evaluates to true.", Syntax.Case ) {
			@Override
			public boolean requireScalarExpression( int k ) {
				return true;
			}

			@Override
			public FunDef resolve( final Exp[] args, IntHolder conversionCount ) {
				if( args.length < 1 ) {
					return null;
				}
				// clauseCount uses integer division, so 5 arguments give 2 condition-result pairs
				// plus one ELSE, and 4 arguments give 2 pairs and no ELSE.
				int j = 0, clauseCount = args.length / 2;
				int mismatchingArgs = 0;
				// The return category is taken from the first result expression, and every other
				// result, including ELSE, must be convertible to it.
				int returnType = args[ 1 ].getCategory();
				for( int i = 0; i < clauseCount; i++ ) {
					if( !TypeConvertUtil.canConvert( args[ j++ ], 5, conversionCount ) ) {
						mismatchingArgs++;
					}
					if( !TypeConvertUtil.canConvert( args[ j++ ], returnType, conversionCount ) ) {
						mismatchingArgs++;
					}
				}
				if( j < args.length ) {
					if( !TypeConvertUtil.canConvert( args[ j++ ], returnType, conversionCount ) ) {
						mismatchingArgs++;
					}
				}
				// After the pairs and an optional ELSE, every argument must have been examined
				// exactly once.
				Util.assertTrue( j == args.length );
				// Any condition that cannot be made boolean, or any result that cannot be
				// converted, declines the match instead of failing partway.
				if( mismatchingArgs > 0 ) {
					return null;
				}
				return new FunDefBase( this, returnType, ExpBase.getCategorys( args ) ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						Exp[] args = call.getArgs();
						// Conditions and results are kept in parallel arrays indexed by clause,
						// while calcList gathers every child calc in argument order for getCalcs.
						final BooleanCalc[] conditionCalcs = new BooleanCalc[ args.length / 2 ];
						final Calc[] exprCalcs = new Calc[ args.length / 2 ];
						final List calcList = new LinkedList();
						for( int j = 0, i = 0; i < exprCalcs.length; ++i ) {
							conditionCalcs[ i ] = compiler.compileBoolean( args[ j++ ] );
							calcList.add( conditionCalcs[ i ] );
							exprCalcs[ i ] = compiler.compile( args[ j++ ] );
							calcList.add( exprCalcs[ i ] );
						}
						// An odd argument count means the last argument is the ELSE expression;
						// without one, a typed null constant is used, so an unmatched CASE yields
						// null.
						final Calc defaultCalc = args.length % 2 == 1 ? compiler.compile( args[ args.length - 1 ] ) : ConstantCalc.constantNull( call.getType() );
						calcList.add( defaultCalc );
						final Calc[] calcs = ( Calc[] ) calcList.toArray( new Calc[ calcList.size() ] );
						return new AbstractCalc( call ) {
							@Override
							public Object evaluate( Evaluator evaluator ) throws OlapException {
								// Conditions are tested in order and only the first true one has
								// its result evaluated; later conditions are not evaluated at all.
								for( int i = 0; i < conditionCalcs.length; ++i ) {
									if( conditionCalcs[ i ].evaluateBoolean( evaluator ) ) {
										return exprCalcs[ i ].evaluate( evaluator );
									}
								}
								return defaultCalc.evaluate( evaluator );
							}

							@Override
							public Calc[] getCalcs() {
								return calcs;
							}
						};
					}
				};
			}
		} );
		// Simple CASE: a value expression, then match-result pairs, then an optional ELSE, with
		// the value compared to each match.
		define( new FuncResolverBase( "_CaseMatch", "Case <Expression> When <Expression> Then <Expression> [...] [Else <Expression>] End", "Evaluates various expressions, and returns the corresponding expression for the first which matches a particular value.", Syntax.Case ) {
			@Override
			public boolean requireScalarExpression( int k ) {
				return true;
			}

			@Override
			public FunDef resolve( final Exp[] args, IntHolder conversionCount ) {
				// At least a value, one match and one result are needed.
				if( args.length < 3 ) {
					return null;
				}
				int valueType = args[ 0 ].getCategory();
				int returnType = args[ 2 ].getCategory();
				// With 4 arguments, clauseCount is (4-1)/2 = 1, and the fourth argument is left
				// over as ELSE; with 5 arguments there are 2 pairs and no ELSE.
				int j = 0, clauseCount = ( args.length - 1 ) / 2, mismatchingArgs = 0;
				// The value is checked against its own category, so this first test always passes
				// for it; the match expressions must convert to that category and the results to
				// the first result's category.
				if( !TypeConvertUtil.canConvert( args[ j++ ], valueType, conversionCount ) ) {
					mismatchingArgs++;
				}
				for( int i = 0; i < clauseCount; i++ ) {
					if( !TypeConvertUtil.canConvert( args[ j++ ], valueType, conversionCount ) ) // match expr
					{
						mismatchingArgs++;
					}
					if( !TypeConvertUtil.canConvert( args[ j++ ], returnType, conversionCount ) ) // value expr
					{
						mismatchingArgs++;
					}
				}
				if( j < args.length ) {
					if( !TypeConvertUtil.canConvert( args[ j++ ], returnType, conversionCount ) ) {
						mismatchingArgs++;
					}
				}
				if( mismatchingArgs > 0 ) {
					return null;
				}
				return new FunDefBase( this, returnType, ExpBase.getCategorys( args ) ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						Exp[] args = call.getArgs();
						final List calcList = new LinkedList();
						final Calc valueCalc = compiler.compile( args[ 0 ] );
						calcList.add( valueCalc );
						final int matchCount = ( args.length - 1 ) / 2;
						final Calc[] matchCalcs = new Calc[ matchCount ];
						final Calc[] exprCalcs = new Calc[ matchCount ];
						for( int k = 1, i = 0; i < exprCalcs.length; ++i ) {
							matchCalcs[ i ] = compiler.compile( args[ k++ ] );
							calcList.add( matchCalcs[ i ] );
							// When the CASE returns a number, result expressions are compiled as
							// BigDecimal, so all numeric branches produce the same representation;
							// other result types are compiled generically.
							if( call.getType() instanceof NumericType ) {
								exprCalcs[ i ] = compiler.compileBigDecimal( args[ k++ ] );
							} else {
								exprCalcs[ i ] = compiler.compile( args[ k++ ] );
							}
							calcList.add( exprCalcs[ i ] );
						}
						Calc lastCalc = null;
						// An even argument count means one argument remains after the value and
						// the pairs, and that argument is the ELSE; otherwise a typed null
						// constant is used.
						if( args.length % 2 == 0 ) {
							if( call.getType() instanceof NumericType ) {
								lastCalc = compiler.compileBigDecimal( args[ args.length - 1 ] );
							} else {
								lastCalc = compiler.compile( args[ args.length - 1 ] );
							}
						} else {
							lastCalc = ConstantCalc.constantNull( call.getType() );
						}
						final Calc defaultCalc = lastCalc;
						calcList.add( defaultCalc );
						final Calc[] calcs = ( Calc[] ) calcList.toArray( new Calc[ calcList.size() ] );
						return new AbstractCalc( call ) {
							@Override
							public Object evaluate( Evaluator evaluator ) throws OlapException {
								// The value is evaluated once and compared to each match in order;
								// only the first matching branch's result is evaluated.
								Object value = valueCalc.evaluate( evaluator );
								for( int i = 0; i < matchCalcs.length; ++i ) {
									Object match = matchCalcs[ i ].evaluate( evaluator );
									// Util.equals performs the comparison, so a match calc
									// returning a different object type than the value may not be
									// treated as equal.
									if( Util.equals( match, value ) ) {
										return exprCalcs[ i ].evaluate( evaluator );
									}
								}
								return defaultCalc.evaluate( evaluator );
							}

							@Override
							public Calc[] getCalcs() {
								return calcs;
							}
						};
					}
				};
			}
		} );
		// Member property access is registered through its own resolver.
		define( new PropertiesFunDef.Resolver() );

		// Numeric "+" treats a single null operand as absent rather than zero or empty: 5 + null
		// gives 5, and only two nulls give null.
		define( new FunDefBase( "+", "<Numeric Expression> + <Numeric Expression>", "Adds two numbers.", "innn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BigDecimalCalc calc0 = compiler.compileBigDecimal( call.getArg( 0 ) );
				final BigDecimalCalc calc1 = compiler.compileBigDecimal( call.getArg( 1 ) );
				return new AbstractBigDecimalCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public BigDecimal evaluateBigDecimal( Evaluator evaluator ) throws OlapException {
						BigDecimal o0 = calc0.evaluateBigDecimal( evaluator );
						BigDecimal o1 = calc1.evaluateBigDecimal( evaluator );
						if( o0 == null && o1 == null ) {
							return null;
						}
						if( o0 == null ) {
							return o1;
						}
						if( o1 == null ) {
							return o0;
						}
						return o0.add( o1 );
					}
				};
			}
		} );
		// Subtraction with one null operand keeps the sign rule of the present side: null - 5
		// gives -5 by multiplying by minus one, and 5 - null gives 5.
		define( new FunDefBase( "-", "<Numeric Expression> - <Numeric Expression>", "Subtracts two numbers.", "innn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BigDecimalCalc calc0 = compiler.compileBigDecimal( call.getArg( 0 ) );
				final BigDecimalCalc calc1 = compiler.compileBigDecimal( call.getArg( 1 ) );
				return new AbstractBigDecimalCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public BigDecimal evaluateBigDecimal( Evaluator evaluator ) throws OlapException {
						BigDecimal o0 = calc0.evaluateBigDecimal( evaluator );
						BigDecimal o1 = calc1.evaluateBigDecimal( evaluator );
						if( o0 == null && o1 == null ) {
							return null;
						}
						if( o0 == null ) {
							return o1.multiply( Util.negOneDecimal );
						}
						if( o1 == null ) {
							return o0;
						}
						return o0.subtract( o1 );
					}
				};
			}
		} );
		// Multiplication returns null when either operand is null, unlike "+" and "-", so 5 * null
		// is null.
		define( new FunDefBase( "*", "<Numeric Expression> * <Numeric Expression>", "Multiplies two numbers.", "innn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BigDecimalCalc calc0 = compiler.compileBigDecimal( call.getArg( 0 ) );
				final BigDecimalCalc calc1 = compiler.compileBigDecimal( call.getArg( 1 ) );
				return new AbstractBigDecimalCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public BigDecimal evaluateBigDecimal( Evaluator evaluator ) throws OlapException {
						BigDecimal o0 = calc0.evaluateBigDecimal( evaluator );
						BigDecimal o1 = calc1.evaluateBigDecimal( evaluator );
						if( o0 != null && o1 != null ) {
							return o0.multiply( o1 );
						}
						return null;
					}
				};
			}
		} );
		define( new FunDefBase( "/", "<Numeric Expression> / <Numeric Expression>", "Divides two numbers.", "innn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BigDecimalCalc calc0 = compiler.compileBigDecimal( call.getArg( 0 ) );
				final BigDecimalCalc calc1 = compiler.compileBigDecimal( call.getArg( 1 ) );
				return new AbstractBigDecimalCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public BigDecimal evaluateBigDecimal( Evaluator evaluator ) throws OlapException {
						BigDecimal o0 = calc0.evaluateBigDecimal( evaluator );
						BigDecimal o1 = calc1.evaluateBigDecimal( evaluator );
						// A not-ready marker on either side is returned as is, compared by
						// identity, before the null checks, so an unfinished value keeps
						// propagating through the division.
						if( o0 == ( BigDecimal ) ValueNotReady.instance || o1 == ( BigDecimal ) ValueNotReady.instance ) {
							return ( BigDecimal ) ValueNotReady.instance;
						} else if( o0 == null || o1 == null ) {
							// compareTo against zero ignores scale, so a divisor of 0, 0.0 or 0.00
							// all take the null branch instead of raising ArithmeticException.
							return null;
						} else if( Util.zeroDecimal.compareTo( o1 ) == 0 ) {
							// divide by zero , all cell is null
							return null;
						} else {
							// The quotient keeps 12 decimal places, rounded half up. So 2 / 3 gives
							// 0.666666666667 and 1 / 8 gives 0.125000000000, whatever the scales of
							// the operands.
							return o0.divide( o1, 12, BigDecimal.ROUND_HALF_UP );
						}
					}
				};
			}
		} );
		// Unary minus keeps null as null and otherwise multiplies by minus one, so -(2.50) gives
		// -2.50 with its scale unchanged.
		define( new FunDefBase( "-", "- <Numeric Expression>", "Returns the negative of a number.", "Pnn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BigDecimalCalc calc0 = compiler.compileBigDecimal( call.getArg( 0 ) );
				return new AbstractBigDecimalCalc( call, new Calc[] { calc0 } ) {
					@Override
					public BigDecimal evaluateBigDecimal( Evaluator evaluator ) throws OlapException {
						BigDecimal o0 = calc0.evaluateBigDecimal( evaluator );
						if( o0 == null ) {
							return null;
						} else {
							return o0.multiply( Util.negOneDecimal );
						}
					}
				};
			}
		} );
		// Abs keeps null as null; for any other value BigDecimal.abs keeps the scale, so
		// Abs(-1.20) gives 1.20.
		define( new MultiFuncResolver( "Abs", "Abs(<Numeric Expression>)", "Returns the absolute (positive) value of a numeric expression.", new String[] { "fnn" } ) {
			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						final BigDecimalCalc calc0 = compiler.compileBigDecimal( call.getArg( 0 ) );
						return new AbstractBigDecimalCalc( call, new Calc[] { calc0 } ) {
							@Override
							public BigDecimal evaluateBigDecimal( Evaluator evaluator ) throws OlapException {
								BigDecimal o0 = calc0.evaluateBigDecimal( evaluator );
								if( o0 == null ) {
									return null;
								} else {
									return o0.abs();
								}
							}
						};
					}
				};
			}
		} );
		define( new MultiFuncResolver( "Round", "Round(<Numeric Expression>, <Integer Expression> [,RoundingMode] )", "Returns the round up value with scale of a number.", new String[] { "fnnn", "fnnny" } ) {
			// The accepted rounding keywords are the names of these seven RoundingMode constants,
			// reported as reserved words so they can appear unquoted as the third argument.
			private String[] keys = { RoundingMode.CEILING.toString(), RoundingMode.DOWN.toString(), RoundingMode.FLOOR.toString(), RoundingMode.HALF_DOWN.toString(), RoundingMode.HALF_EVEN.toString(), RoundingMode.HALF_UP.toString(), RoundingMode.UP.toString(), };

			public String[] getReservedWords() {
				return keys;
			}

			@Override
			protected FunDef createFunDef( Exp[] args, int returnCategory, int[] parameterCategorys ) {
				return new FunDefBase( this, returnCategory, parameterCategorys ) {
					@Override
					public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
						final BigDecimalCalc calc0 = compiler.compileBigDecimal( call.getArg( 0 ) );
						final IntegerCalc calc1 = compiler.compileInteger( call.getArg( 1 ) );
						// HALF_UP is used when no mode is given, so Round(2.345, 2) gives 2.35,
						// while Round(2.345, 2, FLOOR) gives 2.34.
						RoundingMode m = RoundingMode.HALF_UP;
						if( call.getArgCount() > 2 ) {
							// The mode literal is upper-cased before RoundingMode.valueOf, so
							// half_even and HALF_EVEN pick the same mode, and a name that is not a
							// RoundingMode constant makes valueOf throw IllegalArgumentException
							// while compiling.
							m = RoundingMode.valueOf( ( ( Literal ) call.getArg( 2 ) ).stringValue().toUpperCase() );
						}
						final RoundingMode mode = m;
						return new AbstractBigDecimalCalc( call, new Calc[] { calc0, calc1 } ) {
							@Override
							public BigDecimal evaluateBigDecimal( Evaluator evaluator ) throws OlapException {
								BigDecimal o0 = calc0.evaluateBigDecimal( evaluator );
								// The scale argument is evaluated only when the value is not null.
								if( o0 == null ) {
									return null;
								} else {
									int o1 = calc1.evaluateInteger( evaluator );
									// setScale also accepts a negative scale, which rounds to the
									// left of the point: 1234 with scale -2 under HALF_UP becomes
									// 1.2E+3, that is 1200.
									return o0.setScale( o1, mode );
								}
							}
						};
					}
				};
			}
		} );
		// The "||" operator and the string "+" below share the same rule: a null side counts as an
		// empty string, so "a" || null gives "a", and only two nulls give null.
		define( new FunDefBase( "||", "<String Expression> || <String Expression>", "Concatenates two strings.", "iSSS" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final StringCalc calc0 = compiler.compileString( call.getArg( 0 ) );
				final StringCalc calc1 = compiler.compileString( call.getArg( 1 ) );
				return new AbstractStringCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public String evaluateString( Evaluator evaluator ) throws OlapException {
						String o0 = calc0.evaluateString( evaluator );
						String o1 = calc1.evaluateString( evaluator );
						if( o0 == null && o1 == null ) {
							return null;
						}
						return ( o0 == null ? "" : o0 ) + ( o1 == null ? "" : o1 );
					}
				};
			}
		} );
		define( new FunDefBase( "+", "<String Expression> + <String Expression>", "Concatenates two strings.", "iSSS" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final StringCalc calc0 = compiler.compileString( call.getArg( 0 ) );
				final StringCalc calc1 = compiler.compileString( call.getArg( 1 ) );
				return new AbstractStringCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public String evaluateString( Evaluator evaluator ) throws OlapException {
						String o0 = calc0.evaluateString( evaluator );
						String o1 = calc1.evaluateString( evaluator );
						if( o0 == null && o1 == null ) {
							return null;
						}
						return ( o0 == null ? "" : o0 ) + ( o1 == null ? "" : o1 );
					}
				};
			}
		} );
		// Both operands are always evaluated before combining, so AND, OR and XOR do not
		// short-circuit, and any exception from the second operand surfaces even when the first
		// alone decides the result.
		define( new FunDefBase( "AND", "<Logical Expression> AND <Logical Expression>", "Returns the conjunction of two conditions.", "ibbb" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BooleanCalc calc0 = compiler.compileBoolean( call.getArg( 0 ) );
				final BooleanCalc calc1 = compiler.compileBoolean( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						boolean o0 = calc0.evaluateBoolean( evaluator );
						boolean o1 = calc1.evaluateBoolean( evaluator );
						return o0 && o1;
					}
				};
			}
		} );
		define( new FunDefBase( "OR", "<Logical Expression> OR <Logical Expression>", "Returns the disjunction of two conditions.", "ibbb" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BooleanCalc calc0 = compiler.compileBoolean( call.getArg( 0 ) );
				final BooleanCalc calc1 = compiler.compileBoolean( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						boolean o0 = calc0.evaluateBoolean( evaluator );
						boolean o1 = calc1.evaluateBoolean( evaluator );
						return o0 || o1;
					}
				};
			}
		} );
		// XOR is true when exactly one side is true, computed as inequality of the two booleans.
		define( new FunDefBase( "XOR", "<Logical Expression> XOR <Logical Expression>", "Returns whether two conditions are mutually exclusive.", "ibbb" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BooleanCalc calc0 = compiler.compileBoolean( call.getArg( 0 ) );
				final BooleanCalc calc1 = compiler.compileBoolean( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						boolean o0 = calc0.evaluateBoolean( evaluator );
						boolean o1 = calc1.evaluateBoolean( evaluator );
						return o0 != o1;
					}
				};
			}
		} );
		define( new FunDefBase( "NOT", "NOT <Logical Expression>", "Returns the negation of a condition.", "Pbb" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BooleanCalc calc0 = compiler.compileBoolean( call.getArg( 0 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						boolean o0 = calc0.evaluateBoolean( evaluator );
						return !o0;
					}
				};
			}
		} );
		// String equality treats two nulls as equal and one null as unequal; otherwise
		// String.equals compares with case taken into account.
		define( new FunDefBase( "=", "<String Expression> = <String Expression>", "Returns whether two expressions are equal.", "ibSS" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final StringCalc calc0 = compiler.compileString( call.getArg( 0 ) );
				final StringCalc calc1 = compiler.compileString( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						String o0 = calc0.evaluateString( evaluator );
						String o1 = calc1.evaluateString( evaluator );
						if( o0 == null && o1 == null ) {
							return true;
						}
						if( o0 == null ) {
							return false;
						}
						if( o1 == null ) {
							return false;
						}
						return o0.equals( o1 );
					}
				};
			}
		} );
		define( new FunDefBase( "=", "<Numeric Expression> = <Numeric Expression>", "Returns whether two expressions are equal.", "ibnn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BigDecimalCalc calc0 = compiler.compileBigDecimal( call.getArg( 0 ) );
				final BigDecimalCalc calc1 = compiler.compileBigDecimal( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						BigDecimal o0 = calc0.evaluateBigDecimal( evaluator );
						BigDecimal o1 = calc1.evaluateBigDecimal( evaluator );
						if( o0 == null && o1 == null ) {
							return true;
						} else if( o0 == null || o1 == null ) {
							return false;
						} else {
							// compareTo is used instead of equals so scale is ignored: 2.0 = 2.00
							// is true here, whereas BigDecimal.equals would say false.
							return o0.compareTo( o1 ) == 0;
						}
					}
				};
			}
		} );
		define( new FunDefBase( "=", "<Member> = <Member>", "Returns whether two members are equal.", "ibmm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc calc0 = compiler.compileMember( call.getArg( 0 ) );
				final MemberCalc calc1 = compiler.compileMember( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						Member o0 = calc0.evaluateMember( evaluator );
						Member o1 = calc1.evaluateMember( evaluator );
						// A Java null and a member whose isNull() is true are both treated as
						// null, so two missing members compare equal and a missing member never
						// equals a real one.
						boolean null0 = o0 == null || o0.isNull();
						boolean null1 = o1 == null || o1.isNull();
						if( null0 && null1 ) {
							return true;
						}
						return ( !null0 && !null1 && o0.equals( o1 ) );
					}
				};
			}
		} );
		// The "<>" operators mirror their "=" counterparts exactly: two nulls are not unequal, one
		// null is unequal, and otherwise the equality test is negated.
		define( new FunDefBase( "<>", "<String Expression> <> <String Expression>", "Returns whether two expressions are not equal.", "ibSS" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final StringCalc calc0 = compiler.compileString( call.getArg( 0 ) );
				final StringCalc calc1 = compiler.compileString( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						String o0 = calc0.evaluateString( evaluator );
						String o1 = calc1.evaluateString( evaluator );
						if( o0 == null && o1 == null ) {
							return false;
						}
						if( o0 == null ) {
							return true;
						}
						if( o1 == null ) {
							return true;
						}
						return !o0.equals( o1 );
					}
				};
			}
		} );
		define( new FunDefBase( "<>", "<Numeric Expression> <> <Numeric Expression>", "Returns whether two expressions are not equal.", "ibnn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BigDecimalCalc calc0 = compiler.compileBigDecimal( call.getArg( 0 ) );
				final BigDecimalCalc calc1 = compiler.compileBigDecimal( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						BigDecimal o0 = calc0.evaluateBigDecimal( evaluator );
						BigDecimal o1 = calc1.evaluateBigDecimal( evaluator );
						if( o0 == null && o1 == null ) {
							return false;
						} else if( o0 == null || o1 == null ) {
							return true;
						} else {
							return o0.compareTo( o1 ) != 0;
						}
					}
				};
			}
		} );
		define( new FunDefBase( "<>", "<Member> <> <Member>", "Returns whether two members are not equal.", "ibmm" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final MemberCalc calc0 = compiler.compileMember( call.getArg( 0 ) );
				final MemberCalc calc1 = compiler.compileMember( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						Member o0 = calc0.evaluateMember( evaluator );
						Member o1 = calc1.evaluateMember( evaluator );
						boolean null0 = o0 == null || o0.isNull();
						boolean null1 = o1 == null || o1.isNull();
						if( null0 && null1 ) {
							return false;
						}
						// When just one side is null the members count as unequal; equals is
						// consulted only when both are real members.
						return ( !null0 && !null1 ) ? !o0.equals( o1 ) : true;
					}
				};
			}
		} );
		define( new FunDefBase( "<", "<Numeric Expression> < <Numeric Expression>", "Returns whether an expression is less than another.", "ibnn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BigDecimalCalc calc0 = compiler.compileBigDecimal( call.getArg( 0 ) );
				final BigDecimalCalc calc1 = compiler.compileBigDecimal( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						BigDecimal o0 = calc0.evaluateBigDecimal( evaluator );
						BigDecimal o1 = calc1.evaluateBigDecimal( evaluator );
						// For the numeric ordering operators, two nulls make "<" and ">" false and
						// "<=" and ">=" true, while a single null is replaced by zero: null < 5
						// compares 0 with 5 and gives true, and null < -1 gives false.
						if( o0 == null && o1 == null ) {
							return false;
						} else if( o0 == null ) {
							o0 = BigDecimal.ZERO;
						} else if( o1 == null ) {
							o1 = BigDecimal.ZERO;
						}
						return o0.compareTo( o1 ) < 0;
					}
				};
			}
		} );
		// For the string ordering operators, null sorts before every string: null < "a" is true,
		// "a" < null is false, and two nulls behave as equal.
		define( new FunDefBase( "<", "<String Expression> < <String Expression>", "Returns whether an expression is less than another.", "ibSS" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final StringCalc calc0 = compiler.compileString( call.getArg( 0 ) );
				final StringCalc calc1 = compiler.compileString( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						String o0 = calc0.evaluateString( evaluator );
						String o1 = calc1.evaluateString( evaluator );
						if( o0 == null && o1 == null ) {
							return false;
						}
						if( o0 == null ) {
							return true;
						}
						if( o1 == null ) {
							return false;
						}
						// String.compareTo compares UTF-16 code units, so upper case sorts before
						// lower case: "B" < "a" is true because 'B' is 66 and 'a' is 97.
						return o0.compareTo( o1 ) < 0;
					}
				};
			}
		} );
		// Follows the numeric "<" rule, with two nulls counted as equal, so the result is true.
		define( new FunDefBase( "<=", "<Numeric Expression> <= <Numeric Expression>", "Returns whether an expression is less than or equal to another.", "ibnn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BigDecimalCalc calc0 = compiler.compileBigDecimal( call.getArg( 0 ) );
				final BigDecimalCalc calc1 = compiler.compileBigDecimal( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						BigDecimal o0 = calc0.evaluateBigDecimal( evaluator );
						BigDecimal o1 = calc1.evaluateBigDecimal( evaluator );
						if( o0 == null && o1 == null ) {
							return true;
						} else if( o0 == null ) {
							o0 = BigDecimal.ZERO;
						} else if( o1 == null ) {
							o1 = BigDecimal.ZERO;
						}
						return o0.compareTo( o1 ) <= 0;
					}
				};
			}
		} );
		// Null sorts first and two nulls are equal, so null <= "x" and null <= null are both true,
		// while "x" <= null is false.
		define( new FunDefBase( "<=", "<String Expression> <= <String Expression>", "Returns whether an expression is less than or equal to another.", "ibSS" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final StringCalc calc0 = compiler.compileString( call.getArg( 0 ) );
				final StringCalc calc1 = compiler.compileString( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						String o0 = calc0.evaluateString( evaluator );
						String o1 = calc1.evaluateString( evaluator );
						if( o0 == null && o1 == null ) {
							return true;
						}
						if( o0 == null ) {
							return true;
						}
						if( o1 == null ) {
							return false;
						}
						return o0.compareTo( o1 ) <= 0;
					}
				};
			}
		} );
		// Same zero replacement as "<": 3 > null compares 3 with 0 and gives true, and two nulls
		// give false.
		define( new FunDefBase( ">", "<Numeric Expression> > <Numeric Expression>", "Returns whether an expression is greater than another.", "ibnn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BigDecimalCalc calc0 = compiler.compileBigDecimal( call.getArg( 0 ) );
				final BigDecimalCalc calc1 = compiler.compileBigDecimal( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						BigDecimal o0 = calc0.evaluateBigDecimal( evaluator );
						BigDecimal o1 = calc1.evaluateBigDecimal( evaluator );
						if( o0 == null && o1 == null ) {
							return false;
						} else if( o0 == null ) {
							o0 = BigDecimal.ZERO;
						} else if( o1 == null ) {
							o1 = BigDecimal.ZERO;
						}
						return o0.compareTo( o1 ) > 0;
					}
				};
			}
		} );
		// Since null sorts first, a null left side is never greater and a null right side is
		// beaten by any string.
		define( new FunDefBase( ">", "<String Expression> > <String Expression>", "Returns whether an expression is greater than another.", "ibSS" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final StringCalc calc0 = compiler.compileString( call.getArg( 0 ) );
				final StringCalc calc1 = compiler.compileString( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						String o0 = calc0.evaluateString( evaluator );
						String o1 = calc1.evaluateString( evaluator );
						if( o0 == null && o1 == null ) {
							return false;
						}
						if( o0 == null ) {
							return false;
						}
						if( o1 == null ) {
							return true;
						}
						return o0.compareTo( o1 ) > 0;
					}
				};
			}
		} );
		// Two nulls count as equal, so the result is true; a single null is replaced by zero as in
		// the other numeric comparisons.
		define( new FunDefBase( ">=", "<Numeric Expression> >= <Numeric Expression>", "Returns whether an expression is greater than or equal to another.", "ibnn" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final BigDecimalCalc calc0 = compiler.compileBigDecimal( call.getArg( 0 ) );
				final BigDecimalCalc calc1 = compiler.compileBigDecimal( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						BigDecimal o0 = calc0.evaluateBigDecimal( evaluator );
						BigDecimal o1 = calc1.evaluateBigDecimal( evaluator );
						if( o0 == null && o1 == null ) {
							return true;
						} else if( o0 == null ) {
							o0 = BigDecimal.ZERO;
						} else if( o1 == null ) {
							o1 = BigDecimal.ZERO;
						}
						return o0.compareTo( o1 ) >= 0;
					}
				};
			}
		} );
		// Null sorts first: "x" >= null is true, null >= "x" is false, and null >= null is true.
		define( new FunDefBase( ">=", "<String Expression> >= <String Expression>", "Returns whether an expression is greater than or equal to another.", "ibSS" ) {
			@Override
			public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
				final StringCalc calc0 = compiler.compileString( call.getArg( 0 ) );
				final StringCalc calc1 = compiler.compileString( call.getArg( 1 ) );
				return new AbstractBooleanCalc( call, new Calc[] { calc0, calc1 } ) {
					@Override
					public boolean evaluateBoolean( Evaluator evaluator ) throws OlapException {
						String o0 = calc0.evaluateString( evaluator );
						String o1 = calc1.evaluateString( evaluator );
						if( o0 == null && o1 == null ) {
							return true;
						}
						if( o0 == null ) {
							return false;
						}
						if( o1 == null ) {
							return true;
						}
						return o0.compareTo( o1 ) >= 0;
					}
				};
			}
		} );
	}
}

/*
 * Runs member and set expressions from the function library on the sales sample and compares the
 * listed rows, in order, with expected member paths and their Amount. Each test builds the
 * expression text from string pieces and passes it to rows, which yields one string per row; a
 * tuple row joins its members with " x " and an empty cell reads null. The lists are compared as
 * ordered lists, so each check also fixes the order a function returns, such as hierarchical order
 * for Hierarchize or sorted order for Order.
 */
package kd.bos.algo.olap.mdx.func;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import kd.bos.algo.olap.OlapException;

/**
 * The member and set functions of the library, each family called from MDX on the sales sample
 * (rows in {@link SalesQueryBase}); each row shows its Amount.
 */
public class FunctionLibraryTest extends SalesQueryBase {

	@Test
	public void memberNavigation() {
		// NextMember of Pear crosses its parent to reach Tea, while NextMember of Drink, the last
		// category, yields no member and shows as null=null. Lead(3) from Apple counts Apple,
		// Pear, Tea, Coffee to land on Coffee, and Lag(3) from Coffee goes back to Apple; Ancestor
		// with 2 climbs two levels from Tea to All Products.
		assertEquals(asList("Fruit=531.85", // Pear.Parent
				"Drink.Tea=203.3", // Drink.FirstChild
				"Drink.Coffee=730", // Drink.LastChild
				"Drink.Tea=203.3", // Coffee.FirstSibling
				"Fruit.Pear=272.6", // Apple.LastSibling
				"Drink.Tea=203.3", // Pear.NextMember, across the parent
				"Fruit.Pear=272.6", // Tea.PrevMember
				"Drink.Coffee=730", // Apple.Lead(3)
				"Fruit.Apple=259.25", // Coffee.Lag(3)
				"Drink=933.3", // Ancestor(Tea, Category)
				"All Products=1465.15", // Ancestor(Tea, 2)
				"All Products=1465.15", // DefaultMember
				"All Products=1465.15", // FirstMember of the dimension
				"Fruit.Apple=259.25", // first and last of the Product level
				"Drink.Coffee=730",
				"Drink=933.3", // StrToMember
				"null=null"), // past the last category
				rows("{" + P + ".[Fruit].[Pear].Parent, " + P + ".[Drink].FirstChild, " + P + ".[Drink].LastChild, "
						+ P + ".[Drink].[Coffee].FirstSibling, " + P + ".[Fruit].[Apple].LastSibling, "
						+ P + ".[Fruit].[Pear].NextMember, " + P + ".[Drink].[Tea].PrevMember, "
						+ P + ".[Fruit].[Apple].Lead(3), " + P + ".[Drink].[Coffee].Lag(3), "
						+ "Ancestor(" + P + ".[Drink].[Tea], [Product].[Category]), Ancestor(" + P + ".[Drink].[Tea], 2), "
						+ "[Product].DefaultMember, [Product].FirstMember, [Product].[Product].FirstMember, [Product].[Product].LastMember, "
						+ "StrToMember(\"`Product`.`All Products`.`Drink`\"), " + P + ".[Drink].NextMember}"));
	}

	@Test
	public void memberSets() {
		// Siblings includes the member itself, while SiblingsExcludeSelf on the next line leaves
		// Apple out.
		assertEquals(asList("Drink.Tea=203.3", "Drink.Coffee=730"), rows(P + ".[Drink].[Tea].Siblings"));
		assertEquals(asList("Fruit.Pear=272.6"), rows("SiblingsExcludeSelf(" + P + ".[Fruit].[Apple])"));
		// Ascendants lists the member first and then each parent up to the all member; with 1 = 0
		// as the second argument the list starts at the parent instead.
		assertEquals(asList("Drink.Tea=203.3", "Drink=933.3", "All Products=1465.15"), rows("Ascendants(" + P + ".[Drink].[Tea])"));
		assertEquals(asList("Drink=933.3", "All Products=1465.15"), rows("Ascendants(" + P + ".[Drink].[Tea], 1 = 0)"));
		// The Descendants property lists the member itself followed by its children.
		assertEquals(asList("Drink=933.3", "Drink.Tea=203.3", "Drink.Coffee=730"), rows(P + ".[Drink].Descendants"));
		// 2024: Jan 150, Mar 310 (Q1 460); Jun 75 (Q2); Jul 58.40, Sep 190 (Q3 248.40); Dec 42.10 (Q4)
		assertEquals(asList("2024.1.1=150", "2024.1.3=310", "2024.2.6=75", "2024.3.7=58.4", "2024.3.9=190", "2024.4.12=42.1"),
				rows("Descendants(" + T + ".[2024], [Time].[Month])"));
		// A number as second argument counts levels down from 2024, so 1 gives the quarters, e.g.
		// 2024.1 = Jan 150 + Mar 310 = 460.
		assertEquals(asList("2024.1=460", "2024.2=75", "2024.3=248.4", "2024.4=42.1"), rows("Descendants(" + T + ".[2024], 1)"));
		// SELF_AND_BEFORE returns the Month level together with every level between it and Q3, Q3
		// itself included, in hierarchical order.
		assertEquals(asList("2024.3=248.4", "2024.3.7=58.4", "2024.3.9=190"), rows("Descendants(" + T + ".[2024].[3], [Time].[Month], SELF_AND_BEFORE)"));
		// AFTER returns only the levels below Category, which here are the products.
		assertEquals(asList("Fruit.Apple=259.25", "Fruit.Pear=272.6", "Drink.Tea=203.3", "Drink.Coffee=730"),
				rows("Descendants(" + P + ", [Product].[Category], AFTER)"));
		assertEquals(asList("Fruit.Apple=259.25", "Fruit.Pear=272.6", "Drink.Tea=203.3", "Drink.Coffee=730"), rows("LeafDescendants(" + P + ")"));
		// The all member itself is not a descendant here, so only the two categories remain.
		assertEquals(asList("Fruit=531.85", "Drink=933.3"), rows("NotLeafDescendants(" + P + ")"));
		// Tea is a leaf already, so it is kept as itself, while Fruit is replaced by its leaves.
		assertEquals(asList("Fruit.Apple=259.25", "Fruit.Pear=272.6", "Drink.Tea=203.3"), rows("LeafDescendantsOrSelf({" + P + ".[Fruit], " + P + ".[Drink].[Tea]})"));
		// cities: Beijing 120 + 80.50 + 310, Shanghai 45 + 99.90 + 75 + 190, Lyon 64.25 + 58.40 + 42.10, Paris 230 + 150
		List<String> regions = asList("All Regions=1465.15", "China=920.4", "China.Beijing=510.5", "China.Shanghai=409.9", "France=544.75", "France.Lyon=164.75",
				"France.Paris=380");
		assertEquals(regions, rows("[Region].Members"));
		// The hierarchy reached through the City level lists the same members, in the same order,
		// as the dimension's Members.
		assertEquals(regions, rows("[Region].[City].Hierarchy.Members"));
		assertEquals(asList("China.Beijing=510.5", "China.Shanghai=409.9", "France.Lyon=164.75", "France.Paris=380"), rows("[Region].LeafMembers"));
		assertEquals(asList("All Regions=1465.15", "China=920.4", "France=544.75"), rows("[Region].NoLeafMembers"));
		// MembersAboveLevel(2) keeps the members on levels 0 and 1, the all member and the
		// countries.
		assertEquals(asList("All Regions=1465.15", "China=920.4", "France=544.75"), rows("[Region].MembersAboveLevel(2)"));
		assertEquals(asList("China=920.4", "France=544.75"), rows("[Region].Levels(1).Members"));
	}

	@Test
	public void setOperators() {
		// 2023: Q2 = 45 + 230, Q3 = 64.25, Q4 = 99.90
		assertEquals(asList("2023.2=275", "2023.3=64.25", "2023.4=99.9"), rows("{" + T + ".[2023].[2]:" + T + ".[2023].[4]}"));
		// France: Apple Lyon 64.25 + Pear Paris 150 + Pear Lyon 42.10; Coffee Paris 230 + Tea Lyon 58.40
		assertEquals(asList("Fruit x France=256.35", "Drink x France=288.4"), rows("CrossJoin({" + P + ".[Fruit], " + P + ".[Drink]}, {" + R + ".[France]})"));
		// The * operator pairs each Drink child with each China city, products in the outer loop;
		// Tea has no sale in Beijing, so that pair reads null.
		assertEquals(asList("Drink.Tea x China.Beijing=null", "Drink.Tea x China.Shanghai=144.9", "Drink.Coffee x China.Beijing=310", "Drink.Coffee x China.Shanghai=190"),
				rows(P + ".[Drink].Children * " + R + ".[China].Children"));
		// A single member on the left acts as a one-member set.
		assertEquals(asList("Drink x China.Beijing=310", "Drink x China.Shanghai=334.9"), rows(P + ".[Drink] * " + R + ".[China].Children"));
		// Union keeps the first occurrence of a repeated member, so the second Apple disappears;
		// with ALL on the next line it is kept at the end.
		assertEquals(asList("Fruit.Apple=259.25", "Fruit.Pear=272.6", "Drink.Tea=203.3"), rows("Union(" + P + ".[Fruit].Children, {" + P + ".[Drink].[Tea], " + P + ".[Fruit].[Apple]})"));
		assertEquals(asList("Fruit.Apple=259.25", "Fruit.Pear=272.6", "Fruit.Apple=259.25"), rows("Union(" + P + ".[Fruit].Children, {" + P + ".[Fruit].[Apple]}, ALL)"));
		// Except and the - operator both remove members from the first set while keeping its
		// order.
		assertEquals(asList("Drink.Tea=203.3", "Drink.Coffee=730"), rows("Except([Product].[Product].Members, " + P + ".[Fruit].Children)"));
		assertEquals(asList("Fruit.Apple=259.25", "Fruit.Pear=272.6", "Drink.Coffee=730"), rows("[Product].[Product].Members - " + P + ".[Drink].[Tea]"));
		// Intersect keeps the order of the first set; Fruit is not among the products, so it drops
		// out.
		assertEquals(asList("Fruit.Apple=259.25", "Drink.Coffee=730"), rows("Intersect([Product].[Product].Members, {" + P + ".[Drink].[Coffee], " + P + ".[Fruit].[Apple], " + P + ".[Fruit]})"));
		assertEquals(asList("Fruit.Apple=259.25", "Drink=933.3"), rows("Distinct({" + P + ".[Fruit].[Apple], " + P + ".[Drink], " + P + ".[Fruit].[Apple]})"));
		String mixed = "{" + P + ".[Drink].[Coffee], " + P + ".[Fruit].[Apple], " + P + ", " + P + ".[Drink]}";
		// Hierarchize puts each parent before its children in hierarchy order, and POST puts
		// children first; only the four given members appear, since Fruit and Tea are not in the
		// set.
		assertEquals(asList("All Products=1465.15", "Fruit.Apple=259.25", "Drink=933.3", "Drink.Coffee=730"), rows("Hierarchize(" + mixed + ")"));
		assertEquals(asList("Fruit.Apple=259.25", "Drink.Coffee=730", "Drink=933.3", "All Products=1465.15"), rows("Hierarchize(" + mixed + ", POST)"));
	}

	@Test
	public void unionOfTuplesAndMembersFails() {
		try {
			// CrossJoin yields two-member tuples while the second set holds single members, so
			// Union must reject the pair as incompatible.
			rows("Union(CrossJoin([Product].[Category].Members, [Region].[Country].Members), [Product].[Category].Members)");
			fail("a set of tuples was joined with a set of members");
		} catch (OlapException e) {
			// checkCompatible names the function
			assertTrue(e.getMessage(), e.getMessage().contains("Union"));
		}
	}

	@Test
	public void filterOrderAndRank() {
		// products: Apple 259.25, Pear 272.60, Tea 203.30, Coffee 730; Fruit 531.85, Drink 933.30
		String products = "[Product].[Product].Members";
		// Filter keeps the set's order, leaving only Pear 272.60 and Coffee 730 above 260.
		assertEquals(asList("Fruit.Pear=272.6", "Drink.Coffee=730"), rows("Filter(" + products + ", " + A + " > 260)"));
		// DESC keeps each product under its category, the categories ordered too; BDESC breaks them
		assertEquals(asList("Drink.Coffee=730", "Drink.Tea=203.3", "Fruit.Pear=272.6", "Fruit.Apple=259.25"), rows("Order(" + products + ", " + A + ", DESC)"));
		assertEquals(asList("Drink.Coffee=730", "Fruit.Pear=272.6", "Fruit.Apple=259.25", "Drink.Tea=203.3"), rows("Order(" + products + ", " + A + ", BDESC)"));
		// BASC sorts all products by Amount ascending, ignoring their categories.
		assertEquals(asList("Drink.Tea=203.3", "Fruit.Apple=259.25", "Fruit.Pear=272.6", "Drink.Coffee=730"), rows("Order(" + products + ", " + A + ", BASC)"));
		// Sorting by name compares strings, giving Beijing, Lyon, Paris, Shanghai regardless of
		// country.
		assertEquals(asList("China.Beijing=510.5", "France.Lyon=164.75", "France.Paris=380", "China.Shanghai=409.9"),
				rows("Order([Region].[City].Members, [Region].CurrentMember.Name, BASC)"));
		// TopCount takes the two largest Amounts in descending order, and BottomCount the two
		// smallest in ascending order.
		assertEquals(asList("Drink.Coffee=730", "Fruit.Pear=272.6"), rows("TopCount(" + products + ", 2, " + A + ")"));
		assertEquals(asList("Drink.Tea=203.3", "Fruit.Apple=259.25"), rows("BottomCount(" + products + ", 2, " + A + ")"));
		// 60% of 1465.15 = 879.09: 730 falls short, 730 + 272.60 reaches it
		assertEquals(asList("Drink.Coffee=730", "Fruit.Pear=272.6"), rows("TopPercent(" + products + ", 60, " + A + ")"));
		// 20% = 293.03: 203.30, then 203.30 + 259.25
		assertEquals(asList("Drink.Tea=203.3", "Fruit.Apple=259.25"), rows("BottomPercent(" + products + ", 20, " + A + ")"));
		// Coffee's 730 alone already reaches 700, so TopSum stops after one member.
		assertEquals(asList("Drink.Coffee=730"), rows("TopSum(" + products + ", 700, " + A + ")"));
		// 203.30 + 259.25 = 462.55 < 500, + 272.60 reaches it
		assertEquals(asList("Drink.Tea=203.3", "Fruit.Apple=259.25", "Fruit.Pear=272.6"), rows("BottomSum(" + products + ", 500, " + A + ")"));
	}

	@Test
	public void setSlicing() {
		String products = "[Product].[Product].Members";
		// Head without a count takes one element, as Tail does from the end on the following
		// lines.
		assertEquals(asList("Fruit.Apple=259.25", "Fruit.Pear=272.6", "Drink.Tea=203.3"), rows("Head(" + products + ", 3)"));
		assertEquals(asList("Fruit.Apple=259.25"), rows("Head(" + products + ")"));
		assertEquals(asList("Fruit.Pear=272.6", "Drink.Tea=203.3", "Drink.Coffee=730"), rows("Tail(" + products + ", 3)"));
		assertEquals(asList("Drink.Coffee=730"), rows("Tail(" + products + ")"));
		// Subset starts at a zero-based index: from 1 it takes Pear and Tea, and without a count
		// it runs to the end.
		assertEquals(asList("Fruit.Pear=272.6", "Drink.Tea=203.3"), rows("Subset(" + products + ", 1, 2)"));
		assertEquals(asList("Drink.Tea=203.3", "Drink.Coffee=730"), rows("Subset(" + products + ", 2)"));
		// Item is zero-based as well, so 2 picks Tea, the third product.
		assertEquals(asList("Drink.Tea=203.3"), rows("{" + products + ".Item(2)}"));
		// no Tea sold in Beijing: an empty index reads 0
		assertEquals(asList("Fruit.Apple=120"), rows("{" + products + ".Item(" + A + " * 1)}", "(" + R + ".[China].[Beijing], " + P + ".[Drink].[Tea])"));
		// tuples (Fruit, China), (Fruit, France), (Drink, China), (Drink, France)
		String tuples = "CrossJoin([Product].[Category].Members, [Region].[Country].Members)";
		// The tuples are (Fruit, China), (Fruit, France), (Drink, China), (Drink, France); Item(1)
		// picks the second, and Item(1) of the fourth tuple on the next line picks its member
		// France.
		assertEquals(asList("Fruit x France=256.35"), rows("{" + tuples + ".Item(1)}"));
		assertEquals(asList("France=544.75"), rows("{(" + tuples + ".Item(3)).Item(1)}"));
		// Generate evaluates the second set once per country with CurrentMember set to it and
		// joins the results, giving the first city of each country.
		assertEquals(asList("China.Beijing=510.5", "France.Lyon=164.75"), rows("Generate([Region].[Country].Members, Head([Region].CurrentMember.Children, 1))"));
		// (Drink, Beijing), (Drink, Shanghai) give Drink twice: once, unless ALL
		String drinkInChina = P + ".[Drink] * " + R + ".[China].Children";
		assertEquals(asList("Drink=933.3"), rows("Generate(" + drinkInChina + ", {[Product].CurrentMember})"));
		assertEquals(asList("Drink=933.3", "Drink=933.3"), rows("Generate(" + drinkInChina + ", {[Product].CurrentMember}, ALL)"));
		// equal tuples from two elements: once as well
		assertEquals(asList("Drink x 2024=558.4"), rows("Generate(" + drinkInChina + ", {([Product].CurrentMember, " + T + ".[2024])})"));
		// France: Apple Lyon 64.25, Pear Lyon 42.10, Pear Paris 150, Tea Lyon 58.40, Coffee Paris 230
		assertEquals(asList("Fruit.Apple x France.Lyon=64.25", "Fruit.Pear x France.Lyon=42.1", "Fruit.Pear x France.Paris=150", "Drink.Tea x France.Lyon=58.4",
				"Drink.Coffee x France.Paris=230"), rows("NonEmpty(" + products + " * " + R + ".[France].Children)"));
		// Tea sold in Shanghai and Lyon only
		assertEquals(asList("China.Shanghai=409.9", "France.Lyon=164.75"), rows("NonEmpty([Region].[City].Members, {" + P + ".[Drink].[Tea]})"));
	}
}

/*
 * Runs the HeadlessExample, EatMultipleRows and DateAndNumberValidator steps over parent data
 * parsed from CSV text, and compares the column names and rows each run yields. csv turns text
 * into a parent PlugStep, params builds a parameter map from name and value pairs, and
 * StepRunner.run or execute produce an Output holding names and rows.
 */
package com.qualabex.sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualabex.architect.PlugStep;
import com.qualabex.architect.StepException;
import com.qualabex.architect.StepRunner;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The three sample steps, run through StepRunner in the engine's order.
 */
public class SampleStepsTest {

	private static PlugStep csv(String text) throws Exception {
		// A header may give a column type after a colon, as in val:INTEGER; the names that come
		// out drop the suffix.
		return StepRunner.parent(new StringReader(text));
	}

	private static Map<String, String> params(String... nameValue) {
		Map<String, String> m = new HashMap<String, String>();
		// Arguments pair up as name then value; an odd count throws on the missing value.
		for (int i = 0; i < nameValue.length; i += 2) {
			m.put(nameValue[i], nameValue[i + 1]);
		}
		return m;
	}

	/**
	 * Groups on column grp and joins the values of column val.
	 */
	private static final Map<String, String> GROUPING = params(EatMultipleRows.GROUPING_FIELD, "grp",
		EatMultipleRows.CONCATENATE_FIELD, "val");

	@Test
	public void headlessGeneratesRowTimesTenPlusColumn() throws Exception {
		// A PlugStep built from nulls stands for no parent; each value is row times ten plus
		// column, so row 1, column 2 gives 12.
		StepRunner.Output out = StepRunner.run(new HeadlessExample(), new PlugStep(null, null),
			params(HeadlessExample.ROWS_TO_OUTPUT, "2", HeadlessExample.COLUMNS_PER_ROW, "3"));
		assertEquals("[Column_0, Column_1, Column_2]", out.names.toString());
		assertEquals(2, out.rows.size());
		assertArrayEquals(new Object[] {0, 1, 2}, out.rows.get(0));
		assertArrayEquals(new Object[] {10, 11, 12}, out.rows.get(1));
	}

	@Test
	public void headlessRefusesAParent() throws Exception {
		try {
			StepRunner.run(new HeadlessExample(), csv("a\n1\n"),
				params(HeadlessExample.ROWS_TO_OUTPUT, "1", HeadlessExample.COLUMNS_PER_ROW, "1"));
			fail();
		} catch (StepException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("does not support a parent step"));
		}
	}

	@Test
	public void eatMultipleRowsJoinsAdjacentRowsOfAGroup() throws Exception {
		// Trace: A,1 and A,2 join to "1,2"; B,3 stays alone; C's empty value and 6 join to ",6";
		// the last A,7 starts a new group because it is not next to the first A rows.
		StepRunner.Output out = StepRunner.run(new EatMultipleRows(),
			csv("grp,val:INTEGER\nA,1\nA,2\nB,3\nC,\nC,6\nA,7\n"), GROUPING);
		assertEquals("[grp, val]", out.names.toString());
		assertEquals(4, out.rows.size());
		assertArrayEquals(new Object[] {"A", "1,2"}, out.rows.get(0));
		assertArrayEquals(new Object[] {"B", "3"}, out.rows.get(1));
		assertArrayEquals(new Object[] {"C", ",6"}, out.rows.get(2));
		// The last group comes out at EOF.
		assertArrayEquals(new Object[] {"A", "7"}, out.rows.get(3));
	}

	@Test
	public void eatMultipleRowsFailsPrepOnAMissingField() throws Exception {
		try {
			StepRunner.run(new EatMultipleRows(), csv("grp,other\nA,1\n"), GROUPING);
			fail();
		} catch (StepException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Could not find parent field named 'val'"));
		}
	}

	/** preExec resets the held group, so a second run does not merge into the first run's last group. */
	@Test
	public void eatMultipleRowsSecondRunStartsAfresh() throws Exception {
		// The same parent is reused for both runs.
		PlugStep plug = csv("grp,val\nA,1\nB,2\nA,3\n");
		EatMultipleRows step = new EatMultipleRows();
		step.initialize(plug);
		step.setParameterValue(0, "grp");
		step.setParameterValue(1, "val");
		StepRunner.execute(step, plug);
		StepRunner.Output second = StepRunner.execute(step, plug);
		// Three rows, not two, since nothing of the first run's last group A,3 carries over.
		assertEquals(3, second.rows.size());
		assertArrayEquals(new Object[] {"A", "1"}, second.rows.get(0));
		assertArrayEquals(new Object[] {"A", "3"}, second.rows.get(2));
	}

	/** Dates as Date and as text, numbers as BigDecimal, Integer and text. */
	@Test
	public void validatorFlagsBadDatesAndNumbers() throws Exception {
		// Columns with $D in the name are checked as dates and those with $R as numbers; the step
		// appends four columns: the failing date names, each followed by a semicolon, a date flag,
		// then the same pair for numbers.
		StepRunner.Output out = StepRunner.run(new DateAndNumberValidator(), csv(
			"id,Ship_$D03,Born_$D01:DATE,Amt_$R1:DECIMAL,Qty_$R2:INTEGER,Price_$R3\n"
			+ "1,2020-01-31,2020-01-31,12.50,7,+12.5\n"
			+ "2,2020-13-01,1999-12-31,-3,8,12a\n"), params());
		assertEquals("[id, Ship_$D03, Born_$D01, Amt_$R1, Qty_$R2, Price_$R3, InvalidDateColumnList, "
			+ "invalidDateFound, InvalidNumberColumnList, invalidNumberFound]", out.names.toString());
		Object[] good = out.rows.get(0);
		// Row 1 passes, including "+12.5" as a number.
		assertArrayEquals(new Object[] {null, false, null, false}, java.util.Arrays.copyOfRange(good, 6, 10));
		Object[] bad = out.rows.get(1);
		// Qty stays the Integer 8, so a valid integer passes through unchanged.
		assertEquals(8, bad[4]);
		// Row 2 fails on month 13 in Ship_$D03 and on "12a" in Price_$R3; Born_$D01 and the other
		// numbers pass.
		assertArrayEquals(new Object[] {"Ship_$D03;", true, "Price_$R3;", true}, java.util.Arrays.copyOfRange(bad, 6, 10));
	}

	@Test
	public void validatorFlagsADateTextWithTrailingCharacters() throws Exception {
		StepRunner.Output out = StepRunner.run(new DateAndNumberValidator(), csv(
			"Ship_$D03\n2020-01-31 10:00\n"), params());
		// With one input column the four added columns start at index 1; a time after the date
		// makes the text invalid.
		assertArrayEquals(new Object[] {"Ship_$D03;", true, null, false}, java.util.Arrays.copyOfRange(out.rows.get(0), 1, 5));
	}
}

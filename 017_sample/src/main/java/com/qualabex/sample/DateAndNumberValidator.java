package com.qualabex.sample;

import com.qualabex.architect.DataType;
import com.qualabex.architect.FieldInformation;
import com.qualabex.architect.ISimpleStep;
import com.qualabex.architect.StepException;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks fields whose names carry a "_$D" (date) or "_$R" (number) marker. Four result fields are
 * appended after the passed-through input fields.
 */
public class DateAndNumberValidator implements ISimpleStep {

	/**
	 * A date field selects its pattern by the last two characters of its name minus one, so
	 * "Ship_$D03" selects "yyyy-MM-dd". Reordering this list changes the pattern each name
	 * selects.
	 */
	private final static String[] DATE_FORMATS = {"yyyyMMdd",
		"yyyyMM","yyyy-MM-dd","MM/dd/yyyy", "yyyyww","MM/dd/yyyy hh:mm:ss aa","MM/dd/yy"};

	private int mNumInputFields;
	private SimpleDateFormat sdf = new SimpleDateFormat();

	private DataType[] mFieldTypes;
	private String[] mFieldNames;
	private int[] mFieldLengths;
	private Object[] mFieldValues;

	// Two column-list fields and two flags appended after the input fields.
	private static final int OUTPUT_FIELD_COUNT = 4;

	public DateAndNumberValidator() {
		super();
		// Non-lenient parsing rejects out-of-range parts such as month 13 instead of rolling them
		// over.
		sdf.setLenient(false);
	}

	@Override
	public int getParameterCount() {
		return 0;
	}

	@Override
	public String getParameterName(int paramNumber) {
		return null;
	}

	@Override
	public void postExec() {
		// No cleanup needed for this step.
	}

	@Override
	public void preExec(boolean previewMode) throws StepException {
		// No preparation needed for this step.
	}

	@Override
	public int getOutputFieldCount() {
		return mNumInputFields + OUTPUT_FIELD_COUNT;
	}

	@Override
	public FieldInformation getOutputFieldInformation(int index) {
		// Indexes below mNumInputFields are the input fields. The next four are the added columns,
		// in this order.
		if (index == mNumInputFields) {
			return new FieldInformation("InvalidDateColumnList", DataType.STRING, 1000);
		} else if (index == mNumInputFields + 1) {
			return new FieldInformation("invalidDateFound", DataType.BOOL, 0);
		} else if (index == mNumInputFields + 2) {
			return new FieldInformation("InvalidNumberColumnList", DataType.STRING, 1000);
		} else if (index == mNumInputFields + 3) {
			return new FieldInformation("invalidNumberFound", DataType.BOOL, 0);
		} else {
			return new FieldInformation(mFieldNames[index], mFieldTypes[index], mFieldLengths[index]);
		}
	}

	@Override
	public Object getOutputFieldValue(int index) {
		return mFieldValues[index];
	}

	@Override
	public void processRow() throws StepException {

		String invalidDateColumnList = "";
		String invalidNumberColumnList = "";
		boolean invalidDateFound = false;
		boolean invalidNumberFound = false;

		String _inputString;
		int _inputDateFormatIndex;

		for (int i = 0; i < mNumInputFields; i++) {

			if (mFieldValues[i] != null) {

				// A marker at position 0 is not recognised, because indexOf must be greater than
				// zero. Only the suffixes 01 to 07 select a pattern; other suffixes can throw
				// instead of marking the field invalid.
				if (mFieldNames[i].indexOf("_$D") > 0) {
					// For a date/time field: the last two characters of the name select the format.
					_inputDateFormatIndex = Integer.parseInt(mFieldNames[i].substring(mFieldNames[i].length() - 2)) - 1;

					// Get the string representation to validate: string fields are
					// used as they are, date values are formatted with the selected pattern.
					if (mFieldTypes[i].toString().equals("STRING")) {
						_inputString = (String) mFieldValues[i];
					} else {
						sdf.applyPattern(DATE_FORMATS[_inputDateFormatIndex]);
						_inputString = sdf.format((Date) mFieldValues[i]);
					}

					// Empty strings are skipped, so they are never reported as invalid. Null
					// values were already skipped above.
					if (_inputString.length() >= 1) {
						try {
							// Using the format that the user specified (rather
							// than using the native format of the field), parse
							// the string.
							sdf.applyPattern(DATE_FORMATS[_inputDateFormatIndex]);

							// Throws a ParseException if invalid.
							ParsePosition pos = new ParsePosition(0);
							if (sdf.parse(_inputString, pos) == null || pos.getIndex() != _inputString.length()) {
								throw new ParseException(_inputString, pos.getIndex());
							}

						} catch (ParseException pe) {
							invalidDateFound = true;
							// Each failing name is followed by ";", for example "A_$D01;B_$D03;".
							invalidDateColumnList += mFieldNames[i] + ";";
						}
					}
				} else if (mFieldNames[i].indexOf("_$R") > 0) {
					// For a numeric field:
					_inputString = mFieldTypes[i].toString().equals("STRING") ? (String) mFieldValues[i] : mFieldValues[i].toString();

					/*
					 * Validate: allow spaces before and after the number.  Permitted formats:
					 * "+1234" ; "-1234" ; "1234" ; "1234+" ; "1234-" ; "." ; "1234." ; ".1234"
					 */
					if (!_inputString.matches("^ *[-+]?\\d*\\.?\\d*? *$|^ *\\d*\\.?\\d*?[-+]? *$")) {
						// An empty or all-blank string never gets here, because every part of both
						// patterns is optional.
						invalidNumberFound = true;
						invalidNumberColumnList += mFieldNames[i] + ";";
					}
				}
			}
		}

		// If a date format is found to be invalid, add a list of invalid columns
		// to the character field, and set the invalidFound flag to true.
		if (invalidDateFound) {
			// The list stays null rather than empty when no field failed.
			mFieldValues[mNumInputFields] = invalidDateColumnList;
		} else {
			mFieldValues[mNumInputFields] = null;
		}
		mFieldValues[mNumInputFields + 1] = new Boolean(invalidDateFound);

		if (invalidNumberFound) {
			mFieldValues[mNumInputFields+2] = invalidNumberColumnList;
		} else {
			mFieldValues[mNumInputFields+2] = null;
		}
		mFieldValues[mNumInputFields + 3] = new Boolean(invalidNumberFound);
	}

	@Override
	public void setInputFieldCount(final int fieldCount) {
		mNumInputFields = fieldCount;
		// Initialize structures to hold per-column information.
		mFieldTypes = new DataType[fieldCount];
		mFieldNames = new String[fieldCount];
		mFieldLengths = new int[fieldCount];
		// The four extra slots hold the added output values after the input values.
		mFieldValues = new Object[fieldCount + OUTPUT_FIELD_COUNT];
	}

	@Override
	public void setInputFieldInformation(int index, String name, DataType dtype, int length) {
		mFieldNames[index] = name;
		mFieldTypes[index] = dtype;
		mFieldLengths[index] = length;  // Not used, but maintained
	}

	@Override
	public void setInputFieldValue(int index, Object value) {
		// Inputs are stored in the same array that getOutputFieldValue reads, so they pass through
		// unchanged.
		mFieldValues[index] = value;
	}

	@Override
	public void setParameterValue(int p, String value) {
	}

	@Override
	public void validateInputs() throws StepException {
	}

	@Override
	public void release() {
		// Nothing to do.
	}
}

package com.garlerel.zjjk.util;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows an EditText's lower-case letters as capitals. Only the display changes: getText() keeps
 * what was typed.
 */
public class EditTextInputLowerToUpper extends ReplacementTransformationMethod {

	private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
	private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	@Override
	protected char[] getOriginal() {
		return LOWER;
	}

	@Override
	protected char[] getReplacement() {
		return UPPER;
	}
}

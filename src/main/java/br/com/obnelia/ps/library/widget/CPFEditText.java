/*
 * An EditText that accepts a CPF only when eleven digits remain after every non-digit is dropped,
 * they are not all equal, and both check digits match what checkDigit works out.
 */
package br.com.obnelia.ps.library.widget;

import android.content.Context;
import android.widget.EditText;

/**
 * A field for a CPF, the Brazilian taxpayer number, that checks its two check digits.
 */
public class CPFEditText extends EditText {

	public CPFEditText(Context context) {
		super(context);
	}

	/**
	 * @return true when the digits typed are a CPF whose two check digits are right
	 */
	public boolean isValid() {
		String cpf = getText().toString().replaceAll("[^0-9]", "");
		// All-equal digits pass the check-digit arithmetic (11111111111 gives 1 and 1), so they
		// are refused here.
		if (cpf.length() != 11 || cpf.matches("(\\d)\\1{10}"))
			return false;
		return checkDigit(cpf, 9) == cpf.charAt(9) - '0' && checkDigit(cpf, 10) == cpf.charAt(10) - '0';
	}

	// The check digit after the first length digits: their sum weighted from length + 1 down to 2.
	private static int checkDigit(String cpf, int length) {
		int sum = 0;
		for (int i = 0; i < length; i++)
			sum += (cpf.charAt(i) - '0') * (length + 1 - i);
		int rest = sum % 11;
		return rest < 2 ? 0 : 11 - rest;
	}
}

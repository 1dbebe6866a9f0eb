/*
 * An EditText with the phone keyboard whose getMCDU skips the two-digit area code and the prefix
 * of the digits typed.
 */
package br.com.obnelia.ps.library.widget;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

/**
 * A field for a Brazilian phone number: a two-digit area code (DDD), a prefix of four digits, or
 * five for a mobile, and the last four-digit block (MCDU).
 */
public class PhoneEditText extends EditText {

	public PhoneEditText(Context context) {
		super(context);
		setInputType(InputType.TYPE_CLASS_PHONE);
	}

	/**
	 * @return the digits typed so far of the last block; four once the number is whole
	 */
	public String getMCDU() {
		String digits = getText().toString().replaceAll("[^0-9]", "");
		if (digits.length() <= 2)
			return "";
		String local = digits.substring(2);
		// Only more than eight local digits mean a five-digit prefix: 987654321 gives 4321, as
		// does 32654321.
		int prefix = local.length() > 8 ? 5 : 4;
		return local.length() > prefix ? local.substring(prefix) : "";
	}
}

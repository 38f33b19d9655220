/*
 * Stand-in for the outside class com.wintone.bankcard.camera.BankCardEditTextWatcher (Wintone bank card
 * recognition SDK), as called by com.tordano.metrol.activity.BindCardComfirmActivity: a TextWatcher that
 * groups the card number in fours with spaces while it is typed ("6222 0212 3456 7890").
 */
package com.wintone.bankcard.camera;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class BankCardEditTextWatcher implements TextWatcher {

	public BankCardEditTextWatcher(EditText editText) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		StringBuilder grouped = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ' ') {
				continue;
			}
			if (grouped.length() % 5 == 4) {
				grouped.append(' ');
			}
			grouped.append(c);
		}
		// the grouped text comes back here once more and is left as it is
		if (!grouped.toString().equals(s.toString())) {
			s.replace(0, s.length(), grouped);
		}
	}
}

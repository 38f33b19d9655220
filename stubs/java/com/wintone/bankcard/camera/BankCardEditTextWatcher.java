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
	private final EditText editText;
	private boolean selfChange;
	private int removedSpaceAt = -1;

	public BankCardEditTextWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// a lone space deleted with backspace takes the digit before it along
		removedSpaceAt = !selfChange && count == 1 && after == 0 && s.charAt(start) == ' ' ? start : -1;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (selfChange) {
			return;
		}
		StringBuilder text = new StringBuilder(s);
		int cursor = editText.getSelectionEnd() < 0 ? text.length() : editText.getSelectionEnd();
		if (removedSpaceAt > 0) {
			text.deleteCharAt(removedSpaceAt - 1);
			cursor = removedSpaceAt - 1;
		}
		StringBuilder grouped = new StringBuilder();
		int digitsBeforeCursor = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ' ') {
				continue;
			}
			if (i < cursor) {
				digitsBeforeCursor++;
			}
			if (grouped.length() % 5 == 4) {
				grouped.append(' ');
			}
			grouped.append(c);
		}
		if (grouped.toString().equals(s.toString())) {
			return;
		}
		selfChange = true;
		s.replace(0, s.length(), grouped);
		selfChange = false;
		int position = digitsBeforeCursor + (digitsBeforeCursor > 0 ? (digitsBeforeCursor - 1) / 4 : 0);
		editText.setSelection(Math.min(position, s.length()));
	}
}

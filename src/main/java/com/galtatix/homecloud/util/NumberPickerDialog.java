/*
 * A dialog around a NumberPicker taken from a layout, limited to min..max and starting at number.
 * Its positive button passes the picked value to the listener given at construction.
 */
package com.galtatix.homecloud.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.galtatix.homecloud.filemanager.R;

/**
 * Dialog that asks for a number between min and max.
 */
public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnNumberSetListener {
		void onNumberSet(int number);
	}

	private NumberPicker mNumberPicker;
	private OnNumberSetListener mCallback;

	public NumberPickerDialog(Context context, OnNumberSetListener callback, int number, int min, int max, int titleId) {
		super(context);
		mCallback = callback;
		setTitle(titleId);
		View view = LayoutInflater.from(context).inflate(R.layout.number_picker_dialog, null);
		setView(view);
		mNumberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
		mNumberPicker.setMinValue(min);
		mNumberPicker.setMaxValue(max);
		mNumberPicker.setValue(number);
		setButton(BUTTON_POSITIVE, context.getText(R.string.set), this);
	}

	public void onClick(DialogInterface dialog, int which) {
		// With no listener, the positive button only closes the dialog.
		if (mCallback != null) {
			// Clearing focus first commits any number still being typed in the picker's text
			// field, so getValue returns the edited value.
			mNumberPicker.clearFocus();
			mCallback.onNumberSet(mNumberPicker.getValue());
		}
	}
}

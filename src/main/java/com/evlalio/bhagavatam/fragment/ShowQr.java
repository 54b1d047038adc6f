/*
 * A dialog that shows a single QR code image, built in code with no layout file. Touching outside
 * the dialog closes it.
 */
package com.evlalio.bhagavatam.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evlalio.bhagavatam.R;

public class ShowQr extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView v = new ImageView(getActivity());
		// Wrap-content sizing lets the dialog take the size of the image.
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		v.setContentDescription("Scan these qr to start download from Google Play");
		v.setImageResource(R.drawable.qr);
		getDialog().setCanceledOnTouchOutside(true);
		return v;
	}
}

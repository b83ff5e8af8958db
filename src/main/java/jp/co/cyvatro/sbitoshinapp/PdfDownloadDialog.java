/*
 * Dialog fragment with a transparent window, a close button and a download button that hands the
 * stored URL to another app through ACTION_VIEW. The URL comes from setURL before showing. It is
 * saved into the instance state bundle under KEY_FOR_URL and restored in onViewCreated when the
 * field is still null after recreation.
 */
package jp.co.cyvatro.sbitoshinapp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class PdfDownloadDialog extends DialogFragment {
	private final static String KEY_FOR_URL = "key_for_url";
	private String _url;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_pdf_download);
		// Transparent window background, so only the layout's own drawn background shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_pdf_download, container, false);

		view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		view.findViewById(R.id.btn_download_pdf).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a URL the button does nothing.
				if (_url == null) {
					return;
				}
				Uri webpage = Uri.parse(_url);
				Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
				// Starts only when some activity can handle the Uri, which avoids
				// ActivityNotFoundException.
				if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
					startActivity(intent);
				}
			}
		});

		return view;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only when set, so the restore below finds no key otherwise.
		if (_url != null) {
			outState.putString(KEY_FOR_URL, _url);
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A value set through setURL wins over the saved one.
		if (_url == null && savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_FOR_URL)) {
				_url = savedInstanceState.getString(KEY_FOR_URL);
			}
		}
	}

	/**
	 * Call before show(); after recreation the value comes from the saved bundle instead.
	 */
	public void setURL(String url) {
		_url = url;
	}
}

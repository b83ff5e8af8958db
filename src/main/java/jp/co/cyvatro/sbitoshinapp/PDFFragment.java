/*
 * Shows a sliding panel that downloads a document from a URL and renders it in a PDFView, with a
 * placeholder image until loading succeeds. show() makes a download-complete receiver for a
 * non-empty URL, stores the URL, sets the titles and open button, slides the panel in and calls
 * startLoading. startLoading registers that receiver for DownloadManager.ACTION_DOWNLOAD_COMPLETE
 * and starts the downloader, and stopLoading stops it and unregisters. The receiver field is the
 * shared state: non-null means a download is still pending. hide(), the close button and the back
 * key slide the panel out and stop loading.
 */
package jp.co.cyvatro.sbitoshinapp;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import jp.co.cyvatro.sbitoshinapp.util.LogUtil;

public class PDFFragment extends Fragment {
	/**
	 * Kept for the fragment's life so start and stop reach the same downloader.
	 */
	private FileDownloader downloader = new FileDownloader();
	private String pdfUrl;
	/**
	 * Set by show() for a non-empty URL and cleared when the download completes or stopLoading
	 * runs; startLoading and stopLoading do nothing while it is null.
	 */
	private BroadcastReceiver receiver;
	private TextView titleMainView, titleSubView;
	private View openPdfButton;
	private PDFView pdfView;
	private ImageView imageView;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_pdf, null);
		// Returning true consumes every touch on the panel, so it is not passed on to parent
		// views.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});

		titleMainView = view.findViewById(R.id.pdf_title_main);
		titleSubView = view.findViewById(R.id.pdf_title_sub);
		openPdfButton = view.findViewById(R.id.open_pdf_button);
		view.findViewById(R.id.pdf_close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close button only acts while the panel is visible.
				if (view.getVisibility() == View.VISIBLE) {
					hide();
				}
			}
		});

		imageView = view.findViewById(R.id.pdf_image_view);
		pdfView = view.findViewById(R.id.pdf_view);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only acts while receiver is still set, such as when show() ran with no activity
		// attached; onPause clears receiver, so a download stopped by pausing is not restarted
		// here.
		startLoading();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopLoading();
	}

	/**
	 * Must be called after onCreateView, since it uses the views found there.
	 */
	public void show(final String url, String title, String subTitle) {
		// The placeholder stays until loadComplete swaps it for the PDF view.
		imageView.setVisibility(View.VISIBLE);
		pdfView.setVisibility(View.INVISIBLE);
		// With a null or empty URL no receiver is made, so startLoading does nothing and only the
		// titles and placeholder appear.
		if (!TextUtils.isEmpty(url)) {
			// Releases any previously loaded document before a new download is prepared.
			pdfView.recycle();
			pdfView.invalidate();
			receiver = downloader.makeReceiver(new FileDownloader.Listener() {
				@Override
				public void onDownloaded(Uri uri) {
					// Unregisters once and clears the field, so a later stopLoading does not try
					// to unregister it again.
					if (receiver != null) {
						getActivity().unregisterReceiver(receiver);
						receiver = null;
					}
					// onError only logs, so on a failed load the placeholder image stays visible.
					pdfView.fromUri(uri)
							.onLoad(new OnLoadCompleteListener() {
										@Override
										public void loadComplete(int nbPages) {
											LogUtil.d("OnLoadCompleteListener", "loadComplete(" + nbPages + ")");
											imageView.setVisibility(View.GONE);
											pdfView.setVisibility(View.VISIBLE);
										}
									}
							).onError(new OnErrorListener() {
						@Override
						public void onError(Throwable t) {
							LogUtil.d("OnErrorListener", "onError", t);
						}
					}).load();

				}
			});
		}
		// Stored for startLoading, which passes it to the downloader.
		pdfUrl = url;
		titleMainView.setText(title);
		titleSubView.setText(subTitle);
		// The listener captures this call's url and opens PdfDownloadDialog with it.
		openPdfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PdfDownloadDialog dialog = new PdfDownloadDialog();
				dialog.setURL(url);
				dialog.show(getActivity().getSupportFragmentManager(), "PdfDownloadDialog");
			}
		});

		slideIn();
		// Runs after the receiver is created above, which startLoading needs.
		startLoading();
		LogUtil.d("PDFFragment", "url =" + url);
	}


	public void hide() {
		slideOut();
		stopLoading();
	}

	public boolean isShown() {
		View view = getView();
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	// ダウンロード完了の受信機を登録してダウンロードを開始する
	private void startLoading() {
		if (receiver != null) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				// The receiver is registered before the download starts, so a completion broadcast
				// can't arrive first; RECEIVER_EXPORTED lets the system's download broadcast reach
				// it.
				ContextCompat.registerReceiver(activity,
						receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
				downloader.start(activity, pdfUrl);
			}
		}
	}

	// ダウンロードを停止し受信機の登録を解除する
	private void stopLoading() {
		if (receiver != null) {
			downloader.stop(getActivity());
			getActivity().unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private void slideIn() {
		if (getView() != null) {
			// The animation is set before the visibility change so the change plays the slide.
			getView().setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in));
			getView().setVisibility(View.VISIBLE);
		}
	}

	private void slideOut() {
		if (getView() != null) {
			getView().setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out));
			getView().setVisibility(View.GONE);
		}

	}

	public boolean handleKeyEvent(KeyEvent event) {
		// Acts only on key release, so one back press hides once; true tells the caller the event
		// was used, and other keys return false.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			hide();
			return true;
		}
		return false;
	}
}

/*
 * Shows a photo, a web page or both, as passed in the intent, with a back button, a remove button
 * and an insurance section shown for one position value. onCreate reads the position, finds the
 * shared loading view, then loads the photo and the page. Each loader can hide that view, or its
 * own view when it has nothing to show. Removing asks for confirmation, deletes the file at the
 * intent's path and closes the screen.
 */
package ir.melnovio.ui.activities;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ir.speedapp.driver.R;

import java.io.File;

public class PhotoViewActivity extends BaseActivity {
	private LinearLayout insuranceLayout;
	private WebView webView;
	private View contentLoadingView;
	/**
	 * Replaced from the POS extra in onCreate, keeping 23 when absent; only 87 shows the insurance
	 * section.
	 */
	private int position=23;
	private String url;
	private ImageView imageView;
	private Bitmap photo;

	private void setupRemoveButton() {
		findViewById(R.id.removeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createAlertDialog("",
					getString(R.string.do_you_sure_remove_the_photo),
					getString(R.string.yes_remove_it),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

									// Deletes the file at the path passed in the intent, if
									// any, then closes the screen.
									String path = getIntent().getStringExtra("lpsaw");
									// A null path skips the delete; File.delete returns false when
									// it fails, and the screen closes either way.
									if (path != null) {
										File f = new File(path);
										f.delete();
									}

									finish();
								}
							},
							getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();

			}
		});
	}

	private void setupInsuranceLayout() {
		insuranceLayout = (LinearLayout) findViewById(R.id.insuranceLayout);
		insuranceLayout.setVisibility(position == 87 ? View.VISIBLE : View.GONE);
	}

	private void setupBackButton() {
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void findLoadingView() {
		contentLoadingView = findViewById(R.id.loadingView);
	}

	/**
	 * Returns null for null input and also when BitmapFactory cannot decode the bytes, which lets
	 * loadPhoto fall through to the file path.
	 */
	private Bitmap decodePhoto(byte[] photo) {
		Bitmap bitmap = null;
		if (photo != null){
			bitmap =  BitmapFactory.decodeByteArray(photo, 0, photo.length);
		}

		return bitmap;
	}

	/**
	 * Sources are tried in order, each only if the previous gave nothing: the parcelable Bitmap,
	 * the byte array, then the file path. The parcelable is read only on a fresh start, so after
	 * recreation the bytes or path must supply the photo.
	 */
	private void loadPhoto(Bundle savedInstanceState) {
		imageView = (ImageView) findViewById(R.id.imageView);
		// ابتدا از طریق بسته
		if (savedInstanceState == null){
			photo = getIntent().getParcelableExtra("vsds");
		}

		// اگر بیتمپ موجود نبود بایت
		if (photo == null){
			photo = decodePhoto(getIntent().getByteArrayExtra("qw"));
		}

		// اگر بیتمپ موجود نبود مسیر فایل عکس
		if (photo == null) {
			String path = getIntent().getStringExtra("lpsaw");
			if (path != null && !path.isEmpty()) {
				photo = BitmapFactory.decodeFile(path);
			}
		}

		// بازسازی عکس
		if (photo != null) {
			imageView.setImageBitmap(photo);
			contentLoadingView.setVisibility(View.GONE);
		}else {
			imageView.setVisibility(View.GONE);
		}

	}

	private void loadWebPage(final View loadingView) {
		webView = (WebView) findViewById(R.id.webView);
		url = getIntent().getStringExtra("werqwr");
		// A null or empty URL hides the WebView and leaves the loading view as loadPhoto set it.
		if (url != null && !url.equals("")) {
			// The loading view is hidden only when the page finishes, not when loading starts.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					loadingView.setVisibility(View.GONE);
				}
			});

			webView.loadUrl(url);

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
		}else {
			webView.setVisibility(View.GONE);
		}
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the views are set up, because setupInsuranceLayout uses it.
		position=getIntent().getIntExtra("POS",23);
		setContentView(R.layout.activity_photo_view);

		// Assigns contentLoadingView, which loadPhoto and loadWebPage both use, so this must run first.
		findLoadingView();

		loadPhoto(savedInstanceState);
		loadWebPage(contentLoadingView);
		setupInsuranceLayout();
		setupRemoveButton();
		setupBackButton();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("werqwr", url);
	}
}

/*
 * Shows an upgrade dialog built from the stored upgrade info. On the first press of the download
 * button, it starts an HTTP download of the package into the app's files directory. The dialog and
 * its listeners share the loaded UpgradeInfo, and downloadTask marks whether a download has begun,
 * so a second press of the same button just closes the dialog.
 */
package com.alvifen.source;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.common.ConfigStore;
import app.common.UpgradeDownloadHub;
import app.common.UpgradeDownloader;

import download.DownloadCallback;

import com.alvifen.source.net.UpgradeInfo;

import java.io.File;
import java.lang.ref.WeakReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import okio.ByteString;

public class FragmentDialogUpgrade extends DialogFragment implements View.OnClickListener{
	public Button downloadButton, cancelButton;
	public ProgressBar progressBar;
	public UpgradeInfo upgradeInfo;
	public UpgradeDownloader downloadTask;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getString(R.string.upgrade));

		View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_upgrade, null);

		upgradeInfo = new UpgradeInfo();
		ConfigStore.getInstance().loadUpgradeInfo(upgradeInfo);
		long apkSize;
		try {
			// A missing or non-numeric size is shown as 0 bytes rather than failing dialog
			// creation.
			apkSize = Long.parseLong(upgradeInfo.size);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			apkSize = 0L;
		}
		((TextView) v.findViewById(R.id.sizeText)).setText(getString(R.string.upgrade_pkg_size, Formatter.formatFileSize(getContext(), apkSize)));
		if (null != upgradeInfo.des) {
			((TextView) v.findViewById(R.id.info)).setText(upgradeInfo.des);
		}

		progressBar = v.findViewById(R.id.progress);
		progressBar.setMax(100);

		downloadButton = v.findViewById(R.id.button1);
		downloadButton.setOnClickListener(this);
		downloadButton.setText(R.string.upgrade_btn);

		cancelButton = v.findViewById(R.id.button2);
		cancelButton.setOnClickListener(this);
		cancelButton.setText(android.R.string.cancel);

		builder.setView(v);
		return builder.create();
	}

	@Override
	public void onClick(View v) {
		if (downloadButton == v) {
			// downloadTask doubles as a started flag: it is set before the request goes out, and
			// the button label changes to say the download continues in the background.
			if (null == downloadTask) {
				downloadButton.setText(R.string.upgrade_download_background);
				downloadTask = new UpgradeDownloader();
				UpgradeDownloadHub hub = new UpgradeDownloadHub(this, new WeakReference<>(this));
				// the download URL is stored base64-encoded
				String url = null;
				if (!TextUtils.isEmpty(upgradeInfo.base64Url)) {
					ByteString decoded = ByteString.decodeBase64(upgradeInfo.base64Url);
					if (decoded != null) {
						url = decoded.utf8();
					}
				}
				// The package is saved in files/upgrade under its version code; for example,
				// version 42 gives 42.apk.
				String dir = getContext().getFilesDir().getPath() + File.separator + "upgrade";
				String fileName = upgradeInfo.verCode + ".apk";
				new OkHttpClient().newCall(new Request.Builder().url(url).addHeader("Connection", "close").build())
						.enqueue(new DownloadCallback(downloadTask, hub, dir, fileName));
			} else {
				this.dismiss();
			}
			// Cancel is hidden after either press of the download button.
			cancelButton.setVisibility(View.GONE);
		} else if (cancelButton == v) {
			this.dismiss();
		}
	}
}

/*
 * On a download-complete broadcast, it looks up the finished download. A failed download is
 * removed from DownloadManager; a successful one opens the package installer on the saved APK. It
 * prefers the id and path stored statically by DownloadAppUtils, and uses the broadcast's id extra
 * and the download's local URI when those are missing.
 */
package com.quadaro.cpm.updapk;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 下载完成后安装App
 */
public class UpdateAppReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Uri uri = null;
		Cursor cursor = null;
		try {
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
				// 进程被杀后静态值丢失，取广播带来的下载id
				long id = DownloadAppUtils.downloadUpdateApkId >= 0 ? DownloadAppUtils.downloadUpdateApkId
						: intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// A stored id of 0 or more takes priority over the broadcast's extra; when both
				// are negative there is nothing to look up.
				if (id < 0) {
					return;
				}
				DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
				DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				cursor = downloadManager.query(query);
				// An empty cursor does nothing, and so does any status other than failed or
				// successful.
				if (cursor.moveToFirst()) {
					// 如果是失败，则STATUS为16
					int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int status = cursor.getInt(columnIndex);
					if (DownloadManager.STATUS_FAILED == status) {
						//错误处理
						downloadManager.remove(id);
						
					} else if (DownloadManager.STATUS_SUCCESSFUL == status) {
						//通过FileProvider创建一个content类型的Uri，兼容7.0+
						String path = null != DownloadAppUtils.downloadUpdateApkFilePath ? DownloadAppUtils.downloadUpdateApkFilePath
								: Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
						if (null == path) {
							return;
						}
						File file = new File(path);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							// The authority string has to match the FileProvider declared for the
							// app, or getUriForFile throws and the install is skipped by the catch
							// below.
							uri = FileProvider.getUriForFile(context, "com.quadaro.cpm.fileprovider", file);
						} else {
							uri = Uri.fromFile(file);
						}
						
						Intent install = new Intent(Intent.ACTION_VIEW);
						install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						install.setDataAndType(uri, "application/vnd.android.package-archive");
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							// These grants let the installer app open the content Uri it receives.
							install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							install.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}
						context.startActivity(install);
						
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early returns, so the cursor is always released.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}

/*
 * Starts an app-update download, either by opening the URL in an external viewer or by queuing it
 * with the system DownloadManager into the root of external storage. The queued route records the
 * download id, file path and file Uri in static fields, which UpdateAppReceiver reads to find and
 * install the file. If setting up the queued download throws, it falls back to the viewer route.
 */
package com.quadaro.cpm.updapk;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class DownloadAppUtils {
	
	private static final String TAG = "DownloadAppUtils";
	
	/**
	 * 下载包id
	 */
	public static long downloadUpdateApkId = -1;

	/**
	 * 下载App安装包储存地址
	 */
	public static String downloadUpdateApkFilePath;

	/**
	 * 下载App安装包Uri
	 */
	public static Uri fileUri;
	
	/**
	 * ACTION_VIEW方式更新,用浏览器打开下载地址
	 * 
	 * @param context
	 *            上下文
	 * @param url
	 *            网址
	 */
	public static void downloadForWebView(Context context, String url) {
		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK is required because the given context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * DownloadManager自动安装方式更新实例
	 * 
	 * @param context
	 *            上下文
	 * @param url
	 *            下载地址
	 * @param fileName
	 *            文件名以".apk"结尾
	 * @param title
	 *            Notification中显示的标题
	 */
	public static void downloadForAutoInstall(Context context, String url, String fileName, String title) {
		Log.e("", "App 下载 url=" + url + ",fileName=" + fileName + ",title=" + title);
		// A null or empty URL returns here; nothing is queued and there is no fallback.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		try {
			//创建下载任务
			Uri uri = Uri.parse(url);
			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setVisibleInDownloadsUi(true);
			request.setTitle(title);
			
			//获取SD卡根目录
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(context, "没有外部存储卡", Toast.LENGTH_LONG).show();
				return;
			}
			//创建保存的文件
			String mSavePath = Environment.getExternalStorageDirectory().getPath();
			// The path is stored before the download starts so the receiver can find the file
			// later. Example: storage root "/storage/emulated/0" and "app.apk" give
			// "/storage/emulated/0/app.apk".
			DownloadAppUtils.downloadUpdateApkFilePath = mSavePath + "/" + fileName;
			File file = new File(mSavePath, fileName);
			if (file.exists()) {
				file.delete();
			}
			
			DownloadAppUtils.fileUri = Uri.parse("file://" + DownloadAppUtils.downloadUpdateApkFilePath);
			//创建保存文件的Uri
			request.setDestinationUri(DownloadAppUtils.fileUri);
			
			//添加下载
			DownloadAppUtils.downloadUpdateApkId = downloadManager.enqueue(request);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception during setup, for example from a URL DownloadManager rejects, sends
			// the user to the viewer instead.
			downloadForWebView(context, url);
		}
	}
	
	private static boolean deleteFile(String delFile) {
		return new File(delFile).delete();
	}
}

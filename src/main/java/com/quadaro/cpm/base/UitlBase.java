/*
 * Static helpers shared by screens. One Gson instance converts between JSON text, objects and
 * JsonElement trees. The other helpers check the active network, request missing runtime
 * permissions and locate per-kind download folders on external storage. They also shrink pictures
 * into JPEG bytes and delete files.
 */
package com.quadaro.cpm.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 公共工具：JSON 转换、网络、权限、本地文件和图片压缩
 */
public class UitlBase {

    /**
     * Gson instances can be shared across threads, so one static instance serves every call.
     */
    private static final Gson gson = new Gson();

    public static <T> T jsonToObject(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public static String objectToJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * 应答数据（或 JsonElement）转为对象
     */
    public static <T> T ObjectToObject(Object obj, Class<T> cls) {
        // Round-trips through a JSON tree, so a JsonElement from ReturnResult.getData or any plain
        // object maps onto cls by field name.
        return gson.fromJson(gson.toJsonTree(obj), cls);
    }

    /**
     * 应答数据（JSON 数组）转为对象列表
     */
    public static <T> List<T> ObjectToList(Object obj, Class<T> cls) {
        ArrayList<T> list = new ArrayList<T>();
        // An empty array gives an empty list; data that is not an array, including a null obj
        // whose tree is JsonNull, makes getAsJsonArray throw IllegalStateException.
        for (JsonElement element : gson.toJsonTree(obj).getAsJsonArray()) {
            list.add(gson.fromJson(element, cls));
        }
        return list;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 权限全部开启时返回 true，否则申请权限并返回 false（结果在 onRequestPermissionsResult 中处理）
     */
    public static boolean requestPermission(Activity activity, String[] permissions, int requestCode) {
        return requestPermission(activity, null, permissions, requestCode);
    }

    public static boolean requestPermission(Fragment fragment, String[] permissions, int requestCode) {
        return requestPermission(fragment.getActivity(), fragment, permissions, requestCode);
    }

    public static boolean requestPermission(Activity activity, Fragment fragment, String[] permissions, int requestCode) {
        // Stops at the first permission not granted and requests the whole array, not just the
        // missing ones; an empty array returns true without asking.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // Asking through the fragment routes the answer to the fragment's own
                // onRequestPermissionsResult.
                if (fragment != null) {
                    fragment.requestPermissions(permissions, requestCode);
                } else {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * 外部存储上每类文件（dealkind）的下载目录，不存在时创建
     */
    public static String getDowloadPictureMkdirs(String dealkind) {
        // Example: dealkind tzgg_getfile gives the folder cpm/tzgg_getfile under the external
        // storage root.
        File dir = new File(Environment.getExternalStorageDirectory(), "cpm/" + dealkind);
        // The result of mkdirs is not checked; the path is returned either way.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    /**
     * 按最大宽高缩放图片，以给定质量压缩为 JPEG
     */
    public static byte[] getimage(String path, float maxWidth, float maxHeight, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample size while halving once more would still meet either limit. Example:
        // 4000x3000 with limits of 1000x1000 stops at 4, since 4000/8 and 3000/8 both fall below
        // 1000.
        while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // An undecodable path leaves bitmap null, so the next line throws.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Sampling only gets within a factor of two, so this scale finishes the fit and never
        // enlarges. Example: 1500x1000 under 1000x1000 keeps sample 1 and scales by 2/3 to
        // 1000x667.
        float scale = Math.min(1f, Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            // Math.max keeps each side at least one pixel for very thin pictures.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    public static boolean delFile(String path) {
        File file = new File(path);
        // Returns false for a missing path or a directory without attempting a delete.
        return file.isFile() && file.delete();
    }
}

/*
 * Stand-in for the DVMediaSelector media picker (JitPack only, not served). A small working
 * picker: it lists the phone's media files of the asked type from its shared picture, camera and
 * movie folders in a dialog, single or multiple choice as the config says, and hands the chosen
 * paths to the listener on OK; nothing when cancelled.
 */
package com.devil.library.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.devil.library.media.common.ImageLoader;
import com.devil.library.media.config.DVListConfig;
import com.devil.library.media.enumtype.DVMediaType;
import com.devil.library.media.listener.OnSelectMediaListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaSelectorManager {
    private static final MediaSelectorManager INSTANCE = new MediaSelectorManager();
    private static final List<String> PHOTO = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "webm", "mov");
    private ImageLoader imageLoader;

    public static MediaSelectorManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only stored in this stub, whose picker is a text list of file names; the library's picker
     * shows thumbnails and draws them through this loader's displayImage.
     */
    public void initImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public static DVListConfig.Builder getDefaultListConfigBuilder() {
        return new DVListConfig.Builder();
    }

    public static void openSelectMediaWithConfig(Activity activity, DVListConfig config, final OnSelectMediaListener listener) {
        final List<String> paths = new ArrayList<>();
        String[] folders = {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES};
        for (String folder : folders) {
            collect(Environment.getExternalStoragePublicDirectory(folder), config.mediaType == DVMediaType.VIDEO ? VIDEO : PHOTO, paths);
        }
        String[] names = new String[paths.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = new File(paths.get(i)).getName();
        }
        final boolean[] checked = new boolean[names.length];
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(config.mediaType == DVMediaType.VIDEO ? "选择视频" : "选择图片")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> chosen = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                chosen.add(paths.get(i));
                            }
                        }
                        if (!chosen.isEmpty()) {
                            listener.onSelectMedia(chosen);
                        }
                    }
                });
        if (config.multiSelect) {
            builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checked[which] = isChecked;
                }
            });
        } else {
            builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Arrays.fill(checked, false);
                    checked[which] = true;
                }
            });
        }
        builder.show();
    }

    private static void collect(File dir, List<String> suffixes, List<String> paths) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                collect(file, suffixes, paths);
            } else if (suffixes.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) {
                paths.add(file.getPath());
            }
        }
    }
}

/*
 * Stand-in for the DVMediaSelector media picker's image loader hook (the picker is not served).
 */
package com.devil.library.media.common;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoader {
    void displayImage(Context context, String url, ImageView imageView);
}

/*
 * ViewPager subclass that adds no behavior; the attribute constructor lets layouts declare it in
 * XML.
 */
package com.quadaro.cpm.picturepreview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 图片预览翻页
 */
public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

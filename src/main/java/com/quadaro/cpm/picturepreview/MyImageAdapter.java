/*
 * Pager adapter over a list of local file paths. Each page is a new ImageView that Glide fills
 * from the file. The view is added to the container and returned as the page key, then removed
 * when the pager destroys it.
 */
package com.quadaro.cpm.picturepreview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

/**
 * 图片预览适配器：每页一张本地图片，用 Glide 显示
 */
public class MyImageAdapter extends PagerAdapter {
    private final List<String> paths;
    private final Context context;

    public MyImageAdapter(List<String> paths, Context context) {
        this.paths = paths;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list shows no pages instead of failing.
        return paths == null ? 0 : paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the view itself as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(context).load(new File(paths.get(position))).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

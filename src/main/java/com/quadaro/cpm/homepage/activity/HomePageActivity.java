/*
 * Hosts a four-tab home screen, with a bottom bar of icon and label pairs that switches which
 * fragment fills the main container, and a toolbar on top. initView finds the views, marks the
 * index tab as chosen and calls doView. doView shows the first fragment and wires every icon and
 * label to the two click listeners. A click updates the highlight through changeSelect, swaps the
 * fragment through changeFragment, then keeps the current icon and label ids paired. Fragments
 * given a listener report a visibility value, which the handler uses to show or hide both bars and
 * resize the container.
 */
package com.quadaro.cpm.homepage.activity;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadaro.cpm.R;
import com.quadaro.cpm.base.BaseActivity;
import com.quadaro.cpm.homepage.fragment.ApplicationFragment;
import com.quadaro.cpm.homepage.fragment.BaseFragment;
import com.quadaro.cpm.homepage.fragment.IndexFragment;
import com.quadaro.cpm.homepage.fragment.MyFragment;
import com.quadaro.cpm.homepage.fragment.SocialFragment;

public class HomePageActivity extends BaseActivity {
    private LinearLayout ll_bottom;

    private FrameLayout main_container;
    private ImageView iv_index;
    private ImageView iv_my;
    private ImageView iv_application;
    private ImageView iv_social;
    private Toolbar toolbar;

    private TextView tv_index;
    private TextView tv_my;
    private TextView tv_application;
    private TextView tv_social;

    /**
     * Ids of the highlighted label and icon. They start on the index tab to match the highlighting
     * done in initView, and each click listener keeps both in step so that a tap on either half of
     * the current tab is ignored.
     */
    private int currentTvId = R.id.tv_index;
    private int currentIvId = R.id.iv_index;
    /**
     * Fragment now shown in main_container. A fresh instance replaces it on every tab switch, so
     * the state of a tab's earlier fragment is not kept.
     */
    private Fragment currentFragment;

    /**
     * Receives the visibility values that fragments pass to bottomVisibility, read from msg.what.
     * View.VISIBLE shows the bars, 1 or View.GONE hides them, and any other value leaves the
     * layout as it is.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int flag = msg.what;
            Display display = getWindowManager().getDefaultDisplay();
            // Full display height, from which the container's height is taken.
            int realHeight = display.getHeight();
            if (View.VISIBLE == flag) {
                ll_bottom.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                int height_ll = ll_bottom.getHeight();
                int height_toolbar = toolbar.getHeight();
                // The container gets what remains after both bars, using their current measured
                // heights; for example, a 1920-pixel display with a 150-pixel bottom bar and a
                // 120-pixel toolbar leaves 1650 pixels.
                main_container.getLayoutParams().height = realHeight - height_ll - height_toolbar;
            } else if (1 == flag || View.GONE == flag) {
                ll_bottom.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                // With both bars gone, the container takes the whole display height.
                main_container.getLayoutParams().height = realHeight;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_hp_main;
    }

    @Override
    protected void initView() throws Exception {
        // Only Resources.NotFoundException is caught here. It is rethrown as a plain Exception
        // that carries its message but not the original exception.
        try {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);//开启硬件加速
            //fragment
            main_container = findViewById(R.id.main_container);
            //底部
            ll_bottom = findViewById(R.id.ll_bottom);
            //iv
            iv_index = findViewById(R.id.iv_index);
            iv_my = findViewById(R.id.iv_my);
            iv_application = findViewById(R.id.iv_application);
            iv_social = findViewById(R.id.iv_social);
            //顶部
            toolbar = findViewById(R.id.toolbar);
            //tv
            tv_index = findViewById(R.id.tv_index);
            tv_my = findViewById(R.id.tv_my);
            tv_social = findViewById(R.id.tv_social);
            tv_application = findViewById(R.id.tv_application);
            // The index tab starts chosen, matching the initial currentIvId and currentTvId, so
            // changeSelect is not needed for the first screen.
            iv_index.setSelected(true);
            tv_index.setSelected(true);
            iv_index.setImageDrawable(getResources().getDrawable(R.mipmap.tab_index_after));
            tv_index.setTextColor(Color.RED);

            doView();
        } catch (Resources.NotFoundException e) {
            throw new Exception(e.getMessage());
        }
    }

    private void doView() {
        // The first fragment is built the same way changeFragment builds the index tab, including
        // the listener that forwards visibility changes to the handler.
        currentFragment = new IndexFragment();
        ((IndexFragment) currentFragment).addOnItemClickListener(new BaseFragment.OnItemClickListener() {
            @Override
            public void bottomVisibility(int visibility) {
                handler.sendMessage(handler.obtainMessage(visibility, null));
            }
        });
        // replace removes whatever the container already holds, so only one tab fragment is
        // attached at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, currentFragment).commit();
        // Icons share one listener and labels another; the two differ only in which current-id
        // field they compare against.
        iv_index.setOnClickListener(tabIvClickListener);
        iv_my.setOnClickListener(tabIvClickListener);
        iv_application.setOnClickListener(tabIvClickListener);
        iv_social.setOnClickListener(tabIvClickListener);
        tv_index.setOnClickListener(tabTvClickListener);
        tv_my.setOnClickListener(tabTvClickListener);
        tv_application.setOnClickListener(tabTvClickListener);
        tv_social.setOnClickListener(tabTvClickListener);

    }

    private View.OnClickListener tabIvClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap on the icon that is already current does nothing, so the same fragment is not
            // rebuilt.
            if (v.getId() != currentIvId) {
                changeSelect(v.getId());
                changeFragment(v.getId());
                currentIvId = v.getId();
                // Mirrors the tapped icon onto its label id; for example, after a tap on iv_my,
                // currentTvId becomes tv_my, so a later tap on the tv_my label is ignored too.
                switch (currentIvId) {
                    case R.id.iv_application:
                        currentTvId = R.id.tv_application;
                        break;
                    case R.id.iv_index:
                        currentTvId = R.id.tv_index;
                        break;
                    case R.id.iv_my:
                        currentTvId = R.id.tv_my;
                        break;
                    case R.id.iv_social:
                        currentTvId = R.id.tv_social;
                        break;
                    default:
                        break;
                }
            }
        }
    };
    private View.OnClickListener tabTvClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same guard as the icon listener, compared against the label id.
            if (v.getId() != currentTvId) {
                changeSelect(v.getId());
                changeFragment(v.getId());
                currentTvId = v.getId();
                switch (currentTvId) {
                    case R.id.tv_application:
                        currentIvId = R.id.iv_application;
                        break;
                    case R.id.tv_index:
                        currentIvId = R.id.iv_index;
                        break;
                    case R.id.tv_my:
                        currentIvId = R.id.iv_my;
                        break;
                    case R.id.tv_social:
                        currentIvId = R.id.iv_social;
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Builds a new fragment for the tab whose icon or label id was tapped and swaps it into the
     * container. The index, application and social fragments get a listener that forwards their
     * visibility value to the handler. MyFragment gets none, so while it is shown nothing in this
     * class changes the bars.
     */
    private void changeFragment(int id) {
        if (id == R.id.iv_index || id == R.id.tv_index) {
            currentFragment = new IndexFragment();
            ((IndexFragment) currentFragment).addOnItemClickListener(new BaseFragment.OnItemClickListener() {
                @Override
                public void bottomVisibility(int visibility) {
                    handler.sendMessage(handler.obtainMessage(visibility, null));
                }
            });
        } else if (id == R.id.iv_my || id == R.id.tv_my) {
            currentFragment = new MyFragment();
        } else if (id == R.id.iv_application || id == R.id.tv_application) {
            currentFragment = new ApplicationFragment();
            ((ApplicationFragment) currentFragment).addOnItemClickListener(new BaseFragment.OnItemClickListener() {
                @Override
                public void bottomVisibility(int visibility) {
                    handler.sendMessage(handler.obtainMessage(visibility, null));
                }
            });
        } else if (id == R.id.iv_social || id == R.id.tv_social) {
            currentFragment = new SocialFragment();
            ((SocialFragment) currentFragment).addOnItemClickListener(new BaseFragment.OnItemClickListener() {
                @Override
                public void bottomVisibility(int visibility) {
                    handler.sendMessage(handler.obtainMessage(visibility, null));
                }
            });
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, currentFragment).commit();

    }

    /**
     * Resets all four tabs to their unselected image and white text, then gives only the tapped
     * tab its selected image and red text. Icon and label ids fall through to the same case.
     */
    private void changeSelect(int id) {
        iv_index.setImageDrawable(getResources().getDrawable(R.mipmap.tab_index_before));
        tv_index.setTextColor(Color.WHITE);
        iv_my.setImageDrawable(getResources().getDrawable(R.mipmap.tab_my_before));
        tv_my.setTextColor(Color.WHITE);
        iv_application.setImageDrawable(getResources().getDrawable(R.mipmap.tab_app_before));
        tv_application.setTextColor(Color.WHITE);
        iv_social.setImageDrawable(getResources().getDrawable(R.mipmap.tab_social_before));
        tv_social.setTextColor(Color.WHITE);
        switch (id) {
            case R.id.iv_index:
            case R.id.tv_index:
                iv_index.setImageDrawable(getResources().getDrawable(R.mipmap.tab_index_after));
                tv_index.setTextColor(Color.RED);
                break;
            case R.id.iv_my:
            case R.id.tv_my:
                iv_my.setImageDrawable(getResources().getDrawable(R.mipmap.tab_my_after));
                tv_my.setTextColor(Color.RED);
                break;
            case R.id.iv_application:
            case R.id.tv_application:
                iv_application.setImageDrawable(getResources().getDrawable(R.mipmap.tab_app_after));
                tv_application.setTextColor(Color.RED);
                break;
            case R.id.iv_social:
            case R.id.tv_social:
                iv_social.setImageDrawable(getResources().getDrawable(R.mipmap.tab_social_after));
                tv_social.setTextColor(Color.RED);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the whole task to the background instead of finishing, so this activity and
        // its current fragment stay alive. Returning true stops the default back handling; every
        // other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);//退到后台
            return true;//不走下面流程
        }
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Stand-in for the DVMediaSelector media picker's result listener (the picker is not served).
 */
package com.devil.library.media.listener;

import java.util.List;

public interface OnSelectMediaListener {
    void onSelectMedia(List<String> mediaList);
}

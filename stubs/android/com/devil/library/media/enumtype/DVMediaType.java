/*
 * Stand-in for the DVMediaSelector media picker's media type (the picker is not served).
 */
package com.devil.library.media.enumtype;

public enum DVMediaType {
    PHOTO, VIDEO
}

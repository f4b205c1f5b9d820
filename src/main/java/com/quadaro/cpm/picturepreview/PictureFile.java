/*
 * Holds a single file number string behind a getter and setter.
 */
package com.quadaro.cpm.picturepreview;

public class PictureFile{
    private String fileno;

    public String getFileno() {
        return fileno;
    }

    public void setFileno(String fileno) {
        this.fileno = fileno;
    }
}

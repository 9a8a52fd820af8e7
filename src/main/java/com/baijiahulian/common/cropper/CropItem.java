/*
 * Serializable crop result passed back in an Intent extra: the saved JPEG's path plus the cropped
 * bitmap's pixel width and height.
 */
package com.baijiahulian.common.cropper;

import java.io.Serializable;

public class CropItem implements Serializable {

    private static final long serialVersionUID = -137598162841409950L;
    public String file;
    public int width;
    public int height;

    public CropItem() {

    }

    public CropItem(String path, int w, int h) {
        file = path;
        width = w;
        height = h;
    }
}

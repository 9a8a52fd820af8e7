package com.baijiahulian.common.cropperv2;

import androidx.core.content.FileProvider;

/**
 * The library's own FileProvider, so its manifest entry doesn't clash with an app's; it hands the
 * camera app a content Uri for the file that the picture is written to.
 */
public class BJCropFileProvider extends FileProvider {
}

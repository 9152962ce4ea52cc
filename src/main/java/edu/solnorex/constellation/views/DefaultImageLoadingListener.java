package edu.solnorex.constellation.views;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * An image loading listener that does nothing until a method is overridden.
 */
public class DefaultImageLoadingListener extends SimpleImageLoadingListener {
}

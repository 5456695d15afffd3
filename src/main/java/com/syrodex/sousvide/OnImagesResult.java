/*
 * Callback receiving a success flag, a main image and a thumbnail as bytes.
 */
package com.syrodex.sousvide;

public interface OnImagesResult {
    void onImagesResult(boolean success, byte[] mainImg, byte[] thumb);
}

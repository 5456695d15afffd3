/*
 * Generic callback receiving the clicked item of type T.
 */
package com.syrodex.sousvide;

public interface OnItemClickListener<T> {
    void onItemClicked(T item);
}

/*
 * Callback for a long press on the list item at a position.
 */
package com.syrilor.foo.simplerssreaderpro;

public interface OnItemLongClickListener {
    void onItemLongClick(int position);
}

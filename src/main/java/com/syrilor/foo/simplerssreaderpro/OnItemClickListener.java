/*
 * Callback for a tap on a list item, giving its position and card.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.support.v7.widget.CardView;

public interface OnItemClickListener {
    void onItemClick(int position,CardView card);
}

/*
 * A single no-argument callback for a favourite-feeds click.
 */
package com.syrilor.foo.simplerssreaderpro;

public interface FavoriteFeedsCallBack {
    void onFavoriteFeedsClick();
}

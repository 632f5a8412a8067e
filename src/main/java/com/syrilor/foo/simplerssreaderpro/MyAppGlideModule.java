/*
 * This annotated module is the source of Glide's generated GlideApp entry point. Its helpers load
 * into an ImageView either a URL image, center-cropped, given rounded corners of radius 20 and
 * sized to 250 by 250, or a drawable looked up by name.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
    public void loadImage(String url, ImageView imageView, Context ctx) {

        GlideApp.with(ctx)
                .load(url)
                .transforms(new CenterCrop(), new RoundedCornersTransformation(20, 0))
                .apply(new RequestOptions()
                        .override(250, 250))
                .into(imageView);
    }

    public void loadImageFromDrawable(String name, ImageView imageView, Context ctx) {
        GlideApp.with(ctx).load((getImage(name, ctx))).into(imageView);
    }

    /**
     * getIdentifier returns 0 when no drawable has that name.
     */
    public int getImage(String imageName, Context ctx) {

        int drawableResourceId = ctx.getResources().getIdentifier(imageName, "drawable", ctx.getPackageName());

        return drawableResourceId;
    }
}

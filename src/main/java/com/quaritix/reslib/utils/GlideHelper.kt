/*
 * Loads an image from a URL string, resource id, Uri or any other model into an ImageView through
 * Glide, and does nothing when the context is null. The glide overloads take an optional bitmap
 * Transformation, applied through RequestOptions.bitmapTransform. The glideOpt overloads take a
 * whole RequestOptions instead. Kotlin overload resolution picks the most specific model type, so
 * the Any versions only serve models that match none of the others.
 */
package com.quaritix.reslib.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory

object GlideHelper {

    /**
     * A three-argument call resolves to the overload below, which has no default parameter, so
     * this one runs only when a transformation or an explicit null is passed.
     */
    fun glide(context: Context?, iv: ImageView, url: String, tran: Transformation<Bitmap>? = null) {
        if (null == context)
            return
        if (null == tran) {
            Glide.with(context)
                    .load(url)
                    .into(iv)
        } else {
            Glide.with(context).load(url).apply(RequestOptions.bitmapTransform(tran))
                    .transition(DrawableTransitionOptions.with(DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(true).build()))
                    .into(iv)
        }
    }

    fun glide(context: Context?, iv: ImageView, url: String) {
        if (null == context)
            return
        Glide.with(context).load(url).into(iv)
    }

    fun glide(context: Context?, iv: ImageView, res: Int, tran: Transformation<Bitmap>? = null) {
        if (null == context)
            return
        if (null == tran) {
            Glide.with(context).load(res).into(iv)
        } else {
            Glide.with(context).load(res).apply(RequestOptions.bitmapTransform(tran)).into(iv)
        }
    }

    fun glide(context: Context?, iv: ImageView, uri: Uri, tran: Transformation<Bitmap>? = null) {
        if (null == context)
            return
        if (null == tran) {
            Glide.with(context).load(uri).into(iv)
        } else {
            Glide.with(context).load(uri).apply(RequestOptions.bitmapTransform(tran)).into(iv)
        }
    }

    /**
     * Takes any model Glide accepts; a String, Int or Uri argument binds to the typed overloads
     * instead.
     */
    fun glide(context: Context?, iv: ImageView, any: Any, tran: Transformation<Bitmap>? = null) {
        if (null == context)
            return
        if (null == tran) {
            Glide.with(context).load(any).into(iv)
        } else {
            Glide.with(context).load(any).apply(RequestOptions.bitmapTransform(tran)).into(iv)
        }
    }

    /**
     * A null opt loads with Glide's defaults; otherwise the given options, which may carry
     * placeholders or transformations, are applied as they are.
     */
    fun glideOpt(context: Context?, iv: ImageView, url: String, opt: RequestOptions? = null) {
        if (null == context)
            return
        if (null == opt) {
            Glide.with(context).load(url).into(iv)
        } else {
            Glide.with(context).load(url).apply(opt).into(iv)
        }
    }

    fun glideOpt(context: Context?, iv: ImageView, res: Int, opt: RequestOptions? = null) {
        if (null == context)
            return
        if (null == opt) {
            Glide.with(context).load(res).into(iv)
        } else {
            Glide.with(context).load(res).apply(opt).into(iv)
        }
    }

    fun glideOpt(context: Context?, iv: ImageView, uri: Uri, opt: RequestOptions? = null) {
        if (null == context)
            return
        if (null == opt) {
            Glide.with(context).load(uri).into(iv)
        } else {
            Glide.with(context).load(uri).apply(opt).into(iv)
        }
    }

    fun glideOpt(context: Context?, iv: ImageView, any: Any, opt: RequestOptions? = null) {
        if (null == context)
            return
        if (null == opt) {
            Glide.with(context).load(any).into(iv)
        } else {
            Glide.with(context).load(any).apply(opt).into(iv)
        }
    }
}

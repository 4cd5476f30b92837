package com.ts.sharedui.provision

import android.content.ContentResolver
import android.content.Context
import android.widget.ImageView

import androidx.annotation.DrawableRes

import com.bumptech.glide.Glide

/**
 * A menu entry with a label and an icon that Glide loads.
 */
interface TSMenu<T> {
    val label: String
    val icon: T

    fun displayImage(iv: ImageView, placeholder: Int) {
        Glide.with(iv).load(icon).placeholder(placeholder).into(iv)
    }
}

/**
 * The drawable as an android.resource URI string, which Glide loads as it loads a URL.
 */
fun drawableToUri(context: Context, @DrawableRes drawable: Int): String = with(context.resources) {
    "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${getResourcePackageName(drawable)}/${getResourceTypeName(drawable)}/${getResourceEntryName(drawable)}"
}

/*
 * Every declaration here forwards straight to a single AppUtils call and keeps no state of its
 * own, so all behaviour lives in AppUtils. The click extensions are interchangeable: each installs
 * AppUtils.setOnSingleClickListener on the receiver view with the given listener. The context
 * accessors read AppUtils each time they are used, so they never hold a stale value.
 */
package app.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import app.crash.AppUtils
import java.io.Serializable
import kotlin.random.Random

/** Top-level forms of AppUtils' helpers, for the files that import them by name. */
val application: Application get() = AppUtils.application

/**
 * A getter with no backing field, so AppUtils.context is read again on every access instead of
 * being captured once.
 */
val appContext: Context get() = AppUtils.context

fun appContext(): Context = AppUtils.context

/**
 * The property appContext already compiles to a JVM method getAppContext(), so this function needs
 * another JVM name to avoid a platform declaration clash; Java callers call appContextValue().
 */
@JvmName("appContextValue")
fun getAppContext(): Context = AppUtils.context

fun View.click(listener: View.OnClickListener) = AppUtils.setOnSingleClickListener(this, listener)

fun View.onClick(listener: View.OnClickListener) = AppUtils.setOnSingleClickListener(this, listener)

fun View.onSingleClick(listener: View.OnClickListener) = AppUtils.setOnSingleClickListener(this, listener)

fun View.setSafeClick(listener: View.OnClickListener) = AppUtils.setOnSingleClickListener(this, listener)

fun View.setOnClickIfNoChild(listener: View.OnClickListener) = AppUtils.setOnSingleClickListener(this, listener)

fun View.withOneClick(listener: View.OnClickListener) = AppUtils.setOnSingleClickListener(this, listener)

fun View.clickWithTrigger(listener: View.OnClickListener) = AppUtils.setOnSingleClickListener(this, listener)

/**
 * This only calls AppUtils.setTransparentStatusBar on the activity and sets nothing else itself.
 */
fun Activity.setStatusBarLightTheme() = AppUtils.setTransparentStatusBar(this)

fun Activity.getDisplayOffset(): Int = AppUtils.getStatusBarHeight(this)

fun Serializable?.deepCopy(): Any? = AppUtils.deepCopy(this)

/**
 * Same contract as nextInt: from is inclusive and until exclusive, so (1, 4) yields 1, 2 or 3;
 * until <= from throws IllegalArgumentException.
 */
fun Random.Default.nextSafely(from: Int, until: Int): Int = nextInt(from, until)

/*
 * Empty marker interface for bad token handling.
 */
package com.sybelio.accessbrowser.utils.toast;

public interface BadTokenListener {
}

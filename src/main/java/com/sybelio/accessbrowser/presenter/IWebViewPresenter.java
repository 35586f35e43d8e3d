/*
 * Empty marker interface implemented by the web view presenter.
 */
package com.sybelio.accessbrowser.presenter;

public interface IWebViewPresenter {
}

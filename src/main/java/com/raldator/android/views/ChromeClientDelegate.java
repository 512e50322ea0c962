/*
 * Forwards every WebChromeClient callback it overrides to a wrapped client, passing the arguments
 * through unchanged and returning the wrapped client's result where the callback has one. A
 * subclass can override a single callback to add behaviour and still reach the wrapped client,
 * either through super or through the protected delegate field.
 */
package com.raldator.android.views;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

@SuppressWarnings("deprecation")
public class ChromeClientDelegate extends WebChromeClient {
  /**
   * The wrapped client that receives every forwarded call. It is never reassigned, so one wrapper
   * always talks to the same client.
   */
  protected final WebChromeClient delegate;

  /**
   * No null check is made here, so a null delegate makes the first forwarded callback throw a
   * NullPointerException.
   */
  public ChromeClientDelegate(WebChromeClient delegate) {
    this.delegate = delegate;
  }

  @Override
  public void onProgressChanged(WebView view, int newProgress) {
    delegate.onProgressChanged(view, newProgress);
  }

  @Override
  public void onReceivedTitle(WebView view, String title) {
    delegate.onReceivedTitle(view, title);
  }

  @Override
  public void onReceivedIcon(WebView view, Bitmap icon) {
    delegate.onReceivedIcon(view, icon);
  }

  @Override
  public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
    delegate.onReceivedTouchIconUrl(view, url, precomposed);
  }

  @Override
  public void onShowCustomView(View view, CustomViewCallback callback) {
    delegate.onShowCustomView(view, callback);
  }

  @Override
  public void onHideCustomView() {
    delegate.onHideCustomView();
  }

  @Override
  public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
    // Returning true tells WebView that the wrapped client has taken over the new window and will
    // send resultMsg itself. Whether a window opens is therefore decided entirely by the wrapped
    // client.
    return delegate.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
  }

  @Override
  public void onRequestFocus(WebView view) {
    delegate.onRequestFocus(view);
  }

  @Override
  public void onCloseWindow(WebView window) {
    delegate.onCloseWindow(window);
  }

  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    // For this callback and the other JavaScript dialog callbacks, a true result means the wrapped
    // client owns the dialog and must confirm or cancel the result object. Otherwise the page
    // stays blocked.
    return delegate.onJsAlert(view, url, message, result);
  }

  @Override
  public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
    return delegate.onJsConfirm(view, url, message, result);
  }

  @Override
  public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
    return delegate.onJsPrompt(view, url, message, defaultValue, result);
  }

  @Override
  public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
    return delegate.onJsBeforeUnload(view, url, message, result);
  }

  @Override
  public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    // The wrapped client must invoke the callback to grant or deny the origin.
    delegate.onGeolocationPermissionsShowPrompt(origin, callback);
  }

  @Override
  public void onGeolocationPermissionsHidePrompt() {
    delegate.onGeolocationPermissionsHidePrompt();
  }

  /**
   * PermissionRequest only exists from API 21. The annotation only keeps lint quiet and adds no
   * runtime version check.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public void onPermissionRequest(PermissionRequest request) {
    delegate.onPermissionRequest(request);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public void onPermissionRequestCanceled(PermissionRequest request) {
    delegate.onPermissionRequestCanceled(request);
  }

  @Override
  public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    // A true result from the wrapped client marks the console message as handled.
    return delegate.onConsoleMessage(consoleMessage);
  }

  @Override
  public Bitmap getDefaultVideoPoster() {
    return delegate.getDefaultVideoPoster();
  }

  @Override
  public View getVideoLoadingProgressView() {
    return delegate.getVideoLoadingProgressView();
  }

  @Override
  public void getVisitedHistory(ValueCallback<String[]> callback) {
    delegate.getVisitedHistory(callback);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
    return delegate.onShowFileChooser(view, filePathCallback, fileChooserParams);
  }
}

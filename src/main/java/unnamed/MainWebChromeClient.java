/*
 * Serves WebView page requests for fullscreen custom views, file picking and camera or microphone
 * access by keeping their state in activity fields and starting the activity's result launchers.
 * Showing fullscreen saves the view, its callback and the current orientation, and hiding restores
 * them. A pending file chooser or permission request stays in an activity field so a later result
 * can answer it, and a newer request answers the older one before replacing it.
 */
package unnamed;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zenvarix.app.MainActivity;

import java.util.ArrayList;
import java.util.Objects;

public final class MainWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        // Only one custom view is shown at a time. A second show while one is active, or a null
        // view, falls through, and the new callback is told at once that the view is hidden.
        if (activity.customView == null && view != null) {
            activity.customView = view;
            activity.customViewCallback = customViewCallback;
            // Saved so that onHideCustomView can restore the orientation in effect before
            // fullscreen.
            activity.originalOrientation = activity.getRequestedOrientation();
            // The page layout is hidden while the custom view covers the whole decor view.
            activity.getSwipeRefresh().setVisibility(View.GONE);
            ((FrameLayout) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            activity.setImmersive(true);
            // Sensor landscape, so fullscreen video follows either landscape direction.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            return;
        }
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public final void onHideCustomView() {
        View view = activity.customView;
        if (view == null) {
            return;
        }
        ((FrameLayout) activity.getWindow().getDecorView()).removeView(view);
        activity.customView = null;
        activity.getSwipeRefresh().setVisibility(View.VISIBLE);
        activity.setImmersive(false);
        activity.setRequestedOrientation(activity.originalOrientation);
        // The page's callback is told the view is gone, then cleared so a later show starts fresh.
        WebChromeClient.CustomViewCallback customViewCallback = activity.customViewCallback;
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        activity.customViewCallback = null;
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (valueCallback != null && fileChooserParams != null) {
            // The earlier callback gets null, which WebView treats as a cancelled pick, before the
            // new one is stored.
            if (activity.filePathCallback != null) {
                activity.filePathCallback.onReceiveValue(null);
            }
            activity.filePathCallback = valueCallback;
            // If the intent cannot be built or launched, the callback is dropped and false tells
            // WebView that no chooser is showing.
            try {
                activity.fileChooserLauncher.launch(fileChooserParams.createIntent());
                return true;
            } catch (Exception e) {
                activity.filePathCallback = null;
                return false;
            }
        }
        return false;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        Uri origin = permissionRequest.getOrigin();
        String host = origin != null ? origin.getHost() : null;
        // Requests from a host the activity does not accept as internal are denied outright; a
        // missing origin passes a null host to that check.
        if (!activity.isInternalHost(host)) {
            permissionRequest.deny();
            return;
        }
        ArrayList<String> missingPermissions = new ArrayList<>();
        boolean wantsCamera = ArrayUtils.contains(permissionRequest.getResources(), PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        boolean wantsMicrophone = ArrayUtils.contains(permissionRequest.getResources(), PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Only camera and microphone requests are supported
        if (!wantsCamera && !wantsMicrophone) {
            permissionRequest.deny();
            return;
        }
        // Only permissions the app lacks are asked for. For example, a request for video and audio
        // with the camera already granted asks for RECORD_AUDIO alone.
        if (wantsCamera && !activity.hasPermission(Manifest.permission.CAMERA)) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }
        if (wantsMicrophone && !activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!missingPermissions.isEmpty()) {
            // Only one request waits on the system dialog; an older pending one is denied before
            // it is replaced.
            if (activity.pendingCameraRequest != null) {
                activity.pendingCameraRequest.deny();
            }
            activity.pendingCameraRequest = permissionRequest;
            activity.cameraPermissionLauncher.launch(missingPermissions.toArray(new String[0]));
            return;
        }
        // Every needed permission is already held, so the request is granted the resources the
        // activity picks from it.
        permissionRequest.grant(activity.grantableResources(permissionRequest).toArray(new String[0]));
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
        // Cleared only when the cancelled request is the pending one, so a newer pending request
        // survives.
        if (Objects.equals(activity.pendingCameraRequest, permissionRequest)) {
            activity.pendingCameraRequest = null;
        }
    }
}

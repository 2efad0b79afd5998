package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;

import com.zenvarix.app.MainActivity;

import java.util.ArrayList;

public final class MainWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        MainActivity mainActivity = this.activity;
        // Only one custom view is shown at a time; a second request or a null view is refused and
        // its callback told hidden at once.
        if (mainActivity.customView == null && view != null) {
            mainActivity.customView = view;
            mainActivity.customViewCallback = customViewCallback;
            // Saved so onHideCustomView can put the orientation back to what it was before
            // fullscreen.
            mainActivity.originalOrientation = mainActivity.getRequestedOrientation();
            View swipeRefreshLayout = mainActivity.swipeRefresh;
            if (swipeRefreshLayout != null) {
                // 8 is View.GONE; the page layout is hidden while the custom view covers the whole
                // decor view.
                swipeRefreshLayout.setVisibility(8);
                ((FrameLayout) mainActivity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(-1, -1));
                mainActivity.setImmersive(true);
                // 6 is SCREEN_ORIENTATION_SENSOR_LANDSCAPE, so fullscreen video follows either
                // landscape direction.
                mainActivity.setRequestedOrientation(6);
                return;
            }
            ChecksUtils.requireInitialized("swipeRefresh");
            throw null;
        }
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public final void onHideCustomView() {
        MainActivity mainActivity = this.activity;
        View view = mainActivity.customView;
        // Nothing is shown, so there is no view, orientation or callback to undo.
        if (view == null) {
            return;
        }
        ((FrameLayout) mainActivity.getWindow().getDecorView()).removeView(view);
        mainActivity.customView = null;
        View swipeRefreshLayout = mainActivity.swipeRefresh;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setVisibility(0);
            mainActivity.setImmersive(false);
            mainActivity.setRequestedOrientation(mainActivity.originalOrientation);
            WebChromeClient.CustomViewCallback customViewCallback = mainActivity.customViewCallback;
            if (customViewCallback != null) {
                // WebView is notified only after the page layout and orientation are restored.
                customViewCallback.onCustomViewHidden();
            }
            mainActivity.customViewCallback = null;
            return;
        }
        ChecksUtils.requireInitialized("swipeRefresh");
        throw null;
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (valueCallback != null && fileChooserParams != null) {
            MainActivity mainActivity = this.activity;
            ValueCallback valueCallback2 = mainActivity.filePathCallback;
            // An earlier chooser still waiting must get null, or WebView keeps waiting on it.
            if (valueCallback2 != null) {
                valueCallback2.onReceiveValue(null);
            }
            mainActivity.filePathCallback = valueCallback;
            try {
                ActivityResultLauncher<Intent> fileChooserLauncher = mainActivity.fileChooserLauncher;
                Intent intent = fileChooserParams.createIntent();
                fileChooserLauncher.launch(intent);
                // Returning true means this client now owns valueCallback and must answer it
                // later.
                return true;
            } catch (Exception e) {
                // The launch failed, so the callback is dropped and false hands it back to
                // WebView.
                mainActivity.filePathCallback = null;
                return false;
            }
        }
        return false;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        Uri origin = permissionRequest.getOrigin();
        String host = origin != null ? origin.getHost() : null;
        MainActivity mainActivity = this.activity;
        // Any host other than an internal one is denied outright, including a request whose origin
        // or host is null.
        if (!mainActivity.isInternalHost(host)) {
            permissionRequest.deny();
            return;
        }
        ArrayList<String> arrayList = new ArrayList<>();
        String[] resources = permissionRequest.getResources();
        boolean contains = ArrayUtils.contains(resources, "android.webkit.resource.VIDEO_CAPTURE");
        String[] resources2 = permissionRequest.getResources();
        boolean contains2 = ArrayUtils.contains(resources2, "android.webkit.resource.AUDIO_CAPTURE");
        // Only camera and microphone requests are supported
        if (!contains && !contains2) {
            permissionRequest.deny();
            return;
        }
        // Only runtime permissions the app does not yet hold are asked for.
        if (contains && !mainActivity.hasPermission("android.permission.CAMERA")) {
            arrayList.add("android.permission.CAMERA");
        }
        if (contains2 && !mainActivity.hasPermission("android.permission.RECORD_AUDIO")) {
            arrayList.add("android.permission.RECORD_AUDIO");
        }
        if (!arrayList.isEmpty()) {
            // Only one web request waits on the system dialog; an older one is denied so it is not
            // left hanging.
            PermissionRequest permissionRequest2 = mainActivity.pendingCameraRequest;
            if (permissionRequest2 != null) {
                permissionRequest2.deny();
            }
            mainActivity.pendingCameraRequest = permissionRequest;
            mainActivity.cameraPermissionLauncher.launch(arrayList.toArray(new String[0]));
            return;
        }
        // Every needed permission is already held, so grant without prompting.
        permissionRequest.grant(mainActivity.grantableResources(permissionRequest).toArray(new String[0]));
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
        MainActivity mainActivity = this.activity;
        // Clear only if the cancelled request is the one still waiting.
        if (ChecksUtils.objectsEqual(mainActivity.pendingCameraRequest, permissionRequest)) {
            mainActivity.pendingCameraRequest = null;
        }
    }
}

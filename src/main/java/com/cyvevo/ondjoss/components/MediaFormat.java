package com.cyvevo.ondjoss.components;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Web pages whose video can be played inside the app (the video hosts' embed players), and the
 * dialog that plays one.
 */
public final class MediaFormat {

    public static final String DEFAULT_TAG = "media_embed";

    private MediaFormat() {
    }

    /**
     * The embed address of a page's video, or null when its host has no embed player.
     */
    public static String isSupportedUrl(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        host = host.toLowerCase();
        if (host.endsWith("youtu.be")) {
            String id = uri.getLastPathSegment();
            return id == null ? null : "https://www.youtube.com/embed/" + id;
        }
        if (host.endsWith("youtube.com")) {
            String id = uri.getQueryParameter("v");
            return id == null ? null : "https://www.youtube.com/embed/" + id;
        }
        if (host.endsWith("vimeo.com")) {
            String id = uri.getLastPathSegment();
            return id == null ? null : "https://player.vimeo.com/video/" + id;
        }
        return null;
    }

    public static boolean isVideoUrl(String url) {
        return isSupportedUrl(url) != null;
    }

    /**
     * A dialog playing the page's video in its embed player, sized to the video's aspect.
     */
    public static DialogFragment createDescriptor(String url, int width, int height) {
        EmbedDialog dialog = new EmbedDialog();
        Bundle args = new Bundle();
        args.putString("url", isSupportedUrl(url));
        args.putInt("width", width);
        args.putInt("height", height);
        dialog.setArguments(args);
        return dialog;
    }

    public static class EmbedDialog extends DialogFragment {

        private WebView webView;

        @SuppressLint("SetJavaScriptEnabled")
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(requireContext());
            webView = new WebView(requireContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            Bundle args = getArguments();
            String url = args == null ? null : args.getString("url");
            if (url != null) {
                webView.loadUrl(url);
            }
            int width = args == null ? 0 : args.getInt("width");
            int height = args == null ? 0 : args.getInt("height");
            int shown = getResources().getDisplayMetrics().widthPixels;
            int shownHeight = width > 0 && height > 0 ? shown * height / width : shown * 9 / 16;
            dialog.setContentView(webView, new android.view.ViewGroup.LayoutParams(shown, shownHeight));
            return dialog;
        }

        @Override
        public void onResume() {
            super.onResume();
            if (webView != null) {
                webView.onResume();
            }
        }

        @Override
        public void onPause() {
            if (webView != null) {
                webView.onPause();
            }
            super.onPause();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
        }
    }
}

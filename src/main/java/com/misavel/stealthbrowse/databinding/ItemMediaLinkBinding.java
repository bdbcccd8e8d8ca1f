/*
 * Wraps a list-row layout whose root is a FrameLayout and which holds seven child views: two image
 * buttons, one image view and four text views. Callers either inflate the layout through an
 * inflate overload, which both end in bind, or hand an already inflated view to bind. bind looks
 * each child up once and fails on the first absent ID, so every constructed instance holds all
 * seven views non-null.
 */
package com.misavel.stealthbrowse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.misavel.stealthbrowse.R;

public final class ItemMediaLinkBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageButton copyLinkButton;

    @NonNull
    public final ImageView linkFavicon;

    @NonNull
    public final TextView linkFaviconLetter;

    @NonNull
    public final TextView linkHost;

    @NonNull
    public final TextView linkTitle;

    @NonNull
    public final TextView linkUrl;

    @NonNull
    public final ImageButton openLinkButton;

    private ItemMediaLinkBinding(@NonNull FrameLayout rootView, @NonNull ImageButton copyLinkButton,
            @NonNull ImageView linkFavicon, @NonNull TextView linkFaviconLetter, @NonNull TextView linkHost,
            @NonNull TextView linkTitle, @NonNull TextView linkUrl, @NonNull ImageButton openLinkButton) {
        this.rootView = rootView;
        this.copyLinkButton = copyLinkButton;
        this.linkFavicon = linkFavicon;
        this.linkFaviconLetter = linkFaviconLetter;
        this.linkHost = linkHost;
        this.linkTitle = linkTitle;
        this.linkUrl = linkUrl;
        this.openLinkButton = openLinkButton;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMediaLinkBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the root is not attached, and its layout params are not resolved against
        // a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemMediaLinkBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching even when asked, then adds the view by hand below, so root
        // stays the inflated view rather than the parent. parent must be non-null whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.item_media_link, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMediaLinkBinding bind(@NonNull View rootView) {
        // Holds the last ID tried, so after a break it names the view that was not found.
        int id;
        // Any break skips the return below and falls through to the exception.
        missingId: {
            id = R.id.copyLinkButton;
            ImageButton copyLinkButton = ViewBindings.findChildViewById(rootView, id);
            if (copyLinkButton == null) {
                break missingId;
            }

            id = R.id.linkFavicon;
            ImageView linkFavicon = ViewBindings.findChildViewById(rootView, id);
            if (linkFavicon == null) {
                break missingId;
            }

            id = R.id.linkFaviconLetter;
            TextView linkFaviconLetter = ViewBindings.findChildViewById(rootView, id);
            if (linkFaviconLetter == null) {
                break missingId;
            }

            id = R.id.linkHost;
            TextView linkHost = ViewBindings.findChildViewById(rootView, id);
            if (linkHost == null) {
                break missingId;
            }

            id = R.id.linkTitle;
            TextView linkTitle = ViewBindings.findChildViewById(rootView, id);
            if (linkTitle == null) {
                break missingId;
            }

            id = R.id.linkUrl;
            TextView linkUrl = ViewBindings.findChildViewById(rootView, id);
            if (linkUrl == null) {
                break missingId;
            }

            id = R.id.openLinkButton;
            ImageButton openLinkButton = ViewBindings.findChildViewById(rootView, id);
            if (openLinkButton == null) {
                break missingId;
            }

            // The cast requires the layout root to be a FrameLayout; any other root type throws
            // ClassCastException here.
            return new ItemMediaLinkBinding((FrameLayout) rootView, copyLinkButton, linkFavicon, linkFaviconLetter,
                    linkHost, linkTitle, linkUrl, openLinkButton);
        }
        // For example, if linkHost is absent, the first three lookups succeed, id is left as
        // R.id.linkHost, and the message carries that resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

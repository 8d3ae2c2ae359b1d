/*
 * Binds the toast_cutom_default layout to typed fields. inflate turns the layout resource into a
 * view tree, and bind finds the one required TextView by id and wraps it together with the
 * ConstraintLayout root. Callers then reach the text through tvToastContent and the whole view
 * through getRoot.
 */
package com.dalvatra.lib.voyage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.dalvatra.lib.voyage.R;

/**
 * 自定义Toast布局文件ViewBinding实现类，用于布局文件中View快速查找
 */
public final class ToastCutomDefaultBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView tvToastContent;

    private ToastCutomDefaultBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull TextView tvToastContent
    ) {
        this.rootView = rootView;
        this.tvToastContent = tvToastContent;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ToastCutomDefaultBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ToastCutomDefaultBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes false to the inflater every time and attaches by hand afterwards, so the same
        // path returns the root view whether or not it is attached. A given parent still supplies
        // layout params.
        View root = inflater.inflate(R.layout.toast_cutom_default, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ToastCutomDefaultBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block lets a failed lookup jump past the constructor to the error path,
        // while id still holds the resource that could not be found.
        missingId:
        {
            id = R.id.tv_toast_content;
            TextView tvToastContent = rootView.findViewById(id);
            if (tvToastContent == null) {
                break missingId;
            }
            // The cast means bind expects the layout's root view; a root of another view type
            // throws ClassCastException here.
            return new ToastCutomDefaultBinding((ConstraintLayout) rootView, tvToastContent);
        }
        // Turns the numeric id into its full resource name, so the exception message names the
        // view that was missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

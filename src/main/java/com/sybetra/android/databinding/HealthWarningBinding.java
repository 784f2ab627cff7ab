/*
 * Holds typed references to the health warning layout's button, icon, container and text views,
 * found by resource id under one root view. inflate attaches that layout to a given parent and
 * binds the parent, so the parent becomes the root. bind looks up the four views in turn and
 * builds the binding only if every one exists; otherwise it throws, naming the missing id.
 */
package com.sybetra.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sybetra.android.R;

public final class HealthWarningBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Button warningDetailsBtn;

  @NonNull
  public final ImageView warningIcon;

  @NonNull
  public final LinearLayout warningLayout;

  @NonNull
  public final TextView warningText;

  private HealthWarningBinding(@NonNull View rootView, @NonNull Button warningDetailsBtn,
      @NonNull ImageView warningIcon, @NonNull LinearLayout warningLayout,
      @NonNull TextView warningText) {
    this.rootView = rootView;
    this.warningDetailsBtn = warningDetailsBtn;
    this.warningIcon = warningIcon;
    this.warningLayout = warningLayout;
    this.warningText = warningText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static HealthWarningBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Inflating with a parent attaches the new views directly to it, so the lookup in bind
    // searches inside parent, and getRoot later returns parent itself.
    inflater.inflate(R.layout.health_warning, parent);
    return bind(parent);
  }

  @NonNull
  public static HealthWarningBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so breaking out of this block leaves id naming
    // the first view not found, and later views are not checked.
    missingId: {
      id = R.id.warning_details_btn;
      Button warningDetailsBtn = ViewBindings.findChildViewById(rootView, id);
      if (warningDetailsBtn == null) {
        break missingId;
      }

      id = R.id.warning_icon;
      ImageView warningIcon = ViewBindings.findChildViewById(rootView, id);
      if (warningIcon == null) {
        break missingId;
      }

      id = R.id.warning_layout;
      LinearLayout warningLayout = ViewBindings.findChildViewById(rootView, id);
      if (warningLayout == null) {
        break missingId;
      }

      id = R.id.warning_text;
      TextView warningText = ViewBindings.findChildViewById(rootView, id);
      if (warningText == null) {
        break missingId;
      }

      return new HealthWarningBinding(rootView, warningDetailsBtn, warningIcon, warningLayout,
          warningText);
    }
    // If only warning_icon is absent, id still holds R.id.warning_icon here, and the exception
    // message ends with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

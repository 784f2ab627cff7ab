/*
 * Binds the health_fragment layout, whose root is a NestedScrollView, to typed references for its
 * sixteen required children. inflate builds the tree from the layout resource and hands the root
 * to bind. bind looks each child up by id in the same order as the fields and passes them all to
 * the private constructor, which only stores them. No child is optional: the first id not found
 * ends bind with a NullPointerException naming it. Every field is final, so the binding reflects
 * the tree as it stood when bind ran.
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
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sybetra.android.R;

public final class HealthFragmentBinding implements ViewBinding {
  /**
   * Unlike the children, the root is not looked up; it is the view passed to bind, cast to
   * NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button healthBackBtn;

  /**
   * Only the container itself is bound. Views added to it later are not tracked by this binding.
   */
  @NonNull
  public final LinearLayout healthDomainsLayout;

  @NonNull
  public final ImageView healthLogo;

  @NonNull
  public final TextView healthNetworkingDescription;

  @NonNull
  public final LinearLayout healthNetworkingLayout;

  /**
   * Typed as plain View, so any widget with this id satisfies the lookup; the same holds for
   * healthPermissionLine.
   */
  @NonNull
  public final View healthNetworkingLine;

  // Networking Loader
  @NonNull
  public final ImageView healthNetworkingLoader;

  @NonNull
  public final TextView healthNetworkingTitle;

  @NonNull
  public final Button healthPermissionBtn;

  @NonNull
  public final TextView healthPermissionDescription;

  @NonNull
  public final TextView healthPermissionEnabled;

  @NonNull
  public final LinearLayout healthPermissionLayout;

  @NonNull
  public final View healthPermissionLine;

  @NonNull
  public final TextView healthPermissionSettingsHint;

  @NonNull
  public final TextView healthPermissionTitle;

  @NonNull
  public final TextView healthTitle;

  /**
   * Private, so instances come only from bind. Each argument is stored as is, relying on bind
   * having checked every one for null.
   */
  private HealthFragmentBinding(@NonNull NestedScrollView rootView,
      @NonNull Button healthBackBtn, @NonNull LinearLayout healthDomainsLayout,
      @NonNull ImageView healthLogo, @NonNull TextView healthNetworkingDescription,
      @NonNull LinearLayout healthNetworkingLayout, @NonNull View healthNetworkingLine,
      @NonNull ImageView healthNetworkingLoader, @NonNull TextView healthNetworkingTitle,
      @NonNull Button healthPermissionBtn, @NonNull TextView healthPermissionDescription,
      @NonNull TextView healthPermissionEnabled, @NonNull LinearLayout healthPermissionLayout,
      @NonNull View healthPermissionLine, @NonNull TextView healthPermissionSettingsHint,
      @NonNull TextView healthPermissionTitle, @NonNull TextView healthTitle) {
    this.rootView = rootView;
    this.healthBackBtn = healthBackBtn;
    this.healthDomainsLayout = healthDomainsLayout;
    this.healthLogo = healthLogo;
    this.healthNetworkingDescription = healthNetworkingDescription;
    this.healthNetworkingLayout = healthNetworkingLayout;
    this.healthNetworkingLine = healthNetworkingLine;
    this.healthNetworkingLoader = healthNetworkingLoader;
    this.healthNetworkingTitle = healthNetworkingTitle;
    this.healthPermissionBtn = healthPermissionBtn;
    this.healthPermissionDescription = healthPermissionDescription;
    this.healthPermissionEnabled = healthPermissionEnabled;
    this.healthPermissionLayout = healthPermissionLayout;
    this.healthPermissionLine = healthPermissionLine;
    this.healthPermissionSettingsHint = healthPermissionSettingsHint;
    this.healthPermissionTitle = healthPermissionTitle;
    this.healthTitle = healthTitle;
  }

  /**
   * Overrides ViewBinding.getRoot with the narrower NestedScrollView type, so callers can use
   * scrolling methods without a cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no parent-derived layout params and is not
   * attached. The three-argument form is the one that lets a container supply those params.
   */
  @NonNull
  public static HealthFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HealthFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the layout root. The parent only supplies layout
    // params, and attaching happens by hand below.
    View root = inflater.inflate(R.layout.health_fragment, parent, false);
    // Requires a non-null parent when attachToParent is true, since addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a view inflated elsewhere. It only reads the existing tree and builds no views.
   */
  @NonNull
  public static HealthFragmentBinding bind(@NonNull View rootView) {
    // Required children are looked up in turn; the first one missing is reported by its id.
    int id;
    // Each failed lookup breaks out of the labeled block with id still holding the id just tried.
    // The code after the block turns that id into the error message.
    missingId: {
      id = R.id.health_back_btn;
      Button healthBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (healthBackBtn == null) {
        break missingId;
      }

      id = R.id.health_domains_layout;
      LinearLayout healthDomainsLayout = ViewBindings.findChildViewById(rootView, id);
      if (healthDomainsLayout == null) {
        break missingId;
      }

      id = R.id.health_logo;
      ImageView healthLogo = ViewBindings.findChildViewById(rootView, id);
      if (healthLogo == null) {
        break missingId;
      }

      id = R.id.health_networking_description;
      TextView healthNetworkingDescription = ViewBindings.findChildViewById(rootView, id);
      if (healthNetworkingDescription == null) {
        break missingId;
      }

      id = R.id.health_networking_layout;
      LinearLayout healthNetworkingLayout = ViewBindings.findChildViewById(rootView, id);
      if (healthNetworkingLayout == null) {
        break missingId;
      }

      id = R.id.health_networking_line;
      View healthNetworkingLine = ViewBindings.findChildViewById(rootView, id);
      if (healthNetworkingLine == null) {
        break missingId;
      }

      id = R.id.health_networking_loader;
      // Example: the first six views exist but this loader does not. id is then
      // R.id.health_networking_loader, no later view is looked up, and the message ends with
      // id/health_networking_loader.
      ImageView healthNetworkingLoader = ViewBindings.findChildViewById(rootView, id);
      if (healthNetworkingLoader == null) {
        break missingId;
      }

      id = R.id.health_networking_title;
      TextView healthNetworkingTitle = ViewBindings.findChildViewById(rootView, id);
      if (healthNetworkingTitle == null) {
        break missingId;
      }

      id = R.id.health_permission_btn;
      Button healthPermissionBtn = ViewBindings.findChildViewById(rootView, id);
      if (healthPermissionBtn == null) {
        break missingId;
      }

      id = R.id.health_permission_description;
      TextView healthPermissionDescription = ViewBindings.findChildViewById(rootView, id);
      if (healthPermissionDescription == null) {
        break missingId;
      }

      id = R.id.health_permission_enabled;
      TextView healthPermissionEnabled = ViewBindings.findChildViewById(rootView, id);
      if (healthPermissionEnabled == null) {
        break missingId;
      }

      id = R.id.health_permission_layout;
      LinearLayout healthPermissionLayout = ViewBindings.findChildViewById(rootView, id);
      if (healthPermissionLayout == null) {
        break missingId;
      }

      id = R.id.health_permission_line;
      View healthPermissionLine = ViewBindings.findChildViewById(rootView, id);
      if (healthPermissionLine == null) {
        break missingId;
      }

      id = R.id.health_permission_settings_hint;
      TextView healthPermissionSettingsHint = ViewBindings.findChildViewById(rootView, id);
      if (healthPermissionSettingsHint == null) {
        break missingId;
      }

      id = R.id.health_permission_title;
      TextView healthPermissionTitle = ViewBindings.findChildViewById(rootView, id);
      if (healthPermissionTitle == null) {
        break missingId;
      }

      id = R.id.health_title;
      TextView healthTitle = ViewBindings.findChildViewById(rootView, id);
      if (healthTitle == null) {
        break missingId;
      }

      // The cast to NestedScrollView runs only after all sixteen lookups succeed, and throws
      // ClassCastException for any other root type. Argument order must match the constructor's
      // parameter order.
      return new HealthFragmentBinding((NestedScrollView) rootView, healthBackBtn,
          healthDomainsLayout, healthLogo, healthNetworkingDescription, healthNetworkingLayout,
          healthNetworkingLine, healthNetworkingLoader, healthNetworkingTitle, healthPermissionBtn,
          healthPermissionDescription, healthPermissionEnabled, healthPermissionLayout,
          healthPermissionLine, healthPermissionSettingsHint, healthPermissionTitle, healthTitle);
    }
    // getResourceName gives the package:type/entry form of the id, so the message names the view
    // rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as NullPointerException, so code that handles a layout missing a view must catch
    // that type from bind and from both inflate methods.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the health_domain layout, a ConstraintLayout root with two required TextViews, to typed
 * references. inflate builds the tree and passes it to bind, which finds both children by id and
 * calls the private constructor. If either child is absent, bind throws a NullPointerException
 * naming the first missing id, checking the description before the name.
 */
package com.sybetra.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sybetra.android.R;

public final class HealthDomainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView healthDomainDescription;

  @NonNull
  public final TextView healthDomainName;

  private HealthDomainBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView healthDomainDescription, @NonNull TextView healthDomainName) {
    this.rootView = rootView;
    this.healthDomainDescription = healthDomainDescription;
    this.healthDomainName = healthDomainName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HealthDomainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HealthDomainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the layout's root is returned. A given parent only supplies its
    // layout params, and attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.health_domain, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HealthDomainBinding bind(@NonNull View rootView) {
    // Required children are looked up in turn; the first one missing is reported by its id.
    int id;
    // id is set before each lookup, so a break leaves it holding the id not found. With both views
    // missing, the description's id is the one reported.
    missingId: {
      id = R.id.health_domain_description;
      TextView healthDomainDescription = ViewBindings.findChildViewById(rootView, id);
      if (healthDomainDescription == null) {
        break missingId;
      }

      id = R.id.health_domain_name;
      TextView healthDomainName = ViewBindings.findChildViewById(rootView, id);
      if (healthDomainName == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the view is not a ConstraintLayout. It runs
      // only after both children were found.
      return new HealthDomainBinding((ConstraintLayout) rootView, healthDomainDescription,
          healthDomainName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

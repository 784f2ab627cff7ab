/*
 * Binds the activity_player layout to typed view references. The inflate methods build the view
 * tree from the layout resource and hand its root to bind. bind finds each child by id and passes
 * them all to the private constructor, which only stores them. Every field is final and set once,
 * so a binding reflects the tree as it stood when bind ran. All children except barrier2 must
 * exist, and the root must be a ConstraintLayout; otherwise bind throws before any binding is
 * built.
 */
package com.sybetra.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teseo.studios.autoscrollcontent.AutoScrollContent;
import com.sybetra.android.R;

import org.webrtc.SurfaceViewRenderer;

public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the same object as the public constraintLayout field, because bind
   * passes the cast root for both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field holds the descendant found under the matching R.id. All except barrier2 are
   * non-null once bind returns.
   */
  @NonNull
  public final AutoScrollContent autoScrollContent;

  /**
   * The only field that may be null: bind stores whatever the lookup returns. Code using it must
   * check for null when the inflated layout has no view with this id.
   */
  @Nullable
  public final Barrier barrier2;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnCornerFold;

  @NonNull
  public final ImageButton btnHealth;

  @NonNull
  public final ImageButton btnInfo;

  @NonNull
  public final ImageButton btnPause;

  @NonNull
  public final LinearLayout btnsMenu;

  /**
   * Not a separate child: bind fills it with the root view itself, so changes made through it act
   * on the whole layout.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final TextView dateTextView;

  @NonNull
  public final TextView debugView;

  @NonNull
  public final TextView downloadingTextView;

  @NonNull
  public final TextView expireDateView;

  /**
   * A WebRTC SurfaceViewRenderer. The binding only holds the reference, so initializing and
   * releasing the renderer is left to the code that uses the binding.
   */
  @NonNull
  public final SurfaceViewRenderer fullScreenRenderer;

  /**
   * Only the container is located here; no fragment is added to it by this class.
   */
  @NonNull
  public final FragmentContainerView healthFragmentContainer;

  @NonNull
  public final ImageView imageView4;

  @NonNull
  public final ConstraintLayout infoLayout;

  @NonNull
  public final Button installNewVersionButton;

  @NonNull
  public final ViewAnimator left;

  @NonNull
  public final LinearLayout loader;

  @NonNull
  public final ViewAnimator main;

  @NonNull
  public final TextView newVersionAvailableTextView;

  @NonNull
  public final LinearLayout newVersionLayout;

  @NonNull
  public final View shadowView;

  @NonNull
  public final TextView textView8;

  @NonNull
  public final TextView textViewBuild;

  @NonNull
  public final TextView textViewDevice;

  @NonNull
  public final TextView textViewLan;

  @NonNull
  public final TextView textViewLocation;

  @NonNull
  public final TextView textViewRowBuild;

  @NonNull
  public final TextView textViewRowDevice;

  @NonNull
  public final TextView textViewRowLan;

  @NonNull
  public final TextView textViewRowLocation;

  @NonNull
  public final TextView textViewRowScreen;

  @NonNull
  public final TextView textViewScreen;

  @NonNull
  public final TextView timeTextView;

  @NonNull
  public final TextView timestampView;

  /**
   * A Media3 PlayerView. No player is attached here; the binding only finds the view.
   */
  @NonNull
  public final PlayerView videoView;

  @NonNull
  public final ImageView weatherImageView;

  @NonNull
  public final TextView weatherTextView;

  private ActivityPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull AutoScrollContent autoScrollContent, @Nullable Barrier barrier2,
      @NonNull ImageButton btnClose, @NonNull ImageButton btnCornerFold,
      @NonNull ImageButton btnHealth, @NonNull ImageButton btnInfo, @NonNull ImageButton btnPause,
      @NonNull LinearLayout btnsMenu, @NonNull ConstraintLayout constraintLayout,
      @NonNull TextView dateTextView, @NonNull TextView debugView,
      @NonNull TextView downloadingTextView, @NonNull TextView expireDateView,
      @NonNull SurfaceViewRenderer fullScreenRenderer,
      @NonNull FragmentContainerView healthFragmentContainer, @NonNull ImageView imageView4,
      @NonNull ConstraintLayout infoLayout, @NonNull Button installNewVersionButton,
      @NonNull ViewAnimator left, @NonNull LinearLayout loader, @NonNull ViewAnimator main,
      @NonNull TextView newVersionAvailableTextView, @NonNull LinearLayout newVersionLayout,
      @NonNull View shadowView, @NonNull TextView textView8, @NonNull TextView textViewBuild,
      @NonNull TextView textViewDevice, @NonNull TextView textViewLan,
      @NonNull TextView textViewLocation, @NonNull TextView textViewRowBuild,
      @NonNull TextView textViewRowDevice, @NonNull TextView textViewRowLan,
      @NonNull TextView textViewRowLocation, @NonNull TextView textViewRowScreen,
      @NonNull TextView textViewScreen, @NonNull TextView timeTextView,
      @NonNull TextView timestampView, @NonNull PlayerView videoView,
      @NonNull ImageView weatherImageView, @NonNull TextView weatherTextView) {
    this.rootView = rootView;
    this.autoScrollContent = autoScrollContent;
    this.barrier2 = barrier2;
    this.btnClose = btnClose;
    this.btnCornerFold = btnCornerFold;
    this.btnHealth = btnHealth;
    this.btnInfo = btnInfo;
    this.btnPause = btnPause;
    this.btnsMenu = btnsMenu;
    this.constraintLayout = constraintLayout;
    this.dateTextView = dateTextView;
    this.debugView = debugView;
    this.downloadingTextView = downloadingTextView;
    this.expireDateView = expireDateView;
    this.fullScreenRenderer = fullScreenRenderer;
    this.healthFragmentContainer = healthFragmentContainer;
    this.imageView4 = imageView4;
    this.infoLayout = infoLayout;
    this.installNewVersionButton = installNewVersionButton;
    this.left = left;
    this.loader = loader;
    this.main = main;
    this.newVersionAvailableTextView = newVersionAvailableTextView;
    this.newVersionLayout = newVersionLayout;
    this.shadowView = shadowView;
    this.textView8 = textView8;
    this.textViewBuild = textViewBuild;
    this.textViewDevice = textViewDevice;
    this.textViewLan = textViewLan;
    this.textViewLocation = textViewLocation;
    this.textViewRowBuild = textViewRowBuild;
    this.textViewRowDevice = textViewRowDevice;
    this.textViewRowLan = textViewRowLan;
    this.textViewRowLocation = textViewRowLocation;
    this.textViewRowScreen = textViewRowScreen;
    this.textViewScreen = textViewScreen;
    this.timeTextView = timeTextView;
    this.timestampView = timestampView;
    this.videoView = videoView;
    this.weatherImageView = weatherImageView;
    this.weatherTextView = weatherTextView;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to ConstraintLayout, so callers get the
   * layout type without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no parent-derived layout params and is left detached. The caller
   * must then add it somewhere itself, such as through setContentView.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so LayoutInflater returns the layout's own root
    // rather than the parent. A non-null parent still supplies the layout params for that root.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // Attaching is done by hand after inflation. attachToParent true therefore requires a non-null
    // parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on every freshly inflated tree, so a layout resource lacking a required id fails
    // here rather than at the view's first use.
    return bind(root);
  }

  /**
   * Can also be called on a view inflated elsewhere. It only reads that existing tree and never
   * inflates anything.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Required children are looked up in turn; the first one missing is reported by its id.
    int id;
    // The labeled block lets any failed lookup leave with a single break. id is assigned before
    // each lookup, so after a break it still holds the id that was not found.
    missingId: {
      id = R.id.autoScrollContent;
      // findChildViewById searches only below rootView and returns null when nothing matches. The
      // target class is inferred from the variable, so a view with this id but another class gives
      // ClassCastException, not the missing-id error.
      AutoScrollContent autoScrollContent = ViewBindings.findChildViewById(rootView, id);
      if (autoScrollContent == null) {
        break missingId;
      }

      // The barrier is optional in the layout.
      id = R.id.barrier2;
      // No null check follows, so a missing barrier leaves barrier2 null instead of ending bind.
      Barrier barrier2 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btn_close;
      // Example: autoScrollContent is found but btn_close is not. id now holds R.id.btn_close, the
      // break skips every later lookup, and the exception message ends with id/btn_close.
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnCornerFold;
      ImageButton btnCornerFold = ViewBindings.findChildViewById(rootView, id);
      if (btnCornerFold == null) {
        break missingId;
      }

      id = R.id.btn_health;
      ImageButton btnHealth = ViewBindings.findChildViewById(rootView, id);
      if (btnHealth == null) {
        break missingId;
      }

      id = R.id.btn_info;
      ImageButton btnInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnInfo == null) {
        break missingId;
      }

      id = R.id.btn_pause;
      ImageButton btnPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPause == null) {
        break missingId;
      }

      id = R.id.btnsMenu;
      LinearLayout btnsMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnsMenu == null) {
        break missingId;
      }

      // The root cast sits inside the lookup order. It throws ClassCastException for a
      // non-ConstraintLayout root only after every required lookup above has succeeded, so an
      // earlier missing view is reported first.
      ConstraintLayout constraintLayout2 = (ConstraintLayout) rootView;

      id = R.id.dateTextView;
      TextView dateTextView = ViewBindings.findChildViewById(rootView, id);
      if (dateTextView == null) {
        break missingId;
      }

      id = R.id.debugView;
      TextView debugView = ViewBindings.findChildViewById(rootView, id);
      if (debugView == null) {
        break missingId;
      }

      id = R.id.downloadingTextView;
      TextView downloadingTextView = ViewBindings.findChildViewById(rootView, id);
      if (downloadingTextView == null) {
        break missingId;
      }

      id = R.id.expireDateView;
      TextView expireDateView = ViewBindings.findChildViewById(rootView, id);
      if (expireDateView == null) {
        break missingId;
      }

      id = R.id.full_screen_renderer;
      SurfaceViewRenderer fullScreenRenderer = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenRenderer == null) {
        break missingId;
      }

      id = R.id.health_fragment_container;
      FragmentContainerView healthFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (healthFragmentContainer == null) {
        break missingId;
      }

      id = R.id.imageView4;
      ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      id = R.id.infoLayout;
      ConstraintLayout infoLayout = ViewBindings.findChildViewById(rootView, id);
      if (infoLayout == null) {
        break missingId;
      }

      id = R.id.installNewVersionButton;
      Button installNewVersionButton = ViewBindings.findChildViewById(rootView, id);
      if (installNewVersionButton == null) {
        break missingId;
      }

      id = R.id.left;
      ViewAnimator left = ViewBindings.findChildViewById(rootView, id);
      if (left == null) {
        break missingId;
      }

      id = R.id.loader;
      LinearLayout loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      id = R.id.main;
      ViewAnimator main = ViewBindings.findChildViewById(rootView, id);
      if (main == null) {
        break missingId;
      }

      id = R.id.newVersionAvailableTextView;
      TextView newVersionAvailableTextView = ViewBindings.findChildViewById(rootView, id);
      if (newVersionAvailableTextView == null) {
        break missingId;
      }

      id = R.id.newVersionLayout;
      LinearLayout newVersionLayout = ViewBindings.findChildViewById(rootView, id);
      if (newVersionLayout == null) {
        break missingId;
      }

      id = R.id.shadow_view;
      // Typed as plain View, so any widget class carrying this id satisfies the lookup.
      View shadowView = ViewBindings.findChildViewById(rootView, id);
      if (shadowView == null) {
        break missingId;
      }

      id = R.id.textView8;
      TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      id = R.id.textViewBuild;
      TextView textViewBuild = ViewBindings.findChildViewById(rootView, id);
      if (textViewBuild == null) {
        break missingId;
      }

      id = R.id.textViewDevice;
      TextView textViewDevice = ViewBindings.findChildViewById(rootView, id);
      if (textViewDevice == null) {
        break missingId;
      }

      id = R.id.textViewLan;
      TextView textViewLan = ViewBindings.findChildViewById(rootView, id);
      if (textViewLan == null) {
        break missingId;
      }

      id = R.id.textViewLocation;
      TextView textViewLocation = ViewBindings.findChildViewById(rootView, id);
      if (textViewLocation == null) {
        break missingId;
      }

      id = R.id.textViewRowBuild;
      TextView textViewRowBuild = ViewBindings.findChildViewById(rootView, id);
      if (textViewRowBuild == null) {
        break missingId;
      }

      id = R.id.textViewRowDevice;
      TextView textViewRowDevice = ViewBindings.findChildViewById(rootView, id);
      if (textViewRowDevice == null) {
        break missingId;
      }

      id = R.id.textViewRowLan;
      TextView textViewRowLan = ViewBindings.findChildViewById(rootView, id);
      if (textViewRowLan == null) {
        break missingId;
      }

      id = R.id.textViewRowLocation;
      TextView textViewRowLocation = ViewBindings.findChildViewById(rootView, id);
      if (textViewRowLocation == null) {
        break missingId;
      }

      id = R.id.textViewRowScreen;
      TextView textViewRowScreen = ViewBindings.findChildViewById(rootView, id);
      if (textViewRowScreen == null) {
        break missingId;
      }

      id = R.id.textViewScreen;
      TextView textViewScreen = ViewBindings.findChildViewById(rootView, id);
      if (textViewScreen == null) {
        break missingId;
      }

      id = R.id.timeTextView;
      TextView timeTextView = ViewBindings.findChildViewById(rootView, id);
      if (timeTextView == null) {
        break missingId;
      }

      id = R.id.timestampView;
      TextView timestampView = ViewBindings.findChildViewById(rootView, id);
      if (timestampView == null) {
        break missingId;
      }

      id = R.id.video_view;
      PlayerView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      id = R.id.weatherImageView;
      ImageView weatherImageView = ViewBindings.findChildViewById(rootView, id);
      if (weatherImageView == null) {
        break missingId;
      }

      id = R.id.weatherTextView;
      TextView weatherTextView = ViewBindings.findChildViewById(rootView, id);
      if (weatherTextView == null) {
        break missingId;
      }

      // Reached only when every required lookup succeeded. The root is passed twice, as rootView
      // and as constraintLayout. Arguments follow the constructor's parameter order, which must
      // stay aligned with it when a view is added or removed.
      return new ActivityPlayerBinding((ConstraintLayout) rootView, autoScrollContent, barrier2,
          btnClose, btnCornerFold, btnHealth, btnInfo, btnPause, btnsMenu, constraintLayout2,
          dateTextView, debugView, downloadingTextView, expireDateView, fullScreenRenderer,
          healthFragmentContainer, imageView4, infoLayout, installNewVersionButton, left, loader,
          main, newVersionAvailableTextView, newVersionLayout, shadowView, textView8, textViewBuild,
          textViewDevice, textViewLan, textViewLocation, textViewRowBuild, textViewRowDevice,
          textViewRowLan, textViewRowLocation, textViewRowScreen, textViewScreen, timeTextView,
          timestampView, videoView, weatherImageView, weatherTextView);
    }
    // Turns the numeric id into its full resource name in package:type/entry form, so the message
    // names the view instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException rather than a dedicated type. Callers
    // handling it from bind or either inflate method must catch that class.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

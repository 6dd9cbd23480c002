/*
 * Binds the main screen's layout to typed references for its seventeen widgets under a ScrollView
 * root: two cards, a switch, six buttons, a progress bar and seven text views. The inflate
 * overloads inflate the layout and pass its root to bind, and bind may also be called directly on
 * an existing view hierarchy. bind looks up every id in a fixed order and either returns a fully
 * populated instance or throws an exception naming the first absent view. Code holding an instance
 * therefore needs no null checks on these fields.
 */
package dk.dravoto.deltasync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

import dk.dravoto.deltasync.R;

/**
 * Implements ViewBinding, so code that knows only that interface can still get the root view
 * through getRoot.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private; callers obtain it through getRoot, which returns it typed as ScrollView rather
   * than a plain View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView autoSyncCard;

  /**
   * Typed as TextView, so the view with this id in the layout must be a TextView or a subclass, or
   * the typed assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final TextView autoSyncIntervalRow;

  @NonNull
  public final MaterialSwitch autoSyncSwitch;

  @NonNull
  public final MaterialButton backupsButton;

  @NonNull
  public final TextView deviceFingerprintText;

  @NonNull
  public final MaterialButton enrollButton;

  @NonNull
  public final TextView lastSyncText;

  @NonNull
  public final MaterialCardView serverRequiredCard;

  @NonNull
  public final MaterialButton setupButton;

  @NonNull
  public final MaterialButton shareButton;

  @NonNull
  public final TextView statusLabel;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final MaterialButton syncNowButton;

  /**
   * The progress bar and syncProgressText are separate views, so callers update the bar and its
   * text independently.
   */
  @NonNull
  public final ProgressBar syncProgressBar;

  @NonNull
  public final TextView syncProgressText;

  @NonNull
  public final MaterialButton unenrollButton;

  @NonNull
  public final TextView versionText;

  /**
   * Private; bind passes its locals in this exact order. Several parameters share a type (six
   * MaterialButtons, seven TextViews), so swapping two of the same type would still compile but
   * would wire fields to the wrong widgets.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull MaterialCardView autoSyncCard,
      @NonNull TextView autoSyncIntervalRow, @NonNull MaterialSwitch autoSyncSwitch,
      @NonNull MaterialButton backupsButton, @NonNull TextView deviceFingerprintText,
      @NonNull MaterialButton enrollButton, @NonNull TextView lastSyncText,
      @NonNull MaterialCardView serverRequiredCard, @NonNull MaterialButton setupButton,
      @NonNull MaterialButton shareButton, @NonNull TextView statusLabel,
      @NonNull TextView statusText, @NonNull MaterialButton syncNowButton,
      @NonNull ProgressBar syncProgressBar, @NonNull TextView syncProgressText,
      @NonNull MaterialButton unenrollButton, @NonNull TextView versionText) {
    this.rootView = rootView;
    this.autoSyncCard = autoSyncCard;
    this.autoSyncIntervalRow = autoSyncIntervalRow;
    this.autoSyncSwitch = autoSyncSwitch;
    this.backupsButton = backupsButton;
    this.deviceFingerprintText = deviceFingerprintText;
    this.enrollButton = enrollButton;
    this.lastSyncText = lastSyncText;
    this.serverRequiredCard = serverRequiredCard;
    this.setupButton = setupButton;
    this.shareButton = shareButton;
    this.statusLabel = statusLabel;
    this.statusText = statusText;
    this.syncNowButton = syncNowButton;
    this.syncProgressBar = syncProgressBar;
    this.syncProgressText = syncProgressText;
    this.unenrollButton = unenrollButton;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is neither attached nor given layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here even when attaching, because LayoutInflater returns the parent instead
    // of the inflated view when it attaches itself; attaching by hand keeps root pointing at the
    // layout's top view, which bind needs.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each step assigns id before its lookup, so on a break id names the first view that was not
    // found, checked in declaration order from autoSyncCard to versionText.
    int id;
    // Any failed lookup jumps past the return to the shared error path after this labeled block;
    // falling through to the return means all seventeen views resolved.
    missingId: {
      id = R.id.autoSyncCard;
      MaterialCardView autoSyncCard = ViewBindings.findChildViewById(rootView, id);
      if (autoSyncCard == null) {
        break missingId;
      }

      id = R.id.autoSyncIntervalRow;
      TextView autoSyncIntervalRow = ViewBindings.findChildViewById(rootView, id);
      if (autoSyncIntervalRow == null) {
        break missingId;
      }

      id = R.id.autoSyncSwitch;
      MaterialSwitch autoSyncSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoSyncSwitch == null) {
        break missingId;
      }

      id = R.id.backupsButton;
      MaterialButton backupsButton = ViewBindings.findChildViewById(rootView, id);
      if (backupsButton == null) {
        break missingId;
      }

      id = R.id.deviceFingerprintText;
      TextView deviceFingerprintText = ViewBindings.findChildViewById(rootView, id);
      if (deviceFingerprintText == null) {
        break missingId;
      }

      id = R.id.enrollButton;
      MaterialButton enrollButton = ViewBindings.findChildViewById(rootView, id);
      if (enrollButton == null) {
        break missingId;
      }

      id = R.id.lastSyncText;
      TextView lastSyncText = ViewBindings.findChildViewById(rootView, id);
      if (lastSyncText == null) {
        break missingId;
      }

      id = R.id.serverRequiredCard;
      MaterialCardView serverRequiredCard = ViewBindings.findChildViewById(rootView, id);
      if (serverRequiredCard == null) {
        break missingId;
      }

      id = R.id.setupButton;
      MaterialButton setupButton = ViewBindings.findChildViewById(rootView, id);
      if (setupButton == null) {
        break missingId;
      }

      id = R.id.shareButton;
      MaterialButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.statusLabel;
      TextView statusLabel = ViewBindings.findChildViewById(rootView, id);
      if (statusLabel == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.syncNowButton;
      MaterialButton syncNowButton = ViewBindings.findChildViewById(rootView, id);
      if (syncNowButton == null) {
        break missingId;
      }

      id = R.id.syncProgressBar;
      ProgressBar syncProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (syncProgressBar == null) {
        break missingId;
      }

      id = R.id.syncProgressText;
      TextView syncProgressText = ViewBindings.findChildViewById(rootView, id);
      if (syncProgressText == null) {
        break missingId;
      }

      id = R.id.unenrollButton;
      MaterialButton unenrollButton = ViewBindings.findChildViewById(rootView, id);
      if (unenrollButton == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The cast requires the inflated or supplied root to be a ScrollView; any other root type
      // throws ClassCastException here, after all the lookups have succeeded.
      return new ActivityMainBinding((ScrollView) rootView, autoSyncCard, autoSyncIntervalRow,
          autoSyncSwitch, backupsButton, deviceFingerprintText, enrollButton, lastSyncText,
          serverRequiredCard, setupButton, shareButton, statusLabel, statusText, syncNowButton,
          syncProgressBar, syncProgressText, unenrollButton, versionText);
    }
    // getResourceName converts the numeric id into its resource name, so a layout lacking
    // versionText yields a message naming that entry instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

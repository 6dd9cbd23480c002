/*
 * Binds the enroll screen's layout to typed view references, so callers reach each widget through
 * a field instead of repeated lookups. Callers use one of the inflate overloads, which inflate the
 * layout and hand its root to bind, or call bind directly on a view they already hold. bind
 * resolves all eight child views and builds the object only if every one is present.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import dk.dravoto.deltasync.R;

/**
 * Holds the root ScrollView and eight widgets, all final and set once in the private constructor,
 * so an instance always reflects a fully resolved layout.
 */
public final class ActivityEnrollBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText deviceNameInput;

  @NonNull
  public final TextView enrollError;

  @NonNull
  public final ProgressBar enrollProgress;

  @NonNull
  public final MaterialButton enrollScanButton;

  @NonNull
  public final MaterialButton enrollSubmitButton;

  @NonNull
  public final TextInputEditText serverUrlInput;

  @NonNull
  public final TextInputLayout serverUrlLayout;

  @NonNull
  public final TextInputEditText tokenInput;

  /**
   * Private so that instances come only from bind, which has already checked that none of the
   * arguments is null.
   */
  private ActivityEnrollBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText deviceNameInput, @NonNull TextView enrollError,
      @NonNull ProgressBar enrollProgress, @NonNull MaterialButton enrollScanButton,
      @NonNull MaterialButton enrollSubmitButton, @NonNull TextInputEditText serverUrlInput,
      @NonNull TextInputLayout serverUrlLayout, @NonNull TextInputEditText tokenInput) {
    this.rootView = rootView;
    this.deviceNameInput = deviceNameInput;
    this.enrollError = enrollError;
    this.enrollProgress = enrollProgress;
    this.enrollScanButton = enrollScanButton;
    this.enrollSubmitButton = enrollSubmitButton;
    this.serverUrlInput = serverUrlInput;
    this.serverUrlLayout = serverUrlLayout;
    this.tokenInput = tokenInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEnrollBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEnrollBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, because LayoutInflater returns the parent rather than
    // the inflated view when it attaches; adding the view by hand keeps root pointing at the
    // layout's own top view for bind.
    View root = inflater.inflate(R.layout.activity_enroll, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEnrollBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup, so after a break it still holds the id of the first
    // missing view in this order.
    int id;
    // Each failed lookup breaks out of this labeled block to the shared error path below; reaching
    // the return means all eight views were found.
    missingId: {
      id = R.id.deviceNameInput;
      TextInputEditText deviceNameInput = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameInput == null) {
        break missingId;
      }

      id = R.id.enrollError;
      TextView enrollError = ViewBindings.findChildViewById(rootView, id);
      if (enrollError == null) {
        break missingId;
      }

      id = R.id.enrollProgress;
      ProgressBar enrollProgress = ViewBindings.findChildViewById(rootView, id);
      if (enrollProgress == null) {
        break missingId;
      }

      id = R.id.enrollScanButton;
      MaterialButton enrollScanButton = ViewBindings.findChildViewById(rootView, id);
      if (enrollScanButton == null) {
        break missingId;
      }

      id = R.id.enrollSubmitButton;
      MaterialButton enrollSubmitButton = ViewBindings.findChildViewById(rootView, id);
      if (enrollSubmitButton == null) {
        break missingId;
      }

      id = R.id.serverUrlInput;
      TextInputEditText serverUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (serverUrlInput == null) {
        break missingId;
      }

      id = R.id.serverUrlLayout;
      TextInputLayout serverUrlLayout = ViewBindings.findChildViewById(rootView, id);
      if (serverUrlLayout == null) {
        break missingId;
      }

      id = R.id.tokenInput;
      TextInputEditText tokenInput = ViewBindings.findChildViewById(rootView, id);
      if (tokenInput == null) {
        break missingId;
      }

      // rootView must itself be a ScrollView; any other root type fails this cast with
      // ClassCastException.
      return new ActivityEnrollBinding((ScrollView) rootView, deviceNameInput, enrollError,
          enrollProgress, enrollScanButton, enrollSubmitButton, serverUrlInput, serverUrlLayout,
          tokenInput);
    }
    // Turns the numeric id into its resource name, so if tokenInput were absent the message would
    // end with that view's name rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

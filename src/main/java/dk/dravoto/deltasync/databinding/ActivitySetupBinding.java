/*
 * Holds typed references to the views of the activity_setup layout so callers read fields instead
 * of repeating id lookups. Both inflate overloads inflate the layout and pass the root to bind.
 * bind looks up each required child by id and throws a NullPointerException naming the first one
 * it cannot find. The root must be a ScrollView, because bind casts it to one. All ten child
 * fields are final and set once in the private constructor, so an instance exists only when every
 * view was found.
 */
package dk.dravoto.deltasync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import dk.dravoto.deltasync.R;

public final class ActivitySetupBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton createDatabaseButton;

  @NonNull
  public final MaterialButton createDatabaseButtonPrimary;

  @NonNull
  public final TextView createDatabaseHint;

  @NonNull
  public final RadioGroup databaseRadios;

  @NonNull
  public final MaterialButton listDatabasesButton;

  @NonNull
  public final MaterialButton pickFileButton;

  @NonNull
  public final TextView pickedFileText;

  @NonNull
  public final MaterialButton saveConfigButton;

  @NonNull
  public final TextView setupError;

  @NonNull
  public final ProgressBar setupProgress;

  private ActivitySetupBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton createDatabaseButton,
      @NonNull MaterialButton createDatabaseButtonPrimary, @NonNull TextView createDatabaseHint,
      @NonNull RadioGroup databaseRadios, @NonNull MaterialButton listDatabasesButton,
      @NonNull MaterialButton pickFileButton, @NonNull TextView pickedFileText,
      @NonNull MaterialButton saveConfigButton, @NonNull TextView setupError,
      @NonNull ProgressBar setupProgress) {
    this.rootView = rootView;
    this.createDatabaseButton = createDatabaseButton;
    this.createDatabaseButtonPrimary = createDatabaseButtonPrimary;
    this.createDatabaseHint = createDatabaseHint;
    this.databaseRadios = databaseRadios;
    this.listDatabasesButton = listDatabasesButton;
    this.pickFileButton = pickFileButton;
    this.pickedFileText = pickedFileText;
    this.saveConfigButton = saveConfigButton;
    this.setupError = setupError;
    this.setupProgress = setupProgress;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and is not
    // attached anywhere; placing it is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters for the root.
    // Attaching is always done by the step below, so both the attached and detached paths end in
    // the same bind call.
    View root = inflater.inflate(R.layout.activity_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // Labeled block: a failed lookup breaks out past the return, leaving id set to the view that
    // was not found. Lookups run in this fixed order, so when several views are missing only the
    // first one in this order is reported.
    missingId: {
      id = R.id.createDatabaseButton;
      MaterialButton createDatabaseButton = ViewBindings.findChildViewById(rootView, id);
      if (createDatabaseButton == null) {
        break missingId;
      }

      id = R.id.createDatabaseButtonPrimary;
      MaterialButton createDatabaseButtonPrimary = ViewBindings.findChildViewById(rootView, id);
      if (createDatabaseButtonPrimary == null) {
        break missingId;
      }

      id = R.id.createDatabaseHint;
      TextView createDatabaseHint = ViewBindings.findChildViewById(rootView, id);
      if (createDatabaseHint == null) {
        break missingId;
      }

      id = R.id.databaseRadios;
      RadioGroup databaseRadios = ViewBindings.findChildViewById(rootView, id);
      if (databaseRadios == null) {
        break missingId;
      }

      id = R.id.listDatabasesButton;
      MaterialButton listDatabasesButton = ViewBindings.findChildViewById(rootView, id);
      if (listDatabasesButton == null) {
        break missingId;
      }

      id = R.id.pickFileButton;
      MaterialButton pickFileButton = ViewBindings.findChildViewById(rootView, id);
      if (pickFileButton == null) {
        break missingId;
      }

      id = R.id.pickedFileText;
      TextView pickedFileText = ViewBindings.findChildViewById(rootView, id);
      if (pickedFileText == null) {
        break missingId;
      }

      id = R.id.saveConfigButton;
      MaterialButton saveConfigButton = ViewBindings.findChildViewById(rootView, id);
      if (saveConfigButton == null) {
        break missingId;
      }

      id = R.id.setupError;
      TextView setupError = ViewBindings.findChildViewById(rootView, id);
      if (setupError == null) {
        break missingId;
      }

      id = R.id.setupProgress;
      ProgressBar setupProgress = ViewBindings.findChildViewById(rootView, id);
      if (setupProgress == null) {
        break missingId;
      }

      // If the layout root is not a ScrollView, this cast throws ClassCastException instead of the
      // missing-view error.
      return new ActivitySetupBinding((ScrollView) rootView, createDatabaseButton,
          createDatabaseButtonPrimary, createDatabaseHint, databaseRadios, listDatabasesButton,
          pickFileButton, pickedFileText, saveConfigButton, setupError, setupProgress);
    }
    // Turns the numeric id into its full resource name in package:type/entry form, so the message
    // identifies the view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

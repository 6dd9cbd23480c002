/*
 * Binds the activity_share layout to typed fields for its member list, action button, error text,
 * progress bar and username field. It uses the same flow as the setup binding: inflate, then bind,
 * which checks that each of the five required views exists before building the instance. The first
 * missing one ends the lookup with a NullPointerException that carries its resource name.
 */
package dk.dravoto.deltasync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import dk.dravoto.deltasync.R;

public final class ActivityShareBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout memberList;

  @NonNull
  public final MaterialButton shareActionButton;

  @NonNull
  public final TextView shareError;

  @NonNull
  public final ProgressBar shareProgress;

  @NonNull
  public final TextInputEditText usernameInput;

  /**
   * Private, so an instance can only come from bind, where every field has already been checked to
   * be non-null.
   */
  private ActivityShareBinding(@NonNull ScrollView rootView, @NonNull LinearLayout memberList,
      @NonNull MaterialButton shareActionButton, @NonNull TextView shareError,
      @NonNull ProgressBar shareProgress, @NonNull TextInputEditText usernameInput) {
    this.rootView = rootView;
    this.memberList = memberList;
    this.shareActionButton = shareActionButton;
    this.shareError = shareError;
    this.shareProgress = shareProgress;
    this.usernameInput = usernameInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false so the inflater never attaches the view itself; the
    // following branch adds it to the parent when asked, and then both paths call bind.
    View root = inflater.inflate(R.layout.activity_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // Each failed lookup breaks to the throw below with id still set to that view. The order
    // memberList, shareActionButton, shareError, shareProgress, usernameInput decides which one is
    // named when several are absent.
    missingId: {
      id = R.id.memberList;
      LinearLayout memberList = ViewBindings.findChildViewById(rootView, id);
      if (memberList == null) {
        break missingId;
      }

      id = R.id.shareActionButton;
      MaterialButton shareActionButton = ViewBindings.findChildViewById(rootView, id);
      if (shareActionButton == null) {
        break missingId;
      }

      id = R.id.shareError;
      TextView shareError = ViewBindings.findChildViewById(rootView, id);
      if (shareError == null) {
        break missingId;
      }

      id = R.id.shareProgress;
      ProgressBar shareProgress = ViewBindings.findChildViewById(rootView, id);
      if (shareProgress == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      TextInputEditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView; any other root type fails here with
      // ClassCastException.
      return new ActivityShareBinding((ScrollView) rootView, memberList, shareActionButton,
          shareError, shareProgress, usernameInput);
    }
    // The resource name built from the last attempted id becomes part of the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Builds the profile dialog from the logged-in user's avatar and name, and runs logout from its
 * button. A click disables the button and starts an AsyncTask that calls LoggedInUser logout on a
 * background thread with two callbacks. On success the dialog is dismissed and, if the fragment is
 * still added, the host activity is restarted with its own intent plus a logout message. On
 * failure the button is re-enabled and a toast is shown on the UI thread. The dialog and button
 * fields are shared between onCreateDialog and those callbacks.
 */
package in.appear.client.ui.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.internal.DebouncingOnClickListener;

import com.squareup.picasso.Picasso;

import in.appear.client.R;
import in.appear.client.model.UserData;
import in.appear.client.user.LoggedInUser;
import in.appear.client.util.ApplicationContext;

public class UserProfileDialogFragment extends DialogFragment {

  public static final String AVATAR_URL = "avatarUrl";
  public static final String DISPLAY_NAME = "displayName";
  private ImageView avatarImageView;
  private TextView displayNameView;
  private Dialog dialog;
  private Button logOutButton;

  @SuppressLint("InflateParams")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    super.onCreateDialog(savedInstanceState);
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.fragment_user_profile_dialog, null);
    UserData userData = LoggedInUser.get().getUserData();

    // Without user data the avatar and name views are left as inflated, and avatarImageView and
    // displayNameView stay null.
    if (userData != null) {
      String avatarUrl = userData.getAvatarUrl();
      String displayName = userData.getDisplayName();
      avatarImageView = (ImageView) dialogView.findViewById(R.id.profile_image);
      setAvatarImage(avatarUrl);
      displayNameView = (TextView) dialogView.findViewById(R.id.display_name);
      setDisplayName(displayName);
    }

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
    dialogBuilder.setView(dialogView);
    this.dialog = dialogBuilder.create();
    logOutButton = (Button) dialogView.findViewById(R.id.log_out_button);
    initLogOutButton();
    return dialog;
  }

  private void setDisplayName(String displayName) {
    displayNameView.setText(displayName);
  }

  private void setAvatarImage(final String avatarUrl) {

    // A null or empty URL skips loading, so the layout's own image stays.
    if (!TextUtils.isEmpty(avatarUrl)) {
      final Activity activity = getActivity();
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Picasso.with(getActivity())
                 .load(avatarUrl)
                 .placeholder(R.drawable.placeholder_avatar)
                 .into(avatarImageView);
        }
      });
    }
  }

  private void initLogOutButton() {
    logOutButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Clicks stay disabled until the error path re-enables them; the debouncing listener by
        // itself only filters taps that arrive almost together.
        logOutButton.setClickable(false);
        handleLogout();
      }
    });
  }

  private void handleLogout() {
    // The activity is captured now so the callbacks do not rely on getActivity, which returns null
    // once the fragment is detached.
    final Activity activity = getActivity();
    new AsyncTask<Object, Object, Object>() {
      @Override
      protected Object doInBackground(Object... params) {
        LoggedInUser.get().logout(new Runnable() {
          @Override
          public void run() {
            dialog.dismiss();
            if (isAdded()) {
              // Starting the activity's own intent and finishing the current instance reloads the
              // same screen, now carrying the "message" extra with the logout text.
              Intent intent = activity.getIntent();
              intent.putExtra("message",
                  ApplicationContext.get().getResources().getString(R.string.logout_successful));
              activity.startActivity(intent);
              activity.finish();
            }
          }
        }, new Runnable() {
          @Override
          public void run() {
            handleLogoutError();
          }
        });
        return null;
      }

      private void handleLogoutError() {
        // The isAdded check keeps the button and toast from being touched once the fragment has
        // left its activity.
        if (isAdded()) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              logOutButton.setClickable(true);
              Toast.makeText(ApplicationContext.get(), R.string.error__logout_failed, Toast.LENGTH_SHORT).show();
            }
          });
        }
      }
    }.execute((Object) null);
  }
}

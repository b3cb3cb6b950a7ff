/*
 * Runs the screen where a user types or picks a room name and joins that room, with login,
 * sign-up, profile and FAQ entry points. onCreate binds the views, registers on the event bus,
 * fetches device credentials if none are stored and wires every listener, including the room list
 * bottom sheet. Each onResume reloads the remembered room names, pre-fills the last room, fetches
 * a random name to use as the hint, and then checks login: success shows the profile button, room
 * roles and room list; failure shows the login and sign-up buttons. Typing schedules a delayed
 * lookup that swaps in the room's background image. Joining a room records its name, and onPause
 * persists the recorded names for the suggestion dropdown.
 */
package in.appear.client.ui.roomentry;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.internal.DebouncingOnClickListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import in.appear.client.R;
import in.appear.client.analytics.AIAnalytics;
import in.appear.client.backend.http.ApiClient;
import in.appear.client.backend.http.AuthenticatedApiClient;
import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.ChatMessageNotificationEvent;
import in.appear.client.model.ListableRoom;
import in.appear.client.model.UserData;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.notifications.GcmRegistrationService;
import in.appear.client.ui.BaseFragmentActivity;
import in.appear.client.ui.inroom.AppearInRoomActivity;
import in.appear.client.ui.login.LoginActivity;
import in.appear.client.ui.registration.SignUpActivity;
import in.appear.client.ui.roomentry.faq.FaqFallbackActivity;
import in.appear.client.ui.user.UserProfileDialogFragment;
import in.appear.client.ui.util.RoomName;
import in.appear.client.user.LoggedInUser;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;
import in.appear.client.util.UserDefaults;

import io.github.brimerio.simplecustomtabs.CustomTabs;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import in.appear.client.util.Constants;

public class RoomEntryActivity extends BaseFragmentActivity {
  /**
   * Request code handed to the Play Services error dialog, so the result of its resolution flow
   * can be told apart from other activity results.
   */
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  @Bind(R.id.room_input) AutoCompleteTextView roomNameInput;
  @Bind(R.id.btn_start) Button startButton;
  @Bind(R.id.btn_login) Button loginButton;
  @Bind(R.id.btn_sign_up) Button signUpButton;
  @Bind(R.id.bg_image) ImageView backgroundImage;
  @Bind(R.id.profile_button) ImageView profileButton;
  @Bind(R.id.room_entry__room_list_container) RoomListView roomListContainer;
  @Bind(R.id.room_entry__anon_user_buttons) View anonUserButtons;

  /**
   * Milliseconds the user must stop typing before a background image is requested for the current
   * name.
   */
  private final long GET_BACKGROUND_IMAGE_DELAY = 500;
  /**
   * Holds the random room name from the backend with slashes removed; stays null until that
   * request succeeds.
   */
  private String randomRoomName;
  private ArrayAdapter<String> previouslyUsedRoomNamesAdapter;
  /**
   * Backing list of remembered room names; it is reloaded from UserDefaults in onResume, grows in
   * goToRoom and is saved in onPause.
   */
  private ArrayList<String> userInputtedRooms;
  /**
   * The layout's own drawable, captured before any room image replaces it, used as the placeholder
   * and as the image to restore.
   */
  private Drawable originalBackgroundImage;
  private boolean hasSeenGooglePlayErrorMessages = false;
  /**
   * Controls the room list sheet; it is assigned in setupComponents, so code reached from onResume
   * finds it already set.
   */
  private BottomSheetBehavior roomListBottomSheetBehaviour;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_room_entry);
    ButterKnife.bind(this);
    EventBus.get().register(this);
    // Must run right after binding, while the ImageView still shows the layout's image rather than
    // a room's.
    originalBackgroundImage = backgroundImage.getDrawable();

    // Lets another screen hand over a message to show on arrival; absent or empty extras show
    // nothing.
    String message = getIntent().getStringExtra("message");
    if (!TextUtils.isEmpty(message)) {
      showSnackbarMessage(message);
    }
    // Credentials are requested before any authenticated call from this screen can need them.
    getNewDeviceCredentialsIfRequired();
    setupComponents();
  }

  @Override protected void onDestroy() {
    EventBus.safeUnregister(this);
    super.onDestroy();
  }

  private void showSnackbarMessage(String message) {
    // Anchored to the root layout of this activity so the snackbar appears at its bottom.
    final Snackbar messageSnackbar = Snackbar.make(findViewById(R.id.room_entry_activity_layout), message, Snackbar.LENGTH_LONG);
    View view = messageSnackbar.getView();
    // The snackbar's text view is found by its support-library id so its colour can be forced to
    // white.
    TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
    textView.setTextColor(Color.WHITE);
    messageSnackbar.show();
  }

  /**
   * LoggedInUser.login reports through one of two callbacks; success leads to the logged-in UI,
   * error to the anonymous buttons.
   */
  private void verifyUserLoggedInState() {
    Runnable onSuccess = new Runnable() {
      @Override public void run() {
        handleIsLoggedIn();
      }
    };
    Runnable onError = new Runnable() {
      @Override public void run() {
        showAnonUserButtons();
      }
    };

    LoggedInUser.get().login(onSuccess, onError);
  }

  /**
   * Shows the logged-in UI in order: profile avatar, a roles request whose result refreshes the
   * list, and the collapsed room list. Push registration is started only when Play Services is
   * usable on the device.
   */
  private void handleIsLoggedIn() {
    showProfileButton();
    fetchRoomRoles();
    showRoomList();
    if (isGooglePlayServicesAvailable()) {
      Intent intent = new Intent(this, GcmRegistrationService.class);
      startService(intent);
    }
  }

  /**
   * Called through the event bus on each chat message notification; re-fetching the roles lets the
   * room list refresh.
   */
  @Subscribe
  public void onReceiveChatMessageNotification(ChatMessageNotificationEvent event) {
    fetchRoomRoles();
  }

  private void showRoomList() {
    setBottomSheetHeight();
    roomListBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
  }

  /**
   * Peek height is the space between the start button's bottom and the screen bottom, less 50
   * pixels, but never below the list title's height. Example: content 1800 and button bottom 1200
   * give max(550, title), so 550; a button bottom of 1790 gives -40, so the title height wins.
   * Measured heights are 0 before layout, which makes both terms fall.
   */
  private void setBottomSheetHeight() {
    int activityViewHeight = findViewById(android.R.id.content).getMeasuredHeight();
    int startButtonBottom = startButton.getBottom();
    int peekHeight = Math.max(activityViewHeight - startButtonBottom - 50, roomListContainer.getTitleHeight());
    roomListBottomSheetBehaviour.setPeekHeight(peekHeight);
  }

  /**
   * Skipped when no logged-in user object exists. On success the "roles" array is turned into
   * ListableRoom objects, stored on the user and the list view is told to refresh; parse or
   * network errors are only logged, so the list keeps its earlier data.
   */
  private void fetchRoomRoles() {
    if (LoggedInUser.get() != null) {
      new AuthenticatedApiClient(UserDefaults.getDeviceCredentials()).getRoomRolesForLoggedInUser(new Response.Listener<JSONObject>() {
        public void onResponse(JSONObject jsonRooms) {
          try {
            String followedRoomsJsonString = jsonRooms.getJSONArray("roles").toString();
            Gson gson = new Gson();
            // A TypeToken keeps the generic element type, which Gson needs to build ListableRoom
            // items instead of plain maps.
            Type roomRolesListType = new TypeToken<ArrayList<ListableRoom>>() {}.getType();
            List<ListableRoom> followedRooms = gson.fromJson(followedRoomsJsonString, roomRolesListType);
            LoggedInUser.get().setRoomRoles(followedRooms);
            roomListContainer.notifyDataSetChanged();
          } catch (JSONException e) {
            LogUtil.print(RoomEntryActivity.class, "error parsing followed rooms JSON payload");
          }
        }
      }, new Response.ErrorListener() {
        @Override public void onErrorResponse(VolleyError error) {
          LogUtil.print(RoomEntryActivity.class, "unable to get followed rooms of current user");
        }
      });
    }
  }

  private void showProfileButton() {
    // Posted to the UI thread because this can be reached from the login callback.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        UserData currentUserData = LoggedInUser.get().getUserData();
        if (currentUserData != null) {
          // An empty URL is turned into null because Picasso rejects an empty path but treats null
          // as no image and shows the placeholder.
          String avatarUrl = TextUtils.isEmpty(currentUserData.getAvatarUrl()) ? null : currentUserData.getAvatarUrl();
          Picasso.with(getApplicationContext())
            .load(avatarUrl)
            .placeholder(R.drawable.ic_person_white_24dp)
            .into(profileButton);
          profileButton.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  /**
   * Returns false for any status other than SUCCESS. A recoverable problem shows Google's error
   * dialog at most once per activity instance and only while the activity is not finishing; any
   * other failure is just logged.
   */
  private boolean isGooglePlayServicesAvailable() {
    boolean isAvailableOnDevice = true;
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && !isFinishing() &&
              !hasSeenGooglePlayErrorMessages) {
        hasSeenGooglePlayErrorMessages = true; // the error dialog is only shown once per activity instance
        GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
      } else {
        LogUtil.error(GcmRegistrationService.class, "This device does not have Google Play Services.");
      }
      isAvailableOnDevice = false;
    }

    return isAvailableOnDevice;
  }

  /**
   * Collapses the sheet as well as showing the buttons; it is reached from the failed login check
   * and from fresh credential creation.
   */
  private void showAnonUserButtons() {
    roomListBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
    anonUserButtons.setVisibility(View.VISIBLE);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloaded on each resume because onPause drops the adapter built over this list.
    userInputtedRooms = UserDefaults.getUserInputtedRooms();

    previouslyUsedRoomNamesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, userInputtedRooms);
    roomNameInput.setAdapter(previouslyUsedRoomNamesAdapter);

    RoomName lastRoomName = UserDefaults.getLastRoom();
    if (lastRoomName != null) {
      // Setting the text also triggers the text watcher, so the last room's background image is
      // requested after the typing delay.
      roomNameInput.setText(lastRoomName.toStringWithoutSlashPrefix());
    }
    // Moves the cursor to the end of any pre-filled name.
    roomNameInput.setSelection(roomNameInput.getText().length());

    // Requested on each resume, so the hint can change between visits.
    fetchAndSetRandomRoomNameHint();

    // Keeps the suggestions dropdown closed when a name is already filled in.
    if (roomNameInput.getText().length() > 0) {
      roomNameInput.dismissDropDown();
    }

    // Runs last, after the input is prepared, and then picks between the logged-in and anonymous
    // layouts.
    verifyUserLoggedInState();
  }

  @Override
  public void onBackPressed() {
    // Back first collapses an expanded room list; only a second press leaves the screen. The null
    // check covers a back press before the sheet is set up.
    if (roomListBottomSheetBehaviour != null && roomListBottomSheetBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED) {
      roomListBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Runs only when no credentials are stored. The JSON response is turned into DeviceCredentials
   * by Gson, persisted, and the anonymous buttons are shown; no error listener is passed, so a
   * failed request changes nothing here.
   */
  private void getNewDeviceCredentialsIfRequired() {
    if (UserDefaults.getDeviceCredentials() == null) {
      ApiClient apiClient = new ApiClient();
      apiClient.getDeviceCredentials(new Response.Listener<JSONObject>() {
        @Override public void onResponse(JSONObject response) {
          Gson gson = new Gson();
          DeviceCredentials credentials = gson.fromJson(response.toString(), DeviceCredentials.class);
          UserDefaults.setDeviceCredentials(credentials);
          showAnonUserButtons();
        }
      }, null);
    }
  }

  private void setupComponents() {
    // Warms up the Custom Tabs service now so the FAQ page opens faster later.
    CustomTabs.with(getApplicationContext()).warm();
    startButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        goToInputtedRoom();
      }
    });

    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        goToLogin();
      }
    });

    signUpButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        goToSignUpFlow();
      }
    });

    roomNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the keyboard's Go action joins a room; returning false for other actions leaves
        // them to the default handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
          goToInputtedRoom();
          handled = true;
        }
        return handled;
      }
    });

    // Debounced so a double tap does not open two profile dialogs.
    profileButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        UserProfileDialogFragment userProfileDialogFragment = new UserProfileDialogFragment();
        userProfileDialogFragment.show(getFragmentManager(), "User Profile Dialog");
      }
    });

    // Each text change clears the error, drops any pending lookup and schedules a new one, so a
    // request is made only after typing pauses. Example: typing "abc" quickly schedules three
    // runnables, but only the one for "abc" survives the 500 ms and runs.
    roomNameInput.addTextChangedListener(new TextWatcher() {
      // Handler created on the UI thread, so the delayed lookup also runs on it.
      private final Handler typingTimerHandler = new Handler();
      private final Runnable setBackgroundImageForRoomNameRunnable = new Runnable() {
        @Override public void run() {
          try {
            RoomName inputtedRoomName = getRoomName();
            setBackgroundImageForRoom(inputtedRoomName);
          } catch (NullPointerException e) {
            // no room name or room name hint available; skip fetching a background image
          }
        }
      };

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        roomNameInput.setError(null);
        typingTimerHandler.removeCallbacks(setBackgroundImageForRoomNameRunnable);
        typingTimerHandler.postDelayed(setBackgroundImageForRoomNameRunnable, GET_BACKGROUND_IMAGE_DELAY);
      }

      @Override public void afterTextChanged(Editable s) { }
    });

    roomNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasfocus) {
        // Hides the soft keyboard when the input loses focus; gaining focus leaves it alone.
        if (!hasfocus) {
          hideSoftKeyboard(v);
        }
      }

      private void hideSoftKeyboard(View view) {
        if (view != null) {
          InputMethodManager inputManager = (InputMethodManager)
                  RoomEntryActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
          inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
      }
    });

    // The room list view must sit in a layout that supports bottom sheet behaviour, or this lookup
    // fails.
    roomListBottomSheetBehaviour = BottomSheetBehavior.from(roomListContainer);
    roomListContainer.setListener(new RoomListView.OnRoomClickListener() {
      // Collapses the sheet before navigating so it is not left open on return.
      @Override public void onRoomClick(ListableRoom room) {
        roomListBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        goToRoom(room);
      }

      @Override public void onTitleClick() {
        // Any state other than collapsed, such as expanded or mid-drag, is sent to collapsed.
        if (roomListBottomSheetBehaviour.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
          roomListBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
          roomListBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
      }
    });
  }

  /**
   * Every "/" in the backend's room name is removed, so "/sunny-cat" becomes "sunny-cat". The
   * result is the input hint, the fallback room name when the input is empty and the name passed
   * to sign-up; a malformed response is only logged.
   */
  private void fetchAndSetRandomRoomNameHint() {
    ApiClient apiClient = new ApiClient();
    apiClient.getRandomRoomName(new Response.Listener<JSONObject>() {
      @Override public void onResponse(JSONObject response) {
        try {
          randomRoomName = response.getString("roomName").replace("/", "");
          roomNameInput.setHint(randomRoomName);
        } catch (JSONException ex) {
          LogUtil.error(RoomEntryActivity.class, ex.getMessage());
        }
      }
    }, null);
  }

  /**
   * Posted to the UI thread because it is called from network callbacks.
   */
  private void resetBackgroundImage() {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        backgroundImage.setImageDrawable(originalBackgroundImage);
      }
    });
  }

  /**
   * Does nothing without stored credentials. A response with a "backgroundImageUrl" loads that
   * image with the original drawable as placeholder; a missing key or failed request restores the
   * original, and a null response leaves the image as it is.
   */
  private void setBackgroundImageForRoom(RoomName roomName) {
    DeviceCredentials credentials = UserDefaults.getDeviceCredentials();
    if (credentials != null) {
      AuthenticatedApiClient autheticatedApiClient = new AuthenticatedApiClient(UserDefaults.getDeviceCredentials());
      autheticatedApiClient.getRoom(roomName, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                  if (response != null) {
                    try {
                      final String backgroundImageUrl = response.getString("backgroundImageUrl");
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          Picasso.with(ApplicationContext.get()).load(backgroundImageUrl).placeholder(originalBackgroundImage).into(backgroundImage);
                        }
                      });
                    } catch (JSONException e) {
                      LogUtil.error(RoomEntryActivity.class, "Could not parse background image url string from response");
                      // A room without a picture of its own shows the original, not the last room's.
                      resetBackgroundImage();
                    }
                  }
                }
              },
              new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  resetBackgroundImage();
                }
              });
    }
  }

  /**
   * Prefers the trimmed input text and falls back to the trimmed hint, returning null only when
   * the text is blank and no hint is set. Example: input "  " with hint "sunny-cat" gives
   * RoomName("sunny-cat").
   */
  private RoomName getRoomName() {
    String userRoomName = roomNameInput.getText().toString().trim();
    return userRoomName.length() > 0 ? new RoomName(userRoomName) :
      roomNameInput.getHint() == null ? null : new RoomName(roomNameInput.getHint().toString().trim());
  }

  /**
   * An invalid name shows an error on the input instead of navigating.
   */
  private void goToInputtedRoom() {
    if (isRoomNameValid()) {
      goToRoom(getRoomName());
    }
  }

  /**
   * Rooms from the list without a room name are ignored.
   */
  private void goToRoom(ListableRoom room) {
    RoomName roomName = room.getRoomName();
    if (roomName != null) {
      goToRoom(roomName);
    }
  }

  /**
   * The room activity receives the name with its slash prefix, while the suggestion list and last
   * room keep it without. Saving the last room makes the next onResume pre-fill this name.
   */
  private void goToRoom(RoomName roomName) {
    Intent joinRoomIntent = new Intent(RoomEntryActivity.this, AppearInRoomActivity.class);
    joinRoomIntent.putExtra("roomName", roomName.toStringWithSlashPrefix());
    startActivity(joinRoomIntent);
    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    // Added once, so the suggestions hold each name once; the list is persisted in onPause.
    if (!userInputtedRooms.contains(roomName.toStringWithoutSlashPrefix())) {
      userInputtedRooms.add(roomName.toStringWithoutSlashPrefix());
    }
    UserDefaults.setLastRoom(roomName);
  }

  private void goToLogin() {
    Intent loginIntent = new Intent(RoomEntryActivity.this, LoginActivity.class);
    startActivity(loginIntent);
    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
  }

  private void goToSignUpFlow() {
    Intent signUpFlowIntent = new Intent(RoomEntryActivity.this, SignUpActivity.class);
    // Carries the random name to sign-up; it is null if the hint request has not succeeded yet.
    signUpFlowIntent.putExtra("randomRoomName", randomRoomName);
    startActivity(signUpFlowIntent);
    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
  }

  /**
   * Rejects only the case where getRoomName finds neither text nor hint; the error stays on the
   * input until the next text change clears it.
   */
  private boolean isRoomNameValid() {
    boolean isRoomNameValid = true;
    if (getRoomName() == null) {
      roomNameInput.setError(getResources().getString(R.string.error__invalid_room_name));
      isRoomNameValid = false;
    }

    return isRoomNameValid;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The names are saved first; the adapter is then emptied and dropped, and onResume builds a
    // new one.
    UserDefaults.setUserInputtedRooms(userInputtedRooms);
    if (previouslyUsedRoomNamesAdapter != null) {
      previouslyUsedRoomNamesAdapter.clear();
      previouslyUsedRoomNamesAdapter = null;
    }
  }

  /**
   * Reached through the view binder's debounced click on the FAQ button.
   */
  @OnClick(R.id.room_entry__faq_button)
  public void onClickFaqButton() {
    // Assumes the application object implements AIAnalytics; the click is reported before the page
    // opens.
    AIAnalytics analytics = (AIAnalytics) ApplicationContext.get();
    analytics.sendFaqButtonClicked();
    // Opens the backend FAQ page in a Custom Tab styled with the app's pink toolbar and slide
    // animations, using FaqFallbackActivity when a Custom Tab cannot be shown.
    CustomTabs
      .with(this.getApplicationContext())
      .setStyle(new CustomTabs.Style(this.getApplicationContext())
          .setToolbarColor(R.color.ai_pink)
          .setStartAnimation(R.anim.slide_from_right, R.anim.slide_to_left)
          .setExitAnimation(R.anim.slide_from_left, R.anim.slide_to_right))
      .setFallBackActivity(FaqFallbackActivity.class)
      .openUrl(Constants.BACKEND_HOST + "/information/faq/", this);
  }
}

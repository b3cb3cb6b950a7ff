/*
 * Builds and enqueues the client's authenticated REST calls. Each public method checks its
 * arguments, forms a URL from Constants.API_HOST plus a path constant (filling any %1$s or %2$s
 * slot with String.format), builds an optional JSON body, and passes an AIJsonObjectRequest or
 * AIStringRequest to the Volley queue through dispatch. Every request carries the
 * DeviceCredentials given to the constructor, the only state an instance holds, so calls can be
 * made in any order. Methods return at once, and results arrive only through the caller's success
 * or error listener, either of which may be null. In most methods a body encoding failure is only
 * logged and the request still goes out; the link-token methods throw IllegalArgumentException
 * instead.
 */
package in.appear.client.backend.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;

import in.appear.client.BuildConfig;
import in.appear.client.model.LinkTokenType;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.ui.util.RoomName;
import in.appear.client.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;
import in.appear.client.util.Constants;

public class AuthenticatedApiClient {

    /**
     * Values for contactPointType. requestVerificationCodeForContactPoint puts the value into the
     * path, and createUser compares against them with equals to choose the body key for the nested
     * contact point.
     */
    public static final String CONTACT_POINT_TYPE_EMAIL = "email";
    public static final String CONTACT_POINT_TYPE_PHONE = "phone";

    public static final int FOLLOW_ROOM = 0;
    public static final int UNFOLLOW_ROOM = 1;

    /**
     * Each path is appended to Constants.API_HOST. Requesting a link token and verifying it are
     * two POSTs to two different paths.
     */
    private static final String LINK_TOKEN_ENDPOINT = "/device/link-tokens";
    private static final String VERIFY_LINK_TOKEN_ENDPOINT = "/device/links";
    private static final String FOLLOWED_ROOMS_ENDPOINT = "/followed-rooms";
    private static final String REGISTER_GCM_REGISTRATION_ID_ENDPOINT = "/user/contact-point/gcm";
    /**
     * Templates with %1$s take the string from RoomName.toUrlEncodedStringWithSlashPrefix, so the
     * slot follows the segment with no slash. If that string is "/abc", this becomes
     * "/user/notifications/abc/muted". Templates with %2$s take a userId as the last path segment.
     */
    private static final String USER_ROOM_MUTED_ENDPOINT = "/user/notifications%1$s/muted";
    private static final String VERIFICATION_ENDPOINT = "/verification";
    private static final String SEND_CODE_ENDPOINT = "/send-code";
    private static final String USERS_ENDPOINT = "/users";
    private static final String USER_ROOM_ROLES_ENDPOINT = "/user/roles";
    private static final String FOLLOW_ENDPOINT = "/follow";
    /**
     * The query string is part of the template, so the GET asks only for the user and roleName
     * fields of each role.
     */
    private static final String ROOM_ROLES_ENDPOINT = "/room%1$s/roles?fields=user,roleName";
    private static final String ROOM_BLOCKED_ENDPOINT = "/room%1$s/blocks?fields=blockId,userId,deviceId,user,createdAt,blockedBy";
    private static final String ROOM_ADD_BLOCK_ENDPOINT = "/room%1$s/blocks";
    private static final String ROOM_DELETE_BLOCK_ENDPOINT = "/room%1$s/blocks/%2$s";
    private static final String CLAIM_ENDPOINT = "/claim";
    private static final String ROOM_REMOVE_MEMBER_ENDPOINT = "/room%1$s/roles/%2$s";
    private static final String ROOM_ENDPOINT = "/room";
    private static final String MEMBERS_ENDPOINT = "/members";
    private static final String USER_ENDPOINT = "/user";
    private static final String USER_STICKERS_ENDPOINT = "/user/sticker-categories";
    private static final String USER_DEVICE_ENDPOINT = "/user/device";

    /**
     * Keys used in request bodies. VERIFICATION_CODE_PARAMETER and VALUE_PARAMETER form the nested
     * contact point object in createUser, and INVITE_MEMBER_KEY_PARAMETER wraps the caller's
     * invite key object whole.
     */
    private static final String INVITE_MEMBER_KEY_PARAMETER = "inviteMemberKey";
    private static final String USER_ID_PARAMETER = "userId";
    private static final String ROOM_NAME_PARAMETER = "roomName";
    private static final String EMAIL_PARAMETER = "email";
    private static final String IS_FOLLOW_ENABLED_PARAMETER = "isFollowEnabled";
    private static final String DEVICE_ID_PARAMETER = "deviceId";
    private static final String IS_VERIFYING_PARAMETER = "isVerifying";
    private static final String CODE_PARAMETER = "code";
    private static final String CONTACT_POINT_PARAMETER = "contactPoint";
    private static final String PHONE_NUMBER_PARAMETER = "phoneNumber";
    private static final String MUTED_FOR_PARAMETER = "mutedFor";
    private static final String DISPLAY_NAME_PARAMETER = "displayName";
    private static final String VERIFICATION_CODE_PARAMETER = "verificationCode";
    private static final String VALUE_PARAMETER = "value";
    private static final String APP_VERSION_PARAMETER = "androidAppVersion";

    /**
     * Attached to every request through setDeviceCredentials. It is final and is checked for null
     * in the constructor, so it is never null and never replaced afterwards.
     */
    private final DeviceCredentials deviceCredentials;

    public AuthenticatedApiClient(DeviceCredentials deviceCredentials) {
        // Rejecting null here means no request method has to check the credentials again.
        if (deviceCredentials == null) {
            throw new NullPointerException("Device credentials cannot be null");
        }
        this.deviceCredentials = deviceCredentials;
    }

    /**
     * Get a room given the roomName.
     * @param roomName roomName the room given by roomName should exist.
     */
    public void getRoom(@NonNull RoomName roomName,
                        @Nullable Response.Listener<JSONObject> successListener,
                        @Nullable Response.ErrorListener errorListener) {
        // Fails fast on the calling thread, because the @NonNull annotation alone does not stop a
        // null at runtime.
        if (roomName == null) {
            throw new NullPointerException("roomName cannot be null");
        }
        // If the encoded room string is "/abc", the URL is API_HOST + "/room/abc". This GET sends
        // no body.
        String url = Constants.API_HOST + ROOM_ENDPOINT +
                roomName.toUrlEncodedStringWithSlashPrefix();
        // A JSON object request, so successListener receives the response already parsed as a
        // JSONObject.
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.GET, url)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        // Returns before any response; the room JSON reaches successListener later, and a failure
        // goes to errorListener.
        dispatch(requestBuilder.build());
    }

    /**
     * Request a link token for roomName.
     * @param roomName the room to request a link token for.
     */
    public void requestLinkTokenForRoomName(@NonNull RoomName roomName,
                                            @Nullable Response.Listener<JSONObject> successListener,
                                            @Nullable Response.ErrorListener errorListener) {
        if (roomName == null) {
            throw new NullPointerException("roomName cannot be null");
        }
        // The body holds a single key, taken from LinkTokenType.ROOM_NAME, which tells the server
        // what kind of identifier the value is.
        JSONObject postBody = new JSONObject();
        try {
            // The room is sent in its plain, slash-prefixed form, the form verifyLinkToken sends
            // too; only request paths are URL-encoded.
            postBody.put(LinkTokenType.ROOM_NAME.toString(),
                    roomName.toStringWithSlashPrefix());
        } catch (JSONException e) {
            // The JSONException becomes an unchecked IllegalArgumentException, so the caller sees
            // a failure and nothing is queued.
            throw new IllegalArgumentException("roomName is invalid");
        }
        requestLinkToken(postBody, successListener, errorListener);
    }

    /**
     * Request a link token for phoneNumber
     * @param phoneNumber the phone number given by phoneNumber should exist.
     */
    public void requestLinkTokenForPhoneNumber(@NonNull String phoneNumber,
                                               @Nullable Response.Listener<JSONObject> successListener,
                                               @Nullable Response.ErrorListener errorListener) {
        // TextUtils.isEmpty treats null and "" alike, so both throw before any body is built.
        if (TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("phoneNumber cannot be null or empty");
        }
        JSONObject postBody = new JSONObject();
        try {
            postBody.put(LinkTokenType.PHONE_NUMBER.toString(),
                    phoneNumber);
        } catch (JSONException e) {
            throw new IllegalArgumentException("phoneNumber is invalid");
        }
        requestLinkToken(postBody, successListener, errorListener);
    }

    /**
     * Request a link token for email.
     * @param email the email given by email should exist.
     */
    public void requestLinkTokenForEmail(@NonNull String email,
                                         @Nullable Response.Listener<JSONObject> successListener,
                                         @Nullable Response.ErrorListener errorListener) {
        if (TextUtils.isEmpty(email)) {
            throw new IllegalArgumentException("email cannot be null or empty");
        }
        JSONObject postBody = new JSONObject();
        try {
            postBody.put(LinkTokenType.EMAIL.toString(),
                    email);
        } catch (JSONException e) {
            throw new IllegalArgumentException("email is invalid");
        }
        requestLinkToken(postBody, successListener, errorListener);
    }

    /**
     * Request a new link token
     * @param postBody A key value pair of a type and identifier.
     */
    private void requestLinkToken(JSONObject postBody,
                                  Response.Listener<JSONObject> successListener,
                                  Response.ErrorListener errorListener) {
        // requestLinkTokenForRoomName, requestLinkTokenForPhoneNumber and requestLinkTokenForEmail
        // all end in this one POST; only the body key differs between them. verifyLinkToken later
        // posts to a separate path.
        String requestLinkTokenUrl = Constants.API_HOST + LINK_TOKEN_ENDPOINT;
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.POST, requestLinkTokenUrl)
                .setBody(postBody)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Sign in to another client by verifying the linkTokenIdentifier.
     * @param linkTokenType the type of identifier.
     * @param linkTokenIdentifier the identifier for the user.
     * @param code the code for signing into another client.
     */
    public void verifyLinkToken(@NonNull String linkTokenType,
                                @NonNull String linkTokenIdentifier,
                                @NonNull String code,
                                @Nullable Response.Listener<JSONObject> successListener,
                                @Nullable Response.ErrorListener errorListener) {
        // All three strings are checked before any JSON is built. The first empty one decides
        // which message is thrown.
        if (TextUtils.isEmpty(linkTokenType)) {
            throw new IllegalArgumentException("linkTokenType cannot be null or empty");
        }
        if (TextUtils.isEmpty(linkTokenIdentifier)) {
            throw new IllegalArgumentException("linkTokenIdentifier cannot be null or empty");
        }
        if (TextUtils.isEmpty(code)) {
            throw new IllegalArgumentException("code cannot be null or empty");
        }
        JSONObject postBody = new JSONObject();
        try {
            // The caller's linkTokenType is used as a raw key holding the identifier, and "code"
            // is added beside it. Passing the same LinkTokenType string that the request step used
            // gives the same key, e.g. the email under LinkTokenType.EMAIL.toString().
            postBody.put(linkTokenType, linkTokenIdentifier);
            postBody.put(CODE_PARAMETER, code);
        } catch (JSONException e) {
            // A failure in either put is reported as "code is invalid", whichever key caused it.
            throw new IllegalArgumentException("code is invalid");
        }
        String verifyLinkTokenUrl = Constants.API_HOST + VERIFY_LINK_TOKEN_ENDPOINT;
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.POST, verifyLinkTokenUrl)
                .setBody(postBody)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Enqueues a REST API request.
     * @param request any Volley request
     */
    private static void dispatch(Request request) {
        AIRequestQueue.getRequestQueue().add(request);
    }

    /**
     * Register current device for push notifications
     */
    public void sendGcmRegistrationId(@NonNull String registrationId,
                                      @Nullable Response.Listener<String> successListener,
                                      @Nullable Response.ErrorListener errorListener) {
        // A null or empty registrationId skips the request entirely, and neither listener is ever
        // called.
        if (!TextUtils.isEmpty(registrationId)) {
            // The id is appended as given as the last path segment, after
            // "/user/contact-point/gcm/". A string request is used, so the response reaches
            // successListener as a String.
            String url = Constants.API_HOST + REGISTER_GCM_REGISTRATION_ID_ENDPOINT + "/" + registrationId;
            AIStringRequest.Builder requestBuilder = new AIStringRequest.Builder(Request.Method.PUT, url)
                    .setDeviceCredentials(deviceCredentials)
                    .setSuccessListener(successListener)
                    .setErrorListener(errorListener);
            dispatch(requestBuilder.build());
        }
    }

    /**
     * Send the app version of the client.
     */
    public void sendAppVersion(@Nullable Response.Listener<JSONObject> successListener,
                               @Nullable Response.ErrorListener errorListener) {
        JSONObject jsonBody = new JSONObject();
        try {
            // BuildConfig.VERSION_NAME is the versionName compiled into this build.
            jsonBody.put(APP_VERSION_PARAMETER, BuildConfig.VERSION_NAME);
        } catch (JSONException e) {
            // The PUT below is still sent after this failure, with the body holding whatever keys
            // were put before it.
            LogUtil.error(this.getClass(), "Error encoding androidAppVersion property. Body will be null.");
        }
        // A PUT to the same /user path that getUserData reads with a GET.
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.PUT,
                Constants.API_HOST + USER_ENDPOINT)
                .setBody(jsonBody)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Log the current device out.
     */
    public void logOutUser(@Nullable Response.Listener<String> successListener,
                           @Nullable Response.ErrorListener errorListener) {
        // The path carries no device id; the request's device credentials are the only per-device
        // data sent.
        String url = Constants.API_HOST + USER_DEVICE_ENDPOINT;
        AIStringRequest.Builder requestBuilder = new AIStringRequest.Builder(Request.Method.DELETE, url)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Get all data of the user associated with the device, e.g. contact point, display name etc.
     */
    public void getUserData(@Nullable Response.Listener<String> successListener,
                            @Nullable Response.ErrorListener errorListener) {
        // A string request, so successListener receives the raw response text and must parse it
        // itself.
        AIStringRequest.Builder requestBuilder = new AIStringRequest.Builder(Request.Method.GET,
                Constants.API_HOST + USER_ENDPOINT)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Mute notifications for roomName for the given duration.
     */
    public void muteRoom(@NonNull RoomName roomName,
                         long mutePeriodMilliseconds,
                         @Nullable Response.Listener<JSONObject> successListener,
                         @Nullable Response.ErrorListener errorListener) {
        // A null roomName throws IllegalArgumentException here, while getRoom and claimRoom throw
        // NullPointerException for the same input.
        if (roomName == null) {
            throw new IllegalArgumentException("roomName cannot be null or empty");
        }
        // Zero is accepted and sent as mutedFor 0; only negative values throw. A one-hour mute is
        // passed as 3600000.
        if (mutePeriodMilliseconds < 0) {
            throw new IllegalArgumentException("durationInMilliseconds cannot be negative");
        }
        // API_HOST is joined first and the whole string is the format pattern. With the room
        // string "/abc", the path is "/user/notifications/abc/muted".
        String url = String.format(Constants.API_HOST + USER_ROOM_MUTED_ENDPOINT, roomName.toUrlEncodedStringWithSlashPrefix());

        JSONObject jsonBody = new JSONObject();
        try {
            // Sent as a JSON number, in milliseconds exactly as passed.
            jsonBody.put(MUTED_FOR_PARAMETER, mutePeriodMilliseconds);
        } catch (JSONException e) {
            LogUtil.error(this.getClass(), "Error encoding " + MUTED_FOR_PARAMETER +
                    " property. Body will be null.");
        }
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.PUT, url)
                .setBody(jsonBody)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Get mute state for roomName.
     */
    public void getMuteStateForRoomName(@NonNull RoomName roomName,
                                        @Nullable Response.Listener<JSONObject> successListener,
                                        @Nullable Response.ErrorListener errorListener) {
        if (roomName == null) {
            throw new IllegalArgumentException("roomName cannot be null or empty");
        }
        // The same URL as muteRoom, but a GET with no body, so reading and setting the mute state
        // share one path.
        String getMuteStateForRoomUrl = String.format(Constants.API_HOST +
                USER_ROOM_MUTED_ENDPOINT, roomName.toUrlEncodedStringWithSlashPrefix());
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.GET, getMuteStateForRoomUrl)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Request a verification code for a contact point.
     */
    public void requestVerificationCodeForContactPoint(
            @NonNull String contactPoint,
            @NonNull @ContactPointType String contactPointType,
            @Nullable Response.Listener<JSONObject> successListener,
            @Nullable Response.ErrorListener errorListener) {
        if (TextUtils.isEmpty(contactPoint)) {
            throw new IllegalArgumentException("contactPoint cannot be null or empty");
        }
        // contactPointType becomes a path segment as given. For example, "phone" gives API_HOST +
        // "/verification/phone/send-code".
        String url = Constants.API_HOST + VERIFICATION_ENDPOINT + "/" +
                contactPointType + SEND_CODE_ENDPOINT;
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put(CONTACT_POINT_PARAMETER, contactPoint);
            // This method always sends isVerifying as true.
            jsonBody.put(IS_VERIFYING_PARAMETER, true);
        } catch (JSONException e) {
            LogUtil.error(this.getClass(), "Error encoding body. Body will be null.");
        }
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.POST, url)
                .setBody(jsonBody)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Create a user (phone number or email) with the specified display name, contact point and
     * verification code.
     */
    public void createUser(@NonNull String displayName,
                           @NonNull String callingRoom,
                           @NonNull @ContactPointType String contactPointType,
                           @NonNull String contactPoint,
                           @NonNull String verificationCode,
                           @Nullable Response.Listener<JSONObject> successListener,
                           @Nullable Response.ErrorListener errorListener) {
        // The four strings are checked in order. The message for callingRoom names roomName, the
        // body key that callingRoom fills.
        if (TextUtils.isEmpty(displayName)) {
            throw new IllegalArgumentException("displayName cannot be null or empty");
        }
        if (TextUtils.isEmpty(callingRoom)) {
            throw new IllegalArgumentException("roomName cannot be null or empty");
        }
        if (TextUtils.isEmpty(contactPoint)) {
            throw new IllegalArgumentException("contactPoint cannot be null or empty");
        }
        if (TextUtils.isEmpty(verificationCode)) {
            throw new IllegalArgumentException("verificationCode cannot be null or empty");
        }
        JSONObject jsonBody = new JSONObject();
        // The contact point goes into a nested object holding verificationCode and value. That
        // object is placed under phoneNumber or email, depending on contactPointType.
        JSONObject contactPointJson = new JSONObject();
        try {
            jsonBody.put(DISPLAY_NAME_PARAMETER, displayName);
            // callingRoom is sent as a plain string exactly as given, not through RoomName.
            jsonBody.put(ROOM_NAME_PARAMETER, callingRoom);
            contactPointJson.put(VERIFICATION_CODE_PARAMETER, verificationCode);
            contactPointJson.put(VALUE_PARAMETER, contactPoint);
            // A type equal to neither constant leaves the nested object out, so the body then
            // holds only displayName and roomName.
            if (contactPointType.equals(CONTACT_POINT_TYPE_PHONE)) {
                jsonBody.put(PHONE_NUMBER_PARAMETER, contactPointJson);
            } else if (contactPointType.equals(CONTACT_POINT_TYPE_EMAIL)) {
                jsonBody.put(EMAIL_PARAMETER, contactPointJson);
            }
        } catch (JSONException e) {
            LogUtil.error(this.getClass(), "Error encoding body. Body will be null.");
        }
        // A POST to the plural /users path, which is separate from the /user path used by
        // getUserData and sendAppVersion.
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.POST,
                Constants.API_HOST + USERS_ENDPOINT)
                .setBody(jsonBody)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Get all room roles for the logged in user.
     */
    public void getRoomRolesForLoggedInUser(@Nullable Response.Listener<JSONObject> successListener,
                                            @Nullable Response.ErrorListener errorListener) {
        // No user id is sent; the roles are read for the user behind the device credentials.
        String url = Constants.API_HOST + USER_ROOM_ROLES_ENDPOINT;
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.GET, url)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Set following state for roomName.
     */
    public void setFollowingEnabledForRoom(@NonNull RoomName roomName,
                                           boolean isFollowingEnabled,
                                           @Nullable Response.Listener<JSONObject> successListener,
                                           @Nullable Response.ErrorListener errorListener) {
        if (roomName == null) {
            throw new IllegalArgumentException("roomName cannot be null or empty");
        }
        // Built by concatenation rather than a template: "/room" + encoded name + "/follow". For
        // example, "/abc" gives "/room/abc/follow".
        String url = Constants.API_HOST + ROOM_ENDPOINT +
                roomName.toUrlEncodedStringWithSlashPrefix() + FOLLOW_ENDPOINT;

        JSONObject jsonBody = new JSONObject();
        try {
            // Both true and false are sent as JSON booleans under isFollowEnabled.
            jsonBody.put(IS_FOLLOW_ENABLED_PARAMETER, isFollowingEnabled);
        } catch (JSONException e) {
            LogUtil.error(this.getClass(), "Error encoding " + IS_FOLLOW_ENABLED_PARAMETER +
                    " property. Body will be null.");
        }
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.PUT, url)
                .setBody(jsonBody)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Get all room roles for roomName.
     */
    public void getRolesForRoom(@NonNull RoomName roomName,
                                @Nullable Response.Listener<JSONObject> successListener,
                                @Nullable Response.ErrorListener errorListener) {
        if (roomName == null) {
            throw new IllegalArgumentException("roomName cannot be null or empty");
        }
        // If the room string is "/abc", the URL is API_HOST +
        // "/room/abc/roles?fields=user,roleName".
        String getRolesForRoomUrl = String.format(Constants.API_HOST + ROOM_ROLES_ENDPOINT,
                roomName.toUrlEncodedStringWithSlashPrefix());
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.GET, getRolesForRoomUrl)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Get a state of current blocks / kicks for roomName.
     */
    public void getBlockedForRoom(@NonNull RoomName roomName,
                                  @Nullable Response.Listener<JSONObject> successListener,
                                  @Nullable Response.ErrorListener errorListener) {
        if (roomName == null) {
            throw new IllegalArgumentException("roomName cannot be null or empty");
        }
        // The template's query string asks for blockId, userId, deviceId, user, createdAt and
        // blockedBy for each block.
        String getBlockedForRoomUrl = String.format(Constants.API_HOST + ROOM_BLOCKED_ENDPOINT,
                roomName.toUrlEncodedStringWithSlashPrefix());
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.GET, getBlockedForRoomUrl)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Block a single user by userId or deviceId in roomName. Providing both is not necessary.
     */
    public void blockUserInRoom(@NonNull RoomName roomName,
                                @Nullable String userId,
                                @Nullable String deviceId,
                                @Nullable Response.Listener<JSONObject> successListener,
                                @Nullable Response.ErrorListener errorListener) {
        if (roomName == null) {
            throw new IllegalArgumentException("roomName cannot be null or empty");
        }
        // At least one of userId and deviceId must be non-empty; either one alone is enough.
        if (TextUtils.isEmpty(userId) && TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("Both userId and deviceId cannot be null or empty");
        }
        String url = String.format(Constants.API_HOST + ROOM_ADD_BLOCK_ENDPOINT,
                roomName.toUrlEncodedStringWithSlashPrefix());

        JSONObject jsonBody = new JSONObject();
        try {
            // userId is added only when it is non-empty.
            if (!TextUtils.isEmpty(userId)) {
                jsonBody.put(USER_ID_PARAMETER, userId);
            }
            // deviceId is put unconditionally. Android's JSONObject.put with a null value removes
            // the key, so a null deviceId is simply absent from the body, while "" is sent as an
            // empty string.
            jsonBody.put(DEVICE_ID_PARAMETER, deviceId);
        } catch (JSONException e) {
            LogUtil.error(this.getClass(), "Error encoding body. Body will be null.");
        }
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.POST, url)
                .setBody(jsonBody)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        // The request is built first rather than passed straight to dispatch, so that a custom
        // retry policy can be set before it is queued.
        com.android.volley.Request apiRequest = requestBuilder.build();
        // Volley's DefaultRetryPolicy with a multiplier of 1 doubles the timeout on each retry:
        // 5000, 10000, 20000 and 40000 ms across the first try and three retries, or up to 75000
        // ms of waiting in total.
        com.android.volley.RetryPolicy defaultRetryPolicy = new com.android.volley.DefaultRetryPolicy(
                5000, // initial timeout in milliseconds
                3, // maximum number of retries
                com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT); // default back-off multiplier
        // Set before dispatch, so the queue runs the request with this policy instead of the
        // default one.
        apiRequest.setRetryPolicy(defaultRetryPolicy);
        dispatch(apiRequest);
    }

    /**
     * Remove a single block by userId for roomName.
     */
    public void unblockUserForRoom(@NonNull RoomName roomName,
                                   @NonNull String userId,
                                   @Nullable Response.Listener<JSONObject> successListener,
                                   @Nullable Response.ErrorListener errorListener) {
        if (roomName == null) {
            throw new NullPointerException("roomName cannot be null");
        }
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("userId cannot be null or empty");
        }
        // The block is addressed by room and userId. With "/abc" and "u1", the path is
        // "/room/abc/blocks/u1".
        String url = String.format(Constants.API_HOST + ROOM_DELETE_BLOCK_ENDPOINT,
                roomName.toUrlEncodedStringWithSlashPrefix(), userId);
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.DELETE, url)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Claim ownership of roomName.
     */
    public void claimRoom(@NonNull RoomName roomName,
                          @Nullable Response.Listener<JSONObject> successListener,
                          @Nullable Response.ErrorListener errorListener) {
        if (roomName == null) {
            throw new NullPointerException("roomName cannot be null");
        }

        JSONObject jsonBody = new JSONObject();
        try {
            // The body carries the room in its plain, slash-prefixed form, as
            // requestLinkTokenForRoomName does.
            jsonBody.put(ROOM_NAME_PARAMETER,
                    roomName.toStringWithSlashPrefix());
        } catch (JSONException e) {
            LogUtil.error(this.getClass(), "Error encoding body. Body will be null.");
        }

        // A POST to "/room/claim". The room travels only in the body, not in the path.
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.POST,
                Constants.API_HOST + ROOM_ENDPOINT + CLAIM_ENDPOINT)
                .setBody(jsonBody)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        com.android.volley.Request apiRequest = requestBuilder.build();
        // The same 5000 ms initial timeout and three retries as blockUserInRoom, so up to four
        // attempts are made.
        com.android.volley.RetryPolicy defaultRetryPolicy = new com.android.volley.DefaultRetryPolicy(
                5000, // initial timeout in milliseconds
                3, // maximum number of retries
                com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT); // default back-off multiplier
        apiRequest.setRetryPolicy(defaultRetryPolicy);
        dispatch(apiRequest);
    }

    /**
     * Remove the membership of userId from roomName.
     */
    public void removeMembershipFromRoomForUser(@NonNull RoomName roomName,
                                                @NonNull String userId,
                                                @Nullable Response.Listener<JSONObject> successListener,
                                                @Nullable Response.ErrorListener errorListener) {
        if (roomName == null) {
            throw new NullPointerException("roomName cannot be null");
        }
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("userId cannot be null or empty");
        }
        // A DELETE on one role entry. With the room string "/abc" and userId "u1", the path is
        // "/room/abc/roles/u1", inside the same roles collection that getRolesForRoom reads.
        String url = String.format(Constants.API_HOST + ROOM_REMOVE_MEMBER_ENDPOINT,
                roomName.toUrlEncodedStringWithSlashPrefix(), userId);
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.DELETE, url)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Accept membership for roomName.
     * @param roomName the room name to accept membership for.
     * @param userId   id of the logged in user.
     * @param key      a json object code associated to the member invite.
     */
    public void acceptMembership(@NonNull RoomName roomName,
                                 @NonNull String userId,
                                 @NonNull JSONObject key,
                                 @Nullable Response.Listener<JSONObject> successListener,
                                 @Nullable Response.ErrorListener errorListener) {
        if (roomName == null) {
            throw new NullPointerException("roomName cannot be null");
        }
        // The message says null, but an empty userId also throws.
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("userId cannot be null");
        }
        if (key == null) {
            throw new NullPointerException("key cannot be null");
        }

        // The path is "/room", then the encoded prefixed name, then "/members/" and the userId.
        String url = Constants.API_HOST + ROOM_ENDPOINT +
                roomName.toUrlEncodedStringWithSlashPrefix() +
                MEMBERS_ENDPOINT + "/" + userId;

        JSONObject jsonBody = new JSONObject();
        try {
            // The invite key object is nested whole under inviteMemberKey.
            jsonBody.put(INVITE_MEMBER_KEY_PARAMETER, key);
        } catch (JSONException e) {
            LogUtil.error(this.getClass(), "Error encoding body. Body will be null.");
        }
        // A PUT because the member entry is named in the path by userId.
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.PUT, url)
                .setBody(jsonBody)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Get all available stickers for the current logged in user.
     */
    public void getUserStickers(@Nullable Response.Listener<JSONObject> successListener,
                                @Nullable Response.ErrorListener errorListener) {
        // A GET with no parameters; the device credentials decide whose sticker categories are
        // returned.
        String url = Constants.API_HOST + USER_STICKERS_ENDPOINT;
        AIJsonObjectRequest.Builder requestBuilder = new AIJsonObjectRequest.Builder(Request.Method.GET, url)
                .setDeviceCredentials(deviceCredentials)
                .setSuccessListener(successListener)
                .setErrorListener(errorListener);
        dispatch(requestBuilder.build());
    }

    /**
     * Type annotation for Room follow state.
     */
    public @interface RoomFollowState {
    }

    /**
     * Type annotation for contact point type. Either phone or email.
     */
    public @interface ContactPointType {
    }
}

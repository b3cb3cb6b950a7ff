/*
 * Hosts the login steps in a child fragment container and moves between them as each child reports
 * it has finished. It starts with LinkTokenLoginFragment. When that finishes, it shows
 * VerifyCodeFragment with the finished step's bundle as arguments. When verification finishes, it
 * opens RoomEntryActivity with a success message. Cancellation from a child is ignored.
 */
package in.appear.client.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import in.appear.client.R;
import in.appear.client.ui.roomentry.RoomEntryActivity;
import in.appear.client.ui.util.FragmentLifecycleManager;
import in.appear.client.ui.util.LifecycleFragment;

public class LoginFlowLifecycleManager extends Fragment implements FragmentLifecycleManager {

	private static final String TAG_VERIFY_CODE_FRAGMENT = "verifyCodeFragment";
	private static final String TAG_LINK_TOKEN_FRAGMENT = "linkTokenFragment";

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_login_flow_lifecycle_manager, container, false);
		ButterKnife.bind(this, rootView);
		// The first step is only added on a fresh start; on recreation the child fragment manager
		// restores the current step.
		if (savedInstanceState == null) {
			startLifecycle();
		}
		return rootView;
	}

	private void startLifecycle() {
		goToFragment(new LinkTokenLoginFragment(), TAG_LINK_TOKEN_FRAGMENT);
	}

	/**
	 * Each step replaces the container contents and is pushed onto the child back stack under its
	 * tag, so Back returns to the previous step.
	 */
	private void goToFragment(Fragment fragment, String tag) {
		getChildFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_container, fragment, tag)
				.addToBackStack(tag)
				.commit();
	}

	@Override
	public void onChildFragmentFinished(@NonNull final LifecycleFragment fragment, @Nullable final Bundle bundle) {
		// The @NonNull annotation is not enforced at runtime, so a null fragment is rejected here.
		if (fragment == null) {
			throw new NullPointerException("fragment cannot be null");
		}

		FragmentActivity activity = getActivity();
		// With no activity attached the callback does nothing, since both branches need a context
		// or activity.
		if (activity == null) {
			return;
		}
		if (fragment instanceof LinkTokenLoginFragment) {
			VerifyCodeFragment verifyCodeFragment = new VerifyCodeFragment();
			verifyCodeFragment.setArguments(bundle);
			goToFragment(verifyCodeFragment, TAG_VERIFY_CODE_FRAGMENT);
		} else if (fragment instanceof VerifyCodeFragment) {
			Intent roomEntryIntent = new Intent(activity.getApplicationContext(), RoomEntryActivity.class);
			roomEntryIntent.putExtra("message", getString(R.string.login_successful));
			// CLEAR_TOP removes any activities above an existing RoomEntryActivity in the task.
			roomEntryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(roomEntryIntent);
			// Applies the slide animation to the activity start just requested.
			activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
		}
	}

	@Override
	public void onChildFragmentCancelled(@NonNull final LifecycleFragment fragment) {

	}
}

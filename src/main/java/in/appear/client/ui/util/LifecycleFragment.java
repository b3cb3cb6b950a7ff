package in.appear.client.ui.util;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

// Reports finish and cancel to the parent fragment, or to the activity when there is none
public class LifecycleFragment extends Fragment {

  private FragmentLifecycleManager lifecycleManager;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The parent fragment or the activity must implement FragmentLifecycleManager, or this cast
    // throws.
    lifecycleManager = (FragmentLifecycleManager) getParentFragment();
    if (lifecycleManager == null) {
      lifecycleManager = (FragmentLifecycleManager) getActivity();
    }
  }

  /**
   * Call this only after onAttach; until then lifecycleManager is null.
   */
  public void finish(Bundle data) {
    lifecycleManager.onChildFragmentFinished(this, data);
  }

  public void finish() {
    finish(null);
  }

  public void cancel() {
    lifecycleManager.onChildFragmentCancelled(this);
  }

}

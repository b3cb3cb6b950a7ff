package in.appear.client.ui.util;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Fragments requiring complex ui interaction implement this two-way observer pattern. Calling
 * finish on a fragment removes it. The parent activity or fragment must implement how this branch
 * of fragment life is terminated, typically by removing it from screen.
 */
public interface FragmentLifecycleManager {

  /**
   * Called when the fragment has done its job and finishes.
   */
  public void onChildFragmentFinished(@NonNull LifecycleFragment child, @Nullable Bundle data);

  /**
   * Called when a fragment is cancelled. Subclass implementers are responsible for detaching the
   * fragment from the Android view hierarchy.
   */
  public void onChildFragmentCancelled(@NonNull LifecycleFragment child);

}

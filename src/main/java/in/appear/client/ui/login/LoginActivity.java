package in.appear.client.ui.login;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import in.appear.client.R;
import in.appear.client.ui.BaseFragmentActivity;

/**
 * Login screen. It only hosts LoginFlowLifecycleManager, which runs the login steps as its child
 * fragments and opens room entry when the device is linked.
 */
public class LoginActivity extends BaseFragmentActivity {

    private static final String TAG_LOGIN_FLOW_LIFECYCLE_MANAGER = "loginFlowLifecycleManager";

    private LoginFlowLifecycleManager loginFlowLifecycleManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_login_flow_lifecycle_manager);

        // On recreation the fragment manager restores the manager itself, so it is only looked up.
        if (savedInstanceState == null) {
            loginFlowLifecycleManager = new LoginFlowLifecycleManager();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, loginFlowLifecycleManager, TAG_LOGIN_FLOW_LIFECYCLE_MANAGER)
                    .commit();
        } else {
            loginFlowLifecycleManager = (LoginFlowLifecycleManager) getSupportFragmentManager()
                    .findFragmentByTag(TAG_LOGIN_FLOW_LIFECYCLE_MANAGER);
        }
    }

    /**
     * The login steps sit on the manager's own back stack, which Back does not reach by itself:
     * Back returns to the previous step, and from the first step it leaves the screen.
     */
    @Override
    public void onBackPressed() {
        FragmentManager loginStepsManager = loginFlowLifecycleManager.getChildFragmentManager();
        if (loginStepsManager.getBackStackEntryCount() > 1) {
            loginStepsManager.popBackStack();
        } else {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}

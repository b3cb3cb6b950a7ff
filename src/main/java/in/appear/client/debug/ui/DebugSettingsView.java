/*
 * A LinearLayout showing the build version, the build time and a switch for the low data mode flag
 * kept in DebugSettings. Every constructor routes through init, which inflates the debug settings
 * layout into this view. onFinishInflate then binds the child widgets and fills them with values.
 * Toggling the switch writes its state straight back to DebugSettings, so the stored flag and the
 * switch stay in step while the view is shown.
 */
package in.appear.client.debug.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import in.appear.client.BuildConfig;
import in.appear.client.R;
import in.appear.client.debug.util.DebugSettings;

public class DebugSettingsView extends LinearLayout {

  @Bind(R.id.debug__build_version) TextView buildVersion;
  @Bind(R.id.debug__build_date) TextView buildDate;
  @Bind(R.id.debug__switch__low_data_mode) SwitchCompat lowDataModeSwitch;

  public DebugSettingsView(Context context) {
    super(context);
    init(context);
  }

  public DebugSettingsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public DebugSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public DebugSettingsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context);
  }

  /**
   * Inflating with attachToRoot true adds the layout's children to this view, so they already
   * exist when onFinishInflate binds them.
   */
  private void init(Context context) {
    LayoutInflater.from(context).inflate(R.layout.debug_settings_view, this, true);
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    ButterKnife.bind(this);
    // In the layout editor no values are loaded, so BuildConfig and the preferences are never read
    // there.
    if (!isInEditMode()) {
      buildVersion.setText(BuildConfig.VERSION_NAME);
      buildDate.setText(BuildConfig.BUILD_TIME);
      // bind attached the change listener before this line, so when the stored value is true this
      // call fires onLowDataSwitchChanged, which writes the same value back.
      lowDataModeSwitch.setChecked(DebugSettings.get().isLowDataModeEnabled());
    }
  }

  @OnCheckedChanged(R.id.debug__switch__low_data_mode)
  public void onLowDataSwitchChanged() {
    DebugSettings.get().setLowDataModeEnabled(lowDataModeSwitch.isChecked());
  }
}

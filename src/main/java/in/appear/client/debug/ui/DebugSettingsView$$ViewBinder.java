/*
 * Binds the three widgets of DebugSettingsView from the view it was inflated into and connects the
 * low data switch to the view's change handler. bind looks each view up by id, casts it to the
 * field's type and assigns it, while unbind drops the three references again. The quoted
 * description passed with each lookup names the field in the error raised when a required view is
 * absent.
 */
package in.appear.client.debug.ui;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import in.appear.client.R;

public class DebugSettingsView$$ViewBinder<T extends DebugSettingsView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.debug__build_version, "field 'buildVersion'");
    target.buildVersion = finder.castView(view, R.id.debug__build_version, "field 'buildVersion'");
    view = finder.findRequiredView(source, R.id.debug__build_date, "field 'buildDate'");
    target.buildDate = finder.castView(view, R.id.debug__build_date, "field 'buildDate'");
    // A single lookup serves both the field and the listener, which is why its description names
    // both.
    view = finder.findRequiredView(source, R.id.debug__switch__low_data_mode, "field 'lowDataModeSwitch' and method 'onLowDataSwitchChanged'");
    target.lowDataModeSwitch = finder.castView(view, R.id.debug__switch__low_data_mode, "field 'lowDataModeSwitch'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // The new checked value passed in is ignored, because the target reads the switch's state
        // itself.
        target.onLowDataSwitchChanged();
      }
    });
  }

  /**
   * Only the field references are cleared; the listener stays attached to the switch.
   */
  @Override public void unbind(T target) {
    target.buildVersion = null;
    target.buildDate = null;
    target.lowDataModeSwitch = null;
  }
}

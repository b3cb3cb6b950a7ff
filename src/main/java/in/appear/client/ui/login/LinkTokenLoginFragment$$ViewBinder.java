/*
 * Connects LinkTokenLoginFragment's fields to the views in its layout and routes that layout's
 * events to its handler methods. bind must run after the layout is inflated; unbind nulls the
 * fields but leaves the listeners on the views. The same local view variable is reused for each
 * lookup, so each listener is attached right after its own find.
 */
package in.appear.client.ui.login;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import in.appear.client.R;

public class LinkTokenLoginFragment$$ViewBinder<T extends LinkTokenLoginFragment> implements ButterKnife.ViewBinder<T> {
	@Override
	public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		// The quoted description ends up in the error message if the id is missing from the
		// layout, so a layout without this view fails at bind time.
		view = finder.findRequiredView(source, R.id.login__next_btn, "field 'nextButton' and method 'onNextButtonClick'");
		target.nextButton = finder.castView(view, R.id.login__next_btn, "field 'nextButton'");
		// ButterKnife's debouncing listener drops a click that arrives while an earlier one from
		// the same batch is still being handled, so a double tap sends one request.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(final View p0) {
				target.onNextButtonClick(p0);
			}
		});
		// The room, phone and email inputs all share target.onEditorAction, and its boolean return
		// tells the TextView whether the action was consumed.
		view = finder.findRequiredView(source, R.id.login__room_input, "field 'roomNameInput' and method 'onEditorAction'");
		target.roomNameInput = finder.castView(view, R.id.login__room_input, "field 'roomNameInput'");
		((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView p0, final int p1, final KeyEvent p2) {
				return target.onEditorAction(p0, p1, p2);
			}
		});
		// The country code field is only bound as a field; it gets no editor listener, so Go on it
		// does nothing special.
		view = finder.findRequiredView(source, R.id.login__phone_country_code_input, "field 'countryCodeInput'");
		target.countryCodeInput = finder.castView(view, R.id.login__phone_country_code_input, "field 'countryCodeInput'");
		view = finder.findRequiredView(source, R.id.login__phone_number_input, "field 'phoneNumberInput' and method 'onEditorAction'");
		target.phoneNumberInput = finder.castView(view, R.id.login__phone_number_input, "field 'phoneNumberInput'");
		((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView p0, final int p1, final KeyEvent p2) {
				return target.onEditorAction(p0, p1, p2);
			}
		});
		view = finder.findRequiredView(source, R.id.login__email_input, "field 'emailInput' and method 'onEditorAction'");
		target.emailInput = finder.castView(view, R.id.login__email_input, "field 'emailInput'");
		((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView p0, final int p1, final KeyEvent p2) {
				return target.onEditorAction(p0, p1, p2);
			}
		});
		view = finder.findRequiredView(source, R.id.login__initial_link_token_container, "field 'initialLinkTokenContainer'");
		target.initialLinkTokenContainer = finder.castView(view, R.id.login__initial_link_token_container, "field 'initialLinkTokenContainer'");
		view = finder.findRequiredView(source, R.id.login__alternative_link_token_container, "field 'alternativeLinkTokenContainer'");
		target.alternativeLinkTokenContainer = finder.castView(view, R.id.login__alternative_link_token_container, "field 'alternativeLinkTokenContainer'");
		// Both flow switch controls are bound only for clicks and call the same toggle handler,
		// which works out the direction from current visibility.
		view = finder.findRequiredView(source, R.id.login__switch_to_alternative_login_flow, "method 'onSwitchFlowClicked'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(final View p0) {
				target.onSwitchFlowClicked(p0);
			}
		});
		view = finder.findRequiredView(source, R.id.login__switch_to_initial_login_flow, "method 'onSwitchFlowClicked'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(final View p0) {
				target.onSwitchFlowClicked(p0);
			}
		});
	}

	@Override
	public void unbind(final T target) {
		// Clears only the fields that bind assigned; the two switch controls were never stored.
		target.nextButton = null;
		target.roomNameInput = null;
		target.countryCodeInput = null;
		target.phoneNumberInput = null;
		target.emailInput = null;
		target.initialLinkTokenContainer = null;
		target.alternativeLinkTokenContainer = null;
	}
}

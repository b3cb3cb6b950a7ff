/*
 * Generic tutorial page: it inflates whichever layout id its arguments name and sends that
 * layout's next button clicks to the hosting IntroActivity.
 */
package in.appear.client.ui.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import in.appear.client.R;

public class IntroFragment extends Fragment {

	public static final String ARG_LAYOUT_RESOURCE = "layout_resource";
	private Button nextButton;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState) {
		// Without the argument it falls back to the third page's layout. Every layout used must
		// contain intro__btn_next, since setupButtonListener dereferences it.
		final int LAYOUT_RESOURCE = getArguments().getInt(ARG_LAYOUT_RESOURCE, R.layout.intro__three);
		ViewGroup rootView = (ViewGroup) inflater.inflate(LAYOUT_RESOURCE, container, false);
		setupButtonListener(rootView);
		return rootView;
	}

	private void setupButtonListener(View rootView) {
		nextButton = (Button) rootView.findViewById(R.id.intro__btn_next);
		// The cast assumes the host is always IntroActivity.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IntroActivity) getActivity()).nextButtonClicked();
			}
		});
	}
}

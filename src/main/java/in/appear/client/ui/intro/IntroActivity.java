/*
 * Runs a three-page swipeable tutorial before room entry. Each page is an IntroFragment built from
 * its own layout, with a circle indicator following the pager and a parallax transformer moving
 * two image views. A page's next button calls back into nextButtonClicked, which either advances
 * one page or, on the last page, stores the tutorial version in UserDefaults and replaces this
 * activity with RoomEntryActivity.
 */
package in.appear.client.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import in.appear.client.R;
import in.appear.client.ui.roomentry.RoomEntryActivity;
import in.appear.client.ui.util.ParallaxPageTransformer;
import in.appear.client.util.UserDefaults;

public class IntroActivity extends FragmentActivity {

	/**
	 * Version written to UserDefaults when the user finishes the last page.
	 */
	public static final int LATEST_TUTORIAL_VERSION = 1;

	/**
	 * Page count for both the adapter and nextButtonClicked; getItem only builds three distinct
	 * pages, so raising this alone repeats the third page.
	 */
	private static final int NUM_PAGES = 3;
	private ViewPager viewPager;
	/**
	 * Built on first request and cached, so repeated getItem calls for a position return the same
	 * instance while this activity lives.
	 */
	private Fragment fragmentOne;
	private Fragment fragmentTwo;
	private Fragment fragmentThree;


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		viewPager = (ViewPager) findViewById(R.id.intro__view_pager);
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.intro__view_pager_indicator);
		PagerAdapter pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		indicator.setViewPager(viewPager);

		ParallaxPageTransformer pageTransformer = new ParallaxPageTransformer().
				addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.intro__image_one, -2f, 8f)).
				addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.intro__image_two, 0f, 10f));
		// Passing true draws pages in reverse order while the transformer runs.
		viewPager.setPageTransformer(true, pageTransformer);

	}

	public void nextButtonClicked() {
		// Example: on index 1 the next index is 2, which is below 3, so the pager animates to the
		// last page; on index 2 the next index 3 is not, so the tutorial ends.
		final int NEXT_ITEM_INDEX = viewPager.getCurrentItem() + 1;
		if (NEXT_ITEM_INDEX < NUM_PAGES) {
			viewPager.setCurrentItem(NEXT_ITEM_INDEX, true);
		} else {
			setHasSeenTutorial();
			goToRoomEntryActivity();
		}
	}


	private void setHasSeenTutorial() {
		UserDefaults.setHasSeenTutorial(LATEST_TUTORIAL_VERSION);
	}

	private void goToRoomEntryActivity() {
		Intent intent = new Intent(this, RoomEntryActivity.class);
		startActivity(intent);
		// Finishing keeps the intro off the back stack, so Back from room entry does not return
		// here.
		finish();
	}

	/**
	 * Inner rather than static so getItem can read and fill the activity's cached fragment fields.
	 */
	private class IntroPagerAdapter extends FragmentStatePagerAdapter {

		public IntroPagerAdapter(final FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(final int position) {
			Fragment fragment;
			switch (position) {
				case 0:
					if (fragmentOne == null) {
						fragmentOne = createFragmentWithLayoutResource(R.layout.intro__one);
					}
					fragment = fragmentOne;
					break;
				case 1:
					if (fragmentTwo == null) {
						fragmentTwo = createFragmentWithLayoutResource(R.layout.intro__two);
					}
					fragment = fragmentTwo;
					break;
				// Catches position 2 and any other index, all mapped to the third page.
				default:
					if (fragmentThree == null) {
						fragmentThree = createFragmentWithLayoutResource(R.layout.intro__three);
					}
					fragment = fragmentThree;
			}
			return fragment;
		}

		/**
		 * The layout id travels in the arguments bundle, which the fragment reads back in
		 * onCreateView.
		 */
		private Fragment createFragmentWithLayoutResource(final int layoutResourceId) {
			IntroFragment fragment = new IntroFragment();
			Bundle args = new Bundle();
			args.putInt(IntroFragment.ARG_LAYOUT_RESOURCE, layoutResourceId);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

	}

}

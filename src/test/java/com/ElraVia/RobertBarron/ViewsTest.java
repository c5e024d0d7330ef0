/*
 * Checks the custom views, the interstitial helper and Glide's setup under Robolectric with native
 * graphics. Most view tests start from ViewsExample.inflate(), so they share its laid-out 320 x
 * 470 tree, then re-measure or drive one view directly. Small inner classes act as a vertical
 * scrolling parent and as an interstitial whose state the test sets by hand. Each test traces a
 * sequence of calls and counts their effects.
 */
package com.ElraVia.RobertBarron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest
{
	private static int exactly(int size)
	{
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	@Test
	public void anAspectRatioImageViewTakesItsDrawablesRatioWithinItsCap()
	{
		Activity activity = ViewsExample.inflate();
		// Only the intrinsic size is set, giving the drawable a 2:1 ratio of 200 by 100.
		ShapeDrawable wide = new ShapeDrawable();
		wide.setIntrinsicWidth(200);
		wide.setIntrinsicHeight(100);

		ImageView byWidth = (ImageView)activity.findViewById(R.id.aspect_by_width);
		byWidth.setImageDrawable(wide);
		// With the width fixed at 300 and the height unspecified, the 2:1 ratio gives 300 / 2 =
		// 150.
		byWidth.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(150, byWidth.getMeasuredHeight());

		ImageView capped = (ImageView)activity.findViewById(R.id.aspect_capped);
		capped.setImageDrawable(wide);
		// Offered 200 x 100, the view is expected to stop at half the width, 100, and take 100 / 2
		// = 50 from the ratio.
		capped.measure(exactly(200), exactly(100));
		assertEquals(100, capped.getMeasuredWidth());
		assertEquals(50, capped.getMeasuredHeight());
	}

	@Test
	public void dividersAndTheirOffsetsGoOnlyToRowsThatAskForThem()
	{
		Activity activity = ViewsExample.inflate();
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.divided_list);
		RecyclerView.ItemDecoration decoration = list.getItemDecorationAt(0);
		// The divider height comes from the theme's listDivider, so the expected rects follow
		// whatever drawable the theme resolves.
		int divider = activity.obtainStyledAttributes(new int[] { android.R.attr.listDivider }).getDrawable(0).getIntrinsicHeight();
		// Odd rows 1 and 3 ask for a divider and get a top offset of its height plus 32 and 16 px;
		// even rows get nothing except the last, which gets 16 px at the bottom.
		Rect[] expected = { new Rect(), new Rect(0, divider + 32, 0, 0), new Rect(), new Rect(0, divider + 16, 0, 0), new Rect(0, 0, 0, 16) };
		for (int position = 0; position < 5; position++)
		{
			Rect offsets = new Rect();
			// The children are the five rows laid out by inflate(); a fresh State is enough here
			// because only the offsets are read.
			decoration.getItemOffsets(offsets, list.getChildAt(position), list, new RecyclerView.State());
			assertEquals("row " + position, expected[position], offsets);
		}
	}

	@Test
	public void aTintableImageViewTintsByState()
	{
		ImageView tinted = (ImageView)ViewsExample.inflate().findViewById(R.id.tinted);
		// The first colour is the unpressed tint; pressing must swap the filter's colour for the
		// second.
		assertEquals(0xFF2E7D32, ((PorterDuffColorFilter)tinted.getColorFilter()).getColor());
		tinted.setPressed(true);
		assertEquals(0xFFE65100, ((PorterDuffColorFilter)tinted.getColorFilter()).getColor());
	}

	/**
	 * A nested-scrolling parent that takes all vertical scrolling before its child.
	 */
	private static final class ScrollingParent extends android.widget.FrameLayout implements android.support.v4.view.NestedScrollingParent
	{
		int taken;
		int childConsumed;

		ScrollingParent(android.content.Context context)
		{
			super(context);
		}

		@Override
		public boolean onStartNestedScroll(View child, View target, int axes)
		{
			// Accepting only the vertical axis makes this parent the nested-scroll partner for
			// vertical drags.
			return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
		}

		@Override
		public void onNestedPreScroll(View target, int dx, int dy, int[] consumed)
		{
			taken += dy;
			// Claiming the whole dy leaves nothing for the child, which is why the test expects
			// the web view not to scroll.
			consumed[1] = dy;
		}

		@Override
		public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed)
		{
			childConsumed += dyConsumed;
		}
	}

	@Test
	public void aNestedScrollWebViewHandsItsScrollingToItsParent()
	{
		Activity activity = ViewsExample.inflate();
		ScrollingParent parent = new ScrollingParent(activity);
		NestedScrollWebView web = new NestedScrollWebView(activity);
		parent.addView(web);
		activity.setContentView(parent);
		// The finger moves from y 100 to 60, a 40 px drag; the parent's pre-scroll takes all 40,
		// so taken is 40 and the web view stays at scrollY 0.
		web.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 100, 0));
		web.onTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 10, 60, 0));
		assertEquals(40, parent.taken);
		assertEquals(0, web.getScrollY());
		// Even with content scrolled to 100, the parent still takes the next 40 px (60 to 20)
		// first, so taken reaches 80 and onNestedScroll sees nothing consumed.
		web.scrollTo(0, 100);
		web.onTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_MOVE, 10, 20, 0));
		assertEquals(80, parent.taken);
		assertEquals(0, parent.childConsumed);
	}

	/**
	 * An interstitial whose state the test sets, and which shows an ad when it is READY.
	 */
	private static final class Interstitial extends InterstitialHelperBase
	{
		static final int READY = 100;
		/**
		 * Starts READY; each step of a test overwrites state to choose what getState, canShowNow
		 * and displayFor report.
		 */
		int state = READY;

		@Override
		protected int getState()
		{
			return state;
		}

		@Override
		protected boolean shouldShow(Activity activity)
		{
			return true;
		}

		@Override
		protected boolean canShowNow()
		{
			return state == READY;
		}

		@Override
		protected boolean displayFor(Activity activity)
		{
			return state == READY;
		}
	}

	@Test
	public void anInterstitialRunsItsPendingActionAtMostOnce()
	{
		int[] runs = new int[1];
		Interstitial ad = new Interstitial();
		// Not ready, so show is expected to run the action at once.
		ad.state = AdState.UNAVAILABLE;
		ad.show(null, () -> runs[0]++);
		assertEquals(1, runs[0]);

		ad.state = Interstitial.READY;
		// Ready, so the action waits for the ad to end; two onDismissed calls must run it only
		// once.
		ad.show(null, () -> runs[0]++);
		assertEquals(1, runs[0]);
		ad.state = AdState.DISMISSED;
		ad.onDismissed();
		ad.onDismissed();
		assertEquals(2, runs[0]);

		ad.state = Interstitial.READY;
		ad.show(null, () -> runs[0]++);
		// A FAILED state at onFinished must leave the action pending; only the COMPLETED finish
		// runs it, and a repeat does not.
		ad.state = AdState.FAILED;
		ad.onFinished();
		assertEquals(2, runs[0]);
		ad.state = AdState.COMPLETED;
		ad.onFinished();
		ad.onFinished();
		assertEquals(3, runs[0]);
	}

	@Test
	public void theInterstitialsAudioReceiverKeepsTheNextPausedItem()
	{
		android.app.Application app = RuntimeEnvironment.getApplication();
		InterstitialHelperBase.registerAudioReceiver(app);
		// A second registration must not add a second receiver for the state-change broadcast.
		InterstitialHelperBase.registerAudioReceiver(app);
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.ElraVia.RobertBarron.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)).size());

		AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
		builder.uri = "http://podcast.example.com/episodes/1.wav";
		AudioItem item = builder.build();
		// These statics persist across tests, so they are reset here; the outcome then depends
		// only on the broadcasts below.
		InterstitialHelperBase.awaitingItem = true;
		InterstitialHelperBase.currentItem = null;
		Intent playing = new Intent("com.ElraVia.RobertBarron.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
		app.sendBroadcast(playing.putExtra("com.ElraVia.RobertBarron.extra.STATE", "Playing").putExtra("com.ElraVia.RobertBarron.extra.CURRENT_ITEM", item));
		shadowOf(Looper.getMainLooper()).idle();
		// A Playing state must not hand over the item.
		assertNull(InterstitialHelperBase.currentItem);
		// new Intent(playing) copies the extras, so the Paused broadcast carries the same item,
		// which becomes currentItem and ends the wait.
		app.sendBroadcast(new Intent(playing).putExtra("com.ElraVia.RobertBarron.extra.STATE", "Paused"));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(item, InterstitialHelperBase.currentItem);
		assertFalse(InterstitialHelperBase.awaitingItem);

		InterstitialHelperBase.unregisterAudioReceiver(app);
		// A second unregister must not throw, and no receiver may remain.
		InterstitialHelperBase.unregisterAudioReceiver(app);
		assertEquals(0, shadowOf(app).getReceiversForIntent(playing).size());
	}

	@Test
	public void glideStartsWithTheAppsConfigurationAndDecodesInArgb8888() throws Exception
	{
		// decodeFormat is private, so it is read by reflection; Glide.get builds the shared
		// instance on first use.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
	}
}

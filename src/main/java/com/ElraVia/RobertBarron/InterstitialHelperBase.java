package com.ElraVia.RobertBarron;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for interstitial ad helpers.
 *
 */
public abstract class InterstitialHelperBase {
	
    static Context appContext;

	boolean enabled = true;

	static boolean initialized;

	private Runnable pendingAction;

	/**
	 * Static and shared by all helpers: while set, the next Paused broadcast stores its item in
	 * currentItem and clears this flag.
	 */
	static boolean awaitingItem;

	static AudioItem currentItem;

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.ElraVia.RobertBarron.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				return;
			}
            // valueOf throws NullPointerException for a missing state and IllegalArgumentException
            // for an unknown name.
            String state = intent.getStringExtra("com.ElraVia.RobertBarron.extra.STATE");
            //noinspection ConstantConditions
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            switch (playbackState) {
            case Paused:
                if (awaitingItem) {
                    currentItem = intent.getParcelableExtra("com.ElraVia.RobertBarron.extra.CURRENT_ITEM");
                    awaitingItem = false;
                }
                break;
            default:
                break;
            }

        }
    }

    private static AudioServiceReceiver audioReceiver;

	/**
	 * Registers the receiver for audio state changes, if not already registered.
	 */
	static void registerAudioReceiver(Context context) {
		// The receiver is static, so there is only one registration per process; repeat calls do
		// nothing until it is unregistered.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.ElraVia.RobertBarron.broadcast.STATE_CHANGED");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, audioFilter);
		}
	}

	/**
	 * Unregisters the receiver for audio state changes, if registered.
	 */
	static void unregisterAudioReceiver(Context context) {
		if (audioReceiver != null) {
			// Unregistering with a context that never registered the receiver throws; the
			// exception is logged and the field is cleared anyway, so a later register works.
			try {
				context.unregisterReceiver(audioReceiver);
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
			audioReceiver = null;
		}
	}

	/**
	 * Cleared after running, so the callback runs at most once per show().
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	/**
	 * Get current ad state.<br/>
	 * Override to get current state from an ad network.
	 */
	protected abstract int getState();

	/**
	 * Override to check whether an ad should be shown for the given Activity.
	 * @param activity The relevant Activity.
	 */
	protected abstract boolean shouldShow(Activity activity);

	/**
	 * Shows an ad if one is available.
	 * @param activity The relevant activity.
	 * @param onComplete A Runnable that will be run after the ad state changes to fail/finish/dismiss.
	 * @return The result of displayFor().
	 */
	public final boolean show(Activity activity, Runnable onComplete) {
		// Replaces any earlier pending action, which then never runs.
		pendingAction = onComplete;

		// When unavailable, onComplete runs at once, but displayFor is still called; since the
		// action is now cleared, a later failure cannot run it twice.
		if (getState() == AdState.UNAVAILABLE) {
			runPendingAction();
			AdLoader.onInterstitialDone();
		}

		boolean result = displayFor(activity);
		if (!result || getState() == AdState.FAILED) {
			runPendingAction();
			AdLoader.onInterstitialDone();
		}
		
		return result;
	}

	/**
	 * Runs the onComplete callback if the ad was dismissed or completed.
	 */
	protected final void onDismissed() {
		// The callback runs only for dismissed or completed ads, but AdLoader is told the
		// interstitial is done in every case.
		if (getState() == AdState.DISMISSED || getState() == AdState.COMPLETED) runPendingAction();
		AdLoader.onInterstitialDone();
	}

	/**
	 * Override to perform initialization before ads can be shown.
	 * @param activity Relevant Activity.
	 */
	protected void onPrepare(Activity activity) {

	}

	/**
	 * Runs the onComplete callback if the ad was completed.
	 */
	protected final void onFinished() {
		if (getState() == AdState.COMPLETED) runPendingAction();
		AdLoader.onInterstitialDone();
	}

	/**
	 * Determine if the show() method might return true if called now. The implementation should have no side-effects.
	 */
	protected abstract boolean canShowNow();

	/**
	 * Override to display an ad.<br/>
	 * Return <code>true</code>, even if the ad is not yet loaded or cannot be displayed immediately.<br/>
	 * It is important to call either onDismissed() or onFinished() if the ad is not shown.
	 * @param activity Relevant Activity.
	 * @return True if the ad was or will be shown, false otherwise.
	 */
	protected abstract boolean displayFor(Activity activity);

}

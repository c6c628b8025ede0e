/*
 * Turns a SeekBar's progress changes into an Observable and still forwards every listener callback
 * to an optional second listener. Subscribing installs a combined listener on the view, and
 * unsubscribing removes it. The current progress is emitted once at subscribe time, without the
 * user filter.
 */
package com.fenmetro.huepower.utils;

import android.support.annotation.Nullable;
import android.widget.SeekBar;

import com.jakewharton.rxbinding.internal.Preconditions;

import rx.Observable;
import rx.Subscriber;
import rx.android.MainThreadSubscription;

/**
 * Emits seekbar progress changes and also forwards them to an optional
 * {@link android.widget.SeekBar.OnSeekBarChangeListener}.
 */
public class SeekBarChangeOnSubscribeWithListener implements Observable.OnSubscribe<Integer> {

	final SeekBar view;
	@Nullable
	final Boolean shouldBeFromUser; // null == don't care
	@Nullable
	final SeekBar.OnSeekBarChangeListener listener; // null == no forwarding

	public SeekBarChangeOnSubscribeWithListener(SeekBar view, @Nullable Boolean shouldBeFromUser, @Nullable SeekBar.OnSeekBarChangeListener listener) {
		this.view = view;
		this.shouldBeFromUser = shouldBeFromUser;
		this.listener = listener;
	}

	@Override
	public void call(final Subscriber<? super Integer> subscriber) {
		// Subscribing must happen on the main thread, since it changes the view's listener.
		Preconditions.checkUiThread();

		SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// When shouldBeFromUser is true, only user drags are emitted; when false, only
				// programmatic changes; when null, both. The forwarding below ignores this filter
				// and the unsubscribed state.
				if (!subscriber.isUnsubscribed() && (shouldBeFromUser == null || shouldBeFromUser == fromUser)) {
					subscriber.onNext(progress);
				}

				if (listener != null) {
					listener.onProgressChanged(seekBar, progress, fromUser);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (listener != null) {
					listener.onStartTrackingTouch(seekBar);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (listener != null) {
					listener.onStopTrackingTouch(seekBar);
				}

			}
		};

		// Replaces any listener already set on the view, so only one subscription can observe it
		// at a time.
		view.setOnSeekBarChangeListener(changeListener);

		subscriber.add(new MainThreadSubscription() {
			@Override
			protected void onUnsubscribe() {
				view.setOnSeekBarChangeListener(null);
			}
		});

		// Emit initial value.
		subscriber.onNext(view.getProgress());
	}
}

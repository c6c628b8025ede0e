package com.fenmetro.huepower.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.SeekBar;

import com.jakewharton.rxbinding.internal.Preconditions;

import rx.Observable;

/**
 * Extended seekbar change observable.
 * It allows also to provide {@link android.widget.SeekBar.OnSeekBarChangeListener}.
 */
public final class RxSeekBarExtension {

	/**
	 * Debounce interval in milliseconds for slider observers. changes() itself does not apply it.
	 */
	public static final Integer SLIDER_DEBOUNCE_MS = 100;

	private RxSeekBarExtension() {
	}

	/**
	 * Create an observable of progress changes for {@code view} which filters by
	 * {@code shouldBeFromUser} and allows to have {@link android.widget.SeekBar.OnSeekBarChangeListener}
	 * at once.
	 * <p>
	 * <em>Warning:</em> The created observable uses {@link android.widget.SeekBar.OnSeekBarChangeListener} to deliver
	 * events. Only one observable can be used for a view at a time.
	 * <p>
	 * <em>Warning:</em> The created observable keeps a strong reference to {@code view}. Unsubscribe
	 * to free this reference.
	 */
	public static Observable<Integer> changes(@NonNull SeekBar view, @Nullable Boolean shouldBeFromUser, @Nullable SeekBar.OnSeekBarChangeListener listener) {
		Preconditions.checkNotNull(view, "view == null");
		// A null shouldBeFromUser emits every change, while true or false keeps only matching
		// ones. The listener receives callbacks only while subscribed.
		return Observable.create(new SeekBarChangeOnSubscribeWithListener(view, shouldBeFromUser, listener));
	}
}

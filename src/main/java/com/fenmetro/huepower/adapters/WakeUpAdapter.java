/*
 * Lists wake-up schedule cards, of which at most one is expanded; openCard stores that card's
 * position, or -1 for none. Holders receive defaultListner, which forwards each event to
 * actionListener only when one is set, so the listener can be set or replaced after holders exist.
 * The ListUpdateCallback methods let list-change notifications be dispatched here. They shift or
 * clear openCard to follow inserts, removals and moves, then forward the matching notify call. The
 * schedules list is read by reference.
 */
package com.fenmetro.huepower.adapters;

import android.support.annotation.NonNull;
import android.support.v7.util.ListUpdateCallback;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmetro.huepower.R;
import com.fenmetro.huepower.adapters.viewholders.WakeUpViewHolder;
import com.fenmetro.huepower.interfaces.ScheduleActionListener;
import com.fenmetro.huesdk.data.schedule.ScheduleData;

import java.util.Collections;
import java.util.List;

public class WakeUpAdapter extends RecyclerView.Adapter<WakeUpViewHolder> implements ListUpdateCallback {
	/**
	 * Used to reach on-screen holders so that open and close can be animated directly.
	 */
	private final RecyclerView recyclerView;
	private final List<ScheduleData> schedules;

	private ScheduleActionListener actionListener;
	/**
	 * Adapter position of the expanded card, or -1 when none is open.
	 */
	private int openCard = -1;

	private ScheduleActionListener defaultListner = new ScheduleActionListener() {

		@Override
		public void onTimeClicked(ScheduleData schedule) {
			if (actionListener != null) {
				actionListener.onTimeClicked(schedule);
			}


		}

		@Override
		public void onEnableChanged(ScheduleData schedule, boolean enabled) {
			if (actionListener != null) {
				actionListener.onEnableChanged(schedule, enabled);
			}
		}

		@Override
		public void onRepeatChanged(ScheduleData schedule, boolean repeat) {
			if (actionListener != null) {
				actionListener.onRepeatChanged(schedule, repeat);
			}
		}

		@Override
		public void onRepeatDaySelected(ScheduleData schedule, int day) {
			if (actionListener != null) {
				actionListener.onRepeatDaySelected(schedule, day);
			}
		}

		@Override
		public void onGraduallyClicked(ScheduleData schedule) {
			if (actionListener != null) {
				actionListener.onGraduallyClicked(schedule);
			}
		}

		@Override
		public void onLightSelectionClicked(ScheduleData schedule) {
			if (actionListener != null) {
				actionListener.onLightSelectionClicked(schedule);
			}
		}

		@Override
		public void onDelete(ScheduleData schedule) {
			if (actionListener != null) {
				actionListener.onDelete(schedule);
			}
		}
	};

	public WakeUpAdapter(RecyclerView recyclerView, @NonNull List<ScheduleData> schedules) {
		this.recyclerView = recyclerView;
		this.schedules = schedules;
	}

	@Override
	public WakeUpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wakeup_row, parent, false);
		// The toggle callback passes the schedule id, so the position is looked up at tap time.
		return new WakeUpViewHolder(view, defaultListner, new WakeUpViewHolder.OpenStateListener() {
			@Override
			public void onToggle(String scheduleId) {
				toggleCard(scheduleId);
			}
		});
	}

	@Override
	public void onBindViewHolder(WakeUpViewHolder holder, int position) {
		ScheduleData schedule = schedules.get(position);
		// Cards bound later, for example after scrolling, take their open state from openCard.
		holder.bind(schedule, openCard == position);
	}

	@Override
	public int getItemCount() {
		return schedules.size();
	}

	public void setActionListener(ScheduleActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public void updateScheduleView(String scheduleId) {
		int position = getSchedulePosition(scheduleId);
		if (position >= 0) {
			// Unknown ids are ignored.
			notifyItemChanged(position);
		}
	}

	public void toggleCard(String scheduleId) {
		int position = getSchedulePosition(scheduleId);
		if (position < 0) {
			return;
		}

		if (openCard == position) {
			RecyclerView.ViewHolder view = recyclerView.findViewHolderForAdapterPosition(position);
			if (view != null) {
				WakeUpViewHolder holder = (WakeUpViewHolder) view;
				holder.closeCard(true);
				openCard = -1;
			}
		} else {
			// The tapped card opens, the previously open card closes, and openCard is updated. For
			// example, with openCard at 2, toggling the schedule at 5 opens holder 5, closes
			// holder 2 and sets openCard to 5.
			RecyclerView.ViewHolder view = recyclerView.findViewHolderForAdapterPosition(position);
			if (view != null) {
				WakeUpViewHolder holder = (WakeUpViewHolder) view;
				holder.openCard(true);
			}

			if (openCard >= 0) {
				view = recyclerView.findViewHolderForAdapterPosition(openCard);
				if (view != null) {
					WakeUpViewHolder holder = (WakeUpViewHolder) view;
					holder.closeCard(true);
				}
			}

			openCard = position;
		}
	}

	private int getSchedulePosition(String scheduleId) {
		// Linear search by id; the first match wins, and -1 is returned when there is none.
		List<ScheduleData> list = Collections.unmodifiableList(schedules);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getId().equals(scheduleId)) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public void onInserted(int position, int count) {
		// An insert at or before the open card shifts it. For example, openCard 3 with 2 rows
		// inserted at 1 becomes 5. When openCard is -1, it stays -1 because positions are never
		// below 0.
		if (position <= openCard) {
			openCard += count;
		}

		notifyItemRangeInserted(position, count);
	}

	@Override
	public void onRemoved(int position, int count) {
		// A removal covering the open card clears it. For example, with openCard 4, removing 2
		// rows at 3 covers rows 3 and 4, giving -1; removing 2 rows at 1 gives 2.
		if (position <= openCard && openCard < position + count) {
			openCard = -1;
		} else if (position <= openCard) {
			openCard -= count;
		}

		notifyItemRangeRemoved(position, count);
	}

	@Override
	public void onMoved(int fromPosition, int toPosition) {
		// For example, with openCard 2, a move from 0 to 4 gives 1, and a move from 5 to 1 gives
		// 3. The openCard >= 0 check keeps -1 from being incremented.
		if (fromPosition == openCard) {
			openCard = toPosition;
		} else if (fromPosition < openCard && toPosition >= openCard) {
			openCard--;
		} else if (fromPosition > openCard && toPosition <= openCard && openCard >= 0) {
			openCard++;
		}

		notifyItemMoved(fromPosition, toPosition);
	}

	@Override
	public void onChanged(int position, int count, Object payload) {
		// The payload is passed through unchanged; changes do not affect openCard.
		notifyItemRangeChanged(position, count, payload);
	}
}

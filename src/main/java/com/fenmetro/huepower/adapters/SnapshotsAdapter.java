/*
 * Feeds a RecyclerView with snapshot rows plus one extra invisible trailing row, and forwards row
 * gestures to a SnapshotActionListener. Binding puts each holder into one of three states:
 * invisible for the last position, a drag-handle layout while drag mode is on, or a normal
 * snapshot row. A normal row's icon is tinted with the snapshot's colours when the snapshot is on
 * for the available lights, and grey otherwise. Drag reordering swaps entries in place in the
 * snapshot list passed to the constructor. While availableLights is null, bound rows keep the
 * image, visibility and icon click listener a previous bind left.
 */
package com.fenmetro.huepower.adapters;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.fragments.toplevel.SnapshotsFragment;
import com.fenmetro.huepower.interfaces.SnapshotActionListener;
import com.fenmetro.huepower.interfaces.lights.SnapshotRefreshListener;
import com.fenmetro.huepower.view.AnalogSlider;
import com.fenmetro.huepower.view.ListItemTouchHelperCallback;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;
import com.fenmetro.huesdk.utils.Logger;

import java.util.Collections;
import java.util.List;

public class SnapshotsAdapter extends RecyclerView.Adapter<SnapshotsAdapter.SnapHolder> implements ListItemTouchHelperCallback.ItemTouchHelperAdapter {

	Logger logger = Logger.create(SnapshotsAdapter.class);
	/**
	 * Held by reference, so getSnaps returns the same list that onItemMove reorders in place.
	 */
	private List<SnapshotData> snaps;
	private List<LightData> availableLights;

	private SnapshotActionListener listener;
	private SnapshotRefreshListener refreshListener;
	private SnapshotsFragment fragment;
	private boolean isDragMode;

	public SnapshotsAdapter(List<SnapshotData> snaps, SnapshotActionListener listener, SnapshotRefreshListener refreshListener) {
		this.snaps = snaps;
		this.listener = listener;
		this.refreshListener = refreshListener;
		// Stable ids are the hash code of each snapshot id, so two snapshots whose ids share a
		// hash code get the same item id.
		setHasStableIds(true);
	}

	@Override
	public long getItemId(int position) {
		// The trailing row sits at index snaps.size(), so it always gets id -1.
		if (position >= snaps.size()) {
			return -1;
		}
		return snaps.get(position).getId().hashCode();
	}

	public List<SnapshotData> getSnaps() {
		return snaps;
	}

	@Override
	public SnapHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.snapshot_row, parent, false);
		return new SnapHolder(view);
	}

	@Override
	public void onBindViewHolder(SnapHolder holder, int position) {
		//Last item is always an invisible trailing row
		if (holder.getAdapterPosition() == getItemCount() - 1) {
			holder.bindAsInvisible();
		} else {
			// Shown again here because a recycled holder may last have been bound as the trailing
			// row, which hid these views.
			holder.name.setVisibility(View.VISIBLE);
			holder.iv.setVisibility(View.VISIBLE);

			SnapshotData snap = snaps.get(holder.getAdapterPosition());
			holder.name.setText(snap.getName());

			if (isDragMode) {
				holder.bindAsDraggable();
			} else {
				holder.bindAsSnapshot(snap);
			}
		}
	}

	@Override
	public int getItemCount() {
		return snaps.size() + 1; //For the invisible trailing row
	}


	@Override
	public void onItemMove(int fromPosition, int toPosition) {
		// A downward move swaps neighbour pairs one step at a time. For example, 1 to 3 swaps
		// (1,2) and then (2,3), so the item lands at 3 and the two rows between shift up by one.
		// If toPosition is the trailing row, the method returns before any swap and before
		// notifyItemMoved.
		if (fromPosition < toPosition) {
			for (int i = fromPosition; i < toPosition; i++) {

				if (toPosition >= snaps.size()) {
					return; //The trailing row is not part of the list and can't be swapped
				}

				Collections.swap(snaps, i, i + 1);
			}
		} else {
			// An upward move works the same way in reverse: 3 to 1 swaps (3,2) and then (2,1).
			for (int i = fromPosition; i > toPosition; i--) {
				Collections.swap(snaps, i, i - 1);
			}
		}

		// Reported only after the list has been reordered, so rebinding reads the new order.
		notifyItemMoved(fromPosition, toPosition);
	}

	/**
	 * @param fragment null to remove the reference
	 */
	public void setFragmentReference(SnapshotsFragment fragment) {
		// Passed along to onStartDrag when a drag begins.
		this.fragment = fragment;
	}

	public void setAvailableLights(List<LightData> lights) {
		this.availableLights = lights;
	}

	public boolean getDragMode() {
		return isDragMode;
	}

	public void setDragMode(boolean enable) {
		// The refresh listener is told first, then notifyDataSetChanged rebinds every row as
		// draggable or as a snapshot.
		isDragMode = enable;

		//Notify
		refreshListener.isDragMode(enable);

		//Refresh list
		notifyDataSetChanged();
	}

	class SnapHolder extends RecyclerView.ViewHolder {

		TextView name;
		ImageView iv;
		AnalogSlider analogSlider;
		ImageView recall;

		SnapHolder(View v) {
			super(v);
			name = (TextView) v.findViewById(R.id.snapshot_name);
			iv = (ImageView) v.findViewById(R.id.snapshotImage);

			analogSlider = (AnalogSlider) v.findViewById(R.id.analogSlider);
			recall = (ImageView) v.findViewById(R.id.snapshot_recall);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		private Bitmap getBitmap(Drawable d) {
			// Rasterizes the drawable at its intrinsic size, so the drawable must have a positive
			// intrinsic width and height for createBitmap to succeed.
			Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			d.draw(canvas);
			return bitmap;
		}

		private Bitmap addGradient(int[] colors, Bitmap src) {
			int w = src.getWidth();
			int h = src.getHeight();

			// Copies src onto a new bitmap, then paints a horizontal gradient over the full width
			// at mid-height. This tints the icon's shape left to right. LinearGradient needs at
			// least two colours, which is why callers duplicate a single colour.
			Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint();

			//Draw bitmap
			canvas.drawBitmap(src, 0, 0, null);

			//OverDraw with gradient
			Shader shader = new LinearGradient(0, h / 2, w, h / 2, colors, null, Shader.TileMode.CLAMP);
			paint.setShader(shader);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); //Gradient is drawn only where the bitmap is opaque
			canvas.drawRect(0, 0, w, h, paint);

			return result;
		}


		/**
		 * Show the invisible trailing row state
		 */
		void bindAsInvisible() {
			// All four views are hidden; the next normal bind makes name and iv visible again in
			// onBindViewHolder.
			name.setVisibility(View.INVISIBLE);
			iv.setVisibility(View.INVISIBLE);
			recall.setVisibility(View.INVISIBLE);
			analogSlider.setVisibility(View.INVISIBLE);

			// Clears the row and icon listeners so that taps on the empty trailing row do nothing.
			initInvisibleOnClicks();

		}

		private void initInvisibleOnClicks() {
			itemView.setOnTouchListener(null);
			itemView.setOnLongClickListener(null);
			iv.setOnClickListener(null);
			recall.setOnClickListener(null);
		}

		/**
		 *  Drag mode, show draggable design
		 */
		void bindAsDraggable() {
			//Utility
			int pad = Helpers.calculatePadding(iv.getContext(), 12);

			//Setup padding
			iv.setPadding(pad, pad, pad, pad);

			//Rearrange icon
			iv.setImageResource(R.drawable.ic_rearrange_white);
			// Tints the rearrange icon white; bindAsSnapshot clears this filter again.
			iv.setColorFilter(Color.WHITE);

			//Adjust analog slider
			analogSlider.setVisibility(View.GONE);

			//Remove recall
			recall.setVisibility(View.GONE);

			initDraggableOnClicks();
		}

		private void initDraggableOnClicks() {
			// Removes the snapshot-mode handlers so presses in drag mode cannot toggle, recall or
			// change brightness.
			iv.setOnClickListener(null);
			analogSlider.setValueListener(null);
			itemView.setOnLongClickListener(null);
			itemView.setOnClickListener(null);
			recall.setOnClickListener(null);

			//Drag
			iv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (listener == null) {
						return false;
					}

					//Notify here
					if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
						listener.onStartDrag(SnapHolder.this, fragment);
					}

					return false;
				}
			});

			itemView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (listener == null) {
						return false;
					}

					//Notify here
					if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
						listener.onStartDrag(SnapHolder.this, fragment);
					}

					return false;
				}
			});
		}

		void bindAsSnapshot(final SnapshotData snap) {

			//Reset image padding
			iv.setPadding(0, 0, 0, 0);

			//Image index is stored in the preferences as "id:index"
			SharedPreferences prefs = HUEApplication.getInstance().getDefaultSharedPreferences();
			// The stored value must hold a colon followed by an integer. For example, "abc:3"
			// splits into index 3, which selects the computer image. The default id+":0" gives
			// index 0, which selects the default image.
			String specificImage = prefs.getString(snap.getId(), snap.getId() + ":0"); //If not specified default to image 0
			int specificDrawIndex = Integer.parseInt(specificImage.split(":")[1]);

			Drawable d = getSnapshotImage(specificDrawIndex, iv.getResources());

			iv.setColorFilter(null);//clear
			// When no light list is set, only the name, padding and colour filter are updated,
			// plus the row listeners below.
			if (availableLights != null) {

				//Snapshot active
				if (snap.isTurnedOn(availableLights)) {

					//Visualize a colored gradient image
					name.setTextColor(Color.WHITE);
					recall.setVisibility(View.VISIBLE);
					analogSlider.setVisibility(View.VISIBLE);

					name.setTextSize(16);


					//Set colors
					int[] colors = snap.getColor();
					Bitmap text;
					// Two or more colours are used as given. A single colour is doubled, so [red]
					// becomes [red, red] and gives a solid red tint. No colours falls back to
					// solid white.
					if (colors.length >= 2) {
						text = addGradient(colors, getBitmap(d));
						iv.setImageBitmap(text);
					} else {
						if (colors.length == 0) {
							text = addGradient(new int[]{Color.WHITE, Color.WHITE}, getBitmap(d));
						} else
							text = addGradient(new int[]{colors[0], colors[0]}, getBitmap(d));
						iv.setImageBitmap(text);
					}

					//SNAP PRESS -> Toggle off
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							if (listener != null) {
								// true means the snapshot is currently on, so the listener toggles
								// it off.
								listener.onToggleSnapshot(snap, true);
							}
						}
					});

					//Setup analog slider for brightness controlled group!
					analogSlider.setAutoFireInterval(750);

					analogSlider.setValueListener(new AnalogSlider.ValueListener() {
						@Override
						public void onValueUpdate(float percentage) {

							if (listener != null) {
								listener.changeSnapshotLightsBrightness(snap, percentage);
							}
						}

						@Override
						public void onStartTracking() {

							// onTracking(true) and onTracking(false) bracket each slider drag for
							// the refresh listener.
							if (refreshListener != null) {
								refreshListener.onTracking(true);
							}
						}

						@Override
						public void onStopTracking() {

							if (refreshListener != null) {
								refreshListener.onTracking(false);
							}
						}
					});

					analogSlider.setReleaseAnimationDuration(400);

				} else {


					//Visualize a grey image
					int color = name.getContext().getResources().getColor(R.color.colorInactive);
					name.setTextColor(color);
					recall.setVisibility(View.GONE);
					analogSlider.setVisibility(View.GONE);

					name.setTextSize(18);


					Bitmap text = addGradient(new int[]{color, color}, getBitmap(d));
					iv.setImageBitmap(text);

					//SNAP PRESS -> Toggle on
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							if (listener != null) {

								listener.onToggleSnapshot(snap, false);
							}
						}
					});

					// Cleared so that a hidden slider left over from a recycled row cannot change
					// this snapshot's brightness.
					analogSlider.setValueListener(null);
				}
			}

			initSnapshotOnClicks();

		}

		/**
		 * These handlers resolve the snapshot from the holder's adapter position at tap time, not
		 * from the bound snap, so they follow reorders. Positions below 0 or at the trailing row
		 * are ignored.
		 */
		private void initSnapshotOnClicks() {
			//Root view
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (listener == null) {
						return;
					}
					if (getAdapterPosition() < 0 || getAdapterPosition() >= snaps.size()) {
						return;
					}

					listener.onItemClick(snaps.get(getAdapterPosition()));
				}
			});

			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {

					if (listener == null) {
						return false;
					}
					if (getAdapterPosition() < 0 || getAdapterPosition() >= snaps.size()) {
						// The long press is still consumed when the position is out of range.
						return true;
					}

					listener.onItemLongClick(SnapshotsAdapter.this, snaps.get(getAdapterPosition()), getAdapterPosition());
					return true;
				}
			});

			//Recall
			recall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener == null) {
						return;
					}
					if (getAdapterPosition() < 0 || getAdapterPosition() >= snaps.size()) {
						return;
					}

					listener.onRecall(snaps.get(getAdapterPosition()));
				}
			});

			//Drag Drop
			itemView.setOnTouchListener(null);
		}

		private Drawable getSnapshotImage(int specificDrawIndex, Resources res) {
			Drawable d;
			// Indexes 1 to 8 pick a specific icon; 0 and any other number fall through to the
			// default snapshot image.
			switch (specificDrawIndex) {
				case 1:
					d = res.getDrawable(R.drawable.ic_yummy_merged);
					break;
				case 2:
					d = res.getDrawable(R.drawable.ic_desk_lamp_merged);
					break;
				case 3:
					d = res.getDrawable(R.drawable.ic_computer_merged);
					break;
				case 4:
					d = res.getDrawable(R.drawable.ic_book_merged);
					break;
				case 5:
					d = res.getDrawable(R.drawable.ic_sofa_merged);
					break;
				case 6:
					d = res.getDrawable(R.drawable.ic_drink_merged);
					break;
				case 7:
					d = res.getDrawable(R.drawable.ic_chair_merged);
					break;
				case 8:
					d = res.getDrawable(R.drawable.ic_game_merged);
					break;
				default:
					d = res.getDrawable(R.drawable.ic_snapshots_merged);
			}
			return d;
		}


	}
}

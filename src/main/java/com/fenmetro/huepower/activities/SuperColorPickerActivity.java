/*
 * Lets the user pick either an RGB color on a wheel or a color temperature on a slider or one of
 * three preset labels, sending each change at once to a single light, a group and/or the active
 * lights. Every input handler updates the shared type and currentColor fields, recomputes showSave
 * and invalidates the menu, so onCreateOptionsMenu shows the save item only after a real change.
 * Saving returns the type and value as the activity result. The toolbar's up button re-sends the
 * incoming value and cancels. The group is fetched asynchronously, so it stays null for a short
 * time after start.
 */
package com.fenmetro.huepower.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.view.ColorTemperatureSlider;
import com.fenmetro.huesdk.data.StateCommandData;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.colors.ColorType;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SuperColorPickerActivity extends BaseActivity {

	/**
	 * Intent extra keys shared with callers; C_TYPE, CURRENT_COLOR and EDIT_POSITION are also
	 * written into the result intent on save.
	 */
	public static final String INITIAL_COLOR = "initial_color";
	public static final String UNIQUE_ID = "unique_id";
	public static final String GROUP_ID = "group_id";
	public static final String IS_EDIT = "is_edit";
	public static final String EDIT_POSITION = "edit_position";
	public static final String CURRENT_COLOR = "current_color";
	public static final String IS_ACTIVE_LIGHTS = "is_active_lights";
	public static final String CT_ONLY = "ct_only";
	public static final String C_TYPE = "type";

	/**
	 * Kelvin values applied by the warm, neutral and cold labels.
	 */
	private static final int COLOR_TEMPERATURE_START_VALUE = 2700;
	private static final int COLOR_TEMPERATURE_MIDDLE_VALUE = 4000;
	private static final int COLOR_TEMPERATURE_END_VALUE = 6000;
	/**
	 * Type tags compared with ColorType.getType() and returned in the result; the type decides
	 * whether a value is a packed color int or a kelvin number.
	 */
	public static final String CT = "CT";
	public static final String RGB = "RGB";

	private static final int MENU_DONE = 1;

	private final Logger logger = Logger.create(SuperColorPickerActivity.class);

	private boolean isActiveLights;
	private String lightId;
	private String groupId;
	private BaseGroup group;
	private int initialColor;
	/**
	 * Holds a color int after a wheel pick and a kelvin value after a slider or preset change;
	 * read together with type on save.
	 */
	private int currentColor;
	private String type;
	private int editPosition;

	private ColorTemperatureSlider colorTemperatureSlider;
	/**
	 * Recomputed by every input handler and read only by onCreateOptionsMenu.
	 */
	private boolean showSave;
	private TextView title;
	private TextView warm;
	private TextView neutral;
	private TextView cold;
	private boolean isEdit;
	private ColorType colorType;
	private TextView kelvinText;

	/**
	 * Exact color values for which the temperature controls are enabled; filled once in onCreate
	 * before the first contains check.
	 */
	private final ArrayList<Integer> colorRing = new ArrayList<Integer>();
	/**
	 * Last integer kelvin from the slider; starting at -1 lets the first update through. Updates
	 * 3000.2 then 3000.7 both truncate to 3000, so the second is dropped.
	 */
	private int previousValue = -1;

	@Override
	protected void onCreate( @Nullable final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		final ColorPickerView colorPickerView = (ColorPickerView) findViewById( R.id.colorPickerView );
		colorTemperatureSlider = (ColorTemperatureSlider) findViewById( R.id.colorTemperatureSlider );
		title = (TextView) findViewById( R.id.colorTempTitle );
		warm = (TextView) findViewById( R.id.colorTempWarm );
		neutral = (TextView) findViewById( R.id.colorTempNeutral );
		cold = (TextView) findViewById( R.id.colorTempCold );
		kelvinText = (TextView) findViewById( R.id.kelvinText );

		// Indexes the status_bar_colors array below, defaulting to 0; -1 or a missing SDK ends the
		// activity before any state is read.
		final int detailType = getIntent().getIntExtra( "detail_type", 0 );
		if( detailType == -1 || hueSDK == null ) {
			finish();
			return;
		}
		final int[] colors = getResources().getIntArray( R.array.status_bar_colors );

		initializeColorRing();

		final Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );

		if( toolbar != null && getSupportActionBar() != null ) {
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );
			getSupportActionBar().setDisplayShowHomeEnabled( true );

			if( Build.VERSION.SDK_INT >= 21 ) {
				// detailType must be a valid index into the colors array here.
				getWindow().setStatusBarColor( colors[detailType] );
				getWindow().setNavigationBarColor( colors[detailType] );
			}

			getSupportActionBar().setTitle( R.string.pick_your_color );

			toolbar.setNavigationOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// restore the initial color on the targets before leaving
					if( colorType != null && !Helpers.isStringEmpty( colorType.getType() ) ) {

						// Light, group and active lights are each checked on their own, so one
						// launch can restore several targets.
						if( !Helpers.isStringEmpty( lightId ) ) {
							if( colorType.getType().equals( RGB ) ) {
								StateCommandData.build( hueSDK )
										.setColor( colorType.getValue() )
										.setTurnedOnIfRequired( true )
										.executeForLights( lightId );
							} else if( colorType.getType().equals( CT ) ) {
								StateCommandData.build( hueSDK )
										.setColorTemperature( colorType.getValue() )
										.setTurnedOnIfRequired( true )
										.executeForLights( lightId );
							}
						}
						if( !Helpers.isStringEmpty( groupId ) && group != null ) {
							if( colorType.getType().equals( RGB ) ) {
								StateCommandData.build( hueSDK )
										.setColor( colorType.getValue() )
										.setTurnedOnIfRequired( true )
										.executeForGroup( group );
							} else if( colorType.getType().equals( CT ) ) {
								StateCommandData.build( hueSDK )
										.setColorTemperature( colorType.getValue() )
										.setTurnedOnIfRequired( true )
										.executeForGroup( group );
							}
						}

						// The RGB restore sends setTurnedOnIfRequired(false) to the active lights,
						// while the CT restore sets no such flag, as in the other CT handlers.
						if( isActiveLights ) {
							if( colorType.getType().equals( RGB ) )
								StateCommandData.build( hueSDK )
										.setColor( colorType.getValue() )
										.setTurnedOnIfRequired( false )
										.executeForActiveLights();
							else if( colorType.getType().equals( CT ) )
								StateCommandData.build( hueSDK )
										.setColorTemperature( colorType.getValue() )
										.executeForActiveLights();
						}
						// Only reached when the incoming type is non-empty; otherwise the up
						// button neither restores nor finishes.
						setResult( Activity.RESULT_CANCELED );
						finish();
					}
				}
			} );
		}

		// The incoming value defaults to -1 when INITIAL_COLOR is absent.
		colorType = new ColorType( getIntent().getStringExtra( C_TYPE ), getIntent().getIntExtra( INITIAL_COLOR, -1 ) );

		if( colorType.getType().equals( CT ) ) {
			// Temperatures above 6500 are capped before display and slider placement, e.g. 7000
			// becomes 6500; the capped value is also what later showSave checks compare against.
			if( colorType.getValue() > 6500 )
				colorType.setValue( 6500 );

			kelvinText.setText( getResources().getString( R.string.kelvin, colorType.getValue() ) );
		}

		final boolean isCTOnly = getIntent().getBooleanExtra( CT_ONLY, false );

		if( !Helpers.isStringEmpty( colorType.getType() ) ) {
			type = colorType.getType();
		}

		findViewById( R.id.detailShade ).setVisibility( isCTOnly ? View.VISIBLE : View.GONE );

		// In CT mode the wheel starts on Color.WHITE while the slider thumb goes to the incoming
		// kelvin.
		if( colorType.getType().equals( RGB ) ) {
			initialColor = colorType.getValue();
		} else if( colorType.getType().equals( CT ) ) {
			initialColor = Color.WHITE;
			colorTemperatureSlider.setThumbPosition( colorType.getValue() );
		}

		// Starting currentColor at the incoming value means a save without changes returns that
		// value unchanged.
		currentColor = colorType.getValue();

		// The temperature controls start enabled only when the wheel's start color is one of the
		// ring values.
		if( colorRing.contains( initialColor ) ) {
			activateSlider();
		} else {
			inactivateSlider();
		}
		// These targets are read after the up-button listener was set; that listener reads the
		// fields at click time, so it still sees them.
		lightId = getIntent().getStringExtra( UNIQUE_ID );
		groupId = getIntent().getStringExtra( GROUP_ID );
		isActiveLights = getIntent().getBooleanExtra( IS_ACTIVE_LIGHTS, false );
		isEdit = getIntent().getBooleanExtra( IS_EDIT, false );

		// Without IS_EDIT, editPosition keeps its default 0 and is never put in the result.
		if( isEdit )
			editPosition = getIntent().getIntExtra( EDIT_POSITION, -1 );

		// get the group from the SDK
		if( !Helpers.isStringEmpty( groupId ) ) {
			getGroupFromSdk();
		}

		// add color chooser listener
		colorPickerView.addOnColorSelectedListener( new OnColorSelectedListener() {
			@Override
			public void onColorSelected( final int selectedColor ) {
				// Save appears when the incoming type was CT, or when the picked color differs
				// from the incoming RGB value; re-picking the same RGB color hides it again.
				showSave = !colorType.getType().equals( RGB ) || colorType.getValue() != selectedColor;
				invalidateOptionsMenu();

				logger.debug( "showSave: " + showSave + " initialColor: " + initialColor + " selectedColor: " + selectedColor );

				// Each wheel pick re-enables or greys out the temperature controls according to
				// ring membership.
				if( colorRing.contains( selectedColor ) ) {
					activateSlider();
				} else {
					inactivateSlider();
				}

				currentColor = selectedColor;
				// Switching type to RGB makes a later save return the wheel color instead of a
				// kelvin value.
				type = RGB;

				if( !Helpers.isStringEmpty( lightId ) ) {
					StateCommandData.build( hueSDK )
							.setColor( selectedColor )
							.setTurnedOnIfRequired( true )
							.executeForLights( lightId );
				}
				// Picks made before getGroupFromSdk delivers the group are not sent to the group.
				if( !Helpers.isStringEmpty( groupId ) && group != null ) {
					StateCommandData.build( hueSDK )
							.setColor( selectedColor )
							.setTurnedOnIfRequired( true )
							.executeForGroup( group );
				}
				if( isActiveLights ) {
					StateCommandData.build( hueSDK )
							.setColor( selectedColor )
							.setTurnedOnIfRequired( false )
							.executeForActiveLights();
				}
			}
		} );

		colorPickerView.setInitialColor( initialColor, false );
		colorTemperatureSlider.setAutoFireInterval( 750 );

		colorTemperatureSlider.setValueListener( new ColorTemperatureSlider.ValueListener() {
			@Override
			public void onValueUpdate( float value ) {

				// The slider reports floats; only a change in the truncated integer kelvin is
				// applied and sent.
				if( previousValue == ( int ) value )
					return;

				previousValue = ( int ) value;
				currentColor = previousValue;
				type = CT;
				kelvinText.setText( getString( R.string.kelvin, ( int ) value ) );

				if( !Helpers.isStringEmpty( lightId ) ) {
					StateCommandData.build( hueSDK )
							.setColorTemperature( ( int ) value )
							.setTurnedOnIfRequired( true )
							.executeForLights( lightId );
				}
				if( !Helpers.isStringEmpty( groupId ) ) {
					StateCommandData.build( hueSDK )
							.setColorTemperature( ( int ) value )
							.setTurnedOnIfRequired( true )
							.executeForGroup( group );
				}
				if( isActiveLights ) {
					StateCommandData.build( hueSDK )
							.setColorTemperature( ( int ) value )
							.executeForActiveLights();
				}

				// Save shows when the incoming type was RGB or the kelvin differs from the
				// incoming one; sliding back to the incoming CT value hides it.
				showSave = !colorType.getType().equals( CT ) || colorType.getValue() != currentColor;
				invalidateOptionsMenu();
			}

			@Override
			public void onStartTracking() {

			}

			@Override
			public void onStopTracking() {

			}
		} );
		warm.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Preset labels do nothing while the slider is inactive; when active they also
				// move the thumb, keeping slider and text in step.
				if( colorTemperatureSlider.isInactive() )
					return;

				currentColor = COLOR_TEMPERATURE_START_VALUE;
				type = CT;
				kelvinText.setText( getString( R.string.kelvin, COLOR_TEMPERATURE_START_VALUE ) );
				colorTemperatureSlider.setThumbPosition( COLOR_TEMPERATURE_START_VALUE );

				if( !Helpers.isStringEmpty( lightId ) ) {
					StateCommandData.build( hueSDK )
							.setColorTemperature( COLOR_TEMPERATURE_START_VALUE )
							.setTurnedOnIfRequired( true )
							.executeForLights( lightId );
				}
				if( !Helpers.isStringEmpty( groupId ) ) {
					StateCommandData.build( hueSDK )
							.setColorTemperature( COLOR_TEMPERATURE_START_VALUE )
							.setTurnedOnIfRequired( true )
							.executeForGroup( group );
				}
				if( isActiveLights ) {
					StateCommandData.build( hueSDK )
							.setColorTemperature( COLOR_TEMPERATURE_START_VALUE )
							.executeForActiveLights();
				}

				// Example: incoming CT 2700 and a warm click give currentColor 2700, so showSave
				// is false.
				showSave = !colorType.getType().equals( CT ) || colorType.getValue() != currentColor;
				invalidateOptionsMenu();
			}
		} );
		neutral.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if( colorTemperatureSlider.isInactive() )
					return;

				currentColor = COLOR_TEMPERATURE_MIDDLE_VALUE;
				type = CT;
				kelvinText.setText( getString( R.string.kelvin, COLOR_TEMPERATURE_MIDDLE_VALUE ) );
				colorTemperatureSlider.setThumbPosition( COLOR_TEMPERATURE_MIDDLE_VALUE );

				if( !Helpers.isStringEmpty( lightId ) ) {
					StateCommandData.build( hueSDK )
							.setColorTemperature( COLOR_TEMPERATURE_MIDDLE_VALUE )
							.setTurnedOnIfRequired( true )
							.executeForLights( lightId );
				}
				if( !Helpers.isStringEmpty( groupId ) ) {
					StateCommandData.build( hueSDK )
							.setColorTemperature( COLOR_TEMPERATURE_MIDDLE_VALUE )
							.setTurnedOnIfRequired( true )
							.executeForGroup( group );
				}
				if( isActiveLights ) {
					StateCommandData.build( hueSDK )
							.setColorTemperature( COLOR_TEMPERATURE_MIDDLE_VALUE )
							.executeForActiveLights();
				}

				// Same rule as the other temperature inputs, here against the 4000 preset.
				showSave = !colorType.getType().equals( CT ) || colorType.getValue() != currentColor;
				invalidateOptionsMenu();
			}
		} );
		cold.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if( colorTemperatureSlider.isInactive() )
					return;

				currentColor = COLOR_TEMPERATURE_END_VALUE;
				type = CT;
				kelvinText.setText( getString( R.string.kelvin, COLOR_TEMPERATURE_END_VALUE ) );
				colorTemperatureSlider.setThumbPosition( COLOR_TEMPERATURE_END_VALUE );

				if( !Helpers.isStringEmpty( lightId ) ) {
					StateCommandData.build( hueSDK )
							.setColorTemperature( COLOR_TEMPERATURE_END_VALUE )
							.setTurnedOnIfRequired( true )
							.executeForLights( lightId );
				}
				if( !Helpers.isStringEmpty( groupId ) ) {
					StateCommandData.build( hueSDK )
							.setColorTemperature( COLOR_TEMPERATURE_END_VALUE )
							.setTurnedOnIfRequired( true )
							.executeForGroup( group );
				}
				if( isActiveLights ) {
					StateCommandData.build( hueSDK )
							.setColorTemperature( COLOR_TEMPERATURE_END_VALUE )
							.executeForActiveLights();
				}
				// Same rule again, here against the 6000 preset.
				showSave = !colorType.getType().equals( CT ) || colorType.getValue() != currentColor;
				invalidateOptionsMenu();
			}
		} );
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_super_color_picker;
	}

	/**
	 * Loads the group from the SDK cache on a new thread and stores it on the main thread, so the
	 * group field is only written on the UI thread; no error callback is supplied.
	 */
	private void getGroupFromSdk() {
		hueSDK.getCacheManager().getGroupByUniqueId( groupId )
				.subscribeOn( Schedulers.newThread() )
				.observeOn( AndroidSchedulers.mainThread() )
				.subscribe( new Action1<BaseGroup>() {
					@Override
					public void call( BaseGroup baseGroup ) {
						group = baseGroup;
					}
				} );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Called again after each invalidateOptionsMenu, so the save item appears or disappears
		// with the current showSave value.
		if( showSave ) {
			menu.add( Menu.NONE, MENU_DONE, Menu.NONE, R.string.save )
					.setIcon( R.drawable.ic_check )
					.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch( item.getItemId() ) {
			case MENU_DONE:
				// The result carries the last chosen type and value; the edit position is added
				// only for edits launched with a position other than -1.
				Intent intent = new Intent();
				intent.putExtra( C_TYPE, type );
				intent.putExtra( CURRENT_COLOR, currentColor );
				if( isEdit && editPosition != -1 )
					intent.putExtra( EDIT_POSITION, editPosition );

				setResult( Activity.RESULT_OK, intent );
				finish();
		}
		return super.onOptionsItemSelected( item );
	}

	/**
	 * Disables the slider and greys out its title, the three preset labels and the kelvin text.
	 */
	private void inactivateSlider() {
		colorTemperatureSlider.inactivate();
		title.setTextColor( getResources().getColor( R.color.colorInactive ) );
		warm.setTextColor( getResources().getColor( R.color.colorInactive ) );
		neutral.setTextColor( getResources().getColor( R.color.colorInactive ) );
		cold.setTextColor( getResources().getColor( R.color.colorInactive ) );
		kelvinText.setTextColor( getResources().getColor( R.color.colorInactive ) );
	}

	/**
	 * Enables the slider and sets the same five labels to white.
	 */
	private void activateSlider() {
		colorTemperatureSlider.activate();
		title.setTextColor( Color.WHITE );
		warm.setTextColor( Color.WHITE );
		neutral.setTextColor( Color.WHITE );
		cold.setTextColor( Color.WHITE );
		kelvinText.setTextColor( Color.WHITE );
	}

	/**
	 * Ring membership uses exact integer equality, so a color one step off a listed value leaves
	 * the temperature controls disabled.
	 */
	private void initializeColorRing() {
		colorRing.add( -1 );
		colorRing.add( -726785 );
		colorRing.add( -5889 );
		colorRing.add( -5900 );
		colorRing.add( -5912 );
		colorRing.add( -24 );
		colorRing.add( -2840 );
		colorRing.add( -720920 );
		colorRing.add( -1507352 );
		colorRing.add( -1507340 );
		colorRing.add( -1507329 );
		colorRing.add( -1510145 );
		colorRing.add( -1513217 );
		colorRing.add( -1912321 );
		colorRing.add( -1060353 );
		colorRing.add( -142849 );
		colorRing.add( -11802 );
		colorRing.add( -11788 );
		colorRing.add( -11816 );
		colorRing.add( -6447 );
		colorRing.add( -10031 );
		colorRing.add( -131119 );
		colorRing.add( -2863 );
		colorRing.add( -1048623 );
		colorRing.add( -1900591 );
		colorRing.add( -2818095 );
		colorRing.add( -3014691 );
		colorRing.add( -3014677 );
		colorRing.add( -3014663 );
		colorRing.add( -3016193 );
		colorRing.add( -3019777 );
		colorRing.add( -3023361 );
		colorRing.add( -2829825 );
	}
}

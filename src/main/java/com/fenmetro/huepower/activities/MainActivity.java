/*
 * Hosts the main screen: a bottom navigation bar drives a view pager of top-level fragments, and a
 * floating action button changes its icon and action with the selected page. The activity builds
 * listener objects for lights, groups and snapshots before it creates the pager adapter, which
 * hands them to the fragments. Those callbacks turn taps, toggles and brightness gestures into
 * commands sent through the inherited hueSDK. A long press opens a bottom sheet with rename,
 * rearrange and delete actions, and rearranging puts one list into a drag mode whose flag, adapter
 * reference and FAB icon are changed together. Leaving drag mode, through the FAB or a tab switch,
 * stores the new order in the SDK's cache manager.
 */
package com.fenmetro.huepower.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager;
import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.detail.ActiveLightDetailActivity;
import com.fenmetro.huepower.activities.detail.GroupDetailActivity;
import com.fenmetro.huepower.activities.detail.LightDetailActivity;
import com.fenmetro.huepower.adapters.BaseBottomSheetAdapter;
import com.fenmetro.huepower.adapters.GroupsAdapter;
import com.fenmetro.huepower.adapters.HUEPagerAdapter;
import com.fenmetro.huepower.adapters.LightsAdapter;
import com.fenmetro.huepower.adapters.SnapshotsAdapter;
import com.fenmetro.huepower.fragments.NameAndIconChooserDialogFragment;
import com.fenmetro.huepower.fragments.toplevel.BaseFragment;
import com.fenmetro.huepower.fragments.toplevel.GroupsFragment;
import com.fenmetro.huepower.fragments.toplevel.LightsFragment;
import com.fenmetro.huepower.fragments.toplevel.SchedulesFragment;
import com.fenmetro.huepower.fragments.toplevel.SnapshotsFragment;
import com.fenmetro.huepower.interfaces.BottomSheetActionListener;
import com.fenmetro.huepower.interfaces.SnapshotActionListener;
import com.fenmetro.huepower.interfaces.groups.GroupActionListener;
import com.fenmetro.huepower.interfaces.lights.LightActionListener;
import com.fenmetro.huesdk.data.StateCommandData;
import com.fenmetro.huesdk.data.group.AllLightsGroupData;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;

import java.util.List;

public class MainActivity extends BaseActivity
{
   /**
    * Preference key written true on every resume and false on destroy, so it stays true while the
    * activity is paused or stopped; it is public so other code can read the same key.
    */
   public static final String ACTIVE = "active";

   /**
    * Type codes for showBottomSheetDialog; each switch there tests only the group and snapshot
    * codes and sends every other value to its default branch, which handles lights.
    */
   public static final int BOTTOM_SHEET_LIGHT    = 1;
   public static final int BOTTOM_SHEET_GROUP    = 2;
   public static final int BOTTOM_SHEET_SNAPSHOT = 3;

   /**
    * Fragment of the page now shown; it is read from the pager adapter at the end of onCreate and
    * after each tab change, and it is told willBeHidden and willBeDisplayed around each switch.
    */
   private BaseFragment currentFragment;

   /**
    * Per-tab colours read from resources and indexed by tab position to tint the status bar mock,
    * so the array needs an entry for every tab position.
    */
   private int[]                        tabColors;
   private HUEPagerAdapter              adapter;
   private AHBottomNavigationViewPager  viewPager;
   private AHBottomNavigation           bottomNavigation;
   private FloatingActionButton         floatingActionButton;
   private SnapshotActionListener       snapshotActionListener;
   private LightActionListener          lightActionListener;
   private GroupActionListener          groupActionListener;

   /**
    * View drawn under the translucent status bar; it is looked up only on Lollipop and newer and
    * stays null below that, and every use sits behind the same version check.
    */
   private View statusBarMock;
   /**
    * Drag-mode flags: while one is set, that list starts drags on request and the FAB acts as a
    * done button; the snapshot listener also ignores recall, click and long press while its flag
    * is set.
    */
   private boolean isLightDragMode;
   private boolean isGroupDragMode;
   private boolean isSnapshotDragMode;
   /**
    * Adapters captured from the most recent long press on each list; the setXDragMode methods call
    * straight into them, so they rely on a long press on that list having happened first.
    */
   private LightsAdapter    lightsAdapter;
   private GroupsAdapter    groupsAdapter;
   private SnapshotsAdapter snapshotsAdapter;

   @Override
   protected void onResume() {
      super.onResume();
      HUEApplication.getInstance().getDefaultSharedPreferences().edit().putBoolean(ACTIVE, true).apply();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      HUEApplication.getInstance().getDefaultSharedPreferences().edit().putBoolean(ACTIVE, false).apply();
   }

   @Override
   protected void onCreate( final @Nullable Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      bottomNavigation     = (AHBottomNavigation) findViewById( R.id.bottom_navigation );
      viewPager            = (AHBottomNavigationViewPager) findViewById( R.id.view_pager );
      floatingActionButton = (FloatingActionButton) findViewById( R.id.floating_action_button );
      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
         statusBarMock = findViewById( R.id.statusbarMock );

      tabColors = getResources().getIntArray( R.array.tab_colors );
      // Tabs come from the menu resource, and the adapter pairs each one with its colour from
      // tabColors.
      AHBottomNavigationAdapter navigationAdapter = new AHBottomNavigationAdapter( this, R.menu.main_navigation_items );
      navigationAdapter.setupWithBottomNavigation( bottomNavigation, tabColors );

      // Hands the FAB to the navigation bar so the bar's behaviour manages it along with the bar,
      // whose translation on scroll is enabled below.
      bottomNavigation.manageFloatingActionButtonBehavior( floatingActionButton );
      bottomNavigation.setTranslucentNavigationEnabled( true );

      bottomNavigation.setTitleState( AHBottomNavigation.TitleState.SHOW_WHEN_ACTIVE );
      bottomNavigation.setAccentColor( Color.RED );
      bottomNavigation.setColored( true );
      bottomNavigation.setAccentColor( Color.WHITE );
      bottomNavigation.setInactiveColor( Color.WHITE );
      bottomNavigation.setBehaviorTranslationEnabled( true );

      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
      {
         // Sizes the mock to the system status bar height, which is 0 if the dimension is not
         // found, and paints it with the first tab's colour to match the initially selected page.
         CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) statusBarMock.getLayoutParams();
         layoutParams.height = getStatusBarHeight();
         statusBarMock.setLayoutParams( layoutParams );
         statusBarMock.setBackgroundColor( tabColors[ 0 ] );
      }

      bottomNavigation.setOnTabSelectedListener(   new AHBottomNavigation.OnTabSelectedListener()
      {
         @Override
         public boolean onTabSelected( final int position, final boolean wasSelected )
         {
            // Light drag mode is ended before the wasSelected check, so even tapping the current
            // tab again ends it and saves the light order; group and snapshot drag modes end only
            // on a real tab change.
            if( isLightDragMode )
            {
               setLightDragMode( false );
               floatingActionButton.setImageResource( R.drawable.ic_snapshot );
            }

            // Fills currentFragment lazily in case the adapter had no fragment to report when
            // onCreate asked.
            if( currentFragment == null )
               currentFragment = adapter.getCurrentFragment();

            // Tapping the tab that is already shown stops here and still reports the selection as
            // handled.
            if( wasSelected )
               return true;

            if( isGroupDragMode )
               setGroupDragMode( false );
            if( isSnapshotDragMode )
               setSnapshotDragMode( false );

            // The old fragment is notified before the pager moves, while it is still the current
            // page.
            if( currentFragment != null )
               currentFragment.willBeHidden();

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
               statusBarMock.setBackgroundColor( tabColors[ position ] );

            // Positions 1 to 3 get a plus icon, position 0 the snapshot icon, and any other
            // position hides the FAB; for example, switching to tab 2 shows a plus, replays the
            // fab_in animation and colours the status bar with tabColors[2].
            switch( position )
            {
               case 1:
               case 2:
               case 3:
                  floatingActionButton.setImageResource( R.drawable.ic_plus );

                  floatingActionButton.setVisibility( View.VISIBLE );
                  animateFAB( true );
                  break;

               case 0:
                  floatingActionButton.setImageResource( R.drawable.ic_snapshot );

                  floatingActionButton.setVisibility( View.VISIBLE );
                  animateFAB( true );
                  break;
               default:
                  floatingActionButton.setVisibility( View.GONE );
                  animateFAB( false );
                  break;
            }

            // Jumps without smooth scrolling; currentFragment is read again after the jump, so the
            // fragment told willBeDisplayed is the one the adapter reports once the page has
            // changed.
            viewPager.setCurrentItem( position, false );

            currentFragment = adapter.getCurrentFragment();
            currentFragment.willBeDisplayed();

            return true;
         }
      }  );

      floatingActionButton.setOnClickListener( new View.OnClickListener()
      {
          @Override
          public void onClick( final View view )
          {
             // Action by page: 1 is treated as groups, 2 as snapshots, 3 as schedules and anything
             // else as lights. On the group, snapshot and light pages a tap in drag mode means
             // done: it sets an icon and clears the flag, which also saves the new order.
             switch( viewPager.getCurrentItem() )
             {
                case 1:
                   if( isGroupDragMode )
                   {
                      floatingActionButton.setImageResource( R.drawable.ic_plus );
                      setGroupDragMode( false );
                   }
                   else
                      createGroup();
                   break;
                case 2:
                   if( isSnapshotDragMode )
                   {
                      floatingActionButton.setImageResource( R.drawable.ic_snapshot );
                      setSnapshotDragMode( false );
                   }
                   else
                      createSnapshot( 2, true );
                   break;
                case 3:
                   // The cast relies on page 3 holding a SchedulesFragment, which then handles the
                   // tap itself.
                   SchedulesFragment fragment = (SchedulesFragment) adapter.getCurrentFragment();
                   fragment.onFABClick();
                   break;
                default:
                   if( isLightDragMode )
                   {
                      floatingActionButton.setImageResource( R.drawable.ic_snapshot );
                      setLightDragMode( false );
                   }
                   else
                      createSnapshot( 0, false );
                   break;
             }
          }

          // Opens SnapshotCreateActivity in create mode, passing a colour index and an empty_list
          // flag as extras; the snapshots page passes 2 and true, the default lights page 0 and
          // false.
          private void createSnapshot( final int statusBarColor, final boolean emptyList )
          {
             Intent intent = new Intent( MainActivity.this, SnapshotCreateActivity.class );
             intent.putExtra( "is_snapshot_edit", false );
             intent.putExtra( "status_bar_color", statusBarColor );
             intent.putExtra( "empty_list", emptyList );
             startActivity( intent );
          }

          // Opens the same creation activity with is_group set and colour index 1, the index of
          // the groups page.
          private void createGroup()
          {
             Intent intent = new Intent( MainActivity.this, SnapshotCreateActivity.class );
             intent.putExtra( "status_bar_color", 1 );
             intent.putExtra( "is_group", true );
             startActivity( intent );
          }
       }                );

       // The listeners must exist before the adapter is built because the adapter receives the
       // three listener fields; in the other order it would get nulls.
       initListeners();
       // Keeps fragments within five pages of the current one alive, so the tab pages are not
       // destroyed and rebuilt when switching tabs.
       viewPager.setOffscreenPageLimit( 5 );
       adapter = new HUEPagerAdapter( getSupportFragmentManager(), lightActionListener, groupActionListener, snapshotActionListener );
       viewPager.setAdapter( adapter );
       currentFragment = adapter.getCurrentFragment();
    }

    private void initListeners()
    {
       initLightActionListener();
       initGroupActionListener();
       initSnapshotActionListener();
    }

    private void initSnapshotActionListener()
    {
       snapshotActionListener = new SnapshotActionListener()
       {
          @Override
          public void onRecall( final SnapshotData data )
          {
             // Recall is skipped while rearranging, so touches during a drag don't change the
             // lights.
             if( !isSnapshotDragMode )
                hueSDK.recallSnapshot( data );
          }

          @Override
          public void onToggleSnapshot( final SnapshotData data, final boolean isOn )
          {
             // isOn is taken as the snapshot's current state: when it is on, each of its lights is
             // switched off with its own command, one per light; otherwise the whole snapshot is
             // recalled.
             if( isOn )
             {
                final List<LightData> lights = data.getLights();
                for( int i = 0; i < lights.size(); i++ )
                {
                   final StateCommandData stateCommandData = StateCommandData.build( hueSDK );
                   stateCommandData.setTurnedOn( false ).
                         executeForLights( lights.get( i ).getUniqueId() );
                }
             }
             else
                hueSDK.recallSnapshot( data );
          }

          @Override
          public void onStartDrag( final RecyclerView.ViewHolder holder, final SnapshotsFragment fragment )
          {
             // Drags start only in drag mode, using the touch helper owned by the fragment that
             // holds the row.
             if( isSnapshotDragMode )
                fragment.getTouchHelper().startDrag( holder );
          }

          @Override
          public void onItemClick( final SnapshotData data )
          {
             if( !isSnapshotDragMode )
             {
                // Recalls the snapshot before opening its editor, so the lights show the stored
                // state while it is being edited.
                hueSDK.recallSnapshot( data );
                Intent intent = new Intent( MainActivity.this, SnapshotCreateActivity.class );
                intent.putExtra( "is_snapshot_edit", true );
                intent.putExtra( "snapshot_id", data.getId() );
                startActivity( intent );
             }
          }

          @Override
          public void onItemLongClick( final SnapshotsAdapter adapter, final SnapshotData data, final int position )
          {
             if( !isSnapshotDragMode )
             {
                // Keeps the adapter so setSnapshotDragMode can reach it if Rearrange is picked
                // from the sheet.
                snapshotsAdapter = adapter;
                showBottomSheetDialog( BOTTOM_SHEET_SNAPSHOT, null, null, data );
             }
          }

          @Override
          public void changeSnapshotLightsBrightness( final SnapshotData data, final float delta )
          {
             // The delta is scaled by 0.2, so a delta of 1.0 changes brightness by 0.2 and -0.5
             // changes it by -0.1; only the snapshot's lights reported by getTurnedOnLightIds are
             // addressed.
             final StateCommandData stateCommandData = StateCommandData.build( hueSDK );
             stateCommandData.
                   setDeltaBrightness( delta * 0.2f ).
                   setTurnedOnIfRequired( false ).
                   executeForLights( data.getTurnedOnLightIds().toArray( new String[ 0 ] ) );
          }
       };
    }

    /**
     * Builds and shows a sheet of actions for one item; type chooses which of lightData, baseGroup
     * or snapshotData the actions use, and callers pass null for the other two. The listener
     * closes over these arguments and the dialog so each action can dismiss the sheet.
     */
    private void showBottomSheetDialog( final int type, final LightData lightData, final BaseGroup baseGroup, final SnapshotData snapshotData )
    {
       final BottomSheetDialog dialog = new BottomSheetDialog( MainActivity.this );
       final BottomSheetActionListener bottomSheetActionListener = new BottomSheetActionListener()
       {
           @Override
           public void onRename()
           {
              // Snapshot and group renames use the name-and-icon chooser, while lights go to
              // showRenameDialog.
              switch( type )
              {
                 case BOTTOM_SHEET_SNAPSHOT:
                    showNameAndIconChooserDialog( true, true, snapshotData.isPublic(), snapshotData.getId(), snapshotData.getName() );
                    break;
                 case BOTTOM_SHEET_GROUP:
                    showNameAndIconChooserDialog( false, true, false, baseGroup.getUniqueId(), baseGroup.getName() );
                    break;
                 default:
                    showRenameDialog( lightData, null );
                    break;
              }

              dialog.dismiss();
           }

           // Packs the chooser's arguments: is_snapshot and is_group are always opposite, and the
           // id and name go under snapshot_ or group_ keys by kind; isPublic is stored only for
           // snapshots, so the group caller's false is never read.
           private void showNameAndIconChooserDialog( final boolean isSnapshot, final boolean isRename, final boolean isPublic, final String id, final String name )
           {
              final Bundle          bundle   = new Bundle();
              bundle.putBoolean( "is_snapshot", isSnapshot );
              bundle.putBoolean( "is_group", !isSnapshot );
              if( isSnapshot )
              {
                 bundle.putBoolean( "is_public", isPublic );
                 bundle.putBoolean( "is_snapshot_rename", isRename );
                 bundle.putString( "snapshot_id", id );
                 bundle.putString( "snapshot_name", name );
              }
              else
              {
                 bundle.putBoolean( "is_group_rename", isRename );
                 bundle.putString( "group_id", id );
                 bundle.putString( "group_name", name );
              }

              final FragmentManager              fragmentManager = MainActivity.this.getSupportFragmentManager();
              final NameAndIconChooserDialogFragment snc             = new NameAndIconChooserDialogFragment();
              snc.setArguments( bundle );
              snc.show( fragmentManager, "snc" );
           }

          @Override
          public void onRearrange()
          {
             // Turns on drag mode for this item's list; the matching adapter field was set by the
             // long press that opened this sheet.
             switch( type )
             {
                case BOTTOM_SHEET_SNAPSHOT:
                   setSnapshotDragMode( true );
                   break;
                case BOTTOM_SHEET_GROUP:
                   setGroupDragMode( true );
                   break;
                default:
                   setLightDragMode( true );
                   break;
             }

             dialog.dismiss();
          }

          @Override
          public void onDelete()
          {
             // The all-lights group cannot be deleted
             if(      type == BOTTOM_SHEET_GROUP && baseGroup instanceof AllLightsGroupData )
                return;

             showDeleteConfirmationDialog( type );
             dialog.dismiss();
          }

          // The title follows the type, and nothing is deleted unless OK is pressed; the OK
          // handler deletes the captured snapshot or group object, or the light by its unique id.
          private void showDeleteConfirmationDialog( final int type )
          {
             final AlertDialog.Builder builder = new AlertDialog.Builder( MainActivity.this );
             switch( type )
             {
                case BOTTOM_SHEET_SNAPSHOT:
                   builder.setTitle( R.string.delete_snapshot );
                   break;
                case BOTTOM_SHEET_GROUP:
                   builder.setTitle( R.string.delete_group );
                   break;
                default:
                   builder.setTitle( R.string.delete_light );
                   break;
             }

             builder.setMessage( R.string.delete_confirm );
             builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
             {
                @Override
                public void onClick( final DialogInterface dialogInterface, final int which )
                {
                   switch( type )
                   {
                      case BOTTOM_SHEET_SNAPSHOT:
                         hueSDK.deleteSnapshot( snapshotData );
                         break;
                      case BOTTOM_SHEET_GROUP:
                         hueSDK.deleteGroup( baseGroup );
                         break;
                      default:
                         hueSDK.deleteLight( lightData.getUniqueId() );
                         break;
                   }
                }
             }                  );

             // Cancel only closes the confirmation dialog.
             builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
             {
                @Override
                public void onClick( final DialogInterface dialogInterface, final int which )
                {
                   dialogInterface.dismiss();
                }
             }                    ).show();
          }
       };

       // The sheet's content is a list of actions from BaseBottomSheetAdapter, which reports taps
       // to the listener above.
       final BaseBottomSheetAdapter adapter = new BaseBottomSheetAdapter( bottomSheetActionListener );
       final View bottomSheetView           = View.inflate( MainActivity.this, R.layout.bottom_sheet, null );
       final RecyclerView recyclerView      = (RecyclerView) bottomSheetView.findViewById( R.id.recycler_view );
       recyclerView.setHasFixedSize( true );
       recyclerView.setLayoutManager( new LinearLayoutManager( MainActivity.this ) );
       recyclerView.setAdapter( adapter );
       dialog.setContentView( bottomSheetView );
       dialog.show();
    }

    private void initGroupActionListener()
    {
       groupActionListener = new GroupActionListener()
       {
          @Override
          public void onItemClick( final BaseGroup baseGroup, final View view )
          {
             // Opens group detail with detail_type 1 and the group's unique id; unlike snapshots,
             // this is not blocked in drag mode.
             Intent intent = new Intent( MainActivity.this, GroupDetailActivity.class );
             intent.putExtra( "detail_type", 1 );
             intent.putExtra( "group_id", baseGroup.getUniqueId() );
             startActivity( intent );
          }

          @Override
          public void onStartDrag( final RecyclerView.ViewHolder holder, final GroupsFragment fragment )
          {
             if( isGroupDragMode )
             {
                // Starts the drag and then rebuilds the options menu.
                fragment.getTouchHelper().startDrag( holder );
                invalidateOptionsMenu();
             }
          }

          @Override
          public void onToggleGroup( final BaseGroup baseGroup )
          {
             // The snackbar only warns when the group has an inactive light; the command below is
             // still sent.
             if( Helpers.groupHasInactiveLight( baseGroup ) )
                showGroupUnreachableSnackBar();

             final StateCommandData data = StateCommandData.build( hueSDK );
             // The group is switched off only when isAllOn reports true; otherwise it is switched
             // on, even if some of its lights are already on.
             data.setTurnedOn( !baseGroup.isAllOn() ).executeForGroup( baseGroup );
          }

          @Override
          public void onItemLongClick( final GroupsAdapter adapter, final BaseGroup baseGroup, final int position )
          {
             // Keeps the adapter for setGroupDragMode in case Rearrange is chosen.
             groupsAdapter = adapter;
             showBottomSheetDialog( BOTTOM_SHEET_GROUP, null, baseGroup, null );
          }

          @Override
          public void onGroupBrightnessChange( final BaseGroup baseGroup, final float brightness, final boolean turnOnIfRequired, final boolean turnOff )
          {
             final StateCommandData data = StateCommandData.build( hueSDK );
             // Brightness is sent first, with turn-on-if-required; when turnOff is set, a second,
             // separate command then switches the group off, in that order.
             data.setBrightness( brightness ).setTurnedOnIfRequired( turnOnIfRequired ).executeForGroup( baseGroup );
             if( turnOff )
             {
                final StateCommandData data2 = StateCommandData.build( hueSDK );
                data2.setTurnedOn( false ).executeForGroup( baseGroup );
             }
          }
       };
    }

    private void initLightActionListener()
    {
       lightActionListener = new LightActionListener()
       {
           @Override
           public void onItemClick( final LightData lightData, final View view )
           {
              // Calls breathLight on the light with false, then opens the light detail page with
              // detail_type 0 and the light's unique id.
              hueSDK.breathLight( lightData.getUniqueId(), false );
              Intent intent = new Intent( MainActivity.this, LightDetailActivity.class );
              intent.putExtra( "detail_type", 0 );
              intent.putExtra( "unique_id", lightData.getUniqueId() );
              startActivity( intent );
           }

           @Override
           public void onStartDrag( final RecyclerView.ViewHolder holder, final LightsFragment fragment )
           {
              if( isLightDragMode )
                 fragment.getTouchHelper().startDrag( holder );
           }

           @Override
           public void onToggleLight( final LightData lightData )
           {
              final StateCommandData data = StateCommandData.build( hueSDK );
              // Sends the opposite of the light's current isTurnedOn state.
              data.setTurnedOn( !lightData.isTurnedOn() ).executeForLights( lightData.getUniqueId() );
           }

           @Override
           public void onTurnOff( final LightData lightData )
           {
              final StateCommandData data = StateCommandData.build( hueSDK );
              data.setTurnedOn( false ).executeForLights( lightData.getUniqueId() );
           }

           @Override
           public void onItemLongClick( final LightsAdapter adapter, final LightData lightData, final int position )
           {
              lightsAdapter = adapter;
              showBottomSheetDialog( BOTTOM_SHEET_LIGHT, lightData, null, null );
           }

           @Override
           public void onLightBrightnessChange( final String uniqueId, final float brightness, final boolean turnOnIfRequired, final boolean turnOff )
           {
              final StateCommandData data = StateCommandData.build( hueSDK );
              // Same two-step pattern as the group version: brightness first, then a separate off
              // command when turnOff is set.
              data.setBrightness( brightness ).setTurnedOnIfRequired( turnOnIfRequired ).executeForLights( uniqueId );
              if( turnOff )
              {
                 final StateCommandData data2 = StateCommandData.build( hueSDK );
                 data2.setTurnedOn( false ).executeForLights( uniqueId );
              }
           }

           @Override
           public void onTracking( final boolean isTracking )
           {

           }

           @Override
           public void changeActiveLightsBrightness( final float delta )
           {
              StateCommandData stateCommandData = StateCommandData.build( hueSDK );
              // Uses the same 0.2 scale as snapshots, so a delta of 0.5 becomes 0.1, applied to
              // every active light.
              stateCommandData.setDeltaBrightness( delta * 0.2f ).setTurnedOnIfRequired( false ).executeForActiveLights();
           }

           @Override
           public void onToggleAllLightsGroup( final BaseGroup baseGroup, final boolean isOn )
           {
              // Lowest brightness among reachable lights; very dim groups are switched on at a quarter brightness
              short minBrightness = 255;
              for( LightData lightData : baseGroup.getLights() )
              {
                if( lightData.isReachable() && minBrightness > lightData.getBrightness() )
                    minBrightness = lightData.getBrightness();
              }

              // Example: with all lights off and reachable brightnesses 1 and 180, minBrightness
              // is 1, so the group comes on at 0.25; with 40 and 180 it is only turned on. If any
              // light is on, the group is switched off whatever the brightness, and with no
              // reachable lights minBrightness stays 255 and the group is simply turned on.
              if( baseGroup.isAnyOn() )
              {
                 StateCommandData data = StateCommandData.build( hueSDK );
                 data.setTurnedOn( false ).executeForGroup( baseGroup );
              }
              else if( minBrightness < 3 )
              {
                 StateCommandData data = StateCommandData.build( hueSDK );
                 data.setBrightness( 0.25F ).setTurnedOnIfRequired( true ).executeForGroup( baseGroup );
              }
              else
              {
                 StateCommandData data = StateCommandData.build( hueSDK );
                 data.setTurnedOn( true ).executeForGroup( baseGroup );
              }
           }

           @Override
           public void addLightToGroup( final LightData lightData, final boolean addLight )
           {

           }

           @Override
           public void onActiveLightsDetailClick()
           {
              // Opens the active-lights detail page with detail_type 2 and colour index 0.
              final Intent intent = new Intent( MainActivity.this, ActiveLightDetailActivity.class );
              intent.putExtra( "detail_type", 2 );
              intent.putExtra( "status_bar_color", 0 );
              startActivity( intent );
           }

           @Override
           public void onUnreachableClick()
           {
              // Anchored to the bottom navigation so it shows above the bar, with the app's own
              // background and text colours.
              final Snackbar snackbar = Snackbar.make( bottomNavigation, R.string.light_unreachable, Snackbar.LENGTH_SHORT );
              snackbar.getView().setBackgroundColor( getResources().getColor( R.color.colorPrimaryDark ) );
              final TextView text = (TextView) snackbar.getView().findViewById( R.id.snackbar_text );
              text.setTextColor(   getResources().getColor( R.color.snackbarText ) );
              snackbar.show();
           }
        };
    }

    public AHBottomNavigation getBottomNavigation() {
        return bottomNavigation;
    }

    /**
     * Only animates; the FAB becomes GONE when the fab_out animation ends.
     */
    public void hideFAB()
    {
       animateFAB( false );
    }

    public void showFAB()
    {
       // Visibility is set first because an earlier hide leaves the FAB GONE, and the in-animation
       // would not be seen otherwise.
       floatingActionButton.setVisibility( View.VISIBLE );
       animateFAB( true );
    }

    /**
     * Loads a fresh animation on every call: showing uses fab_in with an overshoot interpolator,
     * hiding uses fab_out with a linear-out-slow-in one.
     */
    private void animateFAB( final boolean show )
    {
       if( show )
       {
          Animation fabIn = AnimationUtils.loadAnimation( MainActivity.this, R.anim.fab_in );
          fabIn.setInterpolator( new OvershootInterpolator() );
          fabIn.setAnimationListener( new Animation.AnimationListener()
          {
             @Override
             public void onAnimationStart( final Animation animation )
             {

             }

             @Override
             public void onAnimationEnd( final Animation animation )
             {
                // Starts a property animator with only an interpolator set, right after the
                // in-animation ends.
                MainActivity.this.floatingActionButton.animate().setInterpolator( new LinearOutSlowInInterpolator() ).start();
             }

             @Override
             public void onAnimationRepeat( final Animation animation )
             {

             }
          }
                                     );

          floatingActionButton.startAnimation( fabIn );
       }
       else
       {
          Animation fabOut = AnimationUtils.loadAnimation( MainActivity.this, R.anim.fab_out );
          fabOut.setInterpolator( new LinearOutSlowInInterpolator() );
          fabOut.setAnimationListener( new Animation.AnimationListener()
          {
             @Override
             public void onAnimationStart( final Animation animation )
             {

             }

             @Override
             public void onAnimationEnd( final Animation animation )
             {
                // Stays visible for the whole out-animation and is set to GONE only once it has
                // finished.
                floatingActionButton.setVisibility( View.GONE );
             }

             @Override
             public void onAnimationRepeat( final Animation animation )
             {

             }
          }
                                      );

          floatingActionButton.startAnimation( fabOut );
       }
    }

    /**
     * Layout given to the base class; the views onCreate looks up right after super.onCreate come
     * from this layout.
     */
    @Override
    protected int getLayoutId()
    {
       return R.layout.activity_main;
    }

    /**
     * Looks up the platform dimen status_bar_height by name; if it is missing the result stays 0
     * and the status bar mock ends up zero height.
     */
    public int getStatusBarHeight()
    {
       int result = 0;
       int resourceId = getResources().getIdentifier( "status_bar_height", "dimen", "android" );
       if( resourceId > 0 )
          result = getResources().getDimensionPixelSize( resourceId );

       return result;
    }

    /**
     * Sets the flag, then the adapter's drag mode. Entering switches the FAB to a check icon,
     * while leaving saves the adapter's light order to the cache and leaves the icon to the
     * caller. This needs lightsAdapter, which is set by a long press.
     */
    public void setLightDragMode(final boolean isLightDragMode) {
       this.isLightDragMode = isLightDragMode;
       lightsAdapter.setDragMode( isLightDragMode );

       if( isLightDragMode )
          floatingActionButton.setImageResource( R.drawable.ic_check_black );
       else
       {
          hueSDK.getCacheManager().saveLightList( lightsAdapter.getLights() );
       }
    }

    /**
     * Same pattern for groups: entering shows the check icon, and leaving saves groupsAdapter's
     * order through the cache manager.
     */
    public void setGroupDragMode( final boolean isGroupDragMode )
    {
       this.isGroupDragMode = isGroupDragMode;
       groupsAdapter.setDragMode( isGroupDragMode );

       if( isGroupDragMode )
          floatingActionButton.setImageResource( R.drawable.ic_check_black );
       else
          hueSDK.getCacheManager().saveGroupList( groupsAdapter.getGroups() );
    }

    /**
     * Same pattern for snapshots, saving snapshotsAdapter's list when drag mode ends.
     */
    public void setSnapshotDragMode( final boolean isSnapshotDragMode )
    {
       this.isSnapshotDragMode = isSnapshotDragMode;
       snapshotsAdapter.setDragMode( isSnapshotDragMode );

       if( isSnapshotDragMode )
          floatingActionButton.setImageResource( R.drawable.ic_check_black );
       else
          hueSDK.getCacheManager().saveSnapshotList( snapshotsAdapter.getSnaps() );
    }

    /**
     * Shown when a toggled group has an inactive light; it uses the snackbarBackground colour,
     * while the single-light version uses colorPrimaryDark.
     */
    protected void showGroupUnreachableSnackBar()
    {
       final Snackbar snackbar = Snackbar.make( bottomNavigation, R.string.unreachable_light_in_group, Snackbar.LENGTH_SHORT );
       snackbar.getView().setBackgroundColor( getResources().getColor( R.color.snackbarBackground ) );
       final TextView text = (TextView) snackbar.getView().findViewById( R.id.snackbar_text );
       text.setTextColor(   getResources().getColor( R.color.snackbarText ) );
       snackbar.show();
    }
}

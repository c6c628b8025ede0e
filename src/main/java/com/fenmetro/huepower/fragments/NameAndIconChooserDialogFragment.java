/*
 * Shows a dialog where the user names a light snapshot or group and picks one of nine icons for
 * it. The boolean arguments choose one of several modes: create or rename a group, or create,
 * rename or edit a snapshot. The flow has a name page and an icon page in a ViewFlipper. Creating
 * a new group saves from the name page alone. The chosen icon is stored in default shared
 * preferences as "id:index" under the snapshot or group id. Callers must hand in state through the
 * setters before the dialog is created: the lights for a new snapshot, the SnapshotData for an
 * edit, or the group for a new group.
 */
package com.fenmetro.huepower.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.interfaces.NameAndIconSelectedListener;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;
import com.fenmetro.huesdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NameAndIconChooserDialogFragment extends DialogFragment {

  /**
   * Argument keys shared with callers; the other flags ("is_snapshot", "is_group",
   * "is_snapshot_edit") and ids ("snapshot_id", "group_id") are read as literal keys below.
   */
  public static final String IS_PUBLIC          = "is_public";
  public static final String IS_SNAPSHOT_RENAME = "is_snapshot_rename";
  public static final String SNAPSHOT_NAME      = "snapshot_name";
  public static final String IS_GROUP_RENAME    = "is_group_rename";
  public static final String GROUP_NAME         = "group_name";

  private final Logger logger = Logger.create(NameAndIconChooserDialogFragment.class);
  private NameAndIconSelectedListener nameAndIconSelectedListener;
  /**
   * Lights captured into a new snapshot; read only on the create-snapshot save path.
   */
  private List<LightData>  selectedLights;
  private boolean          isGroup;
  private boolean          isSnapshot;
  private boolean          isSnapshotRename;
  private boolean          isSnapshotEdit;
  private boolean          isGroupRename;
  private EditText         nameInputEditText;
  private ViewFlipper      viewFlipper;
  private CheckBox         checkBox;
  private AlertDialog      dialog;
  private HueSDK           hueSDK;
  private String           name;
  private SnapshotData     snapshotToSave;
  /**
   * Tracks which flipper page is visible; the positive and negative listeners branch on it, and
   * showNext/showPrevious must be paired with flipping it.
   */
  private boolean          isOnFirstPage = true;
  private List<ImageView>  icons;
  /**
   * Index into icons, 0 to 8, of the icon currently tinted with the accent colour; it becomes the
   * number after the colon in the stored icon string.
   */
  private int              currentSelection;
  /**
   * Icon preference value in the form "<id>:<index>", for example "3:5" for icon 5 of group "3".
   */
  private String           iconString;
  private boolean          isPublic;
  private String           snapshotId;
  private BaseGroup        group;
  private String           groupId;
  private String           snapshotName;

  @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

    // The fields handed in by the setters live only in this instance, so it is kept across a
    // rotation. Each new dialog starts on the name page.
    setRetainInstance(true);
    isOnFirstPage = true;
    // Missing keys read as false, so a bundle with no flags behaves as "create a new non-group
    // entry" for the title and button choices.
    isSnapshot = getArguments().getBoolean("is_snapshot");
    isGroup = getArguments().getBoolean("is_group");
    isSnapshotRename = getArguments().getBoolean(IS_SNAPSHOT_RENAME, false);
    isSnapshotEdit = getArguments().getBoolean("is_snapshot_edit", false);
    isGroupRename = getArguments().getBoolean(IS_GROUP_RENAME, false);

    if (isSnapshotRename) {
      snapshotId = getArguments().getString("snapshot_id");
      snapshotName = getArguments().getString(SNAPSHOT_NAME);
      // Public defaults to true if the caller omits it; in edit mode isPublic comes instead from
      // setSnapshotToSave.
      isPublic = getArguments().getBoolean(IS_PUBLIC, true);
    }

    if (isGroupRename) {
      groupId = getArguments().getString("group_id");
    }

    if (isSnapshotEdit) {
      snapshotId = getArguments().getString("snapshot_id");
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View convertView = View.inflate(getActivity(), R.layout.fragment_name_and_icon_chooser, null);
    builder.setView(convertView);

    hueSDK = HUEApplication.getInstance().getSdk();

    viewFlipper = (ViewFlipper) convertView.findViewById(R.id.unitedFlipper);

    nameInputEditText = (EditText) convertView.findViewById(R.id.etNameInput);
    checkBox = (CheckBox) convertView.findViewById(R.id.cb_public_snapshot);

    final RelativeLayout checkBoxRow = (RelativeLayout) convertView.findViewById(R.id.checkboxRow);

    if (isGroup) {
      checkBoxRow.setVisibility(View.GONE);
    } else {
      checkBoxRow.setVisibility(View.VISIBLE);
    }

    checkBoxRow.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        checkBox.setChecked(!checkBox.isChecked());
      }
    });
    // Loads the group off the main thread and fills the field on the main thread; the name is cut
    // to 32 characters, the same limit applied on save, so a 40-character name shows only its
    // first 32. The group field is set only when this emission arrives, and setGroupName later
    // uses it.
    if (isGroupRename) {
      hueSDK.getCacheManager()
        .getGroupByUniqueId(groupId)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<BaseGroup>() {
        @Override public void call(BaseGroup baseGroup) {
          group = baseGroup;
          String groupName = baseGroup.getName();
          if (groupName.length() > 32) {
            groupName = groupName.substring(0, 32);
          }
          nameInputEditText.setText(groupName);
          nameInputEditText.setSelection(groupName.length());
        }
      });
    }
    final InputMethodManager inputManager =
      (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

    ImageView   icon0            = (ImageView) convertView.findViewById(R.id.icon0);
    ImageView   icon1            = (ImageView) convertView.findViewById(R.id.icon1);
    ImageView   icon2            = (ImageView) convertView.findViewById(R.id.icon2);
    ImageView   icon3            = (ImageView) convertView.findViewById(R.id.icon3);
    ImageView   icon4            = (ImageView) convertView.findViewById(R.id.icon4);
    ImageView   icon5            = (ImageView) convertView.findViewById(R.id.icon5);
    ImageView   icon6            = (ImageView) convertView.findViewById(R.id.icon6);
    ImageView   icon7            = (ImageView) convertView.findViewById(R.id.icon7);
    ImageView   icon8            = (ImageView) convertView.findViewById(R.id.icon8);

    // List order must match the indexes passed to setSelection, because currentSelection is used
    // directly as a list index.
    icons = new ArrayList<>();
    icons.add(icon0);
    icons.add(icon1);
    icons.add(icon2);
    icons.add(icon3);
    icons.add(icon4);
    icons.add(icon5);
    icons.add(icon6);
    icons.add(icon7);
    icons.add(icon8);

    // Only slot 0 changes its image by mode; slots 1 to 8 keep the layout's drawables.
    if (isGroup) {
      icon0.setImageResource(R.drawable.ic_group);
    } else if (isSnapshotRename || isSnapshotEdit) {
      icon0.setImageResource(R.drawable.ic_snapshot_white);
    }

    icon0.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        setSelection(0);
      }
    });
    icon1.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        setSelection(1);
      }
    });
    icon2.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        setSelection(2);
      }
    });
    icon3.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        setSelection(3);
      }
    });
    icon4.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        setSelection(4);
      }
    });
    icon5.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        setSelection(5);
      }
    });
    icon6.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        setSelection(6);
      }
    });
    icon7.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        setSelection(7);
      }
    });
    icon8.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        setSelection(8);
      }
    });

    // Restores the saved icon for existing entries: with no stored value the default "<id>:0"
    // parses to 0, while a stored "7:4" gives 4. New entries start at icon 0.
    if (!isSnapshotEdit && !isSnapshotRename) {
      if (isGroupRename) {
        iconString = HUEApplication.getInstance().getDefaultSharedPreferences().getString(groupId, groupId + ":0");
        currentSelection = Integer.parseInt(iconString.split(":")[1]);
      } else {
        currentSelection = 0;
      }
    } else {
      checkBox.setChecked(isPublic);
      iconString = HUEApplication.getInstance().getDefaultSharedPreferences().getString(snapshotId, snapshotId + ":0");
      currentSelection = Integer.parseInt(iconString.split(":")[1]);
    }

    // Resources.getColor(int) is deprecated from API 23, so ContextCompat is used there; both
    // branches tint the same way.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      icons.get(currentSelection).setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorAccent));
    } else {
      icons.get(currentSelection).setColorFilter(getResources().getColor(R.color.colorAccent));
    }

    if (isSnapshot) {
      nameInputEditText.setHint(R.string.snapshot_name_chooser_edittext_hint);
      if (isSnapshotRename || isSnapshotEdit) {
        if (isSnapshotEdit) {
          // Edit mode reads the name from snapshotToSave, so setSnapshotToSave must be called
          // before the dialog is created.
          snapshotName = snapshotToSave.getName();
        }
        if (!Helpers.isStringEmpty(snapshotName)) {
          nameInputEditText.setText(snapshotName);
          nameInputEditText.setSelection(snapshotName.length());
        }
      }

      if (isSnapshotRename || isSnapshotEdit) {
        builder.setTitle(R.string.title_rename_snapshot);
      } else {
        builder.setTitle(R.string.title_create_snapshot);
      }
    } else {

      nameInputEditText.setHint(R.string.group_name_chooser_edittext_hint);

      if (isGroupRename) {
        builder.setTitle(R.string.title_rename_group);
      } else {
        builder.setTitle(R.string.title_create_new_group);
      }
    }
    // Creating a group is a single-page flow, so its button reads save; every other mode goes on
    // to the icon page.
    if (isGroup && !isGroupRename) {
      builder.setPositiveButton(R.string.save, null);
    } else {
      builder.setPositiveButton(R.string.next, null);
    }

    // Buttons get null listeners here; their real handlers are attached in onShow, when the Button
    // views exist.
    builder.setNegativeButton(R.string.cancel, null);

    dialog = builder.create();

    // Opens the keyboard at once, since the dialog starts on the name field.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    // Setting the buttons' own click listeners replaces AlertDialog's default handling, which
    // would close the dialog on any click; this lets an empty name or a page change keep it open.
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(DialogInterface dialogInterface) {

        final AlertDialog  dialog         = (AlertDialog) dialogInterface;
        final Button       positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button       negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        View.OnClickListener next = new View.OnClickListener() {
          @Override public void onClick(View view) {

            if (isOnFirstPage) {
              String n = nameInputEditText.getText().toString();

              // Names longer than 32 characters are silently cut, for example 35 characters become
              // the first 32.
              if (n.length() > 32) {
                n = n.substring(0, 32);
              }

              // An empty name shakes the field and stays on the first page; nothing is saved.
              if (Helpers.isStringEmpty(n)) {

                Animation shake = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.shake);

                nameInputEditText.startAnimation(shake);
              } else {
                name = n;
                // Requires setGroup to have been called, since the group is named and created
                // straight from this page and the dialog closes without an icon page.
                if (isGroup && !isGroupRename) {
                  group.setName(name);
                  hueSDK.createGroup(group);
                  dialog.dismiss();
                  if (nameAndIconSelectedListener != null) {
                    nameAndIconSelectedListener.onSuccess();
                  }
                } else {
                  viewFlipper.showNext();
                  isOnFirstPage = false;

                  // The icon page needs no text input, so the keyboard is hidden when leaving the
                  // name page.
                  inputManager.hideSoftInputFromWindow(nameInputEditText.getWindowToken(), 0);

                  if (isSnapshot) {
                    dialog.setTitle(R.string.snapshot_icon_chooser_title);
                  } else {
                    dialog.setTitle(R.string.group_icon_chooser_title);
                  }
                  positiveButton.setText(R.string.save);
                  negativeButton.setText(R.string.back);
                }
              }
            } else {

              if (isSnapshot) {
                // Update the name of the snapshot
                if (isSnapshotRename) {

                  hueSDK.renameSnapshot(snapshotId, name, !checkBox.isChecked());
                } else if (isSnapshotEdit) {
                  // Modify snapshot info
                  snapshotToSave.setPublic(checkBox.isChecked());
                  snapshotToSave.setName(name);
                  hueSDK.updateSnapshot(snapshotToSave);
                } else {

                  // Create a new snapshot from the selected lights
                  logger.debug("before create Size " + selectedLights.size());

                  // This local snapshotId hides the field, so the icon is stored here under the id
                  // createSnapshot returns.
                  String snapshotId = hueSDK.createSnapshot(name, selectedLights, !checkBox.isChecked());
                  iconString = snapshotId + ":" + currentSelection;

                  HUEApplication.getInstance()
                                .getDefaultSharedPreferences()
                                .edit()
                                .putString(snapshotId, iconString)
                                .apply();
                }

                //Save snapshot icon
                iconString = snapshotId + ":" + currentSelection;
                SharedPreferences defaultSharedPreferences = HUEApplication.getInstance().getDefaultSharedPreferences();

                // For a new snapshot the field snapshotId was never set, so this write is skipped
                // and only the store above applies; rename and edit store the icon under their
                // argument id here.
                if (defaultSharedPreferences != null && snapshotId != null) {
                  defaultSharedPreferences.edit()
                                          .putString(snapshotId, iconString)
                                          .apply();
                }
              } else {
                // Only a group rename saves anything on this page; new groups finished on the
                // first page, and other non-snapshot modes just refresh widgets and close.
                if (isGroupRename) {
                  //Update the name of the group
                  hueSDK.setGroupName(group, name);
                  //Save the icon of the group
                  iconString = groupId + ":" + currentSelection;

                  HUEApplication.getInstance()
                                .getDefaultSharedPreferences()
                                .edit()
                                .putString(groupId, iconString)
                                .apply();
                }
              }
              // Widgets are refreshed after every save on the icon page, before the dialog closes
              // and the listener is told.
              Helpers.notifyWidgets(getActivity());
              dialog.dismiss();
              if (nameAndIconSelectedListener != null) {
                nameAndIconSelectedListener.onSuccess();
              }
            }
          }
        };
        positiveButton.setOnClickListener(next);
        // The negative button is cancel on the name page and back on the icon page; going back
        // restores the first page's title and button labels for the current mode.
        View.OnClickListener back = new View.OnClickListener() {
          @Override public void onClick(View view) {

            if (isOnFirstPage) {
              dialog.dismiss();
            } else {
              viewFlipper.showPrevious();
              isOnFirstPage = true;

              if (isSnapshot) {
                if (isSnapshotRename || isSnapshotEdit) {
                  dialog.setTitle(R.string.title_rename_snapshot);
                } else {
                  dialog.setTitle(R.string.title_create_snapshot);
                }
              } else if (isGroupRename) {
                dialog.setTitle(R.string.title_rename_group);
              } else {
                dialog.setTitle(R.string.title_create_new_group);
              }

              // Brings the keyboard back, because it was hidden when the icon page opened.
              inputManager.showSoftInput(nameInputEditText, 0);
              positiveButton.setText(R.string.next);
              negativeButton.setText(R.string.cancel);
            }
          }
        };
        negativeButton.setOnClickListener(back);
      }
    });
    return dialog;
  }

  /**
   * Clearing the dismiss message leaves the retained fragment attached when its old dialog is torn
   * down.
   */
  @Override public void onDestroyView() {
    // On a rotation the kept instance's dialog is only hidden here. Its dismiss message would
    // otherwise arrive after the new dialog shows and remove this fragment.
    if (getDialog() != null) {
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }

  /**
   * Set current selection
   *
   * @param position int
   */
  private void setSelection(int position) {
    // Tapping the already tinted icon changes nothing; otherwise the old icon is cleared first so
    // only one stays tinted.
    if (currentSelection != position) {
      deselect(currentSelection);
      currentSelection = position;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        icons.get(position).setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorAccent));
      } else {
        icons.get(position).setColorFilter(getResources().getColor(R.color.colorAccent));
      }
    }
  }

  /**
   * Clears the color filter on the given item so that the user can choose another
   *
   * @param position int
   */
  private void deselect(int position) {
    // A colour of 0 is fully transparent, so the filter leaves the icon looking untinted.
    icons.get(position).setColorFilter(0);
  }

  public void setSelectedLights(List<LightData> selectedLights) {
    // The list must not be null, since its size is logged before it is stored.
    logger.debug("selectedLightSize " + selectedLights.size());
    this.selectedLights = selectedLights;
  }

  public void setNameAndIconSelectedListener(NameAndIconSelectedListener nameAndIconSelectedListener) {
    this.nameAndIconSelectedListener = nameAndIconSelectedListener;
  }

  public void setSnapshotToSave(SnapshotData snapshotToSave) {
    this.snapshotToSave = snapshotToSave;
    // Also seeds isPublic, which onCreateDialog copies into the checkbox in edit mode, so the box
    // starts with the snapshot's current visibility.
    this.isPublic = snapshotToSave.isPublic();
  }

  public void setGroup(BaseGroup group) {
    // Needed before saving a new group; in rename mode the field is replaced by the group loaded
    // from the cache.
    this.group = group;
  }
}

/*
 * Builds the settings screen. Each control takes its starting state from LimeApp.sharedPref and
 * saves every change at once through LimeApp.editor with an immediate commit. The launch password
 * uses two dialogs built from password_dialog. One sets a password when the checkbox is ticked.
 * The other, opened from a row that is visible only while a password is stored, changes it after
 * checking the old one. Spinners store the selected position as an int, so the order of strings in
 * each array defines what the stored number means. The thumbnail and album options ask for
 * confirmation before storing true, and the system bar is reapplied both on toggle and in onStart.
 */
package com.velvodex.pandora.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.pandora.LimeApp;
import com.velvodex.pandora.R;
import com.velvodex.pandora.utility.Constant;
import com.velvodex.pandora.utility.DisplayUtils;
import com.velvodex.pandora.widget.FontTextView;

import java.io.File;

public class SettingsActivity extends Activity {

	/**
	 * The view fields are bound in initUI and then read by the listeners. launch_pw_change_rl is
	 * assigned after the password checkbox listener is installed, but that listener only reads it
	 * when it fires, by which time initUI has assigned it.
	 */
	RelativeLayout title_rl;
	CheckBox launch_pw_cb;
	RelativeLayout launch_pw_change_rl;
	FontTextView initial_dir_current_tv;
	RelativeLayout initial_dir_rl;
	Spinner back_function_sp;
	CheckBox root_permission_cb;
	RelativeLayout root_permission_rl;
	Spinner font_sp;
	Spinner banner_pos_sp;
	Spinner sort_basis_sp;
	Spinner sort_sequence_sp;
	Spinner list_grid_show_sp;
	CheckBox show_invisible_cb;
	CheckBox system_bar_cb;
	CheckBox image_thumb_cb;
	CheckBox audio_album_cb;
	CheckBox apk_icon_cb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All view setup happens in initUI; nothing depends on savedInstanceState, so a recreated
		// activity simply rereads the preferences.
		initUI();
	}

	private void initUI() {
		// The layout resource comes from DisplayUtils.getLayoutId rather than a fixed R.layout, so
		// every findViewById below relies on that layout containing these ids.
		int layoutId = DisplayUtils.getLayoutId(4);
		setContentView(layoutId);

		title_rl = (RelativeLayout) findViewById(R.id.title_rl);
		// Tapping the title bar closes the screen. No extra save is needed here, because every
		// control has already committed its own change.
		title_rl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// An empty string means no password is set; any non-empty stored value counts as enabled.
		String launch_pw = LimeApp.sharedPref.getString("launchPW", "");
		launch_pw_cb = (CheckBox) findViewById(R.id.launch_pw_cb);
		// The checked state is restored before the listener is attached, so showing an existing
		// password does not open the set-password dialog.
		launch_pw_cb.setChecked(!launch_pw.equals(""));
		launch_pw_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Ticking the box opens a dialog that ignores back and outside touches. The user
				// must confirm or cancel, which keeps the checkbox and the stored value in step.
				if (isChecked) {
					final Dialog dialog = new Dialog(SettingsActivity.this,
							R.style.default_dialog_style);
					dialog.setContentView(R.layout.password_dialog);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					TextView title_tv = (TextView) dialog
							.findViewById(R.id.title_tv);
					title_tv.setText(R.string.settings_launch_pw);
					Button confirm_btn = (Button) dialog
							.findViewById(R.id.confirm_btn);
					Button cancel_btn = (Button) dialog
							.findViewById(R.id.cancel_btn);
					EditText old_pw_et = (EditText) dialog
							.findViewById(R.id.old_pw_et);
					// When setting a first password there is nothing to verify, so the
					// old-password field is hidden.
					old_pw_et.setVisibility(View.GONE);
					final EditText new_pw_et = (EditText) dialog
							.findViewById(R.id.new_pw_et);
					final EditText confirm_pw_et = (EditText) dialog
							.findViewById(R.id.confirm_pw_et);
					confirm_btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String newPW = new_pw_et.getText().toString();
							String confirmPW = confirm_pw_et.getText()
									.toString();
							// Checks run in order: new password empty, confirmation empty, then
							// match. For example, "abc" against "abd" shows the mismatch toast and
							// leaves the dialog open for another try.
							if (newPW.equalsIgnoreCase("")) {
								Toast.makeText(SettingsActivity.this,
										R.string.settings_launch_pw_new_null,
										Toast.LENGTH_LONG).show();
							} else if (confirmPW.equalsIgnoreCase("")) {
								Toast.makeText(
										SettingsActivity.this,
										R.string.settings_launch_pw_confirm_null,
										Toast.LENGTH_LONG).show();
							} else if (newPW.equals(confirmPW)) {
								// The keyboard is hidden using the focused view's window token
								// before dismissing, so it does not stay on screen over the
								// settings list.
								InputMethodManager imm = (InputMethodManager) getSystemService(
										Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(dialog
										.getCurrentFocus().getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
								dialog.dismiss();
								// The change row appears and the password is stored only after a
								// successful match. Until then the preference stays empty even
								// though the box is ticked.
								launch_pw_change_rl.setVisibility(View.VISIBLE);
								LimeApp.editor.putString("launchPW",
										newPW);
								LimeApp.editor.commit();
							} else {
								Toast.makeText(SettingsActivity.this,
										R.string.settings_launch_pw_diff,
										Toast.LENGTH_LONG).show();
							}
						}
					});
					cancel_btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							InputMethodManager imm = (InputMethodManager) getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(dialog.getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							dialog.dismiss();
							// Unticking the box re-enters this listener with false. That hides the
							// change row and writes an empty password, so a cancelled setup leaves
							// nothing stored.
							launch_pw_cb.setChecked(false);
						}
					});
					dialog.show();
				} else {
					// Unticking clears the password straight away, without asking for the old one.
					launch_pw_change_rl.setVisibility(View.GONE);
					LimeApp.editor.putString("launchPW", "");
					LimeApp.editor.commit();
				}
			}
		});
		launch_pw_change_rl = (RelativeLayout) findViewById(R.id.launch_pw_change_rl);
		// The change row is shown only when a password was already stored at startup; the set
		// dialog reveals it later.
		if (launch_pw.equals("")) {
			launch_pw_change_rl.setVisibility(View.GONE);
		}
		launch_pw_change_rl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Dialog dialog = new Dialog(SettingsActivity.this,
						R.style.default_dialog_style);
				dialog.setContentView(R.layout.password_dialog);
				// Unlike the set dialog, this one can be dismissed freely, because leaving it just
				// keeps the current password.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				TextView title_tv = (TextView) dialog
						.findViewById(R.id.title_tv);
				title_tv.setText(R.string.settings_launch_pw);
				Button confirm_btn = (Button) dialog
						.findViewById(R.id.confirm_btn);
				Button cancel_btn = (Button) dialog
						.findViewById(R.id.cancel_btn);
				final EditText old_pw_et = (EditText) dialog
						.findViewById(R.id.old_pw_et);
				final EditText new_pw_et = (EditText) dialog
						.findViewById(R.id.new_pw_et);
				final EditText confirm_pw_et = (EditText) dialog
						.findViewById(R.id.confirm_pw_et);
				confirm_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String oldPW = old_pw_et.getText().toString();
						String newPW = new_pw_et.getText().toString();
						String confirmPW = confirm_pw_et.getText().toString();
						// The old password must be non-empty and must equal the stored value
						// exactly, case included. The empty checks use equalsIgnoreCase with "",
						// which behaves like an empty-string test.
						if (oldPW.equalsIgnoreCase("")) {
							Toast.makeText(SettingsActivity.this,
									R.string.settings_launch_pw_old_null,
									Toast.LENGTH_LONG).show();
						} else if (!oldPW.equals(LimeApp.sharedPref.getString(
								"launchPW", ""))) {
							Toast.makeText(SettingsActivity.this,
									R.string.settings_launch_pw_old_wrong,
									Toast.LENGTH_LONG).show();
						} else if (newPW.equalsIgnoreCase("")) {
							Toast.makeText(SettingsActivity.this,
									R.string.settings_launch_pw_new_null,
									Toast.LENGTH_LONG).show();
						} else if (confirmPW.equalsIgnoreCase("")) {
							Toast.makeText(SettingsActivity.this,
									R.string.settings_launch_pw_confirm_null,
									Toast.LENGTH_LONG).show();
						} else if (newPW.equals(confirmPW)) {
							InputMethodManager imm = (InputMethodManager) getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(dialog.getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							dialog.dismiss();
							// Only the stored value is replaced; the checkbox and the change row
							// stay as they are.
							LimeApp.editor.putString("launchPW", newPW);
							LimeApp.editor.commit();
						} else {
							Toast.makeText(SettingsActivity.this,
									R.string.settings_launch_pw_diff,
									Toast.LENGTH_LONG).show();
						}
					}
				});
				cancel_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(dialog.getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		
		initial_dir_current_tv = (FontTextView) findViewById(R.id.initial_dir_current_tv);
		// Falls back to Constant.DEFAULT_INITIAL_PATH when no directory has been saved yet.
		String initialDirStr = LimeApp.sharedPref.getString("initialDir",
				Constant.DEFAULT_INITIAL_PATH);
		initial_dir_current_tv.setText(initialDirStr);
		initial_dir_rl = (RelativeLayout) findViewById(R.id.initial_dir_rl);
		initial_dir_rl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Dialog dialog = new Dialog(SettingsActivity.this,
						R.style.default_dialog_style);
				dialog.setContentView(R.layout.init_dir_dialog);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				Button confirm_btn = (Button) dialog
						.findViewById(R.id.confirm_btn);
				Button cancel_btn = (Button) dialog
						.findViewById(R.id.cancel_btn);
				final EditText initial_dir_et = (EditText) dialog
						.findViewById(R.id.initial_dir_et);
				String initialDirStr = LimeApp.sharedPref.getString(
						"initialDir", Constant.DEFAULT_INITIAL_PATH);
				initial_dir_et.setText(initialDirStr);
				// Places the cursor after the prefilled path, so the user can extend or trim it
				// directly.
				initial_dir_et.setSelection(initialDirStr.length());
				confirm_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String initialDirStr = initial_dir_et.getText()
								.toString();
						if (initialDirStr.equalsIgnoreCase("")) {
							Toast.makeText(SettingsActivity.this,
									R.string.settings_initial_dir_wrong,
									Toast.LENGTH_LONG).show();
						} else {
							// A path that does not exist or names a regular file fails isDirectory
							// and gets the same toast as an empty entry; the dialog stays open.
							File initialDir = new File(initialDirStr);
							if (initialDir != null && initialDir.isDirectory()) {
								InputMethodManager imm = (InputMethodManager) getSystemService(
										Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(dialog
										.getCurrentFocus().getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
								dialog.dismiss();

								// Stored paths always end with the separator. For example,
								// "/sdcard" becomes "/sdcard/", while "/sdcard/" is left
								// unchanged.
								if (!initialDirStr.substring(
										initialDirStr.length() - 1).equals(
										File.separator)) {
									initialDirStr += File.separator;
								}

								// Both the label and the preference receive the normalized string,
								// so what the user sees matches what is saved.
								initial_dir_current_tv.setText(initialDirStr);
								LimeApp.editor.putString("initialDir",
										initialDirStr);
								LimeApp.editor.commit();
							} else {
								Toast.makeText(SettingsActivity.this,
										R.string.settings_initial_dir_wrong,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				});
				cancel_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(dialog.getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		back_function_sp = (Spinner) findViewById(R.id.back_function_sp);
		// The stored backFunction is this array's index: 0 for the exit entry, 1 for the up entry.
		// Reordering the array would change the meaning of values already saved.
		String[] list = { (String) getText(R.string.settings_back_exit),
				(String) getText(R.string.settings_back_up) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		back_function_sp.setAdapter(adapter);
		int backFunction = LimeApp.sharedPref.getInt("backFunction", 0);
		// The saved index is applied without animation, before the listener is attached, so the
		// spinner opens on the current choice.
		back_function_sp.setSelection(backFunction, false);
		back_function_sp
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Every selection is committed immediately; there is no separate save step
						// on this screen.
						LimeApp.editor.putInt("backFunction", position);
						LimeApp.editor.commit();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		font_sp = (Spinner) findViewById(R.id.font_sp);
		String[] fontList = {
				(String) getText(R.string.settings_font_default), (String) getText(R.string.settings_font_shanghei) };
		ArrayAdapter<String> fontAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, fontList);
		fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		font_sp.setAdapter(fontAdapter);
		// The font defaults to index 1, unlike the other spinners, which default to 0. With
		// nothing stored, the second entry is shown.
		int font = LimeApp.sharedPref.getInt("fontType", 1);
		font_sp.setSelection(font, false);
		font_sp.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				LimeApp.editor.putInt("fontType", position);
				LimeApp.editor.commit();
				// This toast is shown after each font selection; the screen itself does not
				// reapply the font.
				Toast.makeText(SettingsActivity.this,
						R.string.settings_font_changed, Toast.LENGTH_LONG)
						.show();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		banner_pos_sp = (Spinner) findViewById(R.id.banner_pos_sp);
		String[] bannerPosList = {
				(String) getText(R.string.settings_banner_top),
				(String) getText(R.string.settings_banner_bottom) };
		ArrayAdapter<String> bannerPosAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, bannerPosList);
		bannerPosAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		banner_pos_sp.setAdapter(bannerPosAdapter);
		int bannerPos = LimeApp.sharedPref.getInt("bannerPosition", 0);
		banner_pos_sp.setSelection(bannerPos, false);
		banner_pos_sp.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The banner position is stored as index 0 or 1 and confirmed with a toast, like
				// the font.
				LimeApp.editor.putInt("bannerPosition", position);
				LimeApp.editor.commit();
				Toast.makeText(SettingsActivity.this,
						R.string.settings_banner_pos_changed, Toast.LENGTH_LONG)
						.show();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		sort_basis_sp = (Spinner) findViewById(R.id.sort_basis_sp);
		// contentSortType maps positions 0 to 3 to name, size, time and type, in this order.
		String[] basisList = { (String) getText(R.string.sort_by_name),
				(String) getText(R.string.sort_by_size),
				(String) getText(R.string.sort_by_time),
				(String) getText(R.string.sort_by_type) };
		ArrayAdapter<String> basisAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, basisList);
		basisAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sort_basis_sp.setAdapter(basisAdapter);
		int sortBasis = LimeApp.sharedPref.getInt("contentSortType", 0);
		sort_basis_sp.setSelection(sortBasis, false);
		sort_basis_sp.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				LimeApp.editor.putInt("contentSortType", position);
				LimeApp.editor.commit();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		sort_sequence_sp = (Spinner) findViewById(R.id.sort_sequence_sp);
		// contentSortSequence stores 0 for ascending and 1 for descending.
		String[] sequenceList = {
				(String) getText(R.string.asce_sort),
				(String) getText(R.string.desc_sort), };
		ArrayAdapter<String> sequenceAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sequenceList);
		sequenceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sort_sequence_sp.setAdapter(sequenceAdapter);
		int sortSequence = LimeApp.sharedPref.getInt(
				"contentSortSequence", 0);
		sort_sequence_sp.setSelection(sortSequence, false);
		sort_sequence_sp
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						LimeApp.editor.putInt("contentSortSequence",
								position);
						LimeApp.editor.commit();
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		list_grid_show_sp = (Spinner) findViewById(R.id.list_grid_show_sp);
		// contentShowType stores 0 for list view and 1 for grid view.
		String[] listGridList = { (String) getText(R.string.list_show),
				(String) getText(R.string.grid_show), };
		ArrayAdapter<String> listGridAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, listGridList);
		listGridAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		list_grid_show_sp.setAdapter(listGridAdapter);
		int listGridShow = LimeApp.sharedPref.getInt("contentShowType", 0);
		list_grid_show_sp.setSelection(listGridShow, false);
		list_grid_show_sp.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						LimeApp.editor.putInt("contentShowType",
								position);
						LimeApp.editor.commit();
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		show_invisible_cb = (CheckBox) findViewById(R.id.show_invisible_cb);
		// Hidden-file display defaults to off and is saved on every toggle without confirmation.
		show_invisible_cb.setChecked(LimeApp.sharedPref.getBoolean(
				"isShowInvisible", false));
		show_invisible_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				LimeApp.editor.putBoolean("isShowInvisible", isChecked);
				LimeApp.editor.commit();
			}
		});

		system_bar_cb = (CheckBox) findViewById(R.id.system_bar_cb);
		boolean showSystemBar = LimeApp.sharedPref.getBoolean(
				"isShowSystemBar", false);
		system_bar_cb.setChecked(showSystemBar);
		system_bar_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				LimeApp.editor.putBoolean("isShowSystemBar", isChecked);
				LimeApp.editor.commit();
				// After saving, the bar change is applied to this window at once rather than
				// waiting for the next onStart.
				DisplayUtils.changeSystemBar(getWindow());
			}
		});

		image_thumb_cb = (CheckBox) findViewById(R.id.image_thumb_cb);
		image_thumb_cb.setChecked(LimeApp.sharedPref.getBoolean(
				"isShowThumb", false));
		image_thumb_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					final boolean isChecked) {
				// Turning thumbnails on shows a non-cancelable confirmation. isChecked is final so
				// the confirm handler can store it, and it is always true there.
				if (isChecked) {
					final Dialog dialog = new Dialog(SettingsActivity.this,
							R.style.default_dialog_style);
					dialog.setContentView(R.layout.alert_dialog);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					TextView content_tv = (TextView) dialog
							.findViewById(R.id.content_tv);
					content_tv.setText(R.string.settings_image_thumb_alert);
					Button confirm_btn = (Button) dialog
							.findViewById(R.id.confirm_btn);
					Button cancel_btn = (Button) dialog
							.findViewById(R.id.cancel_btn);
					confirm_btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							LimeApp.editor.putBoolean("isShowThumb",
									isChecked);
							LimeApp.editor.commit();
						}
					});
					cancel_btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// Cancelling unticks the box, which re-enters this listener through
							// the else branch and stores false.
							image_thumb_cb.setChecked(false);
						}
					});
					dialog.show();
				} else {
					// Turning thumbnails off needs no confirmation and is saved directly.
					LimeApp.editor.putBoolean("isShowThumb", isChecked);
					LimeApp.editor.commit();
				}
			}
		});

		audio_album_cb = (CheckBox) findViewById(R.id.audio_album_cb);
		audio_album_cb.setChecked(LimeApp.sharedPref.getBoolean(
				"isShowAlbum", false));
		audio_album_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					final boolean isChecked) {
				// Same flow as thumbnails: album art is enabled only after the user confirms the
				// alert, and cancelling unticks the box, which stores false.
				if (isChecked) {
					final Dialog dialog = new Dialog(SettingsActivity.this,
							R.style.default_dialog_style);
					dialog.setContentView(R.layout.alert_dialog);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					TextView content_tv = (TextView) dialog
							.findViewById(R.id.content_tv);
					content_tv.setText(R.string.settings_audio_album_alert);
					Button confirm_btn = (Button) dialog
							.findViewById(R.id.confirm_btn);
					Button cancel_btn = (Button) dialog
							.findViewById(R.id.cancel_btn);
					confirm_btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							LimeApp.editor.putBoolean("isShowAlbum",
									isChecked);
							LimeApp.editor.commit();
						}
					});
					cancel_btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							audio_album_cb.setChecked(false);
						}
					});
					dialog.show();
				} else {
					LimeApp.editor
							.putBoolean("isShowAlbum", isChecked);
					LimeApp.editor.commit();
				}
			}
		});

		apk_icon_cb = (CheckBox) findViewById(R.id.apk_icon_cb);
		apk_icon_cb.setChecked(LimeApp.sharedPref.getBoolean(
				"isShowIcon", false));
		// The APK icon option has no confirmation step and saves every toggle directly.
		apk_icon_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				LimeApp.editor.putBoolean("isShowIcon", isChecked);
				LimeApp.editor.commit();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reapplies the system bar setting each time the screen becomes visible, so returning to
		// it reflects the stored preference.
		DisplayUtils.changeSystemBar(getWindow());
	}

}

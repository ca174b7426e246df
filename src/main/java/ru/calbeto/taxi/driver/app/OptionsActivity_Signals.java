/*
 * A settings screen for sound signals whose list preferences offer the files found in a chosen
 * folder. The folder path is read from shared preferences, and the storage root is used when it is
 * empty. The folder's files fill the value and label lists, and every list preference then
 * receives them with "0" as its default. A folder chosen through the file picker under request
 * code 1 is saved, the files are reloaded and the preference screen is initialised again. Each
 * preference change also resets the application's signal manager.
 */
package ru.calbeto.taxi.driver.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.util.Vector;

import ru.calbeto.file.FileUtils;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.R;

public class OptionsActivity_Signals extends ru.calbeto.app.BasePreferenceActivity
{
	private Vector entries;
	private Vector entryValues;

	/**
	 * Both lists are rebuilt on each call, so files from an earlier folder do not accumulate. Each
	 * file name serves as both stored value and shown label, after whatever entries the two list
	 * constructors add.
	 */
	private void loadSoundFiles()
	{
		entryValues = new SignalValuesList(this);
		entries = new SignalLabelsList(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String path = prefs.getString(getString(R.string.sound_path_key), "");
		Vector soundFiles = null;

		if(!TextFormat.isNullOrEmpty(path))
		// ищем в папке заданной в настройках
			soundFiles = FileUtils.listFilesIn(path);
		else
			soundFiles = FileUtils.listFilesIn(FileUtils.getStoragePath());

		// A null listing leaves only the entries the list constructors add.
		if(soundFiles != null)
		{
			for(String file : (Vector<String>)soundFiles)
			{
				entryValues.add(file);
				entries.add(file);
			}
		}
	}

	@Override
	protected final void onListPreferenceInit(ListPreference list_pref)
	{
		super.onListPreferenceInit(list_pref);

		list_pref.setDefaultValue("0");
		// These are the fields that loadSoundFiles fills, so it must run before initPreferences,
		// which is the order onCreate uses.
		list_pref.setEntries((CharSequence[])entries.toArray(new String[0]));
		list_pref.setEntryValues((CharSequence[])entryValues.toArray(new String[0]));
	}

	protected final void openFolderPicker()
	{
		Intent in = new Intent(this, ru.calbeto.app.SelectFileActivity.class);
		Bundle bundle = new Bundle();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String path = prefs.getString(getString(R.string.sound_path_key), "");

		// The picker opens at the saved folder, or at the storage root when none is saved, and
		// shows folders only.
		bundle.putString("start_folder", TextFormat.isNullOrEmpty(path) ? FileUtils.getStoragePath() : path);
		bundle.putBoolean("show_folders_only", true);
		bundle.putInt("list_layout", R.layout.list_item_files);
		bundle.putInt("list_id_image_view", R.id.id_li_fs_iv_image);
		bundle.putInt("list_id_image_folder", R.drawable.folder);
		bundle.putInt("list_id_image_file", R.drawable.file);
		bundle.putInt("list_id_text_view", R.id.id_li_fs_tv_file_name);

		in.putExtras(bundle);
		// Request code 1 is the code onActivityResult accepts.
		startActivityForResult(in, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent in)
	{
		if(requestCode == 1 && resultCode == RESULT_OK)
		{
			Bundle bundle = in.getExtras();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(getString(R.string.sound_path_key), bundle.getString("result"));
			editor.commit();

			// The files must be reloaded before the group is initialised again, so the list
			// preferences receive the new folder's files.
			loadSoundFiles();

			initPreferenceGroup(getPreferenceScreen());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_sounds);
		loadSoundFiles();
		initPreferences();

		final Preference pref = findPreference(getString(R.string.sound_path_key));

		if(pref != null)
		{
			pref.setOnPreferenceClickListener(new DefaultPathClickListener(this));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder;

		switch(id)
		{
			case 1:
				FileUtils.listStorageFiles();
				builder = new AlertDialog.Builder(this);
				builder.setMessage("Выберите папку с файлами")
					.setCancelable(true)
					.setPositiveButton("ОК", new EmptyDialogClickListener(this));
				dialog = builder.create();

				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		super.onSharedPreferenceChanged(prefs, key);
		TaxiDriverApplication app = (TaxiDriverApplication)TaxiDriverApplication.getInstance();
		// Any change on this screen, including a new sound folder, reloads the signal sounds.
		app.resetSignalManager();
	}
}

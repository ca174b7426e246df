/*
 * Fills an ArrayAdapter with FileListItem rows for one directory and draws them through a reused
 * view holder. loadDirectory clears the list, adds a ".." row pointing to the parent unless the
 * path is empty or "/", then adds one row per entry returned by FileUtils.listSortedFiles, with
 * type 2 for directories and 1 for files, and notifies the list. getView inflates the layout named
 * by the SelectFileActivity's layoutId, finds the label and icon views by that activity's ids, and
 * picks the file or folder image by item type.
 */
package ru.calbeto.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.file.FileUtils;
import ru.calbeto.support.CameraHelper;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.support.misc.TextSizer;

final class FileListAdapter extends ArrayAdapter {
	/**
	 * Текущий каталог
	 */
	private String currentPath;
	
	/**
	 * Родительская активность
	 */
	private Activity activity;
	
	private SelectFileActivity fileActivity;
	
	public FileListAdapter(SelectFileActivity self, Activity activity, int textViewResourceId, String startPath) {
		super(activity, textViewResourceId, new Vector());
		fileActivity = self;
		currentPath = startPath;
		this.activity = activity;
	}
	
	public final void loadDirectory(String path)
	{
		currentPath = path;
		
		clear();
		
		// A null result is skipped below, so the list then holds only the ".." row, if any.
		Vector filesList = FileUtils.listSortedFiles(currentPath, false, null);

		if (!TextFormat.isNullOrEmpty(currentPath) && !currentPath.equalsIgnoreCase("/")) {
			// The parent is the text before the last separator: "/sdcard/DCIM" gives "/sdcard",
			// while "/sdcard" gives an empty string, which is replaced by "/" below.
			String parentPath = currentPath.substring(0,currentPath.lastIndexOf(File.separator));
			if (TextFormat.isNullOrEmpty(parentPath)) {
				parentPath = "/";
			}

			// The ".." row gets type 2, so getView draws the folder image for it.
			FileListItem item = new FileListItem(fileActivity, 2, "..", parentPath);
			add(item);
		}

		if (filesList != null) {
			for(Enumeration en = filesList.elements();en.hasMoreElements();) {
				File f = (File)en.nextElement();
				if (f.isDirectory()) {
					FileListItem item = new FileListItem(fileActivity, 2, f.getName(), f.getAbsolutePath());
					add(item);
				}
				else {
					FileListItem item = new FileListItem(fileActivity, 1, f.getName(), f.getAbsolutePath());
					add(item);
				}
			}
		}
		
		notifyDataSetChanged();
		
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileViewHolder holder = null;
		FileListItem item = null;

		//ViewHolder pattern
		try {
			item = (FileListItem)getItem(position);

			// A recycled view is reused only when its tag is a FileViewHolder; otherwise a new row
			// is inflated and tagged with a fresh holder.
			if (convertView == null || !(convertView.getTag() instanceof FileViewHolder)) {
				LayoutInflater inflater = activity.getLayoutInflater();
				convertView = inflater.inflate(fileActivity.layoutId, null, true); 
				holder = new FileViewHolder();
				// An id of 0 means the layout has no such view, so that holder field stays null
				// and is skipped when the row is filled.
				if (fileActivity.textViewId != 0) {
					holder.label = (TextView)convertView.findViewById(fileActivity.textViewId);
					TextSizer.applyTitleTextSize(holder.label);
				}
				if (fileActivity.imageViewId != 0) {
					holder.icon = (ImageView)convertView.findViewById(fileActivity.imageViewId);
				}
				convertView.setTag(holder);
			} else {
				holder = (FileViewHolder)convertView.getTag();
			}
		} catch (Exception ex) {
			// If reading the item or inflating fails, the error is reported and convertView is
			// returned as passed, which may be null.
			CameraHelper.reportError("Ошибка при получении представления для элемента списка файлов", ex);
			return convertView;
		}

		try {

			if (holder.label != null) {
				holder.label.setText(item.label);
			}
		
			if (holder.icon != null) {
				// Type 1 gets the file image; any other type, including the ".." row, gets the
				// folder image.
				if (item.type == 1)
				{
					holder.icon.setImageResource(fileActivity.fileImageId);
				}
				else
				{
					holder.icon.setImageResource(fileActivity.folderImageId);
				}
			}
			
		} catch (Exception ex) {
			CameraHelper.reportError("Ошибка при получении представления для элемента списка файлов", ex);
		}

		return convertView;
	}

}

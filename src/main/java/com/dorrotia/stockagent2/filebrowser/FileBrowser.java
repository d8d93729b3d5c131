/*
 * Activity that lists the entries of one directory that pass an extension filter and lets the user
 * pick a file. Tapping a directory opens another FileBrowser for that path with the same
 * extension. Tapping a file finishes with result code 2 and its path. Each parent that receives
 * code 2 passes the same path up and finishes, so the whole chain of browsers closes back to the
 * caller. The Up button ends only the current level, with RESULT_CANCELED and an empty path.
 */
package com.dorrotia.stockagent2.filebrowser;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.dorrotia.stockagent2.R;
import com.dorrotia.stockagent2.ThemedListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import app.filebrowser.ExtensionFilter;
import app.filebrowser.FileItem;
import app.filebrowser.FileListAdapter;

public class FileBrowser extends ThemedListActivity
{
	public String currentPath;
	public String extension;
	public ArrayList<FileItem> items = new ArrayList<>();
	public FileListAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_browser);
		Objects.requireNonNull(getActionBar()).setDisplayHomeAsUpEnabled(true);

		// Defaults to the file-system root when no "path" extra is given.
		currentPath = "/";

		if (getIntent().hasExtra("path"))
			currentPath = getIntent().getStringExtra("path");



			setTitle(currentPath);

			extension = "";

			if (getIntent().hasExtra("ext"))
				extension = getIntent().getStringExtra("ext");

			File list = new File(currentPath);

			if (!list.canRead())
				setTitle(getTitle() + " (inaccessible)");

			File[] fileList = list.listFiles(new ExtensionFilter( this, extension));

			// listFiles() returns null when the directory can't be listed; the list then stays
			// empty instead of failing.
			if (fileList != null)
				for (File file : fileList)
				{
					// Names starting with a dot are hidden.
					if (!file.getName().startsWith("."))
						items.add(new FileItem(file.getName(),file.getAbsolutePath(),file.isDirectory()));
				}

			if (adapter==null)
				adapter = new FileListAdapter( this, R.layout.filebrowserlistitem, items);

			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
	}


@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
	// Code 2 is the custom "file chosen" result. Any other code, including a cancel from the Up
	// button, leaves this level open.
	if (resultCode == 2)
	{
		Intent intent = new Intent();

		intent.putExtra("path",data.getStringExtra("path"));
		setResult(2,intent);
		finish();
	}
	else
		super.onActivityResult(requestCode, resultCode, data);
}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		FileItem item = (FileItem) getListAdapter().getItem(position);
		String data = item.fileName;
		// Avoids a doubled separator: "/" plus "a.txt" gives "/a.txt", and "/sdcard" plus "a.txt"
		// gives "/sdcard/a.txt".
		String path = currentPath.endsWith(File.separator)? currentPath + data : currentPath + File.separator + data;
		File file = new File(path);

		if (file.isDirectory())
		{
			Intent intent = new Intent(FileBrowser.this, FileBrowser.class);
			intent.putExtra("path",path);
			intent.putExtra("ext", extension);
			// Request code 0; the child's result comes back through onActivityResult().
			startActivityForResult(intent,0);
		}
		else
		{
			Intent intent = new Intent();
			intent.putExtra("path", path);
			setResult(2, intent);
			finish();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				Intent intent = new Intent();
				intent.putExtra("path","");
				setResult(RESULT_CANCELED,intent);
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

}

/*
 * Shows FileItem entries in an Android list, re-sorting them on each data change so directories
 * come first and names follow in case-insensitive order. Rows are built once, then reused through
 * a ViewHolder kept in the row's tag. Each row gets an alternating background, theme-dependent
 * icons and, for files only, a delete button. Pressing it opens a confirmation dialog, and
 * choosing Yes deletes the file and its numbered backups, then removes the entry from the adapter.
 */
package app.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotia.stockagent2.R;
import com.dorrotia.stockagent2.ThemedActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class FileListAdapter extends ArrayAdapter<FileItem> {

    /**
     * The context must be an Activity, because getView casts it to reach the layout inflater.
     */
    public FileListAdapter(Context context, int resource, ArrayList<FileItem> objects) {
        super(context, resource, objects);
        layoutResId = resource;
        this.context = context;
        items = objects;
        comparator = new Comparator<FileItem>() {
            public int compare(FileItem object1, FileItem object2) {
                // Directories sort before files; within one kind, names compare ignoring case, so
                // folder "zeta" precedes file "Alpha.txt" and "alpha" precedes "Beta".
                if (object1.isDirectory && !object2.isDirectory)
                    return -1;
                else if(!object1.isDirectory && object2.isDirectory)
                    return 1;
                else
                    return object1.fileName.compareToIgnoreCase(object2.fileName);
            }};
    }

    public Comparator<FileItem> comparator;
    @Override
    public void notifyDataSetChanged() {
        // Notification is switched off while sorting because ArrayAdapter.sort would otherwise
        // call notifyDataSetChanged, re-entering this override without end; it is switched back on
        // so later add and remove calls refresh the list, and the super call then refreshes once.
        setNotifyOnChange(false);
        sort(comparator);
        setNotifyOnChange(true);
        super.notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // inflate a new row only when there is no view to reuse
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutResId,parent,false);
            // Caching the child views lets reused rows skip findViewById on every bind.
            ViewHolder newHolder = new ViewHolder();
            newHolder.fileNameView = convertView.findViewById(R.id.textViewFileName);
            newHolder.fileTypeIcon = convertView.findViewById(R.id.imageViewFileType);
            newHolder.deleteButton = convertView.findViewById(R.id.imageButtonDelete);
            convertView.setTag(newHolder);
        }

        // Even positions take the background colour and odd ones the card colour, e.g. row 0 bg
        // and row 1 card; it is set on every bind because a reused row may carry the other colour.
        int bgColor = position%2 == 0 ? ThemedActivity.getBgColor() : ThemedActivity.getCardColor();
        convertView.setBackgroundColor(bgColor);
        FileItem fileItem = items.get(position);

        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.fileNameView.setText(fileItem.fileName);
        ImageView fileType = holder.fileTypeIcon;
        // The icon depends on both the entry kind and the dark-theme flag.
        if(fileItem.isDirectory)
            fileType.setImageDrawable(convertView.getResources().getDrawable(ThemedActivity.darkTheme ?  R.drawable.ic_action_collection_w : R.drawable.ic_action_collection));
        else
            fileType.setImageDrawable(convertView.getResources().getDrawable(ThemedActivity.darkTheme ?  R.drawable.ic_action_view_as_list_w : R.drawable.ic_action_view_as_list));

        ImageView deleteBtn = holder.deleteButton;
        // Only files can be deleted; INVISIBLE rather than GONE keeps the button's space, so
        // directory rows stay aligned with file rows.
        if(!fileItem.isDirectory) {
            deleteBtn.setImageDrawable(convertView.getResources().getDrawable(ThemedActivity.darkTheme ? R.drawable.ic_action_discard_w : R.drawable.ic_action_discard));
            deleteBtn.setVisibility(View.VISIBLE);
        }
        else
            deleteBtn.setVisibility(View.INVISIBLE);
        // The listener is replaced on every bind, so a reused row acts on the item it now shows.
        deleteBtn.setOnClickListener(new DeleteClickListener(this, fileItem));
        //return the view
        return convertView;
    }

    private class DeleteClickListener implements View.OnClickListener{
        private final FileListAdapter adapter;
        private final FileItem item;

        public DeleteClickListener(FileListAdapter adapter, FileItem item) {
            this.adapter = adapter;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // One listener serves both buttons and acts only on the positive one.
            final ConfirmDeleteListener confirm = new ConfirmDeleteListener(this);
            final AlertDialog.Builder builder = new AlertDialog.Builder(adapter.getContext());
            builder.setTitle(adapter.getContext().getString(R.string.app_name));
            builder.setIcon(R.mipmap.ic_launcher);
            // The prompt shows only the last name component of the entry's name.
            builder.setMessage("Are you sure to delete\n" + new File(item.fileName).getName() + "?")
                    .setPositiveButton("Yes",confirm)
                    .setNegativeButton("Cancel", confirm).show();
        }

        private class ConfirmDeleteListener implements DialogInterface.OnClickListener {
            private final DeleteClickListener deleteClickListener;

            public ConfirmDeleteListener(DeleteClickListener deleteClickListener) {
                this.deleteClickListener = deleteClickListener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        File file = new File(deleteClickListener.item.filePath);
                        // Backups named path.0 through path.9 are removed only after the main file
                        // is deleted, and the entry then leaves the adapter, whose notification
                        // re-sorts the list through the override above.
                        if(file.delete()) {
                            for(Integer bak = 0; bak < 10; bak++) {
                                String backupFileName = deleteClickListener.item.filePath+"."+bak.toString();
                                File backupFile = new File(backupFileName);
                                if(backupFile.exists())
                                    backupFile.delete();
                            }
                            deleteClickListener.adapter.remove(deleteClickListener.item);
                        }
                        break;
                }
            }
        };
    };

    //the ID of the layout file that holds the TextView widget
    public int layoutResId;
    public Context context;
    /**
     * The same list is handed to the superclass, so sorting and removal there are what getView
     * reads by position.
     */
    public ArrayList<FileItem> items;

    /**
     * Stored as the row's tag on first inflation and read back on each reuse.
     */
    public static class ViewHolder {
        public TextView fileNameView;
        public ImageView fileTypeIcon;
        public ImageView deleteButton;
    }
}

/*
 * Feeds an expandable tree list of files grouped by kind. It keeps one list per kind, plus
 * groupTypes, which holds only the kinds that currently have a group and is re-sorted by enum
 * ordinal whenever a group is added. addFile and removeFile route an entry to its kind's list
 * through the same chain of kind checks and then call notifyDataSetChanged. getFilesByGroup maps a
 * group position back to that list through groupTypes. Row checkboxes write the entry's toDelete
 * flag and report the new state to the listener, and the class also answers the tree view's
 * callbacks for the pinned group header and the indicator state.
 */
package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikingsoftjp.mguardprooem12.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.clear.FileEntry.FileKind;

public class BigFileAdapter extends BaseExpandableListAdapter implements View.OnClickListener,
        IphoneTreeView.TreeGroupCallback {

    Context context;
    LayoutInflater inflater;
    IphoneTreeView treeView;
    List<FileEntry> apkFiles;
    List<FileEntry> audioFiles;
    List<FileEntry> videoFiles;
    List<FileEntry> textFiles;
    List<FileEntry> picFiles;
    List<FileEntry> otherFiles;
    List<FileEntry.FileKind> groupTypes;
    /**
     * Indicator state per group position, written by the tree view through setGroupIndicatorState;
     * positions with no entry report 1. Keys are positions, not kinds, so a stored value stays at
     * its position when groups are inserted or removed.
     */
    HashMap<Integer, Integer> groupIndicatorStates;
    public interface CheckChangedListener {
        void onCheckChanged(boolean msg);
    }

    /**
     * May be null; onClick checks for null before calling it.
     */
    CheckChangedListener listener;

    IconLoader iconLoader;

    public BigFileAdapter(Context context, IphoneTreeView treeView, IconLoader iconLoader) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.treeView = treeView;
        this.iconLoader = iconLoader;
        groupIndicatorStates = new HashMap<Integer, Integer>();
        apkFiles = new ArrayList<FileEntry>();
        audioFiles = new ArrayList<FileEntry>();
        videoFiles = new ArrayList<FileEntry>();
        textFiles = new ArrayList<FileEntry>();
        picFiles = new ArrayList<FileEntry>();
        otherFiles = new ArrayList<FileEntry>();
        groupTypes = new ArrayList<FileEntry.FileKind>();

    }

    /**
     * Removes t first and then checks the size, so the kind leaves groupTypes only once its last
     * entry is gone, which removes the whole group from the tree.
     */
    private void removeItem(List<FileEntry> array, FileEntry t) {
        array.remove(t);

        if (array.size() == 0)
        {
            groupTypes.remove(t.kind);
        }
    }

    /**
     * The contains check keeps each kind in groupTypes at most once. After sorting, every group is
     * expanded, so a newly added group also starts expanded. addFile calls this before the entry
     * itself is stored.
     */
    private void addGroup(FileEntry.FileKind kind)
    {
        if (!groupTypes.contains(kind))
        {
            groupTypes.add(kind);
        }

        sortGroups();
        // expand all groups
        for (int i = groupTypes.size()-1; i >= 0; i--)
            treeView.expandGroup(i);
    }

    /**
     * Any kind other than the five named ones falls through to otherFiles, the same routing
     * addFile uses. A position outside groupTypes throws from ArrayList.get.
     */
    private List<FileEntry> getFilesByGroup(int groupPosition)
    {
        if (groupTypes.get(groupPosition) == FileEntry.FileKind.Apk)
            return apkFiles;
        else if (groupTypes.get(groupPosition) == FileEntry.FileKind.Audio)
            return audioFiles;
        else if (groupTypes.get(groupPosition) == FileEntry.FileKind.Video)
            return videoFiles;
        else if (groupTypes.get(groupPosition) == FileEntry.FileKind.Text)
            return textFiles;
        else if (groupTypes.get(groupPosition) == FileEntry.FileKind.Pic)
            return picFiles;
        else
            return otherFiles;
    }

    private String getGroupName(int groupPosition)
    {
        FileEntry.FileKind k = groupTypes.get(groupPosition);

        if (k == FileEntry.FileKind.Apk)
            return context.getString(R.string.file_type_apk);
        else if (k == FileEntry.FileKind.Audio)
            return context.getString(R.string.file_type_audio);
        else if (k == FileEntry.FileKind.Video)
            return context.getString(R.string.file_type_video);
        else if (k == FileEntry.FileKind.Text)
            return context.getString(R.string.file_type_text);
        else if (k == FileEntry.FileKind.Pic)
            return context.getString(R.string.file_type_pic);
        else
            return context.getString(R.string.file_type_unknow);

    }

    /**
     * Orders kinds by ordinal, ascending, so groups appear in FileKind declaration order no matter
     * which kind arrived first.
     */
    private void sortGroups()
    {
        Collections.sort(groupTypes, new Comparator(){

            @Override
            public int compare(Object arg0, Object arg1) {
                return compareKinds((FileKind)arg0, (FileKind)arg1);
            }

            private int compareKinds(FileKind arg0, FileKind arg1)
            {
                if (arg0.ordinal() > arg1.ordinal())
                    return 1;
                else
                    return -1;
            }
        });
    }

    @Override
    public int getGroupIndicatorState(int groupPosition) {
        if (groupIndicatorStates.containsKey(groupPosition)) {
            return groupIndicatorStates.get(groupPosition);
        }
        return 1;
    }

    /**
     * The pinned header's state. The last-child check runs first, so the last child always gets 2.
     * Only childPosition -1 on a collapsed group gets 0. Everything else gets 1.
     */
    @Override
    public int getHeaderState(int groupPosition, int childPosition) {
        // The last-child test runs before the -1 test, so an empty group (count 0) gives 2 for
        // childPosition -1. With 3 children, childPosition 2 gives 2, and -1 on a collapsed group
        // gives 0.
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            return 2;
        } else if ((childPosition == -1) && !treeView.isGroupExpanded(groupPosition))
        {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Builds a new list in a fixed kind order (apk, audio, video, text, pic, other) that does not
     * depend on the group order. Adding to or removing from it leaves the adapter's lists
     * unchanged, but the entries are the same objects.
     */
    public List<FileEntry> getAllFiles()
    {
        List<FileEntry> all = new ArrayList<FileEntry>();
        all.addAll(apkFiles);
        all.addAll(audioFiles);
        all.addAll(videoFiles);
        all.addAll(textFiles);
        all.addAll(picFiles);
        all.addAll(otherFiles);
        return all;
    }

    /**
     * Takes the name and count from groupPosition alone, matching what getGroupView shows for that
     * group.
     */
    @Override
    public void updateGroupHeader(View rootView, int groupPosition, int childCount,
            int windowCount) {
        TextView tv = (TextView)rootView.findViewById(R.id.group_name);
        tv.setText(getGroupName(groupPosition));

        TextView tvCount = (TextView)rootView.findViewById(R.id.online_count);
        tvCount.setText(""+getChildrenCount(groupPosition));
    }

    /**
     * Sets only the flags and does not call the listener. notifyDataSetChanged redraws the rows so
     * their checkboxes pick up the new value.
     */
    public void setAllChecked(Boolean b)
    {
        for(FileEntry fe : apkFiles)
            fe.toDelete = b;
        for(FileEntry fe : audioFiles)
            fe.toDelete = b;
        for(FileEntry fe : videoFiles)
            fe.toDelete = b;
        for(FileEntry fe : textFiles)
            fe.toDelete = b;
        for(FileEntry fe : picFiles)
            fe.toDelete = b;
        for(FileEntry fe : otherFiles)
            fe.toDelete = b;
        notifyDataSetChanged();
    }

    /**
     * Duplicate entries are appended again and counted twice. The group is created and expanded
     * before the entry is in its list, and the closing notifyDataSetChanged refreshes the view.
     */
    public void addFile(FileEntry file) {
        addGroup(file.kind);

        // This chain must stay in step with getFilesByGroup and removeFile, or entries would land
        // in a list their group never shows.
        List<FileEntry> array =
                (file.kind == FileKind.Apk)?apkFiles:
                (file.kind == FileKind.Audio)?audioFiles:
                (file.kind == FileKind.Video)?videoFiles:
                (file.kind == FileKind.Text)?textFiles:
                (file.kind == FileKind.Pic)?picFiles:
                otherFiles;

        array.add(file);

        notifyDataSetChanged();
    }

    public void setListener(CheckChangedListener l) {
        listener = l;
    }

    public int getTotalCount() {
        return apkFiles.size() + otherFiles.size() +
                audioFiles.size() + videoFiles.size() +
                textFiles.size() + picFiles.size();
    }

    @Override
    public void setGroupIndicatorState(int groupPosition, int stateFlag) {
        groupIndicatorStates.put(groupPosition, stateFlag);
    }

    /**
     * ArrayList.remove drops the first equal entry. If the entry is absent, the list is unchanged,
     * and the group is still removed when that list is empty.
     */
    public void removeFile(FileEntry file) {

        List<FileEntry> array =
                    (file.kind == FileKind.Apk)?apkFiles:
                    (file.kind == FileKind.Audio)?audioFiles:
                    (file.kind == FileKind.Video)?videoFiles:
                    (file.kind == FileKind.Text)?textFiles:
                    (file.kind == FileKind.Pic)?picFiles:
                    otherFiles;

        removeItem(array, file);

        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        List<FileEntry> array = getFilesByGroup(groupPosition);

        return array.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Reuses convertView when one is given, so every field is rebound on each call. The checkbox
     * is tagged with the entry, which lets onClick find the right entry after the row is recycled.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        FileEntry item = (FileEntry)getChild(groupPosition, childPosition);
        View rowView = convertView;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.listitem_big_file, null);
        }

        ImageView icon = (ImageView)rowView.findViewById(R.id.big_file_icon);
        // The bitmap comes from iconLoader for the file path on every bind.
        icon.setImageBitmap(iconLoader.loadIcon(item.path));

        TextView title = (TextView)rowView.findViewById(R.id.big_file_name);
        title.setText(item.name);

        TextView path = (TextView)rowView.findViewById(R.id.big_file_path);
        path.setText(context.getString(R.string.big_file_file_location) + item.path);

        TextView size = (TextView)rowView.findViewById(R.id.big_file_size);
        size.setText(Formatter.formatFileSize(this.context, item.size));

        CheckBox cb = (CheckBox)rowView.findViewById(R.id.big_file_check);
        // setChecked does not fire the click listener, so binding the row never changes toDelete.
        cb.setChecked(item.toDelete);
        cb.setTag(item);
        cb.setOnClickListener(this);

        return rowView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // With no groups, this returns 0 instead of indexing the empty groupTypes.
        return ((getGroupCount() == 0))? 0:
            getFilesByGroup(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {

        return groupTypes.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupTypes.size();
    }

    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.tree_list_head_view, null);
        }

        TextView tv = (TextView)rowView.findViewById(R.id.group_name);
        tv.setText(getGroupName(groupPosition));

        ImageView indicator = (ImageView)rowView.findViewById(R.id.group_indicator);

        TextView tvCount = (TextView)rowView.findViewById(R.id.online_count);
        tvCount.setText(""+getChildrenCount(groupPosition));

        // The indicator follows isExpanded only; groupIndicatorStates plays no part here.
        indicator.setImageResource(
            (isExpanded)?
            R.drawable.tree_indicator_expanded:
            R.drawable.tree_indicator_unexpanded);

        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onClick(View v) {

        // By the time onClick runs, the click has already toggled the box, so isChecked is the new
        // state. It is stored before the listener is told.
        CheckBox cb = (CheckBox)v;
        FileEntry fe = (FileEntry)cb.getTag();
        fe.toDelete = cb.isChecked();

        if (listener != null) {
            listener.onCheckChanged(cb.isChecked());
        }
    }

}

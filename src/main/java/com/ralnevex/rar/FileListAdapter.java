/*
 * Renders rows for a file listing, either a folder on storage or an archive's contents. setCurDir
 * must be called to set the label text, read-only flag and path prefix used when binding rows.
 * Position 0 has its own view type: with a separate top layout it is a header whose checkbox acts
 * as select-all and whose ".." row shows the location type and space figures. Rows are recycled
 * through ViewHolder; listeners are attached once when a row is inflated and find the current item
 * or position through view tags set on each bind. Releasing the secondary mouse button on a row is
 * passed to listViewer as a long click.
 */
package com.ralnevex.rar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<ListItem> {
	/**
	 * Set on ACTION_DOWN by any row and checked on the next ACTION_UP, so it carries the pressed
	 * button between the two events.
	 */
	private int mouseButtonState;

	private FileListBase listViewer;
	private Activity activity;
	private List<ListItem> objects;
	private int layout,topLayout;	
	private boolean checkboxes;
	private String curDir;
	private String type;
	private boolean readOnly;
	/**
	 * Non-null when the list shows an archive's contents.
	 */
	InfoArchive.ArcInfo arcInfo;
	private Status status;


	public FileListAdapter(Activity 			act,
						   FileListBase listViewer,
						   Status status,
						   int 				layout,
						   int 				topLayout,
						   List<ListItem>	objects,
						   boolean			checkboxes) {
		super(act,layout,objects);
		this.status=status;
		this.activity=act;
		this.listViewer=listViewer;
		this.objects=objects;
		this.layout=layout;
		this.topLayout=topLayout;
		this.checkboxes=checkboxes;
	}


	/**
	 * type becomes the archive format; else "device storage" when curDir is internal storage or
	 * under it; else the SD card's home label when it is under a non-USB card's file directory;
	 * else the card or drive label, with readOnly from the path's writability. Prefix tests use
	 * the path with an end slash, so "/a/b" matches "/a/b/c" but not "/a/bc". No match leaves type
	 * empty.
	 */
	void setCurDir(String curDir,InfoArchive.ArcInfo arcInfo) {
		this.curDir=curDir;
		this.readOnly=false;
		this.type="";
		this.arcInfo=arcInfo;
		if (arcInfo != null) {
			type=arcInfo.format;
		} else if (curDir != null) {
			String intCard=Environment.getExternalStorageDirectory().getAbsolutePath();
			if (curDir.equals(intCard) || curDir.startsWith(PathF.addEndSlash(intCard))) {
				type=StrF.st(R.string.navmenu_device_storage);
			} else {
				ExternalCard.ExDirItem dir=ExternalCard.getDirItem(curDir);
				boolean home=false;
				if (dir != null)
					if (dir.fileDir != null && !dir.usb &&
								(curDir.equals(dir.fileDir) || curDir.startsWith(PathF.addEndSlash(dir.fileDir)))) {
						type=StrF.st(R.string.navmenu_extsdcard_home);
						home=true;
					}
				if (!home && dir != null)
					if (dir.rootDir != null && (curDir.equals(dir.rootDir) || curDir.startsWith(PathF.addEndSlash(dir.rootDir)))) {
						type=StrF.st(dir.usb ? R.string.navmenu_usb_drive : R.string.navmenu_extsdcard);
						readOnly=!ExternalCard.isPathWritable(curDir);
					}
			}
		}
	}


	List<ListItem> getObjects() {
		return objects;
	}


	@Override
	public View getView(int position,View convertView,ViewGroup parent) {
		final ListItem item=objects.get(position);
		View row=null;
		int itemTypeCode=getItemViewType(position);
		// Only position 0 with a distinct top layout is a header; if both layouts are equal it
		// binds like an ordinary item.
		final boolean topRow=(itemTypeCode == 1 && layout!=topLayout);
		final ViewHolder viewHolder;

		// Position 0 has its own view type, so a recycled view always has the layout and topRow
		// listeners that fit its position.
		if (convertView == null) {
			LayoutInflater li=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row=li.inflate(topRow ? topLayout:layout,parent,false);
			viewHolder=new ViewHolder();
			viewHolder.iconView=(ImageView)row.findViewById(R.id.filelist_icon);
			viewHolder.nameView=(TextView)row.findViewById(R.id.filelist_name);
			viewHolder.sizeView=(TextView)row.findViewById(R.id.filelist_size);
			viewHolder.timeView=(TextView)row.findViewById(R.id.filelist_time);
			if (checkboxes)
				viewHolder.checkbox=(CheckBox)row.findViewById(R.id.filelist_checkbox);

			row.setTag(viewHolder);

			row.setOnTouchListener(new View.OnTouchListener() {
				@Override
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View v, MotionEvent ev) {
					// A secondary press is consumed on DOWN so the row does not start a normal
					// click and still gets the following UP.
					if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
						mouseButtonState=ev.getButtonState();
						if (mouseButtonState == MotionEvent.BUTTON_SECONDARY)
							return true;
					}
					// Process the release only if the secondary button was pressed before.
					if (ev.getActionMasked() == MotionEvent.ACTION_UP &&
							mouseButtonState == MotionEvent.BUTTON_SECONDARY) {

						ViewHolder holder = (ViewHolder) v.getTag();
						if (holder != null) {
							Integer posObj = (Integer) holder.nameView.getTag();
							if (posObj != null) {
								listViewer.processLongClick(v, posObj);
							}
							return true;
						}
					}
					return false;
				}
			});
		 
			if (checkboxes) {
				viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton v,boolean checked) {
						// The header checkbox is a select-all button rather than an item state, so
						// it is reset to unchecked and shows a hint.
						if (topRow) {
							toggleSelectAll();
							v.setChecked(false);
							Hints.showHint(R.string.hint_long_checkbox_select,Hints.HINT_LONG_PRESS_TO_SELECT,2);
						} else {
							ListItem item=(ListItem)v.getTag();
							item.selected=v.isChecked();
						}
					}
				});
				viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						status.setSelected();
					}
				});
				SelectionMenu.setListener(viewHolder.checkbox,this,activity,status,objects);
			}
		} else {
			row=convertView;
			viewHolder=(ViewHolder)row.getTag();
		}

		boolean dirUp=false;
		final String name=item.name;
		if (item.dir && name.equals("..")) {
			dirUp=true;
		}

		viewHolder.nameView.setTag(position);
		// The header checkbox gets no item tag, since it does not stand for an item.
		if (checkboxes && !topRow) {
			viewHolder.checkbox.setTag(item);
			viewHolder.checkbox.setChecked(item.selected);
		}

		viewHolder.nameView.setText(name);

		String fullName;
		if (curDir == null)
			fullName=name;
		else
			fullName=PathF.addEndSlash(curDir)+name;
		// The icon view is tagged with the full path on each bind before any icon is requested for
		// it.
		viewHolder.iconView.setTag(fullName);

		String timeStr = "";

		// An mtime of zero or less leaves the time blank.
		if (item.mtime > 0) {
			Date mtime=new Date(item.mtime);
			DateFormat dateFormat=DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
			timeStr=dateFormat.format(mtime);
		}
		if (item.dir) {
			if (dirUp) {
				// FLAGS_ROOT_UPDIR marks a ".." entry at the root, shown as "root folder" with a
				// plain folder icon.
				if ((item.flags & ListItem.FLAGS_ROOT_UPDIR) == 0) {
					viewHolder.sizeView.setText(R.string.up_one_level);
					viewHolder.iconView.setImageResource(R.drawable.ic_upfolder);
				} else {
					viewHolder.sizeView.setText(R.string.root_folder);
					viewHolder.iconView.setImageResource(R.drawable.ic_folder);
				}

				// The name is replaced by the location type; a read-only location draws name and
				// space in a light red, otherwise in the size view's colour.
				if (type != null) {
					int color=viewHolder.sizeView.getCurrentTextColor();
					if (readOnly)
						color=0xFFFF8080;
					viewHolder.nameView.setTextColor(color);
					viewHolder.timeView.setTextColor(color);
					viewHolder.nameView.setText(type);
				}
				// Inside an archive the two figures are packed size / unpacked size.
				if (arcInfo != null) {
					String free= StrF.getShortSize(arcInfo.packSize);
					String total= StrF.getShortSize(arcInfo.unpSize);
					viewHolder.timeView.setText(free+" / "+total);
				} else try {
					if (curDir != null) {
						long total=0,free=0;
						StatFs fs=new StatFs(curDir);
						// Older APIs give int values, cast to long before multiplying: 4096 ×
						// 1,000,000 blocks = 4,096,000,000, which is beyond int's 2,147,483,647.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							long blockSize=fs.getBlockSizeLong();
							free=blockSize*fs.getAvailableBlocksLong();
							total=blockSize*fs.getBlockCountLong();
						} else {
							int blockSize=fs.getBlockSize();
							free=(long)blockSize*(long)fs.getAvailableBlocks();
							total=(long)blockSize*(long)fs.getBlockCount();
						}
						String str="";
						// A zero total shows an empty string rather than "0 / 0".
						if (total != 0)
							str=StrF.getShortSize(free)+" / "+StrF.getShortSize(total);
						viewHolder.timeView.setText(str);
					}
				} catch (IllegalArgumentException e) { }
			} else {
				viewHolder.sizeView.setText("");
				viewHolder.timeView.setText(timeStr);
				viewHolder.iconView.setImageResource(R.drawable.ic_folder);
			}
		} else {
			// Archive names and ".rev" files get fixed icons; others go to GetIcon, told whether
			// curDir is null.
			if (PathF.isArcName(item.name)) {
				viewHolder.iconView.setImageResource(R.drawable.ic_file_rar);
			} else if (item.name.endsWith(".rev")) {
				viewHolder.iconView.setImageResource(R.drawable.ic_file_rev);
			} else {
				GetIcon.getInstance().getIcon(curDir==null,name,fullName,viewHolder.iconView);
			}
			String sizeStr=StrF.getShortSize(item.size);
			viewHolder.sizeView.setText(sizeStr);
			viewHolder.timeView.setText(timeStr);
		}
		return row;
	}


	/**
	 * Dummy items count as selected for the check, so a list of only dummies and selected items
	 * clears all. Every item, dummies included, then gets the same value.
	 */
	void toggleSelectAll() {
		boolean allSelected=true;
		for (ListItem item:objects)
			if (!(item.selected || item.isDummy())) {
				allSelected=false;
				break;
			}
		for (ListItem item:objects)
			item.selected=!allSelected;
		notifyDataSetChanged();
	}
		

	/**
	 * Position 0 is a separate view type so its header row is only reused for position 0.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position == 0)
			return 1;
		return 0;
	}


	@Override
	public int getViewTypeCount() {
		return 2;
	}


	static class ViewHolder {
		protected CheckBox checkbox;
		protected ImageView iconView;
		protected TextView nameView,sizeView,timeView;        
	}
}

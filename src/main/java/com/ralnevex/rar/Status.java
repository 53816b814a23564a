/*
 * Writes the file list's status bar: a left text, a right text and a small archive icon in the
 * host activity. setDir shows the current folder name with a status string. setSelected shows
 * selection counts and sizes, handing back to the list's own setStatus when nothing is selected.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class Status {

	private FileListViewer listView;

	Status(FileListViewer listView) {
		this.listView = listView;
	}

	/**
	 * dirName is HTML-escaped and shown bold; either argument may be null, and with both null the
	 * status text is empty.
	 */
	void setDir(String dirName, String status) {
		String out = "";
		if (dirName != null) {
			out = "<b>" + TextUtils.htmlEncode(PathF.pointToName(dirName)) + "</b>";
			// For format 0 archives flagged rar4, a lower-case italic rar4 label follows the name.
			if (listView.arcInfo.arcFormat == 0 && listView.arcInfo.rar4) {
				out += "<i>(" + StrF.st(R.string.arcopt_rar4).toLowerCase(Locale.US) + ")</i>";
			}
		}
		if (status != null) {
			// A status of "/" is dropped when a folder name is already shown.
			if (dirName == null || !status.equals("/"))
				out += TextUtils.htmlEncode(status);
		}
		
		Activity hostActivity = listView.hostActivity;
		((TextView)hostActivity.findViewById(R.id.mainlist_status)).setText(MixF.fromHtml(out));
		((TextView)hostActivity.findViewById(R.id.mainlist_status_right)).setText("");

		ImageView im = (ImageView)hostActivity.findViewById(R.id.mainlist_icon_micro);
		if (listView.arcMode) {
			im.setImageResource(R.drawable.ic_rar_micro);
			im.setVisibility(View.VISIBLE);
		} else
			im.setVisibility(View.GONE);
	}

	void setSelected() {
		int numSel = 0;
		long sumSel = 0;
		int totalSel = 0;
		long sumSize = 0;

		// Dummy items count in neither totals nor sizes. With 10 real items of which 3 are
		// selected, the left shows "3 / 10" and the right shows selected size over total size.
		for (ListItem is : listView.fileList) {
			if (!is.isDummy()) {
				totalSel++;
				sumSize += is.size;
				
				if (is.selected) {
					numSel++;
					sumSel += is.size;
				}
			}
		}

		if (numSel == 0) {
			listView.setStatus();
		} else {
			String out = String.format(Locale.US, "%d / %d", numSel, totalSel);						
			String out2 = String.format(Locale.US, "%s / %s", StrF.getShortSize(sumSel), StrF.getShortSize(sumSize));
			
			Activity hostActivity = listView.hostActivity;
			((TextView)hostActivity.findViewById(R.id.mainlist_status)).setText(out);
			((TextView)hostActivity.findViewById(R.id.mainlist_status_right)).setText(out2);
			ImageView im = (ImageView)hostActivity.findViewById(R.id.mainlist_icon_micro);
			// In right-to-left layouts the icon keeps its space as INVISIBLE; otherwise GONE
			// removes it from the layout.
			im.setVisibility(SystemF.isRTL()?View.INVISIBLE:View.GONE);
		}
	}
	
}

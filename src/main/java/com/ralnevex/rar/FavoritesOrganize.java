/*
 * Shows the saved favorites as a checklist where the user can select, delete or edit entries
 * before saving. Rows are toggled by tapping the row or its checkbox, and both paths set the same
 * FavItem.selected flag. Deletions stay in memory until OK writes the list. Edit writes the
 * current list first, then opens FavoritesAdd in replace mode for the first selected entry and
 * reloads from storage when it returns OK.
 */
package com.ralnevex.rar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FavoritesOrganize extends AppCompatActivity {
	/**
	 * The adapter wraps this same list object, so changes to it show after notifyDataSetChanged;
	 * displayFavorites replaces both.
	 */
	ArrayList<FavItem> favorites;
	FavListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SystemF.setTheme(this, 2);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites_organize);
		
		displayFavorites();
	}


	private void displayFavorites() {
		ArrayList<String> favNames=new ArrayList<String>();
		ArrayList<String> favLocations=new ArrayList<String>();
		FavoritesAdd.getFavStrings(favNames,favLocations,null,false);

		favorites=new ArrayList<FavItem>();
		// Taking the shorter length keeps get() in range if the stored lists differ in size.
		int count=Math.min(favNames.size(),favLocations.size());
		for (int I=0;I<count;I++) {
			FavItem FI=new FavItem();
			FI.name=favNames.get(I);
			FI.location=favLocations.get(I);
			FI.selected=false;
			favorites.add(FI);
		}
		ListView listView=(ListView)findViewById(R.id.favorg_list);
		adapter=new FavListAdapter(this,favorites);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> p,View v,int pos,long id) {
				favorites.get(pos).selected^=true;
				adapter.notifyDataSetChanged();
			}
		});
	}


	public void btnselectall_clicked(View v) {
		// Selects everything if any entry is unselected, otherwise clears all. Example: [on, off]
		// becomes [on, on], and pressing again gives [off, off].
		boolean anyUnselected=false;
		for (FavItem FI:favorites)
			if (!FI.selected) {
				anyUnselected=true;
				break;
			}
		for (FavItem FI:favorites)
			FI.selected=anyUnselected;
		adapter.notifyDataSetChanged();
	}


	public void btndelete_clicked(View v) {
		// The iterator's remove allows dropping items while looping without a
		// ConcurrentModificationException.
		for (Iterator<FavItem> it=favorites.iterator();it.hasNext();) {
			FavItem FI=it.next();
			if (FI.selected)
				it.remove();
		}
		adapter.notifyDataSetChanged();
	}


	public void btnedit_clicked(View v) {
		for (int I=0;I<favorites.size();I++) {
			FavItem FI=favorites.get(I);
			if (FI.selected) {
				// Store the deletions first: the edit screen replaces the stored favorite at this index.
				saveFavorites();
				Intent intent = new Intent(this, FavoritesAdd.class);
				intent.putExtra("favname",FI.name);
				intent.putExtra("favloc",FI.location);
				intent.putExtra("favpos",I);
				intent.putExtra("favreplace",true);
				// Request code 14 is matched in onActivityResult.
				startActivityForResult(intent, 14);
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}


	private void saveFavorites() {
		ArrayList<String> favNames=new ArrayList<String>();
		ArrayList<String> favLocations=new ArrayList<String>();
		for (FavItem FI:favorites) {
			favNames.add(FI.name);
			favLocations.add(FI.location);
		}
		FavoritesAdd.saveFavStrings(favNames,favLocations);
	}


	public void btnok_clicked(View v) {
		saveFavorites();
		FavoritesAdd.initFavList();

		setResult(RESULT_OK);
		finish();		
	}

	
	public void btnhelp_clicked(View v) {
		Intent intent = new Intent(this, Help.class);
		intent.putExtra("helptopic","favorites_organize.html");
		startActivity(intent);
	}


	public void btncancel_clicked(View v) {
		setResult(RESULT_CANCELED);
		finish();		
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloading picks up the edited entry; after a cancel the screen is kept, although
		// deletions were already written before the edit.
		if (requestCode == 14 && resultCode == RESULT_OK)
			displayFavorites();
	}


	/**
	 * One row's state: name, location and whether it is checked.
	 */
	class FavItem {
		String name,location;
		boolean selected;
	}


	class FavListAdapter extends ArrayAdapter<FavItem> {
		private Context context;
		private List<FavItem> objects;
	 
		public FavListAdapter(Context context,List<FavItem> objects) {
			super(context,R.layout.listview_profile,objects);
			this.context=context;
			this.objects=objects;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FavItem item=objects.get(position);
			View row=null;

			LayoutInflater li=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row=li.inflate(R.layout.listview_favorite,parent,false);

			TextView tv_name=(TextView)row.findViewById(R.id.favlist_name);
			tv_name.setText(item.name);
			TextView tv_loc=(TextView)row.findViewById(R.id.favlist_location);
			tv_loc.setText(item.location);

			CheckBox cb=(CheckBox)row.findViewById(R.id.favlist_checkbox);
			// The checkbox tag ties the listener to this row's item; the state is set before the
			// listener is attached, so the initial check is not treated as a user change.
			cb.setTag(item);
			cb.setChecked(item.selected);
			CompoundButton.OnCheckedChangeListener chListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton v, boolean checked) {
					FavItem favItem=(FavItem)v.getTag();
					favItem.selected=v.isChecked();
				}
			};
			cb.setOnCheckedChangeListener(chListener);
		 
			return row;
		}
	}
}

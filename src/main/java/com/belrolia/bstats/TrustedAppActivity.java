/*
 * Lists the trusted apps loaded from DbHelper and lets the user remove them. A tap or a long press
 * on a row opens a context menu with a single remove entry. Removing takes the item out of the
 * in-memory list the adapter shows and then deletes it from the database.
 */
package com.belrolia.bstats;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.belrolia.bstats.adapter.TrustedAppAdapter;
import com.belrolia.bstats.db.DbHelper;
import com.belrolia.bstats.model.TrustApp;

import java.util.ArrayList;

public class TrustedAppActivity extends SherlockActivity implements AdapterView.OnItemClickListener{
	private ArrayList<TrustApp> mData;
	private TrustedAppAdapter mAdapter;
	public DbHelper mDB; 
	ListView mListView;
	
	private final static int MENU_REMOVE_TRUST_APP = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_whitelisted_apps);

        BattrStatPlusApp.setupAd(this);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mListView = (ListView) findViewById(R.id.listView1);
		mListView.setOnItemClickListener(this);
		registerForContextMenu(mListView);
		mDB = DbHelper.getInstance(this);
		// The adapter is built over this same list, so changes to mData appear after
		// notifyDataSetChanged.
		mData = mDB.getTrustApps();
		mAdapter = new TrustedAppAdapter(this, mData);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(findViewById(R.id.empty_view));
	}

	   @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean result = true;
	        
	        switch(item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            break;
	        }
	        return result;
	    }


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The row id from the menu info is used as an index into mData, so the adapter's ids must
		// match list positions.
		TrustApp item = mData.get((int) info.id);
		menu.setHeaderTitle(item.name);
		menu.add(0, MENU_REMOVE_TRUST_APP, 0, R.string.remove_trusted_list);
	}

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        switch(item.getItemId()) {
        case MENU_REMOVE_TRUST_APP:
            removeTrustApp(info.id);
            break;
        default:
            result = super.onContextItemSelected(item);
            break;
        }
        
        return result;
    }

    /**
     * Removes by index, using the same row id as the context menu, and then passes the removed
     * object to the database delete.
     */
    private void removeTrustApp(long id) {
		TrustApp item = mData.remove((int)id);
		mAdapter.notifyDataSetChanged();
		mDB.deleteTrustApp(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Open the context menu of the clicked row
		int first = parent.getFirstVisiblePosition();
		// getChildAt counts only visible rows, so the position is offset by the first visible one:
		// with row 4 at the top, a tap on position 6 uses child 2. A null child means the row is
		// not on screen, and no menu opens.
		View child = parent.getChildAt(position-first);
		if(child != null) {
			parent.showContextMenuForChild(child); 
		}
	}
}

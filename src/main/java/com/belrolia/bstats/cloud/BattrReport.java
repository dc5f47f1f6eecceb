/*
 * One upload: an optional device snapshot plus a list of app entries.
 */
package com.belrolia.bstats.cloud;

import java.util.ArrayList;

public class BattrReport {
	public Device mDevice;
	public ArrayList<App> mApps;
	
	public BattrReport(){
		mApps = new ArrayList<App>();
	}
}

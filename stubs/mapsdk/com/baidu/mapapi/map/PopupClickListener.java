/*
 * Stand-in for the map SDK's PopupClickListener (stubs/): told when the shown popup is tapped.
 */
package com.baidu.mapapi.map;

public interface PopupClickListener {
	void onClickedPopup(int index);
}

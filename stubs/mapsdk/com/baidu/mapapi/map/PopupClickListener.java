package com.baidu.mapapi.map;

/**
 * Stand-in for the map SDK's PopupClickListener (stubs/): told when the shown popup is tapped.
 */
public interface PopupClickListener {
	void onClickedPopup(int index);
}

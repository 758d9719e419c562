/*
 * Bottom popup menu of node category buttons, inflated from popup_nodemenu and as wide as its
 * parent. The caller's listener is attached to each category button and to the all-nodes button,
 * so the caller tells them apart by view id, while the cancel button only dismisses the window.
 * When a touch on the tinted area above the menu panel lifts, the popup closes.
 */
package com.obnevia.yatravel;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

//节点分类选择弹出菜单
public class SelectPicPopupWindow extends PopupWindow  {
	private View mMenuView;
	private ImageView imageButton_poptraffic;
	private ImageView imageButton_popfood;
	private ImageView imageButton_popfun;
	private ImageView imageButton_popscenic;
	private ImageView imageButton_popshop;
	private ImageView imageButton_pophotel;
	private ImageView imageButton_popsights;
	private ImageView imageButton_poprescue;
	private ImageView imageButton_popinformation;
	private ImageView imageButton_poppark;
	private ImageView imageButton_popallnode;
	private ImageView imageButton_popcancel;

    /**
     * Only builds and configures the window; showing it is left to the caller.
     */
    public SelectPicPopupWindow(Activity cons, View.OnClickListener itemsOnClick) {
        super(cons);
        LayoutInflater inflater = (LayoutInflater) cons.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.popup_nodemenu, null);
        imageButton_popallnode = (ImageView) mMenuView.findViewById(R.id.imageButton_popallnode);
        imageButton_popscenic = (ImageView) mMenuView.findViewById(R.id.imageButton_popscenic);
        imageButton_poptraffic = (ImageView) mMenuView.findViewById(R.id.imageButton_poptraffic);
        imageButton_popsights = (ImageView) mMenuView.findViewById(R.id.imageButton_popsights);
        imageButton_popfood = (ImageView) mMenuView.findViewById(R.id.imageButton_popfood);
        imageButton_popshop = (ImageView) mMenuView.findViewById(R.id.imageButton_popshop);
        imageButton_pophotel = (ImageView) mMenuView.findViewById(R.id.imageButton_pophotel);
        imageButton_popfun = (ImageView) mMenuView.findViewById(R.id.imageButton_popfun);
        imageButton_popinformation = (ImageView) mMenuView.findViewById(R.id.imageButton_popinformation);
        imageButton_poprescue = (ImageView) mMenuView.findViewById(R.id.imageButton_poprescue);
        imageButton_poppark = (ImageView) mMenuView.findViewById(R.id.imageButton_poppark);  
        imageButton_popcancel = (ImageView) mMenuView.findViewById(R.id.imageButton_popcancel);
        
        //设置按钮监听
        
        imageButton_popcancel.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
            	dismiss();
            }
         });
        
        // One shared listener for all eleven selection buttons; the clicked view is passed to it,
        // so its id is the only way to tell which button was pressed.
        imageButton_popallnode.setOnClickListener(itemsOnClick);
        imageButton_popscenic.setOnClickListener(itemsOnClick);
        imageButton_poptraffic.setOnClickListener(itemsOnClick);
        imageButton_popsights.setOnClickListener(itemsOnClick);
        imageButton_popfood.setOnClickListener(itemsOnClick);
        imageButton_popshop.setOnClickListener(itemsOnClick);
        imageButton_pophotel.setOnClickListener(itemsOnClick);
        imageButton_popfun.setOnClickListener(itemsOnClick);
        imageButton_popinformation.setOnClickListener(itemsOnClick);
        imageButton_poprescue.setOnClickListener(itemsOnClick);
        imageButton_poppark.setOnClickListener(itemsOnClick);

      
        //设置SelectPicPopupWindow的View  
        this.setContentView(mMenuView);  
        //设置SelectPicPopupWindow弹出窗口的宽  
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);  
        //设置SelectPicPopupWindow弹出窗口的高  
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);  
        //设置SelectPicPopupWindow弹出窗口可点击  
        this.setFocusable(true);  
        //设置SelectPicPopupWindow弹出窗口动画效果  
        this.setAnimationStyle(R.style.AnimBottom);  
        //实例化一个ColorDrawable颜色为半透明   
        ColorDrawable dw = new ColorDrawable(0xb0000000);  
        //设置SelectPicPopupWindow弹出窗口的背景  
        this.setBackgroundDrawable(dw);  
        //mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框  
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {  
                  
                // The panel's top in mMenuView's own coordinates; event.getY is relative to
                // mMenuView as well, so a smaller y lies above the panel, e.g. a tap at y 300 with
                // the panel top at 900 dismisses.
                int height = mMenuView.findViewById(R.id.popnode_layout).getTop();
                int y=(int) event.getY();  
                // Only the lift is tested, so a tap closes the popup once, when the finger leaves
                // the screen.
                if(event.getAction()==MotionEvent.ACTION_UP){   
                    if(y<height){  
                        dismiss();  
                    }  
                }               
                // Returning true consumes every touch on the root view, including ACTION_DOWN,
                // which is what lets the later ACTION_UP reach this listener.
                return true;  
            }  
        });  

    }

}

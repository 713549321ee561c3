/*
 * Gives the code fixed names for layout resource ids, so callers read LayoutIds fields rather than
 * R.layout. Each field only holds the id of one layout and has no behaviour of its own.
 */
package com.zalrevio;

/**
 * Holds layout resource ids by the names the code reads; each is the id aapt gives that resource.
 */
public abstract class LayoutIds {
	public static final int dialog_buttons_assign = R.layout.dialog_buttons_assign;
	public static final int dialog_scroll = R.layout.dialog_scroll;
	public static final int dialog_main = R.layout.dialog_main;
	public static final int dialog_buttons = R.layout.dialog_buttons;
	public static final int single_select = R.layout.single_select;
	public static final int multi_select = R.layout.multi_select;
	public static final int loading = R.layout.loading;
	public static final int list_buttons = R.layout.list_buttons;
	/**
	 * From here on, the field names differ from the resource names: chooseBackground refers to
	 * choose_background. Search by the R.layout name when looking for the layout file.
	 */
	public static final int chooseBackground = R.layout.choose_background;
	public static final int listGroupItem = R.layout.list_group_item;
	public static final int listChildItem = R.layout.list_child_item;
	/**
	 * A separate layout from listChildItem, not a variant of it chosen at run time.
	 */
	public static final int listChildItemLocked = R.layout.list_child_item_locked;
	public static final int chooseBackgroundDialog = R.layout.choose_background_dialog;
	public static final int chooseButtonsDialog = R.layout.choose_buttons_dialog;
	public static final int considerPurchase = R.layout.consider_purchase;
	public static final int offerLauncherLayout = R.layout.offer_launcher_layout;
	public static final int activity_request_permission = R.layout.activity_request_permission;
	public static final int setLocationDialog = R.layout.set_location_dialog;
	public static final int searchPanel = R.layout.search_panel;
	public static final int cancelPanel = R.layout.cancel_panel;
	/**
	 * A separate resource from loading: loading_layout versus loading. The two names are easy to
	 * confuse.
	 */
	public static final int loadingLayout = R.layout.loading_layout;
}

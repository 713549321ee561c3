package com.zalrevio;

/**
 * Holds dimen resource ids by the names the code reads; each is the id aapt gives that resource.
 */
public abstract class DimenIds {
	/**
	 * Each field has the same name as its dimen resource, so renaming a resource means renaming
	 * the field too.
	 */
	public static final int item_vertical_margin = R.dimen.item_vertical_margin;
	public static final int icon_max_height = R.dimen.icon_max_height;
	public static final int icon_max_width = R.dimen.icon_max_width;
	public static final int icon_padding_end = R.dimen.icon_padding_end;
	public static final int list_margin_top = R.dimen.list_margin_top;
	public static final int list_margin_bottom = R.dimen.list_margin_bottom;
	public static final int dialogPadding = R.dimen.dialogPadding;
	public static final int progressPaddingVertical = R.dimen.progressPaddingVertical;
}

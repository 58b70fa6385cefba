/*
 * Shared constants: file-system paths under the external storage root for pictures and downloads,
 * activity request codes, click-state strings, list item type numbers and a reserve count. Each
 * path is concatenated once, when the class is first initialized, from
 * Environment.getExternalStorageDirectory() and File.separator.
 */
package com.quatatra.context;

import android.os.Environment;

import java.io.File;

public class AdvtekConst {

	/**
	 * Directory paths end with a slash so file names can be appended directly, while the two TEMP
	 * paths each name a single file.
	 */
	public static final String PICTURE_HEAD_PATH = Environment
			.getExternalStorageDirectory().getPath()
			+ File.separator + "TSTI/EasyRong/picture/head/";

	public static final String PICTURE_TMP_PATH = Environment
			.getExternalStorageDirectory().getPath()
			+ File.separator + "TSTI/EasyRong/picture/TEMP.TSTI";
	public static final String PICTURE_TMP_PATH_LIT = Environment
			.getExternalStorageDirectory().getPath()
			+ File.separator
			+ "TSTI/EasyRong/picture/TEMPLIT.TSTI";

	public static final String TSTI_DOWN_PATH = Environment
			.getExternalStorageDirectory().getPath()
			+ File.separator + "TSTI/EasyRong/DOWN/";

	public static final String EASYRONG_DOWN_PATH = Environment
			.getExternalStorageDirectory().getPath()
			+ File.separator + "一融/活动二维码/";

	/**
	 * CODE_REVICE_YUETAN and TAKE_PHOTO_HEADER both hold 1001.
	 */
	public static final int CODE_REVICE_YUETAN = 1001;
	public static final int TAKE_PHOTO_HEADER = 1001;
	public static final int CROP_PIC = 1002;

	public static final String CLICK_M1 = "-1";
	public static final String CLICK_0 = "0";
	public static final String CLICK_1 = "1";
	public static final String CLICK_2 = "2";
	public static final String CLICK_3 = "3";

	public static final int LIST_ITEM_TYPE0 = 0;
	public static final int LIST_ITEM_TYPE1 = 1;
	public static final int LIST_ITEM_TYPE2 = 2;

	public static final int RESERVE_NUM = 8;

}

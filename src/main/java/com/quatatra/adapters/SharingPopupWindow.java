/*
 * Activity showing the sharing_popup layout, bound by AndroidAnnotations' @EActivity on
 * BaseActivity.
 */
package com.quatatra.adapters;

import com.quatatra.R;
import com.quatatra.activities.BaseActivity;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.sharing_popup)
public class SharingPopupWindow extends BaseActivity{
}

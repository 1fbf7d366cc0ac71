/*
 * Holds three view ids from the generated R.id class as constants, so other code reads them from
 * one place.
 */
package app.resources;

import com.hihonor.android.instantshare.R;

/**
 * 资源中心类，用于获取项目中各种类型的资源但是uid。
 *
 * 使用方法：
 * int resId = ResourceIds.primaryResId;
 */
public final class ResourceIds {

public static final int primaryResId = R.id.iv_3_clkl;

public static final int secondaryResId = R.id.btn_6_jefj;

public static final int accentResId = R.id.btn_6_ovzl;

}

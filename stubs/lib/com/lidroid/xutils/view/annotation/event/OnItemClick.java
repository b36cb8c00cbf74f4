// Stand-in for xUtils 2 (com.lidroid.xutils) @OnItemClick: ViewUtils makes the method the
// AdapterView.OnItemClickListener (method takes (AdapterView, View, int, long)) of each listed view id.
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnItemClick {
	int[] value();
}

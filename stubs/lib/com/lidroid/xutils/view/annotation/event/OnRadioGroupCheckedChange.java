// Stand-in for xUtils 2 (com.lidroid.xutils) @OnRadioGroupCheckedChange: ViewUtils makes the method the
// RadioGroup.OnCheckedChangeListener (method takes (RadioGroup, int)) of each listed view id.
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnRadioGroupCheckedChange {
	int[] value();
}

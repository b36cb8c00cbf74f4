/*
 * Sorts vehicle entries: the 全选 entry goes first, the rest sort by the rank of their initial, and
 * ties are broken on the pinyin of the category name.
 */
package com.dravatec.mechanic.model.util;

import com.dravatec.mechanic.model.entity.NavEntity;

import java.util.Comparator;

public class CarComparater implements Comparator<NavEntity.VehicleEntity> {

	
	/**
	 * Ranks # first, then digits, then letters, each uppercase just before its lowercase: A is 11
	 * and B is 13, so A sorts first; a character absent from the string gives -1.
	 */
	private static final String CAR_COMPARATOR = "#0123456789AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz";
	@Override
	public int compare(NavEntity.VehicleEntity o1,NavEntity.VehicleEntity o2) {
		int ret = 0;
		if (o1.getCategory_name().equals("全选"))
			ret = -1;
		else if (o2.getCategory_name().equals("全选"))
			ret = 1;
		else {
			if (CAR_COMPARATOR.indexOf(o1.getInitial()) != CAR_COMPARATOR
					.indexOf(o2.getInitial())) {
				ret = CAR_COMPARATOR.indexOf(o1.getInitial())
						- CAR_COMPARATOR.indexOf(o2.getInitial());
			} else {
				String pin1 = PinyinFormater.getPinyin(o1.getCategory_name());
				String pin2 = PinyinFormater.getPinyin(o2.getCategory_name());
				int len1 = pin1.length();
				int len2 = pin2.length();
				for (int i = 0; i < len1 && i < len2; i++) {
					int index1 = CAR_COMPARATOR.indexOf(pin1.charAt(i));
					int index2 = CAR_COMPARATOR.indexOf(pin2.charAt(i));
					if (index1 != index2) {
						ret = index1 - index2;
						break;
					}
				}
				// When one pinyin is a prefix of the other, the shorter sorts first, e.g. BEN
				// before BENCHI.
				if (ret == 0)
					ret = len1 - len2;
			}
		}
		return ret;
	}

}

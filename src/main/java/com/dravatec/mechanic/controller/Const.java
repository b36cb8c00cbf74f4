/*
 * Holds one shared constant: the "select all" brand entry, filled in once by the static block
 * below.
 */
package com.dravatec.mechanic.controller;

import com.dravatec.mechanic.model.entity.NavEntity;

/**
 * 常量
 */
public class Const
{
	/** 品牌列表的第一项"全选" */
	public static final NavEntity.VehicleEntity ALL_CAR_ENTITY = new NavEntity.VehicleEntity();

	static
	{
		ALL_CAR_ENTITY.setCategory_name("全选");
		ALL_CAR_ENTITY.setInitial("#");
	}
}

/*
 * Calls classes directly inside the Robolectric app to check rules the screens rely on:
 * CarComparater's brand order, CApplication's callback list, ExpandTabView's titles and the
 * parsers' fallbacks. Each test builds its own input without going through a screen.
 */
package com.dravatec.mechanic;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dravatec.mechanic.controller.CAppCallable;
import com.dravatec.mechanic.controller.Const;
import com.dravatec.mechanic.model.entity.NavEntity;
import com.dravatec.mechanic.model.entity.WxPayEntity;
import com.dravatec.mechanic.model.parser.ErrorCodeParser;
import com.dravatec.mechanic.model.parser.FeedbackJsonParser;
import com.dravatec.mechanic.model.parser.PhoneParser;
import com.dravatec.mechanic.model.parser.WxEntityParser;
import com.dravatec.mechanic.model.util.CarComparater;
import com.dravatec.mechanic.view.mainpage.ExpandTabView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Rules the jobs rest on: the brand order and the parsers' fallbacks. */
public class RulesTest extends AppTestCase
{
	@Test
	public void brandsSortAllFirstThenInitialThenPinyin()
	{
		List<NavEntity.VehicleEntity> cars = new ArrayList<NavEntity.VehicleEntity>();
		for (String car : new String[] { "日产R", "福特F", "别克b", "本田B", "丰田F", "奔驰B", "大众D", "宝马B", "奥迪A" })
		{
			NavEntity.VehicleEntity v = new NavEntity.VehicleEntity();
			// Each entry is a two-character name followed by its initial. Initials mix b and B,
			// and the list is scrambled.
			v.setCategory_name(car.substring(0, 2));
			v.setInitial(car.substring(2));
			cars.add(v);
		}
		// The all entry is inserted mid-list and must still sort first. The B brands, with 别克's
		// lowercase b among them, fall into one group ordered 宝马, 奔驰, 本田, 别克, so initials compare
		// without case.
		cars.add(4, Const.ALL_CAR_ENTITY);
		Collections.sort(cars, new CarComparater());
		List<String> names = new ArrayList<String>();
		for (NavEntity.VehicleEntity v : cars)
			names.add(v.getCategory_name());
		assertEquals(asList("全选", "奥迪", "宝马", "奔驰", "本田", "别克", "大众", "丰田", "福特", "日产"), names);
	}

	@Test
	public void listenerMayLeaveInItsCallbackAndNullListenersAreDropped()
	{
		CApplication app = CApplication.instanse;
		List<Integer> calls = new ArrayList<Integer>();
		// The null listener is dropped. The first listener unregisters itself inside its own
		// callback, and the second still runs for 6. Only the second runs for 7, giving 6, -6, -7.
		app.registForCallback(null);
		app.registForCallback(new CAppCallable()
		{
			@Override
			public void onAppCall(int what)
			{
				calls.add(what);
				app.unregistCallback(this);
			}
		});
		app.registForCallback(what -> calls.add(-what));
		app.callThem(6);
		app.callThem(7);
		assertEquals(asList(6, -6, -7), calls);
	}

	@Test
	public void fewerTitlesThanTabsNameTheFirstTabs()
	{
		ExpandTabView tabs = new ExpandTabView(RuntimeEnvironment.getApplication());
		// Three tabs get two titles: tabs 0 and 1 take them in order, so child 1 shows the second
		// title.
		tabs.setButtons(3, "选择品牌", "选择类型");
		assertEquals("选择类型", ((TextView) tabs.getChildAt(1).findViewById(R.id.tb_fragment_main_togglebuttons)).getText().toString());
	}

	@Test
	public void parsersFallBackOnBadJsonAndMissingKeys()
	{
		// A body that is not JSON and a non-numeric errcode both give -1. An error without its own
		// info gives the default message.
		assertEquals(-1, ErrorCodeParser.GetErrorCode("<html>"));
		assertEquals(-1, ErrorCodeParser.GetErrorCode("{\"errcode\":\"x\"}"));
		assertEquals("连接失败", ErrorCodeParser.GetErrorInfo("{\"errcode\":\"1\"}"));
		// Bad JSON gives three zeros. Keys 1 to 3 fill the slots in order, and a missing key or
		// value gives 0, so key 2's value 4 lands in the middle.
		assertArrayEquals(new String[] { "0", "0", "0" }, FeedbackJsonParser.getFeedback("<html>"));
		assertArrayEquals(new String[] { "0", "4", "0" }, FeedbackJsonParser.getFeedback("{\"count\":{\"2\":{\"value\":\"4\"},\"3\":{}}}"));
		// Only an errcode of 0 counts as success; no errcode, and non-JSON, count as failure.
		assertFalse(PhoneParser.isSuccess("<html>"));
		assertFalse(PhoneParser.isSuccess("{}"));
		assertTrue(PhoneParser.isSuccess("{\"errcode\":\"0\"}"));
		// Bad JSON still yields an entity, with null fields. A missing sign stays null while the
		// timestamp text parses to a double. The unparsable timestamp "soon" keeps the appid read
		// before it but leaves ordersn null.
		assertNull(WxEntityParser.parse("<html>").getAppid());
		WxPayEntity missing = WxEntityParser.parse("{\"timestamp\":\"1700000000\",\"ordersn\":\"MS00000501\"}");
		assertNull(missing.getSign());
		assertEquals(1700000000d, missing.getTimestamp(), 0);
		assertEquals("MS00000501", missing.getOrdersn());
		WxPayEntity badTime = WxEntityParser.parse("{\"appid\":\"wx1\",\"timestamp\":\"soon\",\"ordersn\":\"MS00000501\"}");
		assertEquals("wx1", badTime.getAppid());
		assertNull(badTime.getOrdersn());
	}
}

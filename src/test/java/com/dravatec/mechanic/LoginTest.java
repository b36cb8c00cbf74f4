package com.dravatec.mechanic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoginTest extends AppTestCase
{
	@Test
	public void loginWithSentCodeOpensMain()
	{
		login(USER_PHONE);
		assertEquals("1001", CApplication.instanse.getMyInfo().getM_id());
	}
}

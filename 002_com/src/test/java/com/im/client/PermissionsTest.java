package com.im.client;

import static org.junit.Assert.*;

import net.sf.json.JSONArray;

import org.junit.Test;

import com.im.client.common.Permissions;
import com.im.client.ui.manager.DataManager;

/**
 * Whose visitors and pages a user may open: with the same-group right (53) or the
 * subordinates right (54), only the agents the login's servicer lists name.
 */
public class PermissionsTest {

	@Test
	public void onlyAgentsNamedInTheListArePermitted() {
		IMClient app = new IMClient();
		IMClient.setApp(app);
		app.getLoginInfo().setUsername("bob");
		Permissions permissions = app.getPermissions();
		DataManager.getDataManager().setServicers(JSONArray.fromObject("[\"bob,carol\",\"dave\"]"));

		permissions.setPermissions(JSONArray.fromObject("[[53,51,1]]"));
		assertTrue(permissions.checkLeavingWithTrans("carol"));
		assertFalse(permissions.checkLeavingWithTrans("car"));
		assertFalse(permissions.checkLeavingWithTrans("dave"));

		permissions.setPermissions(JSONArray.fromObject("[[53,51,0],[54,0,1]]"));
		assertTrue(permissions.checkLeavingWithTrans("dave"));
		assertFalse(permissions.checkLeavingWithTrans("dav"));
	}
}

package com.im.client.ui.manager;

import static org.junit.Assert.*;

import net.sf.json.JSONObject;

import org.junit.Test;

/**
 * The cached colleague and visitor records that the trees and chat windows read, changed
 * through User and Visitor.
 */
public class DataManagerTest {

	private final DataManager data = DataManager.getDataManager();

	@Test
	public void aChangeThroughAUserOrVisitorReachesTheCachedRecord() {
		data.addUserData(JSONObject.fromObject("{\"userid\":\"bob\",\"internalname\":\"Bob\",\"status\":0}"));
		new User(JSONObject.fromObject(data.getUserData("bob").toString())).setStatus(2);
		assertEquals(2, data.getUserData("bob").getInt("status"));
		assertFalse(data.getUserData("bob").containsKey("bob"));

		data.addVisitorData(JSONObject.fromObject("{\"visitid\":\"v1\",\"visitorid\":\"v1\",\"userid\":\"alice\","
				+ "\"onlinetime\":\"\",\"position\":\"\",\"ip\":\"\",\"curl\":\"\",\"referer\":\"\",\"keyword\":\"\","
				+ "\"nickname\":\"Vis\",\"visittimes\":1}"));
		new Visitor(JSONObject.fromObject(data.getVisitorData("v1").toString())).setDialogfounded(true);
		assertTrue(data.getVisitorData("v1").getBoolean("dialogfounded"));
		assertFalse(data.getVisitorData("v1").containsKey("v1"));
	}

	@Test
	public void aRenamedUserKeepsTheNewNameWhenRebuilt() {
		data.addUserData(JSONObject.fromObject("{\"userid\":\"carol\",\"internalname\":\"Carol\"}"));
		new User(data.getUserData("carol")).setNickname("Carol C.");
		assertEquals("Carol C.", new User(data.getUserData("carol")).getNickname());
	}
}

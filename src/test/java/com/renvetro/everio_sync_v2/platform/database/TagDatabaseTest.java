/*
 * Opens a new TagDatabase and checks that an inserted team comes after the two seed teams, HOME
 * and VISITOR. The seed VISITOR keeps its colour blue.
 */
package com.renvetro.everio_sync_v2.platform.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The team database as DatabaseOpenHelper creates it for TagDatabase. */
@RunWith(RobolectricTestRunner.class)
public class TagDatabaseTest {

	@Test
	public void newFileHoldsTheTwoSeedTeamsFirst() throws Exception {
		TagDatabase db = new TagDatabase(RuntimeEnvironment.getApplication());
		TagDatabase.Team team = new TagDatabase.Team();
		team.name = "LIONS";
		team.color = "green";
		db.insertTeam(team);
		// The order shows the seeds come first and new teams are appended after them.
		assertArrayEquals(new String[] { "HOME", "VISITOR", "LIONS" }, db.getTeamNames());
		assertEquals("blue", db.getTeam("VISITOR").color);
	}
}

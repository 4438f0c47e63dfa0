/*
 * Calls HttpCalls methods one after another against the server: advertiser register, login,
 * profile update and password reset; a friend request; search; creating and renaming a chat group;
 * and contact sync. Each result is checked both in the JSON left in http.contents and in the
 * server's Db rows. A single HttpCalls instance serves every call, so each answer has to be read
 * before the next call replaces contents.
 */
package com.mivolia.classified;

import static com.mivolia.classified.TestUtil.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.BuzzUtils;
import com.mivolia.classified.util.HttpCalls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import server.Db;

/** The public calls of HttpCalls that no screen makes yet: each reaches the server, the answer is in contents. */
@RunWith(HostTestRunner.class)
public class HttpCallsTest {
    private final HttpCalls http = new HttpCalls();

    /**
     * Parses the last reply and asserts status "ok", using the raw reply as the failure message so
     * a bad answer shows in full.
     */
    private JSONObject answer() throws Exception {
        JSONObject json = new JSONObject(http.contents);
        assertEquals(http.contents, "ok", json.getString("status"));
        return json;
    }

    /**
     * Scans the advertisers under the db lock; returns null when no username matches.
     */
    private static Db.Advertiser advertiser(String username) {
        synchronized (db()) {
            for (Db.Advertiser a : db().advertisers) {
                if (a.username.equals(username)) {
                    return a;
                }
            }
            return null;
        }
    }

    @Test
    public void publicCallsReachTheServer() throws Exception {
        Db.User ann = TestUtil.newUser("Ann Lee"), bob = TestUtil.newUser("Bob Stone"), cy = TestUtil.newUser("Cy Young");
        // Gives Cy a unique mobile number: "7" followed by nanoTime modulo 10^9, for example
        // 12345678901234 → "7678901234". The contact sync below can then match only Cy.
        cy.mobile = "7" + System.nanoTime() % 1000000000L;

        Users ad = new Users();
        ad.username = RegisterUserActivityTest.unique("adco");
        ad.password = "adpass123";
        ad.fullName = "Ad Co";
        ad.email = ad.username + "@mail.example";
        ad.phone = "5550001";
        // Country id 1 and state id 2; the login answer is expected to name state 2 "Texas".
        ad.countries.ID = "1";
        ad.state.ID = "2";
        http.onAdsRegister(ad);
        assertEquals(ad.username, BuzzUtils.getAdsUserfromJson(answer().getJSONArray("users").getJSONObject(0)).username);
        http.onAdsLogin(ad.username, "adpass123");
        assertEquals("Texas", BuzzUtils.getAdsUserfromJson(answer().getJSONArray("users").getJSONObject(0)).state.stateName);
        ad.fullName = "Ad Company";
        http.onAdsUpdateProfile(ad);
        answer();
        assertEquals("Ad Company", advertiser(ad.username).name);
        http.onAdsForgotPassword(ad.email);
        assertEquals("Password reset instructions were sent to " + ad.email, answer().getString("message"));
        assertFalse(TestUtil.sentInClear("Password"));

        http.onSendFriendRequest(ann.id, bob.id, "Hello");
        assertEquals("Sent", answer().getString("Invite_Status"));
        http.onSearch(ann.id, bob.userName);
        assertEquals(bob.id, BuzzUtils.jsonToUser(answer().getJSONArray("users").getJSONObject(0))._ID);

        http.onCreateChatGroup(ann.id, "Trip", bob.id + "," + cy.id);
        String group = answer().getString("Group_ID");
        http.onUpdateGroupTitle(group, "Trip 2");
        assertEquals("Trip 2", answer().getString("Title"));
        synchronized (db()) {
            // The new group is taken to be the last one in db().groups. Its members are Bob and Cy
            // plus Ann as creator, which makes three.
            Db.Group g = db().groups.get(db().groups.size() - 1);
            assertEquals("Trip 2", g.title);
            assertEquals(3, g.members.size());
        }

        // Syncs two numbers: "555", expected to match nobody, and Cy's. Cy comes back as the first
        // user and is added to Ann's friends.
        http.onSyncContact(ann.id, "555," + cy.mobile, false, "");
        assertEquals(cy.id, BuzzUtils.jsonToUser(answer().getJSONArray("users").getJSONObject(0))._ID);
        assertTrue(ann.friends.contains(cy.id));
    }
}

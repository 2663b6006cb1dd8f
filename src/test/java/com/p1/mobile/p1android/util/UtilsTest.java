/*
 * Checks, on Robolectric, that contact hashing gives the MD5 hex values the test fixes and that
 * two spellings of one phone number give one contact id. It also checks that
 * Utils.sortAndGroupMessages orders message ids by creation time and splits them into one list per
 * calendar day.
 */
package com.p1.mobile.p1android.util;

import static org.junit.Assert.assertEquals;

import com.p1.mobile.p1android.content.Contact;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void contactHashesFollowTheServerContract() {
        assertEquals("4b9bb80620f03eb3719e0a061c14283d", Md5Utils.encode(" Bob@Example.com "));
        // Only the last six digits count, however the number is written.
        assertEquals("f704c51b68805b14b9eb223026d333ca", Md5Utils.encodeLast6("+86 138-0013-8000"));
        // Parentheses, spaces and an extra leading digit group do not change the id, since both
        // numbers end in the same six digits.
        assertEquals(Contact.generateId(null, Collections.singletonList("13800138000")),
                Contact.generateId(null, Collections.singletonList("(0138) 0013 8000")));
        // A shorter number is hashed whole.
        assertEquals("827ccb0eea8a706c4c34a16891f84e7b", Md5Utils.encodeLast8("123-45"));
    }

    @Test
    public void messagesAreSortedAndGroupedByDay() {
        // One Calendar serves all three messages because getTime returns a new Date on each call.
        Calendar day = Calendar.getInstance();
        day.set(2014, Calendar.MARCH, 4, 23, 0);
        message("late", day);
        day.set(2014, Calendar.MARCH, 4, 9, 0);
        message("early", day);
        day.set(2014, Calendar.MARCH, 5, 1, 0);
        message("next", day);

        // The input is given newest first and comes back oldest first. 09:00 and 23:00 on March 4
        // share a group, and 01:00 on March 5 starts the next.
        assertEquals(Arrays.asList(Arrays.asList("early", "late"), Arrays.asList("next")),
                Utils.sortAndGroupMessages(new ArrayList<String>(Arrays.asList("next", "late", "early"))));
    }

    private static void message(String id, Calendar created) {
        Message.MessageIOSession io = ContentHandler.getInstance().getMessage(id, null).getIOSession();
        try {
            io.setCreatedTime(created.getTime());
        } finally {
            io.close();
        }
    }
}

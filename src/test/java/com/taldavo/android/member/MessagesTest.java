/*
 * Walks the secure-message screens reached from the menu drawer: listing and paging, reading and
 * marking read, attachments, deleting, composing, replies and forwards, and photo attachments.
 * Tests change jane()'s inbox, sent items or the installation config in the backend data before or
 * during a run. They then check both what the screens show and what the app wrote back. The
 * helpers re-read the live backend data on every call, so they see each change the app made.
 * Intents handed to outside viewers are read from host.outside, and request counts come from the
 * backend log.
 */
package com.taldavo.android.member;

import android.content.Intent;
import android.os.Environment;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.activity.messages.MessageDetailInboxActivity;
import com.taldavo.android.member.activity.messages.MessageDetailSentActivity;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.activity.messages.SentItemsActivity;
import com.taldavo.android.member.activity.photo.EditPhotoActivity;
import com.taldavo.android.member.activity.photo.TakePhotoActivity;
import com.taldavo.android.member.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Secure messages from the menu drawer: the inbox and sent items, reading, attachments, deleting, writing, replies and forwards, photos, and the inbox after a login. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private JsonObject jane() {
        // Takes the first entry of the accounts array by position rather than by key, so the
        // helpers below work on whichever account is first.
        return host.backend.data.getAsJsonArray("accounts").get(0).getAsJsonObject();
    }

    private JsonObject lastSent() {
        JsonArray sent = jane().getAsJsonArray("sent");
        // Returns the newest entry of the sent array. With an empty array the index is -1 and get
        // throws.
        return sent.get(sent.size() - 1).getAsJsonObject();
    }

    private JsonObject inboxMessage(String persistentId) {
        // Linear search by id.persistentId. It returns null when the message is gone, which the
        // delete test uses as proof of removal.
        for (int i = 0; i < jane().getAsJsonArray("inbox").size(); i++) {
            JsonObject message = jane().getAsJsonArray("inbox").get(i).getAsJsonObject();
            if (message.getAsJsonObject("id").get("persistentId").getAsString().equals(persistentId)) {
                return message;
            }
        }
        return null;
    }

    /** From the app's start to a mailbox, through the menu drawer. */
    private void openMailbox(String name) {
        host.logIn();
        host.openDrawer();
        host.clickText("Messages");
        host.clickText(name);
    }

    /** The last Intent the app handed to a viewer outside it. */
    private Intent viewed() {
        Intent view = null;
        // Keeps the last ACTION_VIEW Intent of host.outside; it is null if the app handed none to
        // a viewer.
        for (Intent intent : host.outside) {
            view = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent : view;
        }
        return view;
    }

    private int requests(String request) {
        int count = 0;
        // Counts log lines equal to the whole request string, so the path must match exactly.
        for (String line : host.backend.log) {
            count += line.equals(request) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void inboxShowsTheUnreadCountAndPagesToTheOldestMessage() throws Exception {
        JsonArray inbox = jane().getAsJsonArray("inbox");
        // Adds 33 copies of the third seed message, each with a new identity and a numbered
        // subject.
        for (int i = 0; i < 33; i++) {
            JsonObject notice = inbox.get(2).getAsJsonObject().deepCopy();
            notice.add("id", host.backend.newIdentity("notice"));
            notice.addProperty("subject", "Notice " + i);
            // 86,400,000 ms is one day, so Notice 0 is newest and Notice 32 is oldest. Notice 32
            // therefore belongs after the first page.
            notice.addProperty("timestamp", 1700000000000L - i * 86400000L);
            inbox.add(notice);
        }
        openMailbox("Inbox");
        host.current(InboxActivity.class);
        // The count stays 2 after the copies, so copies of this message do not count as unread.
        assertTrue(host.shows("Inbox (2)"));
        assertTrue(host.shows("Ann Lee") && host.shows("Your lab results"));
        assertFalse(host.shows("Notice 32"));

        // The next page is asked for a second after the first came, once the list is at its end.
        Thread.sleep(1000);
        // The seed inbox holds four messages, as the reading test's "1 of 4" shows. 4 + 33 = 37
        // rows, so position 36 is the last row, reached in two scrolls.
        host.scrollTo(android.R.id.list, 29);
        host.scrollTo(android.R.id.list, 36);
        assertTrue(host.shows("Notice 32"));
        // Two batch requests: the first page and the one asked for at the end of the list.
        assertEquals(2, requests("GET /restws/mem/entities/secureMessages/batchMessages/"));

        host.advance(60000);
        // A minute of simulated time must bring exactly one mailbox change request.
        assertEquals(1, requests("GET /restws/mem/entities/secureMessages/mailBoxChanges/"));
    }

    @Test
    public void sentItemsShowTheRecipientsWithoutDelete() {
        openMailbox("Sent");
        host.current(SentItemsActivity.class);
        assertTrue(host.shows("Sent"));
        assertTrue(host.shows("Ann Lee") && host.shows("Rash on my arm"));
        // The sent list must not show inbox subjects.
        assertFalse(host.shows("Your lab results"));

        host.clickText("Rash on my arm");
        host.current(MessageDetailSentActivity.class);
        assertTrue(host.shows("Ann Lee") && host.shows("The rash on my arm has not gone away."));
        // The delete button exists in the sent detail layout but is not shown.
        assertFalse(host.find(R.id.msg_delete_btn).isShown());
    }

    @Test
    public void readingStepsThroughTheInboxAndMarksMessagesRead() {
        // Marking msg-3 unread in the backend raises the shown count from 2 to 3.
        inboxMessage("msg-3").addProperty("unread", true);
        openMailbox("Inbox");
        assertTrue(host.shows("Inbox (3)"));
        host.clickText("Your lab results");
        host.current(MessageDetailInboxActivity.class);
        // "1 of 4" is the message's position in the whole inbox, which the next and previous menu
        // items step through.
        assertTrue(host.shows("1 of 4") && host.shows("Test results") && host.shows("Ann Lee"));
        assertTrue(host.shows("Your blood work came back normal. The numbers are in the attached file."));

        host.clickMenu(R.id.msg_next);
        assertTrue(host.shows("2 of 4") && host.shows("Prescription renewed") && host.shows("Raj Patel"));
        host.clickMenu(R.id.msg_prev);
        assertTrue(host.shows("1 of 4") && host.shows("Your lab results"));

        host.back();
        host.current(InboxActivity.class);
        // Opening msg-1 and stepping to msg-2 marked both read, so 3 unread drops to 1. The
        // backend flags confirm it.
        assertTrue(host.shows("Inbox (1)"));
        assertFalse(inboxMessage("msg-1").get("unread").getAsBoolean());
        assertFalse(inboxMessage("msg-2").get("unread").getAsBoolean());
    }

    @Test
    public void anAttachmentOpensInAViewerOrIsReportedMissing() throws Exception {
        openMailbox("Inbox");
        host.clickText("Your lab results");
        // The size label matches the file body checked below: "Hemoglobin 13.8 g/dL\n" is 21 bytes
        // and "Cholesterol 182 mg/dL\n" is 22, together 43 B.
        assertTrue(host.shows("lab-results.txt") && host.shows("43 B"));

        host.clickText("lab-results.txt");
        Intent view = viewed();
        assertEquals("text/plain", view.getType());
        // The viewer gets a file path; reading it back must give the exact text in UTF-8.
        assertEquals("Hemoglobin 13.8 g/dL\nCholesterol 182 mg/dL\n", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));

        // After the attachments are removed on the backend, the second click reports the file
        // missing instead of reusing the first download.
        inboxMessage("msg-1").remove("attachments");
        host.clickText("lab-results.txt");
        assertTrue(host.shows("This attachment could not be found."));
    }

    @Test
    public void deletingAMessageAsksFirstAndRemovesIt() {
        openMailbox("Inbox");
        host.clickText("Prescription renewed");
        host.click(R.id.msg_delete_btn);
        assertTrue(host.shows("Do you want to delete this message?"));
        host.clickText("Cancel");
        host.current(MessageDetailInboxActivity.class);
        // Cancel leaves the message in the backend data.
        assertTrue(inboxMessage("msg-2") != null);

        host.click(R.id.msg_delete_btn);
        host.clickText("Delete");
        host.current(InboxActivity.class);
        assertFalse(host.shows("Prescription renewed"));
        assertNull(inboxMessage("msg-2"));
        // A refresh from the backend must not bring the deleted message back.
        host.click(R.id.msg_mailbox_refresh);
        assertFalse(host.shows("Prescription renewed"));
    }

    @Test
    public void aNewMessageNeedsRecipientAndTopicAndItsAnswerComesWithARefresh() {
        openMailbox("Inbox");
        host.click(R.id.btn_create_message);
        host.current(NewMessageActivity.class);
        // The recipients are the providers who take secure messages, after the label.
        assertEquals(6, ((Spinner) host.find(R.id.contact_spinner)).getAdapter().getCount());
        // The topic spinner stays disabled until a recipient is chosen, and btn_right sends only
        // when both are set.
        assertFalse(host.find(R.id.topictype_spinner).isEnabled());
        host.click(R.id.btn_right);
        assertTrue(host.shows("Please choose a recipient."));
        host.clickText("OK");

        host.choose(R.id.contact_spinner, "Dr. Raj Patel");
        host.click(R.id.btn_right);
        assertTrue(host.shows("Please choose a topic."));
        host.clickText("OK");

        host.choose(R.id.topictype_spinner, "Prescription question");
        host.type(R.id.subject, "Refill");
        host.type(R.id.message_content, "Can I get a refill?\nThanks");
        host.click(R.id.btn_right);
        host.current(InboxActivity.class);
        JsonObject sent = lastSent();
        assertEquals("enc-prov-raj", sent.getAsJsonArray("recipients").get(0).getAsJsonObject().getAsJsonObject("id").get("encryptedId").getAsString());
        assertEquals("PRESCRIPTION", sent.get("topicTypeKey").getAsString());
        // The newline typed in the body is sent as <br/>.
        assertEquals("Can I get a refill?<br/>Thanks", sent.get("body").getAsString());

        host.click(R.id.msg_mailbox_refresh);
        host.scrollTo(android.R.id.list, 0);
        // The answer arrives only after a refresh; scrolling to the top shows it, and the unread
        // count rises to 3.
        assertTrue(host.shows("Inbox (3)") && host.shows("RE: Refill"));
    }

    @Test
    public void aMessageToTheProviderOfTheDetailsScreen() {
        host.logIn();
        host.clickText("TaldaVo Pediatrics");
        host.clickText("Dana Park");
        host.clickText("Send a secure message");
        host.current(NewMessageActivity.class);
        assertTrue(host.shows("Dana Park"));
        // Writing from a provider's details screen fixes the recipient, so the contact spinner is
        // hidden and that provider's topics are offered.
        assertFalse(host.find(R.id.contact_spinner).isShown());

        // The provider's own topics.
        host.choose(R.id.topictype_spinner, "Vaccines");
        host.type(R.id.subject, "Flu shot");
        host.click(R.id.btn_right);
        assertFalse(host.current() instanceof NewMessageActivity);
        assertEquals("Flu shot", lastSent().get("subject").getAsString());
        assertEquals("VACCINES", lastSent().get("topicTypeKey").getAsString());
        assertEquals("Dr. Dana Park", lastSent().getAsJsonArray("recipients").get(0).getAsJsonObject().get("displayName").getAsString());
    }

    @Test
    public void aReplyGoesToTheSenderAndAForwardToAChosenProviderWithTheAttachments() {
        openMailbox("Inbox");
        host.clickText("Your lab results");
        host.click(R.id.msg_reply_fwd_btn);
        host.clickText("Reply");
        host.current(NewMessageActivity.class);
        // A reply fills in the sender as recipient, the original topic, an RE: subject and a
        // quoted From line.
        assertTrue(host.shows("Dr. Ann Lee") && host.shows("Test results") && host.shows("RE: Your lab results"));
        assertTrue(host.shows("From: Dr. Ann Lee"));
        host.click(R.id.btn_right);
        host.current(MessageDetailInboxActivity.class);
        assertEquals("RE: Your lab results", lastSent().get("subject").getAsString());
        assertTrue(lastSent().get("body").getAsString().contains("Your blood work came back normal."));
        // Sending the reply also sets the replied flag on the original inbox message.
        assertTrue(inboxMessage("msg-1").get("replied").getAsBoolean());

        host.click(R.id.msg_reply_fwd_btn);
        host.clickText("Forward");
        assertTrue(host.shows("FW: Your lab results") && host.shows("Test results"));
        host.choose(R.id.contact_spinner, "Dr. Raj Patel");
        host.click(R.id.btn_right);
        host.current(MessageDetailInboxActivity.class);
        JsonObject forward = lastSent();
        assertEquals("Dr. Raj Patel", forward.getAsJsonArray("recipients").get(0).getAsJsonObject().get("displayName").getAsString());
        // A forward keeps the original topic key and carries the original attachments to the
        // chosen provider.
        assertEquals("TEST_RESULTS", forward.get("topicTypeKey").getAsString());
        assertEquals("lab-results.txt", forward.getAsJsonArray("attachments").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void aSystemMessageCanOnlyBeForwardedAndAChargedAnswerNeither() {
        openMailbox("Inbox");
        host.scrollTo(android.R.id.list, 2);
        host.clickText("Your visit summary is ready");
        host.click(R.id.msg_reply_fwd_btn);
        // For this system message the reply and forward menu offers only Forward.
        assertTrue(host.shows("Forward"));
        assertFalse(host.shows("Reply"));
        host.dialog().cancel();

        host.clickMenu(R.id.msg_next);
        // The next message is a charged, answered one, and the same button then offers neither
        // choice.
        assertTrue(host.shows("$25.00") && host.shows("Answered"));
        host.click(R.id.msg_reply_fwd_btn);
        assertFalse(host.shows("Forward") || host.shows("Reply"));
    }

    @Test
    public void aPhotoIsTakenThenRemovedAndOneFromTheGallerySentAndFetchedBackAsSent() throws Exception {
        openMailbox("Inbox");
        host.click(R.id.btn_create_message);
        host.choose(R.id.contact_spinner, "Dr. Ann Lee");
        host.choose(R.id.topictype_spinner, "Visit follow-up");
        host.type(R.id.subject, "Photo of the rash");
        host.click(R.id.attach_photo);
        host.current(TakePhotoActivity.class);
        host.click(R.id.btn_take_pic);
        assertTrue(host.shows("Retake") && host.shows("Use photo"));
        host.click(R.id.btn_use_pic);
        host.current(NewMessageActivity.class);
        // The taken photo shows as a visit_photo_ file in place of the "Attach a photo" label.
        assertTrue(host.shows("visit_photo_") && !host.shows("Attach a photo"));

        host.click(R.id.attach_photo);
        // With a photo attached, the same button opens EditPhotoActivity, where btn_right removes
        // it.
        host.current(EditPhotoActivity.class);
        host.click(R.id.btn_right);
        host.current(NewMessageActivity.class);
        assertTrue(host.shows("Attach a photo"));

        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "rash.jpg");
        picture.getParentFile().mkdirs();
        // These bytes are written to DCIM and later compared, unchanged, with the sent
        // attachment's base64 content and with the file handed to the viewer.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9};
        Files.write(picture.toPath(), jpeg);
        host.click(R.id.attach_photo);
        host.click(R.id.btn_choose_pic);
        host.pickPicture(picture);
        host.current(NewMessageActivity.class);
        assertTrue(host.shows("rash.jpg"));
        host.click(R.id.btn_right);
        JsonObject attachment = lastSent().getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals("rash.jpg", attachment.get("name").getAsString());
        assertArrayEquals(jpeg, Base64.getDecoder().decode(attachment.get("content").getAsString()));

        // Opening the message from Sent fetches the attachment back as image/jpeg with the same
        // bytes.
        host.openDrawer();
        host.clickText("Sent");
        host.clickText("Photo of the rash");
        host.clickText("rash.jpg");
        assertEquals("image/jpeg", viewed().getType());
        assertArrayEquals(jpeg, Files.readAllBytes(new File(viewed().getData().getPath()).toPath()));
    }

    @Test
    public void aPhotoOverTheSizeLimitIsRefused() {
        // With the installation's attachmentMaxSize set to 1, the taken photo is over the limit.
        // After OK, the member stays on TakePhotoActivity.
        host.backend.data.getAsJsonObject("installationConfig").addProperty("attachmentMaxSize", 1);
        openMailbox("Inbox");
        host.click(R.id.btn_create_message);
        host.click(R.id.attach_photo);
        host.click(R.id.btn_take_pic);
        host.click(R.id.btn_use_pic);
        assertTrue(host.shows("This photo is too large."));
        host.clickText("OK");
        host.current(TakePhotoActivity.class);
    }
}

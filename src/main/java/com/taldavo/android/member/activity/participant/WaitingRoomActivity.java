/*
 * Shows a waiting screen for a video visit while a headless polling fragment watches the
 * participant's conference status. makeIntent packs the invite id into the extras, and onCreate
 * reads it back and hands it to GetVideoParticipantPollingResponderFragment. The fragment reports
 * back through onVideoParticipantPollingUpdated, which leaves the screen alone while the status is
 * Waiting. A Started status opens the video console; any other status shows an error dialog that
 * closes the screen. Meanwhile playSlideshow and animateSlideshow cross-fade two pairs of image
 * views through a cycle of slides and matching backgrounds.
 */
package com.taldavo.android.member.activity.participant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.fragment.GetVideoParticipantPollingResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;

import java.util.Random;

/**
 * The Class WaitingRoomActivity.
 */
public class WaitingRoomActivity extends BaseApplicationFragmentActivity implements GetVideoParticipantPollingResponderFragment.OnVideoParticipantPollingListener {

    private static final String CONFERENCE_STATUS = "conferenceStatus";

    private static final String VIDEO_INVITE_ID = "videoInviteId";
    /**
     * Tag for the polling fragment added in onCreate. The FragmentManager keeps the added fragment
     * under this tag across activity recreation.
     */
    private static final String GET_VIDEO_PARTICIPANT_POLLING_RESPONDER_TAG = "GetVideoParticipantPollingResponder";

    // delay before the first slide
    private final long START_SLIDESHOW_DELAY = 1;

    // delay between slides
    private final long NORMAL_SLIDESHOW_DELAY = 10000;

    /**
     * Set from the intent extra in onCreate and used only in the polling log message.
     */
    String videoInviteId;

    /**
     * Make intent for this activity
     * 
     * @param context
     *            - context
     * @param videoParticipant
     *            - the video participant
     * @return intent
     */
    public static Intent makeIntent(Context context, VideoParticipant videoParticipant) {

        Intent intent = new Intent(context, WaitingRoomActivity.class);
        // The encrypted form of the id is what onCreate reads back and passes to the polling
        // fragment.
        intent.putExtra(VIDEO_INVITE_ID, videoParticipant.getId().getEncryptedId());
        intent.putExtra(CONFERENCE_STATUS, videoParticipant.getConferenceStatus());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.guest_waiting_room);

        videoInviteId = getIntent().getStringExtra(VIDEO_INVITE_ID);

        // savedInstanceState is null only on first creation. After recreation the FragmentManager
        // restores the responder it already holds, so adding another here would start a second
        // poller.
        if (null == savedInstanceState) {

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            GetVideoParticipantPollingResponderFragment responder = GetVideoParticipantPollingResponderFragment.newInstance(videoInviteId);
            ft.add(responder, GET_VIDEO_PARTICIPANT_POLLING_RESPONDER_TAG);
            ft.commit();

        }

        // The cancel button does not close the screen directly; exitVisit asks for confirmation
        // first.
        final Button myButton = (Button) findViewById(R.id.button_cancel);
        myButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LogUtil.d(LOG_TAG, "clicked exit button");
                WaitingRoomActivity.this.exitVisit();
            }
        });

        // Runs on every onCreate, including recreation, so the slideshow restarts from a new
        // random slide.
        playSlideshow();
    }


    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "onBackPressed Called");
        MemberAppData memberAppData = MemberAppData.getInstance();
        // Resets the launched URI type in the shared MemberAppData singleton before leaving. The
        // positive handlers of the exit dialog and the conference-error dialog do the same.
        memberAppData.setLaunchedUriType(new UriType(0));
        super.onBackPressed();
    }

    @Override
    public void onVideoParticipantPollingUpdated(VideoParticipant videoPart) {
        LogUtil.d(LOG_TAG, "retrieved video participant for videoInviteId=" + videoInviteId);

        // A Waiting status needs no action. Only a change away from Waiting either launches the
        // console or reports an error.
        if (!VideoParticipant.ConferenceStatus.Waiting.equals((videoPart.getConferenceStatus()))) {

            if (VideoParticipant.ConferenceStatus.Started.equals(videoPart.getConferenceStatus())) {
                final Intent openActivity = VideoConsoleActivity.makeIntent(this, videoPart);
                startActivity(openActivity);

                openActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Finishing removes the waiting room, so returning from the console does not land
                // back here.
                finish();
            }
            else {
                // Picks the dialog message. Cancelled maps to the canceled text, Disabled to the
                // disabled text, and any other status that is neither Waiting nor Started to the
                // ended text.
                int resId;
                if (VideoParticipant.ConferenceStatus.Cancelled.equals(videoPart.getConferenceStatus())) {
                    resId = R.string.video_participant_subtitle_canceled;
                }
                else if (VideoParticipant.ConferenceStatus.Disabled.equals(videoPart.getConferenceStatus())) {
                    resId = R.string.video_participant_subtitle_disabled;
                }
                else {
                    resId = R.string.video_participant_subtitle_ended;
                }
                CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
                params.buildOneButtonDialog(resId, R.string.misc_ok, false);
                CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

                    @Override
                    public void onPositiveClick(int identifier) {
                        MemberAppData memberAppData = MemberAppData.getInstance();
                        memberAppData.setLaunchedUriType(new UriType(0));
                        WaitingRoomActivity.this.finish();
                    }

                    @Override
                    public void onNegativeClick(int identifier) {

                    }
                };
                CustomAlertDialogFragment.showDialog(this, "conference_error", params, listener);
            }
        }
    }

    /**
     * Only shows a leave-or-cancel dialog. The activity finishes on the positive click alone, and
     * cancelling leaves polling and the slideshow running.
     */
    private void exitVisit() {
        LogUtil.d(LOG_TAG, "clicked exitVisit button, showing dialog");
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(getString(R.string.video_conference_leave_confirm), R.string.video_conference_leave, R.string.misc_cancel, false);
        CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

            @Override
            public void onPositiveClick(int identifier) {
                LogUtil.d(LOG_TAG, "clicked exit from exitvisit dialog - exiting");
                MemberAppData memberAppData = MemberAppData.getInstance();
                memberAppData.setLaunchedUriType(new UriType(0));
                WaitingRoomActivity.this.finish();
            }

            @Override
            public void onNegativeClick(int identifier) {
                LogUtil.d(LOG_TAG, "clicked cancel from exitvisit dialog - not exiting");
            }
        };
        CustomAlertDialogFragment.showDialog(this, "exit_visit", params, listener);
    }

    /**
     * Makes the spinner layout visible, builds the slide and background tables, and starts the
     * cross-fade loop at a random slide. The first fade uses the one-millisecond
     * START_SLIDESHOW_DELAY, so it begins almost at once.
     */
    private void playSlideshow() {
        final View spinnerLayout = findViewById(R.id.spinner_layout);
        final ImageView waitingRoomSlide1 = (ImageView) findViewById(R.id.waiting_room_slide_1);
        final ImageView waitingRoomSlide2 = (ImageView) findViewById(R.id.waiting_room_slide_2);

        final ImageView background1 = (ImageView) findViewById(R.id.waiting_room_background_1);
        final ImageView background2 = (ImageView) findViewById(R.id.waiting_room_background_2);

        spinnerLayout.setVisibility(View.VISIBLE);

        // Index i of images pairs with index i of backgrounds. Both arrays must keep the same
        // length, because animateSlideshow uses one index for both but wraps on images.length
        // only.
        final int[] images = { R.drawable.waiting_room_image_01, R.drawable.waiting_room_image_02, R.drawable.waiting_room_image_03, R.drawable.waiting_room_image_04,
                R.drawable.waiting_room_image_05, R.drawable.waiting_room_image_06, R.drawable.waiting_room_image_07, R.drawable.waiting_room_image_08,
                R.drawable.waiting_room_image_09, R.drawable.waiting_room_image_10, R.drawable.waiting_room_image_11, R.drawable.waiting_room_image_12,
                R.drawable.waiting_room_image_13, R.drawable.waiting_room_image_14, R.drawable.waiting_room_image_15, R.drawable.waiting_room_image_16,
                R.drawable.waiting_room_image_17, R.drawable.waiting_room_image_18, R.drawable.waiting_room_image_19, R.drawable.waiting_room_image_20 };

        final int[] backgrounds = { R.drawable.bg_waiting_room_image_01, R.drawable.bg_waiting_room_image_02, R.drawable.bg_waiting_room_image_03, R.drawable.bg_waiting_room_image_04,
                R.drawable.bg_waiting_room_image_05, R.drawable.bg_waiting_room_image_06, R.drawable.bg_waiting_room_image_07, R.drawable.bg_waiting_room_image_08,
                R.drawable.bg_waiting_room_image_09, R.drawable.bg_waiting_room_image_10, R.drawable.bg_waiting_room_image_11, R.drawable.bg_waiting_room_image_12,
                R.drawable.bg_waiting_room_image_13, R.drawable.bg_waiting_room_image_14, R.drawable.bg_waiting_room_image_15, R.drawable.bg_waiting_room_image_16,
                R.drawable.bg_waiting_room_image_17, R.drawable.bg_waiting_room_image_18, R.drawable.bg_waiting_room_image_19, R.drawable.bg_waiting_room_image_20 };

        Random random = new Random();
        // nextInt(20) yields 0 to 19. For example, 7 makes waiting_room_image_08 and its
        // background the first pair shown.
        int startingIndex = random.nextInt(images.length);

        animateSlideshow(waitingRoomSlide1, waitingRoomSlide2, background1, background2, images, backgrounds, startingIndex, START_SLIDESHOW_DELAY);

        System.gc();
    }

    /**
     * Each call fades imageView2 and backgroundView2 in with the pair at imageIndex and fades
     * imageView1 and backgroundView1 out, all after a delay in milliseconds. When the slide
     * fade-in ends, the call repeats with the view roles swapped, so the two views take turns in
     * front. Each repeat runs from an animation callback rather than a nested call, so the stack
     * does not grow.
     */
    private void animateSlideshow(final ImageView imageView1, final ImageView imageView2, final ImageView backgroundView1, final ImageView backgroundView2,
            final int[] images, final int[] backgrounds, final int imageIndex, long delay) {
        // Each of the four views gets its own Animation instance, all with the same start offset,
        // so the fades on the slide and background pairs run in step.
        final Animation outAnimation1 = AnimationUtils.loadAnimation(this, R.anim.slideshow_fade_out);
        outAnimation1.setStartOffset(delay);

        final Animation inAnimation1 = AnimationUtils.loadAnimation(this, R.anim.slideshow_fade_in);
        inAnimation1.setStartOffset(delay);

        final Animation outAnimation2 = AnimationUtils.loadAnimation(this, R.anim.slideshow_fade_out);
        outAnimation2.setStartOffset(delay);

        final Animation inAnimation2 = AnimationUtils.loadAnimation(this, R.anim.slideshow_fade_in);
        inAnimation2.setStartOffset(delay);

        // Set initial background and image
        imageView2.setVisibility(View.INVISIBLE);
        // The incoming view receives its new drawable before its fade-in starts, so it never shows
        // the previous slide.
        imageView2.setImageResource(images[imageIndex]);
        imageView2.setAnimation(inAnimation1);
        imageView1.setAnimation(outAnimation1);

        backgroundView2.setAnimation(inAnimation2);
        backgroundView2.setImageResource(backgrounds[imageIndex]);
        backgroundView1.setAnimation(outAnimation2);

        // Only the slide fade-in has a listener, so it alone drives the next step. The other three
        // animations use the same resources and offset.
        inAnimation1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                int newImageIndex = imageIndex + 1;

                // Wraps around the end of the table. For example, imageIndex 19 gives 20, which is
                // at least 20, so the cycle returns to 0.
                if (newImageIndex >= images.length) {
                    newImageIndex = 0;
                }

                // Swapping the view arguments makes the views that just faded in the ones that
                // fade out next. Later steps wait NORMAL_SLIDESHOW_DELAY, which is 10000 ms,
                // before fading.
                animateSlideshow(imageView2, imageView1, backgroundView2, backgroundView1, images, backgrounds, newImageIndex, NORMAL_SLIDESHOW_DELAY);
            }
        });
    }

}

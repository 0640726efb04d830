/*
 * Runs the waiting screen shown between requesting a visit and its start, and polls the server for
 * the visit's status until the visit starts, ends or is cancelled. onCreate starts a Timer whose
 * background task posts message 3 to a main-thread MessageHandler. That handler adds an
 * EngagementStatusResponderFragment, and the fragment reports back through onEngagementStatus.
 * onEngagementStatus acts on the result: it maps end reasons and leaves for another screen, shows
 * the transfer dialog, switches from the video or slideshow to chat, updates the queue text, or
 * opens the video console. engagementInfo, chatOrdinal and the showingChat, shouldShowChat and
 * declineSuggestedTransferPending flags carry state between successive polls and the responder
 * callbacks. The static app and message_handler must be assigned in onCreate before the timer
 * starts, because every timer tick posts through message_handler.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.chat.ChatFragment;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.EngagementStatus;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.VidyoInfo;
import com.taldavo.android.member.entities.chat.ChatItem;
import com.taldavo.android.member.entities.engagement.CancelBeforeTransferResponse;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.AddChatItemResponderFragment;
import com.taldavo.android.member.fragment.CancelBeforeTransferResponderFragment;
import com.taldavo.android.member.fragment.CancelEngagementResponderFragment;
import com.taldavo.android.member.fragment.DeclineSuggestedTransferResponderFragment;
import com.taldavo.android.member.fragment.EngagementStatusResponderFragment;
import com.taldavo.android.member.fragment.ProviderInfoResponderFragment;
import com.taldavo.android.member.tracking.EventTracker;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles showing the waiting room and talking to the server through APIs.
 */
public class WaitingRoomActivity extends BaseApplicationFragmentActivity implements
        EngagementStatusResponderFragment.OnEngagementStatusListener, CancelEngagementResponderFragment.OnCancelEngagementListener,
        AddChatItemResponderFragment.OnChatItemAddedListener, ChatFragment.ChatHost, ProviderAutoTransferFragment.ProviderAutoTransferListener,
        ProviderInfoResponderFragment.OnProviderInfoUpdatedListener,
        DeclineSuggestedTransferResponderFragment.DeclineSuggestedTransferListener,
        CancelBeforeTransferResponderFragment.CancelBeforeTransferListener {
    protected static final String LOG_TAG = WaitingRoomActivity.class.getName();

    /**
     * Intent extra keys written by makeIntent and read back in onCreate.
     */
    private static final String EXTRA_ENGAGEMENT_INFO = "engagementInfo";
    private static final String EXTRA_SHOW_WAITING_ROOM_VIDEO = "showWaitingRoomVideo";
    /**
     * Polling period in milliseconds for the first timer started in onCreate.
     */
    private static final long statusUpdateInterval = 5000; // 5 seconds
    /**
     * Polling period in milliseconds used by showChat when it restarts the timer. It currently
     * equals the normal rate, so switching to chat keeps the same 5-second cadence.
     */
    private static final long statusUpdateIntervalChat = 5000; // 5 seconds
    // Request code for startActivityForResult
    private static final int REQUEST_CODE_TRANSFER = 200;
    /**
     * Fragment tags under which responders and dialogs are added, so they can be found again
     * through the FragmentManager.
     */
    private static final String CANCEL_ENGAGEMENT_RESPONDER_TAG = "CancelEngagementResponderTag";
    private static final String CHAT_FRAGMENT_TAG = "ChatFragmentTag";
    private static final String PROVIDER_INFO_RESPONDER_TAG = "ProviderInfoResponder";
    /**
     * Tags for the one-button dialogs shown by onProviderUnavailable and onTransferFailed.
     */
    private static final String AUTO_TRANSFER_PROVIDER_UNAVAILABLE = "autoTransferProviderUnavailable";
    private static final String AUTO_TRANSFER_FAILED = "autoTransferFailed";
    private static final String FORCE_LOGOFF_DIALOG = "ForceLogoffDialog";

    /**
     * Fetched in setupAudioForWaitingRoomVideo and again in each onResume. onStop resets it to
     * normal mode and clears it. audioReceiver also uses it while registered.
     */
    private AudioManager audioManager;
    /**
     * Read from the launching intent. It is then updated in place with the end reason, the
     * transfer provider and the quick-transfer flag, and passed to every responder fragment and to
     * the next activity.
     */
    private EngagementInfo engagementInfo;
    /**
     * Null whenever polling is stopped, because killEngagementTimer clears it after cancelling.
     */
    Timer engagementTimer;
    /**
     * Set only when the video path is chosen. playSlideshow and showChat clear it, so the null
     * check in gotoProviderTransferred only stops a video that is still attached.
     */
    VideoView videoview;
    /**
     * Animation start offsets in milliseconds: the first slide changes after 1 ms, and each later
     * slide after 10 000 ms.
     */
    final long START_SLIDESHOW_DELAY = 1; // start almost immediately
    final long NORMAL_SLIDESHOW_DELAY = 10000; // show image for 10 seconds
    /**
     * Ordinal of the newest chat item already handed to chatFragment, or null before the first
     * batch. It is passed to each status responder and returned to ChatFragment through
     * getChatOrdinal.
     */
    private Long chatOrdinal = null;
    private ChatFragment chatFragment = null;
    /**
     * Lets onStop unregister audioReceiver only after onResume has registered it, and only once
     * per registration.
     */
    private boolean audioReceiverRegistered = false;
    /**
     * First tap on the cancel button sets this and relabels the button. A second tap sends the
     * cancel. A touch anywhere outside the button resets it in dispatchTouchEvent.
     */
    private boolean confirmCancel = false;
    /**
     * Becomes true once showChat has run. After that, the slideshow, the transfer dialog, the fee
     * message and the just_relax text are no longer shown.
     */
    private boolean showingChat = false;
    /**
     * Records that the assistant spoke while the transfer dialog was open. onDialogDismissed then
     * shows chat. gotoProviderTransferred clears it so chat is not shown after a transfer.
     */
    private boolean shouldShowChat = false;
    private boolean showWaitingRoomVideo;
    /**
     * True from sending a decline until its response arrives. It keeps polls that still report the
     * suggestion from reopening the transfer dialog in that window.
     */
    private boolean declineSuggestedTransferPending = false;

    /**
     * Static, and reassigned on every onCreate. The timer task reaches the handler through this
     * field.
     */
    static Handler message_handler;
    static MyApplication app;

    /**
     * Creates an {@link Intent} for {@link WaitingRoomActivity}. Bundles given
     * {@link EngagementInfo} to the intent.
     */
    public static Intent makeIntent(Context context, EngagementInfo info, boolean showWaitingRoomVideo) {
        // onCreate reads both extras back. There the video flag defaults to true if the extra is
        // absent.
        Intent intent = new Intent(context, WaitingRoomActivity.class);
        intent.putExtra(EXTRA_ENGAGEMENT_INFO, info);
        intent.putExtra(EXTRA_SHOW_WAITING_ROOM_VIDEO, showWaitingRoomVideo);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.i("WaitingRoomActivity", "VideoEngagement Created");

        setContentView(R.layout.visit_waiting_room);

        // app stays null when the application object is of another type.
        final Application application = getApplication();
        if (application instanceof MyApplication) {
            app = (MyApplication) application;
        } else {
            app = null;
        }

        // create the message handler, must be instantiated on main thread
        message_handler = new MessageHandler(this);

        // pass this to our application
        app.setHandler(message_handler);

        Intent intent = getIntent();
        // engagementInfo is the shared object every later callback reads and updates.
        engagementInfo = intent.getParcelableExtra(EXTRA_ENGAGEMENT_INFO);
        showWaitingRoomVideo = intent.getBooleanExtra(EXTRA_SHOW_WAITING_ROOM_VIDEO, true);

        TextView message = (TextView) findViewById(R.id.message);
        // Placeholder text shown until the first status with a patients-ahead count replaces it in
        // updateWaitingRoomMessages.
        if (message != null) {
            // Will be replaced with provider later.
            message.setText(getString(R.string.contacting_provider_placeholder));
        }

        // Audio is configured before the video is set up, so volume, mode and speakerphone are in
        // place when playback starts.
        setupAudioForWaitingRoomVideo();
        setupWaitingRoomVideo();

        // Setup button and textview events
        Button btnEnd = (Button) findViewById(R.id.button_cancel);
        if (btnEnd != null) {
            btnEnd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    confirmCancelButton();
                }

            });
        }

        // First status request goes out immediately (delay 0), then repeats every
        // statusUpdateInterval.
        startEngagementTimer(statusUpdateInterval);
    }

    @Override
    public void onResume() {
        LogUtil.d(LOG_TAG, "onResume called");
        super.onResume();
        // Registered on every resume and unregistered in onStop, so headset changes are only
        // handled while the activity is visible. The flag is what onStop checks.
        audioReceiverRegistered = true;
        registerReceiver(audioReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // Fetched again here because onStop clears audioManager.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Resets the cancel button confirmation if the user touches anywhere on
     * screen other than the cancel button.
     * 
     * @param ev touch event
     * @return the result of the default touch event dispatch
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Looks up the button on every touch. If the layout has no such button, the touch passes
        // through untouched.
        Button btnEnd = (Button) findViewById(R.id.button_cancel);
        if (btnEnd != null) {
            int[] pos = new int[2];
            btnEnd.getLocationOnScreen(pos);
            // determine if within cancel button area
            if (ev.getY() >= pos[1] && ev.getY() <= pos[1] + btnEnd.getHeight() && ev.getX() >= pos[0]
                    && ev.getX() <= pos[0] + btnEnd.getWidth()) {
                // within, do nothing
            } else {
                // not within, reset the cancel button
                confirmCancel = false;
                btnEnd.setText(R.string.misc_cancel);
            }
        }
        // Every event is still dispatched, so the cancel button's own click listener runs after
        // this check.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Notifications are suppressed while the screen is visible, and onStop turns them back on.
        app.setSuppressNotifications(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.d(LOG_TAG, "onStop called");
        // Mode reset and release happen only when this stop follows an onResume that registered
        // the receiver.
        if (audioReceiverRegistered) {
            unregisterReceiver(audioReceiver);
            audioReceiverRegistered = false;

            // This prevents any static after returning from a Waiting Room
            // engagement
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager = null;
        }
        app.setSuppressNotifications(false);
    }

    @Override
    protected void onDestroy() {
        // Stopping the timer ends the polls. Otherwise the timer thread would keep posting status
        // messages to the static handler after the activity is gone.
        killEngagementTimer();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // if the key is the back key and no user hitting the key repeatedly
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            LogUtil.d(LOG_TAG, "onKeyDown Called");
            // ignore the back key so the waiting room is not left
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // handle screen rotation
        Utils.hideKeyboard(this, null);
        LogUtil.d(LOG_TAG, "Configuration changed being handled.");
    }

    /**
     * if grace period expires for invitation, then we cancel the engagement and
     * return to main screen
     */
    @Override
    protected void handleTimeout() {
        // On grace-period expiry, the cancel request is sent first. Then the inherited
        // lastActivity is replaced and requestLogin is called.
        LogUtil.d(LOG_TAG, "grace period has been reached, ending engagement");
        sendCancelEngagement();
        lastActivity = new Activity(); // lose the session
        requestLogin();
    }

    /**
     * Receives messages posted by the timer thread and runs them on the main thread. It holds the
     * activity it was created for. Message code 3 triggers a status request; other codes are
     * ignored.
     */
    private static final class MessageHandler extends Handler {
        WaitingRoomActivity activity;

        public MessageHandler(WaitingRoomActivity act) {
            activity = act;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages already queued when finish() was called are dropped, so no status request
            // is started for a closing activity.
            if (!activity.isFinishing()) {
                switch (msg.what) {
                case 3: // engagement status check
                    activity.requestEngagementStatus();
                    break;
                }

            }
        }
    }

    /**
     * Chooses between the bundled video and the slideshow. If setting the video URI throws, or
     * playback reports an error or completes, the video is hidden and the slideshow starts. The
     * video therefore plays at most once, and the slideshow always takes over.
     */
    private void setupWaitingRoomVideo() {
        if (showWaitingRoomVideo == false) {
            // We only want slideshows, so don't try to load a video
            playSlideshow();
        } else {

            videoview = (VideoView) findViewById(R.id.video_view);
            try {
                // URI of the packaged raw resource, built from this app's package name and the
                // resource id.
                Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.mobile_waiting_room);
                videoview.setVideoURI(video);
            } catch (Exception e) {
                LogUtil.e(LOG_TAG, "Cannot play the video");
                videoview.setVisibility(View.GONE);
                // Play the wait room pictures
                playSlideshow();
                return;
            }
            // Puts the video surface above the window so it is visible. The error and completion
            // paths turn this off before hiding it, so the slideshow underneath can show.
            videoview.setZOrderOnTop(true);

            videoview.requestFocus();
            // Playback starts only once the media is prepared.
            videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoview.start();
                }
            });

            videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    videoview.setZOrderOnTop(false);
                    videoview.stopPlayback();
                    videoview.setVisibility(View.GONE);
                    playSlideshow();
                    // Returning true marks the error handled, so the completion listener is not
                    // also called for the same failure.
                    return true;
                }
            }

            );

            videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    LogUtil.d(LOG_TAG, "Video has completed");
                    videoview.setZOrderOnTop(false);
                    videoview.stopPlayback();
                    videoview.setVisibility(View.GONE);
                    playSlideshow();
                }
            });
        }

    }

    // Requests the engagement status from the server.
    private void requestEngagementStatus() {
        // Any earlier responder under the same tag is removed in the same transaction as the new
        // one is added. This keeps at most one status request fragment attached.
        // commitAllowingStateLoss lets timer-driven commits go through even after the state has
        // been saved.
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment oldResponder = fm.findFragmentByTag("EngagementStatusResponderFragment");
            if (oldResponder != null) {
                ft.remove(oldResponder);
            }
            EngagementStatusResponderFragment responder = EngagementStatusResponderFragment.newInstance(engagementInfo, chatOrdinal);
            ft.add(responder, "EngagementStatusResponderFragment");
            ft.commitAllowingStateLoss();
        }
    }

    // Plays the slideshow.
    private void playSlideshow() {
        // Chat replaces the waiting visuals, so the slideshow never starts once chat is showing.
        if (!showingChat) {

            setVisibility(R.id.video_layout, View.GONE);
            setVisibility(R.id.spinner_layout, View.VISIBLE);

            ImageView waitingRoomSlide1 = (ImageView) findViewById(R.id.waiting_room_slide_1);
            ImageView waitingRoomSlide2 = (ImageView) findViewById(R.id.waiting_room_slide_2);
            ImageView background1 = (ImageView) findViewById(R.id.waiting_room_background_1);
            ImageView background2 = (ImageView) findViewById(R.id.waiting_room_background_2);

            // Clearing the field lets later code treat the video as gone.
            videoview = null;

            // Paired with backgrounds by index. The index range comes from images.length and is
            // used on both arrays, so the two must stay the same length.
            final int[] images = new int[] { R.drawable.waiting_room_image_01, R.drawable.waiting_room_image_02, R.drawable.waiting_room_image_03,
                    R.drawable.waiting_room_image_04, R.drawable.waiting_room_image_05, R.drawable.waiting_room_image_06,
                    R.drawable.waiting_room_image_07, R.drawable.waiting_room_image_08, R.drawable.waiting_room_image_09,
                    R.drawable.waiting_room_image_10, R.drawable.waiting_room_image_11, R.drawable.waiting_room_image_12,
                    R.drawable.waiting_room_image_13, R.drawable.waiting_room_image_14, R.drawable.waiting_room_image_15,
                    R.drawable.waiting_room_image_16, R.drawable.waiting_room_image_17, R.drawable.waiting_room_image_18,
                    R.drawable.waiting_room_image_19, R.drawable.waiting_room_image_20, };

            final int[] backgrounds = new int[] { R.drawable.bg_waiting_room_image_01, R.drawable.bg_waiting_room_image_02,
                    R.drawable.bg_waiting_room_image_03, R.drawable.bg_waiting_room_image_04, R.drawable.bg_waiting_room_image_05,
                    R.drawable.bg_waiting_room_image_06, R.drawable.bg_waiting_room_image_07, R.drawable.bg_waiting_room_image_08,
                    R.drawable.bg_waiting_room_image_09, R.drawable.bg_waiting_room_image_10, R.drawable.bg_waiting_room_image_11,
                    R.drawable.bg_waiting_room_image_12, R.drawable.bg_waiting_room_image_13, R.drawable.bg_waiting_room_image_14,
                    R.drawable.bg_waiting_room_image_15, R.drawable.bg_waiting_room_image_16, R.drawable.bg_waiting_room_image_17,
                    R.drawable.bg_waiting_room_image_18, R.drawable.bg_waiting_room_image_19, R.drawable.bg_waiting_room_image_20, };
            // Random starting slide in 0..images.length-1.
            final int startingIndex = new Random().nextInt(images.length);

            animateSlideshow(waitingRoomSlide1, waitingRoomSlide2, background1, background2, images, backgrounds, startingIndex,
                    START_SLIDESHOW_DELAY);
            // Asks for a garbage collection after the VideoView reference has been dropped.
            System.gc();
        }
    }

    /**
     * Crossfades from imageView1 to imageView2, which gets images[imageIndex], and does the same
     * for the backgrounds after delay milliseconds. When the fade-in ends, it calls itself with
     * the two view pairs swapped and the next index. Example: slide1 shows nothing and slide2 gets
     * image 19. At the end the next call fades slide2 out and brings slide1 in with image 0, 10 s
     * later.
     */
    private void animateSlideshow(final ImageView imageView1, final ImageView imageView2, final ImageView backgroundView1,
            final ImageView backgroundView2, final int[] images, final int[] backgrounds, final int imageIndex, long delay) {

        Animation animation1 = AnimationUtils.loadAnimation(WaitingRoomActivity.this, R.anim.slideshow_fade_out);
        // All four animations get the same start offset, so foreground and background switch
        // together.
        animation1.setStartOffset(delay);

        Animation animation2 = AnimationUtils.loadAnimation(WaitingRoomActivity.this, R.anim.slideshow_fade_in);
        animation2.setStartOffset(delay);

        Animation animationB1 = AnimationUtils.loadAnimation(WaitingRoomActivity.this, R.anim.slideshow_fade_out);
        animationB1.setStartOffset(delay);

        Animation animationB2 = AnimationUtils.loadAnimation(WaitingRoomActivity.this, R.anim.slideshow_fade_in);
        animationB2.setStartOffset(delay);

        imageView2.setVisibility(View.INVISIBLE);

        imageView2.setImageResource(images[imageIndex]);
        imageView2.setAnimation(animation2);
        imageView1.setAnimation(animation1);

        backgroundView2.setAnimation(animationB2);
        backgroundView2.setImageResource(backgrounds[imageIndex]);
        backgroundView1.setAnimation(animationB1);

        // Only the foreground fade-in listener drives the next step, so this single listener keeps
        // the whole chain running.
        animation2.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Wraps to the first slide after the last. Example: index 19 of 20 becomes 0.
                int newImageIndex = imageIndex + 1;
                if (newImageIndex >= images.length) {
                    newImageIndex = 0;
                }
                // Swapping the view arguments makes the view that just faded in the outgoing view
                // of the next step.
                animateSlideshow(imageView2, imageView1, backgroundView2, backgroundView1, images, backgrounds, newImageIndex, NORMAL_SLIDESHOW_DELAY);
            }
        });
    }

    /**
     * Creates a new Timer on each call. Its task runs on the timer's own thread and only posts
     * message 3, because status requests need the main thread. It uses fixed-rate scheduling: the
     * first run is immediate, then one every interval milliseconds.
     */
    private void startEngagementTimer(long interval) {
        engagementTimer = new Timer();

        engagementTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // engagement status check
                message_handler.sendEmptyMessage(3);
            }
        }, 0, // 0 means immediate update, no delay
                interval);
    }

    /**
     * Cancels pending runs, drops cancelled tasks and clears the field. Calling it when the timer
     * is already stopped does nothing.
     */
    private void killEngagementTimer() {
        if (engagementTimer != null) {
            engagementTimer.cancel();
            engagementTimer.purge();
            engagementTimer = null;
        }
    }

    /**
     * Used to change the polling rate. Stopping first keeps two timers from posting at once.
     */
    private void restartEngagementTimer(long interval) {
        killEngagementTimer();
        startEngagementTimer(interval);
    }

    /**
     * Stops polling for the engagement status and closes this activity.
     */
    private void finishVideoEngagement() {
        LogUtil.d(LOG_TAG, "finishVideoEngagement.");
        killEngagementTimer();
        finish();
    }

    /**
     * Opens the visit-ended screen with FLAG_ACTIVITY_CLEAR_TOP and closes this one after polling
     * has stopped.
     */
    private void gotoProviderGone() {
        killEngagementTimer();
        final Intent intent = VisitEndedActivity.makeIntent(WaitingRoomActivity.this, engagementInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Stops the video and the polling, then opens the transfer screen for a result. This activity
     * stays open until onActivityResult finishes it.
     */
    private void gotoProviderTransferred() {
        shouldShowChat = false; // Don't show chat after the transfer dialog was
                                // shown

        // Stop the video if it's there
        if (videoview != null) {
            videoview.stopPlayback();
            // There is no close() function for the VideoView.
        }

        // Track events
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final EventTracker eventTracker = memberAppData.getEventTrackerCollection();
        // The event is tracked only when a tracker exists and engagementInfo is set. The same
        // guard appears in each tracking block.
        if(eventTracker != null && engagementInfo != null) {
            eventTracker.trackDeclineAndTransfer();
        }

        // Any open transfer suggestion is closed before leaving for the transfer screen.
        dismissTransferDialog();
        killEngagementTimer();
        final Intent intent = ProviderTransferredActivity.makeIntent(WaitingRoomActivity.this, engagementInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_TRANSFER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for the transfer request finishes this activity. With result code 300 and a
        // non-null intent, that intent is started first.
        if (requestCode == REQUEST_CODE_TRANSFER) {
            // result code 300: the returned intent is to be started
            if (resultCode == 300 && data != null) {
                startActivity(data);
            }
            finish();
        }
    }

    /**
     * Status polls and chat-item responses both feed the list overload below.
     */
    private void updateChat(EngagementStatus status) {
        updateChat(status.getChatItems());
    }

    /**
     * Ignores null or empty lists, and works only once chatFragment exists. The last item's
     * ordinal is taken as the newest. The whole list is added only when that ordinal is above
     * chatOrdinal. Example: with chatOrdinal 7, a batch ending at 9 is added and 9 is stored,
     * while a batch ending at 7 is skipped.
     */
    private void updateChat(List<ChatItem> chatItems) {
        if (chatItems != null && !chatItems.isEmpty()) {
            if (chatFragment != null) {
                LogUtil.d(LOG_TAG, "chat - updating items");
                long newOrdinal = chatItems.get(chatItems.size() - 1).getOrdinal();
                LogUtil.d(LOG_TAG, "chat - ordinal = ");

                if (chatOrdinal == null || newOrdinal > chatOrdinal) {
                    chatOrdinal = newOrdinal;
                    chatFragment.addChatItems(chatItems);
                }
            }
        }
    }

    /**
     * Updates the queue text only when the status carries a patients-ahead count. 0 shows the
     * contacting text, 1 uses the one-patient string, and any other value, such as 3, uses the
     * many-patients string with the count. The fee and just_relax views are made visible here
     * unless chat is showing. The fee view additionally requires a paid visit.
     */
    private void updateWaitingRoomMessages(EngagementStatus status) {

        // in how many patients long wait.
        if (status.getPatientsAheadOfYou() != null) {
            Provider provider = engagementInfo.getProvider();
            TextView message = (TextView) findViewById(R.id.message);
            TextView justRelax = (TextView) findViewById(R.id.just_relax);
            TextView feeMsg = (TextView) findViewById(R.id.provider_with_fee);

            // Example: a provider first name, last name and specialty form "First Last, Specialty"
            // for the message strings.
            String providerNameSpecialty = provider.getFirstName() + " " + provider.getLastName() + ", " + provider.getSpecialty();
            String providerName = provider.getFirstName() + " " + provider.getLastName();

            if (message != null && justRelax != null) {
                if (status.getPatientsAheadOfYou() == 0) {
                    // The visit will begin as soon as the provider is ready.
                    message.setText(Utils.formatMessage(this, getString(R.string.contacting_provider), providerNameSpecialty));
                    justRelax.setText(getString(R.string.be_patient2));
                } else {
                    // One patient ahead.
                    if (status.getPatientsAheadOfYou() == 1) {
                        message.setText(Utils.formatMessage(this, getString(R.string.contact_provider_waiting_one), status.getPatientsAheadOfYou(),
                                providerNameSpecialty));

                    } else {
                        // Several patients ahead.
                        message.setText(Utils.formatMessage(this, getString(R.string.contact_provider_waiting_many), status.getPatientsAheadOfYou(),
                                providerNameSpecialty));
                    }
                    justRelax.setText(getString(R.string.be_patient2));
                }
            }
            if (engagementInfo.isZeroCostEngagement() == false) {
                if (!showingChat) {
                    if (feeMsg != null) {
                        feeMsg.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (!showingChat && justRelax != null) {
                justRelax.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stops polling, opens the video console with the received info, and closes the waiting room.
     */
    private void startVideoConsole(VidyoInfo vidyoInfo) {
        killEngagementTimer();
        final Intent intent = VideoConsoleActivity.makeIntent(this, engagementInfo, vidyoInfo);
        startActivity(intent);
        finish();
    }

    /**
     * Runs on every poll that reports isAddedToWaiting, so the same text may be set repeatedly.
     */
    private void switchToWaitingRoom() {
        LogUtil.d(LOG_TAG, "Added to waiting room");

        TextView message = (TextView) findViewById(R.id.just_relax);
        if (message != null) {
            message.setText(R.string.be_there_shortly);
        }
    }

    /**
     * Two-step cancel. The second tap sends the cancel request and disables the button, so further
     * taps send nothing more. The screen closes when onCancelEngagement arrives.
     */
    private void confirmCancelButton() {
        Button btnEnd = (Button) findViewById(R.id.button_cancel);
        if (btnEnd != null) {
            if (confirmCancel) {
                // Cancel the engagement.
                sendCancelEngagement();
                btnEnd.setEnabled(false);
            } else {
                confirmCancel = true;
                btnEnd.setText(R.string.confirm_cancel);
            }
        }
    }

    /**
     * originalTransferToProviderName is null for a suggestion that comes from a status poll.
     * onProviderUnavailable passes the earlier choice's name when it offers a replacement.
     * Provider ratings are requested after the dialog is shown, so the result can be pushed into
     * it.
     */
    private void showTransferDialog(Provider transferToProvider, boolean eligibleForQuickTransfer, String originalTransferToProviderName) {
        // Track events
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final EventTracker eventTracker = memberAppData.getEventTrackerCollection();
        if(eventTracker != null && engagementInfo != null) {
            eventTracker.trackAutoTransferSuggested();
        }
        
        final ProviderAutoTransferFragment fragment = ProviderAutoTransferFragment.newInstance(engagementInfo.getProvider(), transferToProvider, eligibleForQuickTransfer,
                originalTransferToProviderName);
        fragment.show(getSupportFragmentManager(), ProviderAutoTransferFragment.TAG);

        updateProviderRatings(transferToProvider);

    }

    /**
     * Provider info is fetched only when the installation configuration enables provider ratings.
     */
    private void updateProviderRatings(Provider transferToProvider) {
        final InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
        boolean showProviderRatings = installationConfiguration.isShowProviderRatings();
        if (showProviderRatings) {
            updateProviderInfo(transferToProvider);
        }
    }

    /**
     * The response comes back through onProviderInfoUpdated.
     */
    private void updateProviderInfo(Provider transferToProvider) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ProviderInfoResponderFragment responder = ProviderInfoResponderFragment.newInstance(transferToProvider, false, "", false);
        ft.add(responder, PROVIDER_INFO_RESPONDER_TAG);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onProviderInfoUpdated(ProviderInfo providerinfo) {
        ProviderAutoTransferFragment transferDialogFragment = getTransferDialogFragment();
        if (transferDialogFragment != null) {
            transferDialogFragment.setTransferToProviderInfo(providerinfo);
        }
    }

    @Nullable
    private ProviderAutoTransferFragment getTransferDialogFragment() {
        // Presence is judged by the FragmentManager's tag lookup rather than by a field. The
        // dialog is shown under this same tag in showTransferDialog.
        return (ProviderAutoTransferFragment) getSupportFragmentManager().findFragmentByTag(ProviderAutoTransferFragment.TAG);
    }

    private boolean isTransferDialogShown() {
        return getTransferDialogFragment() != null;
    }

    private void dismissTransferDialog() {
        ProviderAutoTransferFragment transferDialogFragment = getTransferDialogFragment();
        if (transferDialogFragment != null) {
            transferDialogFragment.dismiss();
        }
    }

    /**
     * Stores the chosen provider and quick-transfer flag in engagementInfo, then sends the
     * cancel-before-transfer request. The result comes back as onTransferSuccess,
     * onProviderUnavailable or onTransferFailed.
     */
    @Override
    public void onTransferAccepted(Provider provider, boolean eligibleForQuickTransfer) {
        engagementInfo.setTransferToProvider(provider);
        engagementInfo.setQuickTransfer(eligibleForQuickTransfer);
        
        // Track events
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final EventTracker eventTracker = memberAppData.getEventTrackerCollection();
        if(eventTracker != null && engagementInfo != null) {
            eventTracker.trackAutoTransferAccepted();
        }
        
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        CancelBeforeTransferResponderFragment responder = CancelBeforeTransferResponderFragment.newInstance(engagementInfo);
        ft.add(responder, CancelBeforeTransferResponderFragment.TAG);
        ft.commit();
    }

    @Override
    public void onTransferSuccess() {
        gotoProviderTransferred();
    }

    /**
     * The original name comes from the provider stored in onTransferAccepted. If the server offers
     * another available provider, the open dialog is updated, or a new dialog is shown if it was
     * closed. Otherwise the dialog is closed and an alert names the provider who became
     * unavailable.
     */
    @Override
    public void onProviderUnavailable(CancelBeforeTransferResponse response) {
        Provider transferToProvider = response.getTransferToProvider();
        String originalTransferToProviderName = engagementInfo.getTransferToProvider().getFullName();

        if (response.isProviderAvailable() && transferToProvider != null) {
            ProviderAutoTransferFragment transferDialogFragment = getTransferDialogFragment();
            boolean eligibleForQuickTransfer = response.isEligibleForQuickTransfer();
            if (transferDialogFragment == null) {
                showTransferDialog(transferToProvider, eligibleForQuickTransfer, originalTransferToProviderName);
            } else {
                transferDialogFragment.setNewTransferToProvider(transferToProvider, eligibleForQuickTransfer);
                updateProviderRatings(transferToProvider);
            }
        } else {
            dismissTransferDialog();
            String dialogText = getString(R.string.provider_transfer_original_unavailable, originalTransferToProviderName);
            CustomAlertDialogFragment.showSimpleDialog(this, AUTO_TRANSFER_PROVIDER_UNAVAILABLE, dialogText);
        }
    }

    /**
     * The failure code is logged only. The user sees a generic failure dialog.
     */
    @Override
    public void onTransferFailed(int code) {
        dismissTransferDialog();
        CustomAlertDialogFragment.showSimpleDialog(this, AUTO_TRANSFER_FAILED, R.string.provider_transfer_failed);
        LogUtil.w(LOG_TAG, "CancelBeforeTransfer failed with result code " + code);
    }

    /**
     * Sends the decline and sets the pending flag, so status polls do not reopen the suggestion
     * until onDeclineSuggestedTransferResponded clears it.
     */
    @Override
    public void onTransferDeclined() {
        final DeclineSuggestedTransferResponderFragment fragment = DeclineSuggestedTransferResponderFragment.newInstance(engagementInfo);
        getSupportFragmentManager().beginTransaction().add(fragment, DeclineSuggestedTransferResponderFragment.TAG).commit();
        declineSuggestedTransferPending = true;
    }

    @Override
    public void onDeclineSuggestedTransferResponded() {
        declineSuggestedTransferPending = false;
    }

    /**
     * Shows chat that was held back while the transfer dialog was open, and does so only once.
     */
    @Override
    public void onDialogDismissed() {
        if (shouldShowChat) {
            showChat();
            shouldShowChat = false;
        }
    }

    /**
     * Replaces the waiting visuals with chat. It hides the video and spinner layers, stops any
     * video, and freezes the background to a static image. It then shows the chat layout, adds a
     * new ChatFragment and restarts polling at the chat rate. Setting showingChat at the end stops
     * the slideshow, transfer and fee paths from showing again.
     */
    private void showChat() {
        // hide video layer and play an image view in the background.
        setVisibility(R.id.video_layout, View.GONE);
        setVisibility(R.id.spinner_layout, View.GONE);
        setVisibility(R.id.just_relax, View.GONE);
        setVisibility(R.id.provider_with_fee, View.GONE);
        setVisibility(R.id.waiting_room_header_divider, View.GONE);

        if (videoview != null) {
            videoview.setZOrderOnTop(false);
            videoview.stopPlayback();
            videoview.setVisibility(View.GONE);
            // There is no close() function for the VideoView.
        }
        videoview = null;

        ImageView background1 = (ImageView) findViewById(R.id.waiting_room_background_1);
        ImageView background2 = (ImageView) findViewById(R.id.waiting_room_background_2);

        if (background1 != null && background2 != null) {
            // Two layers. 1 on top of 2. Prevent background from disapearing.
            background1.clearAnimation();
            background2.clearAnimation();
            background1.setImageResource(R.drawable.img_app_background);

            background1.setVisibility(View.VISIBLE);
            background2.setVisibility(View.GONE);
        }

        setVisibility(R.id.waiting_room_progress_bar, View.VISIBLE);

        // Show chat
        setVisibility(R.id.chat_layout, View.VISIBLE);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        chatFragment = ChatFragment.newInstance();
        ft.add(R.id.chat_layout, chatFragment, CHAT_FRAGMENT_TAG);
        ft.commit();

        // Change the polling rate
        restartEngagementTimer(statusUpdateIntervalChat);
        showingChat = true;
        LogUtil.d(LOG_TAG, "showing chat");
    }

    @Override
    public void onChatItemAdded(List<ChatItem> chatItems) {
        // Items returned after the member posts a chat message go through the same ordinal check
        // as polled items.
        updateChat(chatItems);
    }

    /**
     * the user has decided to end the engagement manually. Go tell the server
     * to cancel
     */
    private void sendCancelEngagement() {
        // Called by the second tap on the cancel button and by handleTimeout. The response arrives
        // in onCancelEngagement.
        LogUtil.d(LOG_TAG, "Engagement was canceled before provider connected.");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        CancelEngagementResponderFragment responder = CancelEngagementResponderFragment.newInstance(engagementInfo);
        ft.add(responder, CANCEL_ENGAGEMENT_RESPONDER_TAG);
        ft.commit();
    }

    @Override
    public void onEngagementStatus(EngagementStatus status) {
        // A failed poll changes nothing, and the next timer tick tries again.
        if (!status.isSuccessful()) {
            // Call failed do nothing and wait for update again.
            LogUtil.w(LOG_TAG, "Engagement status update failed.");
        } else {
            // The timer is stopped before any navigation, so no further polls start while the end
            // is handled.
            if (status.isEngagementFinished()) {
                killEngagementTimer();
                LogUtil.d(LOG_TAG, "End Reason: " + status.getEndReason());

                // End reasons are matched ignoring case, and any unknown value falls back to
                // PROVIDER_DECLINE. Only the two *_decline_and_transfer reasons copy the transfer
                // provider. Only the provider variant also copies the quick-transfer flag.
                if (status.getEndReason().equalsIgnoreCase("provider_decline")) {
                    // Provider decline without transfer.
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DECLINE);
                } else if (status.getEndReason().equalsIgnoreCase("provider_decline_and_transfer")) {
                    // Provider decline with transfer.
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DECLINE_AND_TRANSFER);
                    // Set engagement info transfer to provider.
                    engagementInfo.setTransferToProvider(status.getTransferToProvider());
                    engagementInfo.setQuickTransfer(status.isEligibleForQuickTransfer());
                } else if (status.getEndReason().equalsIgnoreCase("assistant_decline")) {
                    // Assistant decline without transfer.
                    engagementInfo.setEndReason(EngagementInfo.EndReason.ASSISTANT_DECLINE);
                } else if (status.getEndReason().equalsIgnoreCase("assistant_decline_and_transfer")) {
                    // Assistant decline with transfer.
                    engagementInfo.setEndReason(EngagementInfo.EndReason.ASSISTANT_DECLINE_AND_TRANSFER);
                    // Set engagement info transfer to provider.
                    engagementInfo.setTransferToProvider(status.getTransferToProvider());
                } else if (status.getEndReason().equalsIgnoreCase("provider_logout")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_LOGOUT);
                } else if (status.getEndReason().equalsIgnoreCase("provider_disconnect")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DISCONNECT);
                } else if (status.getEndReason().equalsIgnoreCase("provider_bail")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_BAIL);
                } else if (status.getEndReason().equalsIgnoreCase("member_end")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_END);
                } else if (status.getEndReason().equalsIgnoreCase("member_cancel")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_CANCEL);
                } else if (status.getEndReason().equalsIgnoreCase("provider_end")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_END);
                } else if (status.getEndReason().equalsIgnoreCase("waiting_room_expired")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.WAITING_ROOM_EXPIRED);
                } else if (status.getEndReason().equalsIgnoreCase("engagement_expired")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.ENGAGEMENT_EXPIRED);
                } else if (status.getEndReason().equalsIgnoreCase("member_forced_disconnect")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_FORCED_DISCONNECT);
                } else {
                    // Default to decline without transfer.
                    LogUtil.w(LOG_TAG, "Unexpected end reason: " + status.getEndReason());
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DECLINE);
                }

                // Comments are copied only when present, so an absent value keeps whatever
                // engagementInfo already held.
                if (status.getDeclinedComments() != null) {
                    engagementInfo.setDeclinedComments(status.getDeclinedComments());
                }

                // For a forced disconnect, the screen closes only when the dialog's positive
                // button is pressed. Polling is already stopped. The two transfer reasons go to
                // the transfer screen, and all other reasons go to the visit-ended screen.
                if (engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_FORCED_DISCONNECT) {
                    CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                        @Override
                        public void onPositiveClick(int id) {
                            finishVideoEngagement();
                        }

                        @Override
                        public void onNegativeClick(int id) {
                        }
                    };
                    CustomAlertDialogFragment.showSimpleDialog(this, FORCE_LOGOFF_DIALOG, R.string.console_member_disconnect_end, listener);
                } else if (engagementInfo.getEndReason() == EngagementInfo.EndReason.PROVIDER_DECLINE_AND_TRANSFER
                        || engagementInfo.getEndReason() == EngagementInfo.EndReason.ASSISTANT_DECLINE_AND_TRANSFER) {
                    // Go to the transfer screen.
                    gotoProviderTransferred();
                } else {
                    gotoProviderGone();
                }
            }

            // The checks below run even after a finished status has been handled above, because
            // nothing returns early.
            if (status.isAddedToWaiting()) {
                // Added to the waiting room by the assistant.
                LogUtil.d(LOG_TAG, "Got added to the waiting room.");
                switchToWaitingRoom();
            }

            // A suggestion opens the dialog only when chat is not showing, no dialog is already
            // open and no decline is awaiting its response. The original-name argument is null on
            // this path.
            if (status.isTransferSuggested() && !showingChat && !isTransferDialogShown() && !declineSuggestedTransferPending) {

                showTransferDialog(status.getTransferToProvider(), status.isEligibleForQuickTransfer(), null);
            }

            // When the assistant speaks during an active visit, chat is shown at once, or after
            // the transfer dialog is dismissed if one is open.
            if (status.isAssistantHasSpoken() && !showingChat && !status.isEngagementFinished()) {
                if (isTransferDialogShown()) {
                    // Show chat once the transfer dialog is dismissed.
                    shouldShowChat = true;
                } else {
                    // Don't wait for transfer.
                    showChat();
                }
            }

            // Runs on every successful poll, including the one that ended the visit.
            updateWaitingRoomMessages(status);

            // Chat items are only applied once chat is showing and chatFragment exists.
            if (showingChat) {
                updateChat(status);
            }

            // If Vidyo then we have VidyoInfo. Start the Video Console
            if (status.getVidyoInfo() != null) {
                LogUtil.i(LOG_TAG, "Vidyo info received. Starting Video Console");
                startVideoConsole(status.getVidyoInfo());
            }
        }
    }

    @Override
    public void onCancelEngagement(boolean canceled) {
        LogUtil.i(LOG_TAG, "Engagement canceled by member on server.");
        // Closes the screen whatever value canceled has.
        finishVideoEngagement();
    }

    /*
     * Implements ChatFragment.ChatHost getEngagementInfo()
     */
    @Override
    public EngagementInfo getEngagementInfo() {
        // Lets ChatFragment read the same engagementInfo object this activity updates.
        return engagementInfo;
    }

    /*
     * Implements ChatFragment.ChatHost getChatOrdinal()
     */
    @Override
    public Long getChatOrdinal() {
        // Lets ChatFragment know the newest ordinal already shown.
        return chatOrdinal;
    }

    /**
     * Prepares audio for the waiting-room video. The volume keys control the music stream. Stream
     * volume is set to half the maximum by integer division, so a maximum of 15 gives 7. Mode and
     * ringer are set to normal, and speakerphone is turned on.
     */
    private void setupAudioForWaitingRoomVideo() {

        // Let the volume keys control the music stream used by the video
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        // setup audio for use by media player. We don't want to mute, we want
        // sound to play
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // Override any previous speaker phone setting - this forces the sound
        // to go out through speaker, not the ear speaker
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * Switches between the loudspeaker and a plugged-in headset while registered, between onResume
     * and onStop. The microphone is unmuted on every plug event.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // If the audio is plugged in,
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int plugged = 0;
                audioManager.setMicrophoneMute(false);
                // The "state" extra defaults to 0 when missing, which is handled the same as
                // unplugged.
                plugged = intent.getIntExtra("state", plugged);
                // Activate and disabling speaker depending on if headphone is
                // attached
                if (plugged == 0) {
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        }
    };

    /**
     * Views missing from the current layout are skipped, so callers can toggle optional ids
     * without null checks.
     */
    private void setVisibility(int resource, int visibility) {
        View view = findViewById(resource);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}

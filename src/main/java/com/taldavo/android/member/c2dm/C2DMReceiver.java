package com.taldavo.android.member.c2dm;

import android.content.Context;
import android.content.Intent;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.LogUtil;

import java.io.IOException;

public class C2DMReceiver extends C2DMBaseReceiver {
    //--- strings
    protected static final String LOG_TAG = C2DMReceiver.class.getSimpleName();
    //====================================================
    //  PUBLIC SERVICES
    //====================================================
    public C2DMReceiver() {
        super("push.sender@sender.example");
    }

    @Override
    public void onError(Context context, String errorId) {
        LogUtil.e(LOG_TAG, "Messaging registration error: " + errorId);

    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        LogUtil.w(LOG_TAG, "Received message");

        String messageType = (String) intent.getStringExtra(Config.MESSAGE_TYPE);
        String totalUnread = (String) intent.getStringExtra(Config.TOTAL_UNREAD);

        MemberAppData memberAppData = MemberAppData.getInstance();
        //set global member app data
        memberAppData.setUnreadMsgTotal(totalUnread);

        LogUtil.d(LOG_TAG, "dmControl: messageType = " + messageType);
        LogUtil.d(LOG_TAG, "dmControl: totalUnread = " + totalUnread);

    }

    @Override
    public void onRegistered(Context context, String registrationId) throws IOException {
        LogUtil.i(LOG_TAG, "Sending reg id update to the Umbrella site...");
        updateUmberellaRegId(context, registrationId);
    }

    private void updateUmberellaRegId(Context context, String regId) {
        UpdateUmbrellaRegIdResponder updateUmbrellaRegIdResponder = new UpdateUmbrellaRegIdResponder();
        updateUmbrellaRegIdResponder.requestPutPushToken(context, regId);
    }

    @Override
    public void onUnregistered(Context context) {
        LogUtil.w(LOG_TAG, "Device is unregistred !!");
    }

}

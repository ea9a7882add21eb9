/*
 * Collects attribution fields through fluent setters and turns them into one DetailedActionEvent
 * that is queued on an EventUploader bound to the given context. newEventBuilder fills in the
 * listeners of the uploaders; send() has to come last.
 */
package app.http;

import android.content.Context;
import android.text.TextUtils;

import stats.event.DetailedActionEvent;
import stats.upload.BufferedUploadWorker;
import stats.upload.EventUploader;

public class EventBuilder {
    /**
     * Gets the same result and failure listeners as sender from newEventBuilder; send() does not
     * use it.
     */
    public BufferedUploadWorker config = new BufferedUploadWorker();
    public EventUploader sender;
    public String appsFlyerId;
    public String campaign;
    public String adset;
    public String adgroup;
    public String eventName;
    public String eventValue;
    public String channel;
    public String referrer;
    public String medium;

    public EventBuilder(Context context) {
        sender = new EventUploader(context);
    }

    /**
     * Null becomes the literal "NULL", which is non-empty, so send() copies "NULL" into the event
     * instead of leaving the field out. The other two setters do the same.
     */
    public EventBuilder setCampaign(String campaign) {
        if (campaign != null) {
            this.campaign = campaign;
        } else {
            this.campaign = "NULL";
        }
        return this;
    }

    public EventBuilder setEventValue(String eventValue) {
        if (eventValue != null) {
            this.eventValue = eventValue;
        } else {
            this.eventValue = "NULL";
        }
        return this;
    }

    public EventBuilder setEventName(String eventName) {
        if (eventName != null) {
            this.eventName = eventName;
        } else {
            this.eventName = "NULL";
        }
        return this;
    }

    /**
     * Builder fields map onto event fields with different names: campaign goes to eventName, adset
     * to sampleRate, adgroup to tableName, channel to marketName, medium to objectId, referrer to
     * otherData, and appsFlyerId to action. A field left null or empty keeps the event's default;
     * for example, setCampaign(null) sends eventName "NULL", while an adset never set leaves
     * sampleRate untouched.
     */
    public void send() {
        DetailedActionEvent event = new DetailedActionEvent();
        if (!TextUtils.isEmpty(eventName)) {
            event.operation = eventName;
        }
        if (!TextUtils.isEmpty(eventValue)) {
            event.objectName = eventValue;
        }
        if (!TextUtils.isEmpty(appsFlyerId)) {
            event.action = appsFlyerId;
        }
        if (!TextUtils.isEmpty(campaign)) {
            event.eventName = campaign;
        }
        if (!TextUtils.isEmpty(adset)) {
            event.sampleRate = adset;
        }
        if (!TextUtils.isEmpty(adgroup)) {
            event.tableName = adgroup;
        }
        if (!TextUtils.isEmpty(channel)) {
            event.marketName = channel;
        }
        if (!TextUtils.isEmpty(medium)) {
            event.objectId = medium;
        }
        if (!TextUtils.isEmpty(referrer)) {
            event.otherData = referrer;
        }

        sender.enqueue(event);
    }
}

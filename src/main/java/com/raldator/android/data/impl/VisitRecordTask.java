/*
 * Records a visit to one object in the scene visits database on a background thread. On
 * completion, the task removes itself from the owner's visitTasks, adds the visit to the counters
 * using the database result, and, for scene and video objects, reports an analytics event. The
 * event always carries the source; channel visits can add the channel id and ownership flags, and
 * search visits add the search area.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLChannelPermissions;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLSearchArea;
import com.raldator.common.root.CommonUtils;

class VisitRecordTask extends BackgroundTask<Void, Void, Boolean> {

    final DataProviderImpl owner;
    final ObjectGenericSourceType source;
    final TLObjectType objectType;
    final String objectId;
    final TLChannel channel;
    final TLChannelPermissions permissions;
    final TLSearchArea searchArea;

    VisitRecordTask(DataProviderImpl owner, ObjectGenericSourceType source, TLObjectType objectType, String objectId, TLChannel channel, TLChannelPermissions permissions, TLSearchArea searchArea) {
        this.owner = owner;
        this.source = source;
        this.objectType = objectType;
        this.objectId = objectId;
        this.channel = channel;
        this.permissions = permissions;
        this.searchArea = searchArea;
    }

    @Override protected Boolean doInBackground(Void... params) {
        // addVisit's Boolean becomes the task result that onPostExecute passes to the counters.
        return owner.getSceneVisitsDb().addVisit(source, objectType, objectId);
    }

    @Override protected void onPostExecute(TaskResult tr) {
        if (owner.visitTasks != null) {
            // The task removes itself before any result check, so a task that produced no result
            // is still unregistered.
            owner.visitTasks.remove(this);
        }

        // With no result, nothing is counted or reported.
        if (tr == null || tr.value == null) return;

        // The counters are updated before the analytics check, so they are kept even when
        // analytics is absent.
        owner.app.getCounters().addObjectGenericVisit(source, objectType, (Boolean)tr.value);

        EngineReportAnalytics engineAnalytics = owner.app.getEngineReportAnalytics();
        if (engineAnalytics == null) return;

        EngineReportAnalytics.EventRecord eventRecord = new EngineReportAnalytics.EventRecord();
        // Only SCENE and VIDEO map to an event; any other type leaves event null, and the method
        // returns below.
        switch (objectType) {
            case SCENE: eventRecord.event = EngineReportAnalytics.Event.SCENE_VISITED; break;
            case VIDEO: eventRecord.event = EngineReportAnalytics.Event.VIDEO_VISITED; break;
        }
        if (eventRecord.event == null) return;

        eventRecord.params.put("source", source);
        // Only CHANNEL and SEARCH add extra parameters; other sources report the source alone.
        switch (source) {
            case CHANNEL:
                // Channel details are added only when acceptsAtLevel accepts the channel, and the
                // ownership flags are added only when permissions is non-null.
                if (CommonUtils.acceptsAtLevel(channel, null, 0)) {
                    eventRecord.params.put("channelId", channel.mBrief.mUuid);
                    if (permissions != null) {
                        boolean groupMaster = false;
                        boolean groupChannel = false;
                        boolean ownChannel = false;
                        // Owner is checked before master, so exactly one pattern results: an owner
                        // gives ownChannel=true with both group flags false; a master gives
                        // groupChannel and groupMaster true; anything else gives only groupChannel
                        // true.
                        if (permissions.hasOwner()) {
                            ownChannel = true;
                        } else if (permissions.hasMaster()) {
                            groupChannel = true;
                            groupMaster = true;
                        } else {
                            groupChannel = true;
                        }
                        eventRecord.params.put("ownChannel", ownChannel);
                        eventRecord.params.put("groupChannel", groupChannel);
                        eventRecord.params.put("groupMaster", groupMaster);
                    }
                }
                break;
            case SEARCH:
                // The search area is stored as given under searchType.
                eventRecord.params.put("searchType", searchArea);
                break;
        }

        engineAnalytics.reportRecord(eventRecord);
    }
}

/*
 * Handles the confirm button of the "create channel" dialog by turning the typed name into a
 * channel choice. The trimmed name is looked up by title, first in channelState and then in each
 * group state. A match marks that channel as chosen by its uuid in choice.mChannels. Otherwise the
 * name is kept in choice.mNewChannelNames as a channel to create. Any non-empty name dismisses the
 * dialog, and only a real change to the choice asks the action handler to rebuild.
 */
package com.raldator.android.fragments;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

class AddToChannelClickListener implements View.OnClickListener {
    final FragmentAddToChannel channelFragment;
    final EditText nameInput;

    AddToChannelClickListener(FragmentAddToChannel fragment, EditText input) {
        channelFragment = fragment;
        nameInput = input;
    }

    @Override
    public void onClick(View v) {
        // Stays false when there is no dialog or the name is empty, so the dialog is left open for
        // the user to correct.
        boolean dismiss = false;
        boolean changed = false;

        TLALogger.debug("FragmentAddToChannel::onListItemClick::create::onClick: ");
        if (!channelFragment.hasDialog()) {
            TLALogger.debug("FragmentAddToChannel::onListItemClick::create::onClick: no dialog?");
        } else {
            dismiss = true;

            String name = nameInput.getText().toString().trim();

            // A name of only spaces, such as "   ", trims to "" and lands here.
            if (TextUtils.isEmpty(name)) {
                TLALogger.debug("FragmentAddToChannel::onListItemClick::create::onClick: no name");
                dismiss = false;
            } else if (!CommonUtils.isEmpty(channelFragment.choice.mNewChannelNames)
                       && channelFragment.choice.mNewChannelNames.contains(name)) {
                // A name already queued as new still dismisses the dialog, but changed stays
                // false, so no rebuild is requested.
                TLALogger.debug("FragmentAddToChannel::onListItemClick::create::onClick: name is already in news");
            } else {
                FragmentAddToChannel.ChannelEntry entry = channelFragment.channelState.findChannelByTitle(name);

                // Group states are searched only when channelState has no match; the first group
                // whose lookup succeeds wins, in the map's iteration order.
                if (null == entry && null != channelFragment.groupStates) {
                    for (FragmentAddToChannel.GroupState st : (Collection<FragmentAddToChannel.GroupState>) channelFragment.groupStates.values()) {
                        entry = st.findChannelByTitle(name);
                        if (null != entry) {
                            break;
                        }
                    }
                }

                if (null != entry) {
                    TLALogger.debug("FragmentAddToChannel::onListItemClick::create::onClick: name matches existing channel");
                    if (null == channelFragment.choice.mChannels) {
                        channelFragment.choice.mChannels = new HashMap<>();
                    }
                    // Keyed by the channel uuid, so choosing the same channel twice only
                    // overwrites the same true entry.
                    channelFragment.choice.mChannels.put(entry.channel.mBrief.mUuid, true);
                    changed = true;
                } else {
                    if (null == channelFragment.choice.mNewChannelNames) {
                        channelFragment.choice.mNewChannelNames = new HashSet<>();
                    }
                    channelFragment.choice.mNewChannelNames.add(name);
                    changed = true;
                }
            }
        }

        // The rebuild is requested only after the dialog has been dismissed, and only when the
        // choice changed.
        if (dismiss) {
            channelFragment.dismissDialog();

            if (changed) {
                channelFragment.actionHandler.requestRebuild();
            }
        }

    }
}

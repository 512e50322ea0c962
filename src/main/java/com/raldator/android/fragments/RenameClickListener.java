/*
 * Click handler for the rename dialog's confirm action: it reads the trimmed name from the edit
 * field, closes the dialog and starts a rename only when that name is non-empty and differs from
 * the stored one.
 */
package com.raldator.android.fragments;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;

class RenameClickListener
    implements android.view.View.OnClickListener
{

    final FragmentUserScenes scenes;
    final EditText text;
    /**
     * Name compared against the entry; an equal entry only closes the dialog and sends no request.
     */
    final String name;

    RenameClickListener(FragmentUserScenes fragment, EditText editText, String s)
    {
        scenes = fragment;
        text = editText;
        name = s;
    }

    @Override
    public void onClick(View view)
    {
        TLALogger.debug("FragmentUserScenes::renameChannel::rename::onClick: ");
        if(!scenes.hasDialog())
        {
            TLALogger.debug("FragmentUserScenes::renameChannel::rename::onClick: no dialog?");
        } else
        {
            String s = text.getText().toString().trim();
            // Blank or whitespace-only input leaves the dialog open and sends nothing.
            if(TextUtils.isEmpty(s))
            {
                TLALogger.debug("FragmentUserScenes::renameChannel::rename::onClick: no name");
            } else
            {
                scenes.dismissDialog();
                if(!CommonUtils.equalsNullSafe(s, name))
                    FragmentUserScenes.renameChannel(scenes, s, false);
            }
        }
    }
}

/*
 * Read-only action-bar state and action triggers that a fragment exposes through getActionBar().
 */
package com.raldator.android.app;

public interface ActionBarSpec {
        String getTitle();

        boolean isVisible();
        int getIconRes();

        void performPrimaryAction();

        void performLongAction();
    }

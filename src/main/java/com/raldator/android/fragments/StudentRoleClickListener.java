/*
 * Click listener that selects the student user role, only when no sign-up is in progress and that
 * role is not already chosen, and then refreshes the role check marks.
 */
package com.raldator.android.fragments;

import android.view.View;

import com.raldator.common.protocol.TLUserRole;

class StudentRoleClickListener implements View.OnClickListener {

    final FragmentSignUpBase signUpBase;

    StudentRoleClickListener(FragmentSignUpBase signUpBase) {
        this.signUpBase = signUpBase;
    }

    @Override
    public void onClick(View v) {
        if (!signUpBase.isInProgress() && signUpBase.userRole != TLUserRole.STUDENT) {
            signUpBase.userRole = TLUserRole.STUDENT;
            signUpBase.updateRoleChecks();
        }
    }
}

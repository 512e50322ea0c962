// Stand-in for Google+ Plus (play-services-plus, no longer served): the account and people APIs
// of a connected GoogleApiClient stand-in. The account is the client's AccountManager account; the
// person's display name is the part of the account name before '@' (AccountManager has no
// display name).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api<Void> API = new Api<>("Plus.API");
    public static final Account AccountApi = new Account();
    public static final People PeopleApi = new People();

    private Plus() {
    }

    public static final class Account {

        private Account() {
        }

        public String getAccountName(GoogleApiClient client) {
            return client.getConnectedAccountName();
        }

        /** The stand-in keeps no default account: each client takes it from AccountManager. */
        public void clearDefaultAccount(GoogleApiClient client) {
        }

        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            // This only disconnects and always reports success. Play services also revokes the
            // app's granted access on the server.
            client.disconnect();
            return new PendingResult<>(new Status(0));
        }
    }

    public static final class People {

        private People() {
        }

        public Person getCurrentPerson(GoogleApiClient client) {
            final String name = client.getConnectedAccountName();
            if (name == null) return null;
            final int at = name.indexOf('@');
            return new Person(at > 0 ? name.substring(0, at) : name);
        }
    }
}

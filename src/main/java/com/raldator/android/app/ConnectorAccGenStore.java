/*
 * Persists the connector sequence number under one key in the AppPreferences store. setLast writes
 * the number, next reads it back unchanged, and it returns 0 before any setLast.
 */
package com.raldator.android.app;

import android.content.SharedPreferences;

import com.raldator.android.common.protocol.TLAConnector;

class ConnectorAccGenStore implements TLAConnector.SequenceStore {

        final AppPreferences  appPreferences;

        ConnectorAccGenStore(final AppPreferences appPrefs) {

                appPreferences = appPrefs;
        }

        @Override public void setLast(final long number) {

                final SharedPreferences.Editor  E = appPreferences.getPreferences().edit();
                E.putLong("connector.acc_gen", number);
                E.apply();
        }

        @Override public long next() {

                return appPreferences.getPreferences().getLong("connector.acc_gen", 0);
        }
}

/*
 * Reads a FIT file from a fixed path on external storage and logs selected decoded messages under
 * one tag. A Decode instance passes each decoded message to a MesgBroadcaster, which hands it to
 * every registered listener: one generic listener that filters by message name, and typed
 * listeners for records, events and sessions. Decoding runs synchronously inside onCreate, and any
 * exception is printed and then swallowed.
 */
package net.aldaro.indoorcyclingworkout.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.garmin.fit.EventMesg;
import com.garmin.fit.EventMesgListener;
import com.garmin.fit.Decode;
import com.garmin.fit.SessionMesgListener;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgListener;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DebugFit extends Activity {

    private void parseFitFile() {
        FileInputStream fis = null;
        try {
            File f = new File("/sdcard/input.fit");
            fis = new FileInputStream(f);
            Decode decoder = new Decode();
            // The broadcaster is built on the same decoder that is later given to read. All
            // listeners must be added before read, because messages are dispatched while read
            // runs.
            MesgBroadcaster broadcaster = new MesgBroadcaster(decoder);
            // The generic listener receives every message whatever its type, so it selects
            // messages by comparing the name string.
            broadcaster.addListener(new MesgListener() {
                @Override
                public void onMesg(Mesg message) {
                    String name = message.getName();
                    if (name.equals("lap") || name.equals("lap")  || name.equals("activity")) {
                        Log.i("XXX", name);
                    }
                }
            });
            broadcaster.addListener(new RecordMesgListener() {
                @Override
                public void onMesg(RecordMesg record) {
                    // Only records whose power is strictly above 50 W are logged, so a power of
                    // exactly 50 W, or none, is skipped.
                    if (record.getPower() != null && record.getPower()>50) {
                        Log.i("XXX", record.getName() + " / " + record.getClass().getSimpleName());
                    }
                }
            });
            broadcaster.addListener(new EventMesgListener() {
                @Override
                public void onMesg(EventMesg event) {
                    Log.i("XXX", event.getName() + " / " + event.getClass().getSimpleName());
                }
            });
            broadcaster.addListener(new SessionMesgListener() {
                @Override
                public void onMesg(SessionMesg session) {
                    Log.i("XXX", session.getName() + " / " + session.getClass().getSimpleName());
                }
            });
            broadcaster.addListener(new RecordMesgListener() {
                {
                    new RecordMesg();
                }

                @Override
                public void onMesg(RecordMesg record) {
                }
            });
            // This call blocks until the stream has been consumed, and calls the listeners as each
            // message is decoded.
            decoder.read(new BufferedInputStream(fis), broadcaster);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The stream is still null if opening the file failed, so close is only attempted on a
            // stream that was actually opened.
            if (fis!=null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parsing finishes before onCreate returns, so a large file delays the activity on the
        // main thread.
        parseFitFile();
    }
}

package net.aldaro.indoorcyclingworkout.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import b.b.a.Event;
import b.b.a.EventListener;
import b.b.a.Decoder;
import b.b.a.SummaryListener;
import b.b.a.Summary;
import b.b.a.Broadcaster;
import b.b.a.Message;
import b.b.a.MessageListener;
import b.b.a.DataRecord;
import b.b.a.RecordListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Opens a fixed .fit path at startup and only writes what it finds to the log; no layout is set.
 */
public class DebugFit extends Activity {

    private void parseFitFile() {
        FileInputStream fis = null;
        try {
            File f = new File("/sdcard/input.fit");
            fis = new FileInputStream(f);
            Decoder decoder = new Decoder();
            Broadcaster broadcaster = new Broadcaster(decoder);
            broadcaster.addListener(new MessageListener() {
                @Override
                public void onMessage(Message message) {
                    String name = message.getName();
                    // Only lap and activity message names are logged; every other message is
                    // ignored.
                    if (name.equals("lap") || name.equals("lap")  || name.equals("activity")) {
                        Log.i("XXX", name);
                    }
                }
            });
            broadcaster.addListener(new RecordListener() {
                @Override
                public void onRecord(DataRecord dataRecord) {
                    // Only records whose value is strictly above 50 are logged, so a value of
                    // exactly 50 is skipped.
                    if (dataRecord.getValue()>50) {
                        Log.i("XXX", dataRecord.getName() + " / " + dataRecord.getClass().getSimpleName());
                    }
                }
            });
            broadcaster.addListener(new EventListener() {
                @Override
                public void onEvent(Event event) {
                    Log.i("XXX", event.getName() + " / " + event.getClass().getSimpleName());
                }
            });
            broadcaster.addListener(new SummaryListener() {
                @Override
                public void onSummary(Summary summary) {
                    Log.i("XXX", summary.getName() + " / " + summary.getClass().getSimpleName());
                }
            });
            broadcaster.addListener(new RecordListener() {
                {
                    new DataRecord();
                }

                @Override
                public void onRecord(DataRecord dataRecord) {
                }
            });
            decoder.read(new BufferedInputStream(fis), broadcaster);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // fis stays null when opening the file failed, so there is nothing to close.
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

        // Called from onCreate on the main thread, so startup waits until the parse returns.
        parseFitFile();
    }
}

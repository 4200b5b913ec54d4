/*
 * Creates WakeLockEvent objects from a Parcel and writes them back, using numbered fields. The
 * reader walks the parcel header by header until the end position it got at the start. For each
 * header it routes the value into a local by its field number, then calls the WakeLockEvent
 * constructor. The static writer emits the same numbers from the event's accessors between a start
 * mark and a closing call. Because reader and writer pair values only by number, a field added or
 * renumbered on one side must change on the other as well.
 */
package com.google.android.gms.common.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.a;
import com.google.android.gms.common.internal.safeparcel.b;

import java.util.ArrayList;

public class h implements Parcelable.Creator {
    /**
     * Every local keeps its zero or null default when its field number is absent, so an older or
     * shorter parcel still builds an event.
     */
    public WakeLockEvent a(Parcel parcel) {
        int end = a.b(parcel);
        long id = 0;
        long timeMillis = 0;
        int eventType = 0;
        String tag = null;
        int wakeLockType = 0;
        ArrayList<String> callingPackages = null;
        String eventKey = null;
        int elapsedRealtime = 0;
        int throwable = 0;
        String secondaryTag = null;
        String codePackage = null;
        float processId = 0.0f;
        long timeMillis2 = 0;
        // Numbers 3, 7 and 9, and any unknown number, fall to the default branch, which is handed
        // the header so the loop moves past that field.
        while (parcel.dataPosition() < end) {
            int readInt = a.a(parcel);
            switch (a.a(readInt)) {
                case 1:
                    eventType = a.d(parcel, readInt);
                    break;
                case 2:
                    id = a.e(parcel, readInt);
                    break;
                case 4:
                    tag = a.i(parcel, readInt);
                    break;
                case 5:
                    wakeLockType = a.d(parcel, readInt);
                    break;
                case 6:
                    callingPackages = a.l(parcel, readInt);
                    break;
                case 8:
                    timeMillis = a.e(parcel, readInt);
                    break;
                case 10:
                    eventKey = a.i(parcel, readInt);
                    break;
                case 11:
                    throwable = a.d(parcel, readInt);
                    break;
                case 12:
                    secondaryTag = a.i(parcel, readInt);
                    break;
                case 13:
                    codePackage = a.i(parcel, readInt);
                    break;
                case 14:
                    elapsedRealtime = a.d(parcel, readInt);
                    break;
                case 15:
                    processId = a.g(parcel, readInt);
                    break;
                case 16:
                    timeMillis2 = a.e(parcel, readInt);
                    break;
                default:
                    a.b(parcel, readInt);
                    break;
            }
        }
        // Stopping anywhere other than exactly at end throws instead of returning a half-read
        // event.
        if (parcel.dataPosition() == end) {
            // The constructor order differs from the field-number order; for example, field 11 is
            // the third argument and field 8 is the eighth, so match by name when editing.
            return new WakeLockEvent(eventType, id, throwable, tag, wakeLockType, callingPackages, secondaryTag, timeMillis, elapsedRealtime, eventKey, codePackage, processId, timeMillis2);
        }
        throw new a.a("Overread allowed size end=" + end, parcel);
    }

    public WakeLockEvent[] a(int size) {
        return new WakeLockEvent[size];
    }

    /**
     * The start value returned first must be passed to the final call so the block written between
     * them is closed.
     */
    static void a(WakeLockEvent event, Parcel parcel, int flags) {
        int start = b.a(parcel);
        b.a(parcel, 1, event.a);
        b.a(parcel, 2, event.a());
        b.a(parcel, 4, event.c(), false);
        b.a(parcel, 5, event.e());
        b.a(parcel, 6, event.f(), false);
        b.a(parcel, 8, event.h());
        b.a(parcel, 10, event.d(), false);
        b.a(parcel, 11, event.b());
        b.a(parcel, 12, event.g(), false);
        b.a(parcel, 13, event.k(), false);
        b.a(parcel, 14, event.j());
        b.a(parcel, 15, event.m());
        b.a(parcel, 16, event.n());
        b.a(parcel, start);
    }

    /**
     * Both overrides only delegate to the typed methods above.
     */
    @Override
    public Object createFromParcel(Parcel parcel) {
        return a(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return a(size);
    }
}
